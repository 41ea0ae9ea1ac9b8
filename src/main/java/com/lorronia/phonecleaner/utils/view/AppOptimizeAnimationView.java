package com.lorronia.phonecleaner.utils.view;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.airbnb.lottie.LottieAnimationView;
import com.lorronia.phonecleaner.R;
import com.lorronia.phonecleaner.application.BaseApplication;
import com.lorronia.phonecleaner.customview.GradientView;

import java.util.concurrent.TimeUnit;

public class AppOptimizeAnimationView extends FrameLayout {
    ConstraintLayout cleanAppsLayout;
    LottieAnimationView scanAnimation, cleanerAnimation;
    GradientView gradientBg;
    int screenWidth, screenHeight, halfWidth, halfHeight, iconCount = 0;
    private boolean leftToggle = false, rightToggle = false;
private Context context;
    public AppOptimizeAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        initView();
    }

    private void animateIconFade(long timeToFade, ImageView iconImage) {
        // Drives layout parameter circleAngle from 0 to 274, linearly over timeToFade.
        ValueAnimator posAnimator = ValueAnimator.ofInt(0, 274);
        // The icon is hidden about 700 ms (100 + 600) after this call, long before a 5 s animation
        // ends.
        postDelayed(() -> postDelayed(() -> iconImage.setVisibility(GONE), 600), 100);
        posAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                int currentVal = (int) valueAnimator.getAnimatedValue();
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) iconImage.getLayoutParams();
                layoutParams.circleAngle = currentVal;

                iconImage.setLayoutParams(layoutParams);

            }
        });
        posAnimator.setDuration(timeToFade);
        posAnimator.setInterpolator(new LinearInterpolator());
        posAnimator.start();
    }

    private void scheduleIconMotion(long delay, final ImageView iconImage) {
        // The start is moved 350 ms earlier; anything shorter becomes 350. For example, 1000 gives
        // 650, 350 gives 0, and 200 gives 350.
        if (delay - 350 >= 0) {
            delay -= 350;
        } else {
            delay = 350;
        }
        final long startDelay = delay;

        postDelayed(() -> {
            iconImage.setVisibility(VISIBLE);
            iconImage.setTranslationY(0f);
            iconImage.setTranslationX(0f);
            // Icons alternate sides. The first goes to +halfWidth, the next to -halfWidth, and
            // both drop halfHeight over 1000 ms.
            int currentX = -halfWidth;
            if (rightToggle) {
                rightToggle = false;
                iconImage.animate()
                        .translationY(halfHeight)
                        .translationX(currentX)
                        .setDuration(1000)
                        .start();
            } else {
                rightToggle = true;
                iconImage.animate()
                        .translationY(halfHeight)
                        .translationX(halfWidth)

                        .setDuration(1000)
                        .start();
            }
        }, startDelay);

        // The fade starts 50 ms after the icon is made visible, so it never hides the icon
        // before it appears.
        postDelayed(() -> {
            animateIconFade(TimeUnit.SECONDS.toMillis(5), iconImage);
        }, startDelay + 50);


    }

    public void addAppIcon(int timeToShow, Drawable appIcon) {
        ConstraintSet set = new ConstraintSet();
        ImageView iconImage = new ImageView(getContext());

        // Icon side is a tenth of the screen width, for example 108 px on a 1080 px display. It is
        // 0 when the display size is unknown.
        int iconWidthHeight = 130;
        ViewGroup.LayoutParams params = iconImage.getLayoutParams();
        try {
            iconWidthHeight = screenWidth / 10;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (params != null) {
            params.width = iconWidthHeight;
            params.height = iconWidthHeight;
        } else {
            params = new ViewGroup.LayoutParams(iconWidthHeight, iconWidthHeight);
        }

        iconImage.setLayoutParams(params);
        iconImage.setId(View.generateViewId());
        iconImage.setVisibility(GONE);
        // Index 0 puts the new icon beneath the existing children.
        cleanAppsLayout.addView(iconImage, 0);
        // The constraints are cloned after the view is added, so the new id is included; they are
        // applied at set.applyTo below.
        set.clone(cleanAppsLayout);
        iconCount++;
        iconImage.setImageDrawable(appIcon);

        set.connect(iconImage.getId(),
                ConstraintSet.TOP,
                cleanAppsLayout.getId(),
                ConstraintSet.TOP, 0);
        // Icons alternate between the start and end edges, first start. Each is pinned to the
        // parent's top.
        if (leftToggle) {
            leftToggle = false;
            set.connect(iconImage.getId(),
                    ConstraintSet.END,
                    cleanAppsLayout.getId(),
                    ConstraintSet.END, 0);
        } else {
            leftToggle = true;
            set.connect(iconImage.getId(),
                    ConstraintSet.START,
                    cleanAppsLayout.getId(),
                    ConstraintSet.START, 0);
        }

        set.applyTo(cleanAppsLayout);

        scheduleIconMotion(timeToShow, iconImage);
    }

    public void initView() {
        inflate(getContext(), R.layout.layout_app_optimize_animation, this);
        cleanAppsLayout = findViewById(R.id.clApps);

        scanAnimation = findViewById(R.id.lavScan);
        cleanerAnimation = findViewById(R.id.lavCleaner);

        gradientBg = findViewById(R.id.gvGradientBg);
        // If no window manager or display is found, the size stays 0x0, so all derived sizes and
        // offsets are 0.
        WindowManager windowManager= (WindowManager) BaseApplication.appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = null;
        if (windowManager != null) {
            display = windowManager.getDefaultDisplay();
        }
        Point size = new Point();
        if (display != null) {
            display.getSize(size);
        }
        screenWidth = size.x;
        screenHeight = size.y;
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;

        ValueAnimator startAnimator =
                ValueAnimator.ofArgb(context.getResources().getColor(R.color.orange_gradient_start, null)//Start color
                        , context.getResources().getColor(R.color.yellow_gradient_start, null));//End color

        // 200 reversing repeats of 1500 ms is 201 runs, about 301.5 s. Both animators share this
        // timing, so the gradient ends stay in step.
        startAnimator.setRepeatCount(200);
        startAnimator.setRepeatMode(ValueAnimator.REVERSE);
        startAnimator.setDuration(1500L);


        ValueAnimator endAnimator =
                ValueAnimator.ofArgb(context.getResources().getColor(R.color.overlay_bg_orange_end, null)//Start color
                        , context.getResources().getColor(R.color.yellow_gradient_end, null));//End color

        endAnimator.setRepeatCount(200);
        endAnimator.setRepeatMode(ValueAnimator.REVERSE);
        endAnimator.setDuration(1500L);
        // The ARGB value passes through toString and parseInt unchanged.
        startAnimator.addUpdateListener(animation -> gradientBg.setStart(Integer.parseInt(animation.getAnimatedValue().toString())));
        endAnimator.addUpdateListener(animation -> gradientBg.setEnd(Integer.parseInt(animation.getAnimatedValue().toString())));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(startAnimator, endAnimator);
        animatorSet.start();
    }


    public void showCacheCleanerView() {
        Log.e("appOptimizeView", " setCacheCleanerView");
        if (scanAnimation != null)
            scanAnimation.setVisibility(GONE);
        if (cleanerAnimation != null)
            cleanerAnimation.setVisibility(VISIBLE);
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();


    }
}
