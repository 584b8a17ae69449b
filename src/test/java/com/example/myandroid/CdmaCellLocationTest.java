/*
 * Robolectric tests of how CDMA cell locations become tracker state. Each feed hands the shadow
 * TelephonyManager a CdmaCellLocation whose text carries the ids and raw position. The tests check
 * the ids, a position taken from the reported raw values, from the base station table or from
 * adjustment against a fixed location, the serving cell, area changes, the broadcasts and the roam
 * digit.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.cdma.CdmaCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CdmaCellLocationTest extends ServiceTestSupport {
    // the seven-field form "[bid,lat,lon,sid,nid,tac,ci]" that some phones give
    private void feed(int bid, int latRaw, int lonRaw, int sid, int nid) {
        String text = "[" + bid + "," + latRaw + "," + lonRaw + "," + sid + "," + nid + ",5,7]";
        shadowOf(telephonyManager).setCellLocation(new CdmaCellLocation() {
            @Override
            public String toString() {
                return text;
            }
        });
    }

    private static void assertFlags(CellTracker cellTracker, boolean valid, boolean fixed, boolean fromTable) {
        assertEquals(valid, cellTracker.bsLocationValid);
        assertEquals(fixed, cellTracker.bsLocationFixed);
        assertEquals(fromTable, cellTracker.bsLocationFromTable);
    }

    @Test
    public void reportedPositionGivesIdsServingCellAndChangeLevel2() {
        // 500000 / 14400 = 34.72222 and −1000000 / 14400 = −69.44444. A first location with a
        // reported position gives change level 2 and "located 1". The waypoint ends in 0 because
        // no signal update has come.
        CellTracker cellTracker = start(new Intent().putExtra("waypointReceiver", "com.example.receiver"));
        feed(4660, 500000, -1000000, 22, 33);
        assertEquals(4660, cellTracker.cdmaBaseStationId);
        assertEquals(22, cellTracker.cdmaSystemId);
        assertEquals(33, cellTracker.cdmaNetworkId);
        assertEquals(5, cellTracker.cdmaTac);
        assertEquals(7, cellTracker.cdmaCi);
        assertEquals(34.72222, cellTracker.bsLatitude, 1e-5);
        assertEquals(-69.44444, cellTracker.bsLongitude, 1e-5);
        assertFlags(cellTracker, true, false, false);
        assertEquals("CDMA 310-22-33-4660", cellTracker.servingCell);
        assertEquals(1, cellTracker.networkAreaChanges);
        assertEquals(2, lastState().getIntExtra("changeLevel", -1));
        assertEquals("located 1", lastState().getStringExtra("cellularState"));
        assertEquals(cellTracker.lastUpdateTime + ",CDMA 310-22-33-4660,true," + cellTracker.bsLatitude + ","
                + cellTracker.bsLongitude + ",0", lastWaypoint().getStringExtra("waypoint"));
    }

    @Test
    public void unreportedPositionComesFromBaseStationTable() throws IOException {
        // One usable line: the second has too few fields and the third a non-numeric bid, so both
        // are logged and skipped, leaving a size of 1.
        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), "basestations.csv"))) {
            writer.write("22,33,4661,40.5,-74.25\nnot,a,station\n22,33,x,1.0,2.0\n");
        }
        CellTracker cellTracker = start(new Intent());
        assertEquals(1, cellTracker.baseStationTableSize);
        feed(4661, Integer.MAX_VALUE, Integer.MAX_VALUE, 22, 33);
        assertEquals(40.5, cellTracker.bsLatitude, 0.0);
        assertEquals(-74.25, cellTracker.bsLongitude, 0.0);
        assertFlags(cellTracker, true, false, true);
        assertEquals(2, lastState().getIntExtra("changeLevel", -1));

        // A bid that is missing from the table leaves no position at all, and the change level
        // falls to 1.
        feed(4662, Integer.MAX_VALUE, Integer.MAX_VALUE, 22, 33);
        assertFlags(cellTracker, false, false, false);
        assertEquals(1, lastState().getIntExtra("changeLevel", -1));
    }

    @Test
    public void outOfRangePositionIsAdjustedOnlyAgainstFixedLocation() {
        CellTracker cellTracker = start(new Intent());
        assertEquals(0, cellTracker.baseStationTableSize);
        // 600000 raw is 41.666... degrees and -1080000 is -75; one 2^22 step below the latitude
        // and one 2^23 step above the longitude are out of range
        feed(4660, 600000 - 4194304, -1080000 + 8388608, 22, 33);
        assertFlags(cellTracker, false, false, false);

        // A second start (startId 2) sets the fixed location that the next feed adjusts against:
        // about +1 latitude step and −1 longitude step bring back 600000 and −1080000.
        controller.withIntent(new Intent().putExtra("fixedLatitude", 40.5).putExtra("fixedLongitude", -74.25))
                .startCommand(0, 2);
        feed(4660, 600000 - 4194304, -1080000 + 8388608, 22, 33);
        assertEquals(41.66667, cellTracker.bsLatitude, 1e-5);
        assertEquals(-75.0, cellTracker.bsLongitude, 0.0);
        assertFlags(cellTracker, true, true, false);
        // steps are removed as well as added
        assertEquals(600000, (int) CellTracker.adjustRawLatLon(600000 + 2 * 4194304, -1080000, 40.5, -74.25).first);
    }

    @Test
    public void roamDigitJumpsWithinOneSystemAndNetwork() {
        CellTracker cellTracker = start(new Intent());
        feed(0x1234, 500000, -1000000, 22, 33);
        assertEquals(0, cellTracker.cdmaRoamDelta);
        feed(0x3234, 500000, -1000000, 22, 33);
        assertEquals(2, cellTracker.cdmaRoamDelta);
        assertEquals(1, cellTracker.cdmaRoamLevel);
        assertEquals(1, lastState().getIntExtra("roamLevel", -1));
        feed(0x2234, 500000, -1000000, 22, 33);
        assertEquals(-1, cellTracker.cdmaRoamDelta);
        assertEquals(1, cellTracker.cdmaRoamLevel);
        feed(0x0234, 500000, -1000000, 22, 33);
        assertEquals(-2, cellTracker.cdmaRoamDelta);
        assertEquals(0, cellTracker.cdmaRoamLevel);
        // another digit changing too, or a new sid, gives delta 0
        feed(0x3235, 500000, -1000000, 22, 33);
        assertEquals(0, cellTracker.cdmaRoamDelta);
        feed(0x1235, 500000, -1000000, 23, 33);
        assertEquals(0, cellTracker.cdmaRoamDelta);
        assertEquals(0, cellTracker.cdmaRoamLevel);
        assertEquals(2, cellTracker.networkAreaChanges);
    }
}
