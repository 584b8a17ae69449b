/*
 * Robolectric tests that drive the service through the shadow TelephonyManager and the registered
 * listener. They check the tracker fields, waypoint and state broadcasts and log lines that each
 * kind of telephony event produces. The helpers build GSM locations from values or from raw
 * toString text, and wrap one CellSignalStrength in a SignalStrength so that its type picks the
 * GSM, CDMA or LTE path.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellTrackerServiceTest extends ServiceTestSupport {
    private static GsmCellLocation gsm(int lac, int cid, int psc) {
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        location.setPsc(psc);
        return location;
    }

    /**
     * Only toString is overridden, so malformed text can be fed while the getters keep their
     * defaults.
     */
    private static GsmCellLocation gsmText(String text) {
        return new GsmCellLocation() {
            @Override
            public String toString() {
                return text;
            }
        };
    }

    private static SignalStrength signal(CellSignalStrength strength) {
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(strength)).build();
    }

    @Test
    public void startRegistersListenerAndReadsExtras() {
        Intent intent = new Intent().putExtra("waypointReceiver", "com.example.receiver")
                .putExtra("fixedLatitude", 40.5).putExtra("fixedLongitude", -74.25);
        CellTracker cellTracker = start(intent);
        assertEquals("com.example.myandroid", controller.get().getPackageName());
        assertSame(controller.get().cellStateListener, listener());
        assertEquals("com.example.receiver", cellTracker.waypointReceiver);
        assertEquals(40.5, CellTracker.fixedLatitude, 0.0);
        assertEquals(-74.25, CellTracker.fixedLongitude, 0.0);

        // a start without extras leaves the values as they are
        controller.withIntent(new Intent()).startCommand(0, 2);
        assertEquals("com.example.receiver", cellTracker.waypointReceiver);
        assertEquals(40.5, CellTracker.fixedLatitude, 0.0);

        shadowOf(telephonyManager).setCellLocation(gsm(4660, 65538, 7));
        assertEquals("GSM 310-260-4660-2", cellTracker.servingCell);

        controller.destroy();
        shadowOf(telephonyManager).setCellLocation(gsm(4661, 3, 7));
        assertEquals("GSM 310-260-4660-2", cellTracker.servingCell);
    }

    @Test
    public void gsmCellLocationGivesServingCellAreaChangeWaypointAndIntent() {
        CellTracker cellTracker = start(new Intent().putExtra("waypointReceiver", "com.example.receiver"));
        shadowOf(telephonyManager).setCellLocation(gsm(4660, 65538, 7));
        assertEquals(4660, cellTracker.gsmLac);
        assertEquals(2, cellTracker.gsmCid);
        assertEquals(1, cellTracker.gsmRnc);
        assertEquals(7, cellTracker.gsmPsc);
        assertEquals("GSM 310-260-4660-2", cellTracker.servingCell);
        assertEquals(1, cellTracker.networkAreaChanges);
        Intent waypoint = lastWaypoint();
        assertEquals("com.example.receiver", waypoint.getPackage());
        assertEquals("BASE", waypoint.getStringExtra("source"));
        assertEquals(cellTracker.lastUpdateTime + ",GSM 310-260-4660-2,true,,,0", waypoint.getStringExtra("waypoint"));
        Intent state = lastState();
        assertEquals("com.example.myandroid", state.getPackage());
        assertEquals(1, state.getIntExtra("changeLevel", -1));
        assertEquals("GSM 310-260-4660-2", state.getStringExtra("servingCell"));
        assertEquals("unlocated 0", state.getStringExtra("cellularState"));
        assertEquals(0, cellTracker.changeLevel);

        shadowOf(telephonyManager).setCellLocation(gsm(4660, 65539, 7));
        assertEquals("GSM 310-260-4660-3", cellTracker.servingCell);
        assertEquals(1, cellTracker.networkAreaChanges);
    }

    @Test
    public void malformedGsmStringKeepsEarlierValues() {
        CellTracker cellTracker = start(new Intent());
        shadowOf(telephonyManager).setCellLocation(gsm(4660, 65538, 7));
        for (String text : new String[] {"[x,1,2]", "x", "[1,2]"}) {
            shadowOf(telephonyManager).setCellLocation(gsmText(text));
            assertEquals(4660, cellTracker.gsmLac);
            assertEquals(65538, cellTracker.gsmCidRaw);
            assertEquals(7, cellTracker.gsmPsc);
            assertEquals("GSM 310-260-4660-2", cellTracker.servingCell);
        }
    }

    @Test
    public void waypointGoesNowhereWithoutReceiver() {
        CellTracker cellTracker = start(new Intent());
        assertNull(cellTracker.waypointReceiver);
        shadowOf(telephonyManager).setCellLocation(gsm(4660, 65538, 7));
        listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertNull(lastBroadcast("com.example.myandroid.CELLULAR_WAYPOINT"));
    }

    @Test
    public void signalStrengthsSetValuesSignalDbmAndChangeLevel() {
        CellTracker cellTracker = start(new Intent().putExtra("waypointReceiver", "com.example.receiver"));
        // GSM: -113 + 2 x ASU
        shadowOf(telephonyManager).setSignalStrength(signal(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-89).build()));
        assertTrue(cellTracker.isGsmSignal);
        assertEquals(12, cellTracker.gsmSignalStrength);
        assertEquals(-89, cellTracker.signalDbm);
        assertEquals("SSI", lastWaypoint().getStringExtra("source"));
        assertEquals(cellTracker.lastUpdateTime + ",null,false,,,-89", lastWaypoint().getStringExtra("waypoint"));
        assertEquals(0, lastState().getIntExtra("changeLevel", -1));
        // GSM ASU 99 is unknown
        shadowOf(telephonyManager).setSignalStrength(signal(CellSignalStrengthGsmBuilder.newBuilder().build()));
        assertEquals(99, cellTracker.gsmSignalStrength);
        assertEquals(-1, cellTracker.signalDbm);

        // CDMA and EVDO: signalDbm is the CDMA dBm
        shadowOf(telephonyManager).setSignalStrength(signal(new CellSignalStrengthCdma(-80, -70, -90, -60, 5)));
        assertEquals(false, cellTracker.isGsmSignal);
        assertEquals(-80, cellTracker.cdmaDbm);
        assertEquals(-70, cellTracker.cdmaEcio);
        assertEquals(-90, cellTracker.evdoDbm);
        assertEquals(-60, cellTracker.evdoEcio);
        assertEquals(5, cellTracker.evdoSnr);
        assertEquals(-80, cellTracker.signalDbm);

        // on LTE the reflected RSRP is the signal, change level 3 on every update
        listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        SignalStrength lte = signal(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-10).build());
        shadowOf(telephonyManager).setSignalStrength(lte);
        assertEquals(-95, cellTracker.lteRsrp);
        assertEquals(-10, cellTracker.lteRsrq);
        assertEquals(-95, cellTracker.signalDbm);
        assertEquals(3, lastState().getIntExtra("changeLevel", -1));
        shadowOf(telephonyManager).setSignalStrength(lte);
        assertEquals(3, lastState().getIntExtra("changeLevel", -1));

        // leaving LTE: change level 1 on the first update only
        listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_1xRTT);
        shadowOf(telephonyManager).setSignalStrength(signal(new CellSignalStrengthCdma(-80, -70, -90, -60, 5)));
        assertEquals(1, lastState().getIntExtra("changeLevel", -1));
        shadowOf(telephonyManager).setSignalStrength(signal(new CellSignalStrengthCdma(-81, -70, -90, -60, 5)));
        assertEquals(0, lastState().getIntExtra("changeLevel", -1));
    }

    @Test
    public void lteCellInfoGivesIdentitySignalAndWaypoint() {
        CellTracker cellTracker = start(new Intent().putExtra("waypointReceiver", "com.example.receiver"));
        // unknown MCC, MNC and CI take the operator's and the CDMA ones
        CellInfo cell = CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setTac(5).setPci(77).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder()
                        .setRsrp(-95).setRsrq(-10).setRssnr(20).setCqi(12).setTimingAdvance(3).build())
                .build();
        shadowOf(telephonyManager).setAllCellInfo(Collections.singletonList(cell));
        assertEquals(310, cellTracker.lteMcc);
        assertEquals(260, cellTracker.lteMnc);
        assertEquals(5, cellTracker.lteTac);
        assertEquals(cellTracker.cdmaCi, cellTracker.lteCi);
        assertEquals(77, cellTracker.ltePci);
        assertEquals(3, cellTracker.cellTimingAdvance);
        assertEquals("310-260-5-0 pci 77", cellTracker.lteIdentity);
        assertEquals("ss 0 rsrp -95 rsrq -10 rssnr 20 cqi 12 ta 3", cellTracker.lteSignal);
        Intent waypoint = lastWaypoint();
        assertEquals("CELLINFO", waypoint.getStringExtra("source"));
        assertEquals("310-260-5-0 pci 77", waypoint.getStringExtra("lteIdentity"));
        assertEquals(cellTracker.lteSignal, waypoint.getStringExtra("lteSignal"));
    }

    @Test
    public void dataConnectionStateLogsNetworkCodeAndClearsLteOffLte() {
        CellTracker cellTracker = start(new Intent().putExtra("waypointReceiver", "com.example.receiver"));
        listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertTrue(logged("LogChangedNetwork", Log.INFO, "DATA CONNECTED LTE code 91"));
        assertEquals(91, lastState().getIntExtra("networkCode", 0));
        assertEquals("CONNECTED", lastState().getStringExtra("dataState"));
        assertEquals("DATA", lastWaypoint().getStringExtra("source"));
        shadowOf(telephonyManager).setSignalStrength(signal(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()));
        assertEquals(-95, cellTracker.lteRsrp);

        listener().onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_1xRTT);
        assertEquals(1, cellTracker.networkCode);
        assertEquals("DISCONNECTED", lastState().getStringExtra("dataState"));
        assertEquals(-1, cellTracker.lteRsrp);
        assertEquals(-1, cellTracker.lteRsrq);
        assertEquals("ss -1 rsrp -1 rsrq -1 rssnr -1 cqi -1 ta 0", cellTracker.lteSignal);

        // an unlisted bearer gives 0, reportDataNetwork off gives -1
        listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals(0, lastState().getIntExtra("networkCode", -1));
        CellTracker.reportDataNetwork = false;
        listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(-1, lastState().getIntExtra("networkCode", 0));
    }

    @Test
    public void dataActivityIsLoggedWithDataState() {
        start(new Intent());
        listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        listener().onDataActivity(TelephonyManager.DATA_ACTIVITY_IN);
        listener().onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        listener().onDataConnectionStateChanged(TelephonyManager.DATA_SUSPENDED, TelephonyManager.NETWORK_TYPE_LTE);
        listener().onDataActivity(TelephonyManager.DATA_ACTIVITY_OUT);
        listener().onDataActivity(TelephonyManager.DATA_ACTIVITY_NONE);
        listener().onDataActivity(TelephonyManager.DATA_ACTIVITY_DORMANT);
        assertTrue(logged("onDataActivity", Log.INFO, "DATA_ACTIVITY_IN 2"));
        assertTrue(logged("onDataActivity", Log.INFO, "DATA_ACTIVITY_INOUT 2"));
        assertTrue(logged("onDataActivity", Log.WARN, "DATA_ACTIVITY_OUT 3"));
        assertTrue(logged("onDataActivity", Log.WARN, "DATA_ACTIVITY_NONE 3"));
        assertEquals(4, ShadowLog.getLogsForTag("onDataActivity").size());
    }

    /**
     * Matches on the level and the exact message among all entries logged under the tag.
     */
    private static boolean logged(String tag, int type, String msg) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        for (ShadowLog.LogItem item : items) {
            if (item.type == type && item.msg.equals(msg)) return true;
        }
        return false;
    }
}
