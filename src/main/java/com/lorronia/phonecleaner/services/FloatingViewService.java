package com.lorronia.phonecleaner.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

public class FloatingViewService extends Service {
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


    private void hideOverlay() {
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
        // Only this action is re-broadcast, under the same name; other actions do nothing.
        if (intentData.getAction().equalsIgnoreCase("visibleCacheCleanViewInService")) {
            Intent intent1=new Intent();
            intent1.setAction("visibleCacheCleanViewInService");
            sendBroadcast(intent1);
        }
        // The service is not recreated after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return super.bindService(service, conn, flags);
    }
}
