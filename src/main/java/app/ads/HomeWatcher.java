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

   public HomeWatcher(Context context) {
      this.context = context;
      // Home and recents both close system dialogs; the "reason" extra tells them apart.
      this.filter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
   }

   public void setOnHomePressedListener(OnHomePressedListener listener) {
      this.listener = listener;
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
         String action = intent.getAction();
         if (action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
            String reason = intent.getStringExtra("reason");
            // Broadcasts with no reason, or another reason, are ignored.
            if (reason != null && HomeWatcher.this.listener != null) {
               if (reason.equals("homekey"))
                  HomeWatcher.this.listener.onHomePressed();
               else if (reason.equals("recentapps"))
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
