package com.lorronia.phonecleaner.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.WindowManager;

import com.lorronia.phonecleaner.utils.view.AppOptimizeAnimationView;

public class FloatingViewService extends Service {
    private AppOptimizeAnimationView overlayView;
    private WindowManager windowManager;

    /**
     * On the stop broadcast this sends "Stop" and stops the service; onDestroy then sends "Stop" a
     * second time.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideOverlay();
            stopSelf();
        }
    };

    private void registerStopReceiver() {
        // Registered in onCreate and unregistered in onDestroy. The two calls must stay paired, or
        // unregisterReceiver throws IllegalArgumentException.
        final IntentFilter intentFilter = new IntentFilter("PhoneCleaner.services.OverlayServiceForForceStop.stop");
        registerReceiver(stopReceiver, intentFilter);
    }

    /**
     * send broadcast with the "Stop" action
     */
    private void sendStopBroadcast() {
        final Intent intent = new Intent();
        intent.setAction("Stop");
        sendBroadcast(intent);
    }

    private void sendStartBroadcast() {
        final Intent intent = new Intent();
        intent.setAction("start");
        sendBroadcast(intent);
    }


    /**
     * Puts AppOptimizeAnimationView over the settings screens that the walk opens; not focusable, so
     * keys and the accessibility service still reach the screen beneath.
     */
    private void showOverlay() {
        if (overlayView != null) return;
        overlayView = new AppOptimizeAnimationView(this, null);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        try {
            windowManager.addView(overlayView, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void hideOverlay() {
        if (overlayView != null) {
            try {
                windowManager.removeView(overlayView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            overlayView = null;
        }
        sendStopBroadcast();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // "start" goes out before the stop receiver exists, so a stop sent in between is not
        // heard.
        sendStartBroadcast();

        registerStopReceiver();
    }

    @Override
    public void onDestroy() {
        hideOverlay();
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intentData, int flags, int startId) {
        // The optimizer's action shows the overlay as it is; the cache cleaner's switches it to the
        // cleaner animation and is re-broadcast under the same name.
        if (intentData.getAction().equalsIgnoreCase("visiblePhoneOptimizeViewInService")) {
            showOverlay();
        } else if (intentData.getAction().equalsIgnoreCase("visibleCacheCleanViewInService")) {
            showOverlay();
            overlayView.showCacheCleanerView();
            Intent intent=new Intent();
            intent.setAction("visibleCacheCleanViewInService");
            sendBroadcast(intent);
        }
        // The service is not recreated after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return super.bindService(service, conn, flags);
    }
}
