/*
 * Holds the cellular state of one phone and turns it into text and broadcasts. The constructor
 * reads the phone type and the operator's MCC and MNC, looks up optional SignalStrength and
 * CellInfo methods by reflection, and loads the base station table once. Raw fields are then
 * filled in and the helpers are called to derive signalDbm, the serving cell, the LTE strings and
 * the waypoint. setChangeLevel keeps the highest level seen until setCellularIntent sends it and
 * sets it back to zero. Waypoints go to the package in waypointReceiver, and the state broadcast
 * goes to this app's own package.
 */
package com.example.myandroid;

import android.content.Context;
import android.content.Intent;
import android.telephony.CellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Shared cellular state. CellStateListener writes the decoded telephony values into these fields
 * and calls the updates below, which build the serving cell, signal and LTE strings, the waypoint,
 * and the two broadcasts.
 */
final class CellTracker {
    // settings
    static boolean debugLog = true;
    static boolean debugSignal = false;
    static boolean broadcastWaypoints = true;
    /**
     * Static, so it holds for every tracker in the process; the service test shows that turning it
     * off gives networkCode -1 in the state broadcast.
     */
    static boolean reportDataNetwork = true;
    /**
     * Set from the service's start extras; adjustRawLatLon uses it to pull out-of-range raw CDMA
     * positions back into range.
     */
    static double fixedLatitude = 0.0; // 0 means no fixed location
    static double fixedLongitude = 0.0;
    boolean sendCellularIntents = true;
    String waypointReceiver = null; // package that gets the waypoints
    /**
     * Picks which hex digit cdmaRoamState reads, counted from the top of a four-digit base station
     * id; with 1 that is the highest digit.
     */
    int cdmaRoamDigits = 1;

    final Context context;
    boolean phoneGsmFlag;
    /**
     * -1 together with mnc when the operator string is shorter than five characters.
     */
    int mcc;
    int mnc;
    int lastMnc;

    // reflection, null when the method is absent
    Method getLteSignalStrengthMethod;
    Method getLteRsrpMethod;
    Method getLteRsrqMethod;
    Method getLteRssnrMethod;
    Method getLteCqiMethod;
    Method getTimeStampTypeMethod;
    Method timeStampTypeNameMethod;

    BaseStationTable baseStationTable;
    /**
     * Read once when the tracker is built, because the table is loaded only in the constructor; a
     * CSV written later is seen only by a new tracker.
     */
    int baseStationTableSize;

    long lastUpdateTime;
    long lastLocationTime;
    long lastSignalTime;
    long lastDataTime;

    // GSM cell location
    int gsmLac;
    /**
     * The cell id as reported; the tests show 65538 (0x10002) giving gsmCid 2 from the low 16 bits
     * and gsmRnc 1 from the high bits.
     */
    int gsmCidRaw;
    int gsmCid;
    int gsmRnc;
    int gsmPsc;
    int lastGsmLac;
    int lastGsmCid;

    // CDMA cell location and base station position
    int cdmaBaseStationId;
    int cdmaSystemId;
    int cdmaNetworkId;
    int cdmaTac;
    int cdmaCi;
    int lastCdmaBaseStationId;
    int lastCdmaSystemId;
    int lastCdmaNetworkId;
    /**
     * Raw units are quarter arc-seconds (see rawToDegrees); the CDMA test feeds Integer.MAX_VALUE
     * when the phone reports no position, and the table position is then used.
     */
    int bsLatRaw;
    int bsLonRaw;
    double bsLatitude;
    double bsLongitude;
    boolean bsLocationValid;
    /**
     * Set when the position is valid only after adjustRawLatLon has moved it against the fixed
     * location.
     */
    boolean bsLocationFixed;
    boolean bsLocationFromTable;
    int cdmaRoamValue;
    int lastCdmaRoamValue;
    int cdmaRoamDelta;
    int cdmaRoamLevel;

    // signal strengths
    boolean isGsmSignal;
    int gsmSignalStrength;
    int gsmBitErrorRate;
    int cdmaDbm;
    int cdmaEcio;
    int evdoDbm;
    int evdoSnr;
    int evdoEcio;
    /**
     * Derived by signalStrength and then LTESignal, in that order; this is the last field of the
     * waypoint.
     */
    int signalDbm;
    boolean isLte;
    boolean wasLte;

    // LTE
    int lteSignalStrength;
    int lteRsrp;
    int lteRsrq;
    int lteRssnr;
    int lteCqi;
    int lteTimingAdvance;
    int cellTimingAdvance;
    int lteMcc;
    int lteMnc;
    int lteTac;
    int lteCi;
    int ltePci;
    String lteIdentity;
    String lteSignal;

    // data connection
    int networkType;
    int dataState;
    int networkCode;

    // derived state
    String servingCell;
    int networkAreaChanges;
    int changeLevel;
    String cellularState;
    String telephonyWaypoint;

