/*
 * Runs the real CellTrackerService under Robolectric with a shadowed network operator, hands tests
 * the phone listener it registered so they can drive it, and reads back its newest broadcasts.
 * Tests call start before listener or the broadcast helpers. resetSettings restores the static
 * CellTracker settings after each test, because static fields outlive a single test instance.
 */
package com.example.myandroid;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** Starts the real CellTrackerService with operator 310260 and reads what it broadcasts. */
abstract class ServiceTestSupport {
    final Context app = RuntimeEnvironment.getApplication();
    final TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    ServiceController<CellTrackerService> controller;

    CellTracker start(Intent intent) {
        // Set before the service is built, so that its create and start steps already see this
        // operator.
        shadowOf(telephonyManager).setNetworkOperator("310260");
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        controller = Robolectric.buildService(CellTrackerService.class, intent).create().startCommand(0, 1);
        return controller.get().cellTracker;
    }

    PhoneStateListener listener() {
        // Useful only after start, once the service has registered a listener with the shadow.
        return shadowOf(telephonyManager).getListener();
    }

    Intent lastBroadcast(String action) {
        List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Walks backwards so the newest matching broadcast wins; with no match the loop ends and
        // null is returned.
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (action.equals(intents.get(i).getAction())) return intents.get(i);
        }
        return null;
    }

    Intent lastWaypoint() {
        Intent waypoint = lastBroadcast("com.example.myandroid.CELLULAR_WAYPOINT");
        assertNotNull(waypoint);
        return waypoint;
    }

    Intent lastState() {
        Intent state = lastBroadcast("com.example.myandroid.CELLULAR_STATE");
        assertNotNull(state);
        return state;
    }

    @After
    public void resetSettings() {
        CellTracker.fixedLatitude = CellTracker.fixedLongitude = 0.0;
        CellTracker.reportDataNetwork = true;
    }
}
