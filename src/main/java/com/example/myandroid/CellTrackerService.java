/*
 * Runs the tracker as a started service. onCreate builds a single CellTracker and its listener,
 * then subscribes the listener to cell location, signal strength, cell info, data activity and
 * data connection events. onStartCommand applies the optional extras on every start, and onDestroy
 * unsubscribes the listener.
 */
package com.example.myandroid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Creates the CellTracker and registers its CellStateListener with the telephony system.
 * Start extras: waypointReceiver (package that gets the waypoints), fixedLatitude and
 * fixedLongitude (degrees); an absent extra leaves the value as it is.
 */
public final class CellTrackerService extends Service {
    CellTracker cellTracker;
    CellStateListener cellStateListener;
    TelephonyManager telephonyManager;

    @Override
    public void onCreate() {
        super.onCreate();
        cellTracker = new CellTracker(this);
        cellStateListener = new CellStateListener(cellTracker);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Each flag subscribes one callback group, and the listener receives only these five.
        telephonyManager.listen(cellStateListener, PhoneStateListener.LISTEN_CELL_LOCATION
                | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_INFO
                | PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent; settings from
        // earlier starts are then kept.
        if (intent != null) {
            String waypointReceiver = intent.getStringExtra("waypointReceiver");
            if (waypointReceiver != null) cellTracker.waypointReceiver = waypointReceiver;
            // These fields are static, so the values apply to every tracker in the process and
            // outlive this service instance.
            CellTracker.fixedLatitude = intent.getDoubleExtra("fixedLatitude", CellTracker.fixedLatitude);
            CellTracker.fixedLongitude = intent.getDoubleExtra("fixedLongitude", CellTracker.fixedLongitude);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // LISTEN_NONE removes every subscription; the service test shows later cell locations no
        // longer reach the tracker.
        telephonyManager.listen(cellStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start intents.
        return null;
    }
}