    // constructor
    CellTracker(Context contextParam) {
        context = contextParam;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneGsmFlag = (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM);
        String networkOperator = telephonyManager.getNetworkOperator();
        // getNetworkOperator gives the MCC's three digits followed by the MNC; for example
        // "310260" gives mcc 310 and mnc 260.
        if (networkOperator.length() >= 5) {
            mcc = Integer.parseInt(networkOperator.substring(0, 3));
            mnc = Integer.parseInt(networkOperator.substring(3));
        } else {
            mcc = mnc = -1;
        }

        // getDeclaredMethod sees only methods declared on that exact class, so each field is null
        // on a platform whose class lacks the method, and every caller has to check for null
        // before invoking it.
        getLteSignalStrengthMethod = findMethod(SignalStrength.class, "getLteSignalStrength");
        getLteRsrpMethod = findMethod(SignalStrength.class, "getLteRsrp");
        getLteRsrqMethod = findMethod(SignalStrength.class, "getLteRsrq");
        getLteRssnrMethod = findMethod(SignalStrength.class, "getLteRssnr");
        getLteCqiMethod = findMethod(SignalStrength.class, "getLteCqi");
        getTimeStampTypeMethod = findMethod(CellInfo.class, "getTimeStampType");
        // This lookup takes an int parameter, so its signature must name int.class or it is not
        // found.
        timeStampTypeNameMethod = findMethod(CellInfo.class, "timeStampTypeToString", int.class);

        // A missing file gives an empty table, and every lookup then returns (0.0, 0.0).
        baseStationTable = new BaseStationTable(new File(context.getFilesDir(), "basestations.csv"));
        baseStationTableSize = baseStationTable.size();
        if (CellTracker.debugLog) Log.i("CellTracker", "mcc " + mcc + " mnc " + mnc + " gsm " + phoneGsmFlag);
    }

    /**
     * setAccessible lets methods that are not public still be invoked; only NoSuchMethodException
     * is turned into null.
     */
    private static Method findMethod(Class<?> declaringClass, String name, Class<?>... parameterTypes) {
        try {
            Method method = declaringClass.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            if (CellTracker.debugLog) Log.w("CellTracker", "no method " + name);
            return null;
        }
    }

    // raw positions are quarter arc-seconds
    static double rawToDegrees(int raw) {
        // A degree is 3600 × 4 = 14400 quarter arc-seconds; for example 500000 / 14400 = 34.72222.
        return raw / 14400.0;
    }

    // Raw values are read as CDMA's 22-bit latitude and 23-bit longitude fields: whole steps of
    // 2^22 and 2^23 move them nearest the fixed latitude and longitude.
    static Pair<Integer, Integer> adjustRawLatLon(int rawLat, int rawLon, double fixedLat, double fixedLon) {
        long fixedRawLat = Math.round(fixedLat * 14400);
        long fixedRawLon = Math.round(fixedLon * 14400);
        // Rounding picks the whole number of steps that leaves the raw value nearest the fixed
        // one, so a value within half a step is left alone. Example: raw latitude 600000 − 4194304
        // = −3594304 against 40.5° (583200 raw) gives 4177504 / 4194304 ≈ 0.996, one step, and
        // therefore 600000. The double cast keeps the division fractional, since integer division
        // would truncate rather than round.
        long steps = Math.round((fixedRawLat - (double) rawLat) / 4194304);
        long lonSteps = Math.round((fixedRawLon - (double) rawLon) / 8388608);
        return new Pair<>((int) (rawLat + steps * 4194304), (int) (rawLon + lonSteps * 8388608));
    }

    /**
     * Codes that are not listed become "UNKNOWN" followed by the number, so an odd state still
     * shows up in the broadcast.
     */
    static String dataStateName(int state) {
        switch (state) {
            case TelephonyManager.DATA_DISCONNECTED:
                return "DISCONNECTED";
            case TelephonyManager.DATA_CONNECTING:
                return "CONNECTING";
            case TelephonyManager.DATA_CONNECTED:
                return "CONNECTED";
            case TelephonyManager.DATA_SUSPENDED:
                return "SUSPENDED";
            default:
                return "UNKNOWN " + state;
        }
    }

