package app.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HomeWatcher {
   private Context context;
   private IntentFilter filter;
   private OnHomePressedListener listener;
   private HomeKeyReceiver receiver;

   public HomeWatcher(Context paramContext) {
      this.context = paramContext;
      // Home and recents both close system dialogs; the "reason" extra tells them apart.
      this.filter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
   }

   public void setOnHomePressedListener(OnHomePressedListener paramOnHomePressedListener) {
      this.listener = paramOnHomePressedListener;
      // The receiver exists only once a listener is set. Before that, startWatch and stopWatch do
      // nothing.
      this.receiver = new HomeKeyReceiver();
   }

   public void startWatch() {
      if (this.receiver != null) {
         try {
            // Exceptions are swallowed, so a double register or an unregister without register
            // fails silently.
            this.context.registerReceiver(this.receiver, this.filter);
         } catch (Exception e) {}
      }
   }

   public void stopWatch() {
      if (this.receiver != null) {
         try {
            this.context.unregisterReceiver(this.receiver);
         } catch (Exception e) {}
      }
   }

   class HomeKeyReceiver extends BroadcastReceiver {
      HomeKeyReceiver() {
      }

      public void onReceive(Context context, Intent intent) {
         String s = intent.getAction();
         if (s.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
            String str = intent.getStringExtra("reason");
            // Broadcasts with no reason, or another reason, are ignored.
            if (str != null && HomeWatcher.this.listener != null) {
               if (str.equals("homekey"))
                  HomeWatcher.this.listener.onHomePressed();
               else if (str.equals("recentapps"))
                  HomeWatcher.this.listener.onRecentAppsPressed();
            }
         }
      }
   }

   public static abstract interface OnHomePressedListener {
      public abstract void onHomePressed();
      public abstract void onRecentAppsPressed();
   }
}