    /**
     * Any type not listed here, NETWORK_TYPE_UNKNOWN among them, maps to "UNKNOWN".
     */
    String mapNetworkType(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "TD_SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "IWLAN";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "NR";
            default:
                return "UNKNOWN";
        }
    }

    // the hex digit of the base station id that the roam mask lets change
    int cdmaRoamState(int baseStationId) {
        // The id is shifted right by 4 × (4 − cdmaRoamDigits) bits and masked to one hex digit:
        // with 1, 0x1234 >> 12 gives 1; with 2, 0x1234 >> 8 is 0x12, which masks to 2.
        return (baseStationId >> 4 * (4 - cdmaRoamDigits)) & 0x0F;
    }

    /**
     * The log shows lastCdmaRoamValue → cdmaRoamValue, so both should hold the old and new digit
     * before the call.
     */
    void cdmaRoamUp() {
        cdmaRoamLevel++;
        if (CellTracker.debugLog)
            Log.i("cdmaRoamUp", "roam " + lastCdmaRoamValue + " -> " + cdmaRoamValue + " level " + cdmaRoamLevel);
    }

    void cdmaRoamDown() {
        cdmaRoamLevel--;
        if (CellTracker.debugLog)
            Log.i("cdmaRoamDown", "roam " + lastCdmaRoamValue + " -> " + cdmaRoamValue + " level " + cdmaRoamLevel);
    }

    /**
     * Example for CDMA with mcc 310, sid 22, nid 33 and bid 4660: "CDMA 310-22-33-4660".
     */
    void updateServingCell(int mccParam, int mncParam, int lac, int cid, boolean gsm) {
        // for CDMA the parameters are mcc, sid, nid and bid
        servingCell = (gsm ? "GSM " : "CDMA ") + mccParam + "-" + mncParam + "-" + lac + "-" + cid;
    }

    // called before the last* ids take the new ones
    void onNetworkAreaChanged() {
        // The tests show that the first location counts as a change and that a change of cell id
        // alone within the same area does not.
        networkAreaChanges++;
        if (CellTracker.debugLog) Log.i("onNetworkAreaChanged", "area change " + networkAreaChanges + " " + servingCell);
    }

    // keeps the highest level since the last cellular intent
    void setChangeLevel(int level) {
        // A lower level that arrives after a higher one in the same cycle is dropped: levels 2
        // then 1 leave 2.
        if (level > changeLevel) changeLevel = level;
    }

    void cellularSetDataState(boolean located, int roamValue) {
        // The tests show "located 1" after a CDMA location with a position and "unlocated 0" after
        // a GSM one.
        cellularState = (located ? "located " : "unlocated ") + roamValue;
    }

    void signalStrength() {
        if (isGsmSignal) {
            // ASU 99 is unknown
            signalDbm = (gsmSignalStrength == 99) ? -1 : -113 + 2 * gsmSignalStrength;
        } else {
            signalDbm = cdmaDbm;
        }
    }

    void LTESignal() {
        // Writes only on an LTE data network with a known RSRP (−1 means cleared), so it must run
        // after signalStrength, which always overwrites signalDbm.
        if (networkType == TelephonyManager.NETWORK_TYPE_LTE && lteRsrp != -1) {
            signalDbm = lteRsrp;
        }
    }

    void updateLteIdentity() {
        // Example: "310-260-5-0 pci 77".
        lteIdentity = lteMcc + "-" + lteMnc + "-" + lteTac + "-" + lteCi + " pci " + ltePci;
    }

    void updateLteSignal() {
        // After LTE is cleared this reads "ss -1 rsrp -1 rsrq -1 rssnr -1 cqi -1 ta 0".
        lteSignal = "ss " + lteSignalStrength + " rsrp " + lteRsrp + " rsrq " + lteRsrq + " rssnr " + lteRssnr
                + " cqi " + lteCqi + " ta " + lteTimingAdvance;
    }

    void LogChangedNetwork(String dataOut, int networkCodeParam) {
        // The code is stored before logging, so the following state broadcast carries it; the log
        // reads, for example, "DATA CONNECTED LTE code 91".
        networkCode = networkCodeParam;
        Log.i("LogChangedNetwork", dataOut + " code " + networkCode);
    }

    void setTelephonyWaypoint(boolean cellChanged) {
        // Six comma-separated fields: time, serving cell, changed flag, latitude, longitude and
        // dBm. Without a valid position two empty fields keep the count at six, for example "t,GSM
        // 310-260-4660-2,true,,,0".
        telephonyWaypoint = lastUpdateTime + "," + servingCell + "," + cellChanged + ","
                + (bsLocationValid ? bsLatitude + "," + bsLongitude : ",") + "," + signalDbm;
    }

    void BroadcastSingleAppCellularWaypoint(CellUpdateSource source) {
        // setPackage limits delivery to the receiver package. The LTE strings travel with every
        // waypoint, whatever the source, and stay null until they are first built.
        Intent intent = new Intent("com.example.myandroid.CELLULAR_WAYPOINT");
        intent.setPackage(waypointReceiver);
        intent.putExtra("source", source.name());
        intent.putExtra("waypoint", telephonyWaypoint);
        intent.putExtra("lteIdentity", lteIdentity);
        intent.putExtra("lteSignal", lteSignal);
        context.sendBroadcast(intent);
        if (CellTracker.debugLog) Log.i("CellularWaypoint", source + " " + telephonyWaypoint);
    }

    void setCellularIntent() {
        Intent intent = new Intent("com.example.myandroid.CELLULAR_STATE");
        // Only this app's own package receives the state; dataState is sent as a name through
        // dataStateName.
        intent.setPackage(context.getPackageName());
        intent.putExtra("changeLevel", changeLevel);
        intent.putExtra("servingCell", servingCell);
        intent.putExtra("cellularState", cellularState);
        intent.putExtra("roamLevel", cdmaRoamLevel);
        intent.putExtra("signalDbm", signalDbm);
        intent.putExtra("dataState", dataStateName(dataState));
        intent.putExtra("networkCode", networkCode);
        context.sendBroadcast(intent);
        // Cleared after sending, so each broadcast reports only the highest level reached since
        // the one before.
        changeLevel = 0;
    }
}
