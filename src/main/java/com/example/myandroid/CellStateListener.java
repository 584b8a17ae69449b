/*
 * Receives Android telephony callbacks and writes what each one reports into a single shared
 * CellTracker. Cell-location changes are parsed from the text form of a GSM or CDMA location into
 * area and cell identifiers, plus a base-station position for CDMA. Signal changes are copied in,
 * with LTE values read through reflected methods, and LTE cell info is decoded from the identity
 * and signal objects. Data-connection changes record the network type and state. After storing
 * values, the handlers call back into the tracker to refresh derived values and, when enabled,
 * broadcast a waypoint or send app intents. The callbacks also depend on each other through the
 * tracker: the stored network type decides whether signal updates count as LTE, the CDMA TAC and
 * CI fill gaps in the LTE identity, and each last* copy is compared before it is overwritten.
 */
package com.example.myandroid;

import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.util.Pair;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Locale;

/**
 * Holds no state of its own beyond the tracker reference; every value a callback decodes is
 * written straight into CellTracker fields, and the tracker's own methods are called afterwards to
 * act on them.
 */
final class CellStateListener extends PhoneStateListener {
    final CellTracker cellTracker;

    // constructor
    CellStateListener(CellTracker cellTrackerParam) {
        // A PhoneStateListener for listening to changes to the network state for cellular networks
        super();
        // Every callback dereferences this reference without a null check, so the listener only
        // works once a tracker has been passed in.
        cellTracker = cellTrackerParam;
    }

    @Override
    public final void onCellLocationChanged(final CellLocation cellLocation) {
        // Callback invoked when device cell location changes.
        super.onCellLocationChanged(cellLocation);

        // One clock reading stamps both the location time and the general update time, so the two
        // are equal after a location change.
        long newTimestamp = System.currentTimeMillis();
        cellTracker.lastLocationTime = newTimestamp;
        cellTracker.lastUpdateTime = newTimestamp;

        // initialize updated values
        cellTracker.bsLatRaw = Integer.MAX_VALUE;
        // Both raw coordinates start at Integer.MAX_VALUE, so when parsing never reaches them the
        // range test in the CDMA branch treats them as out of range and routes them to the table
        // lookup instead of converting them.
        cellTracker.bsLonRaw = Integer.MAX_VALUE;
        // All three position flags are reset on every call, and only the CDMA branch can set them
        // again, so a GSM location always ends with bsLocationValid false and change level 1.
        cellTracker.bsLocationValid = false; // known base station Lat, Lon
        cellTracker.bsLocationFixed = false; // fixed Lat, Lon
        cellTracker.bsLocationFromTable = false; // table Lat, Lon

        // A null location is logged and ignored, but the timestamps and reset coordinates and
        // flags above stay in effect; no change level, broadcast or intent follows.
        if (cellLocation == null) {
            Log.e("onCellLocationChanged", "ERROR cellLocation is NULL");
            return;
        } else if (cellLocation instanceof GsmCellLocation) {
            // The identifiers are parsed from toString() rather than getters, so the text must be
            // a bracketed list of at least three comma-separated integers.
            String gsmLocationString = cellLocation.toString();
            if (CellTracker.debugLog) Log.w("onCellLocationChanged", "gsmLocationString " + gsmLocationString);
            // format is [lac,cid,psc]; cid is (RNC << 16 | CID)
            try {
                int length = gsmLocationString.length();
                if (length != 0) {
                    // substring(1, length - 1) strips the brackets. Example: "[1234,131073,5]"
                    // gives LAC 1234 and raw CID 131073 (0x20001), which splits into CID 1 from
                    // the low 16 bits and RNC 2 from the unsigned shift, with PSC 5. A
                    // one-character string makes substring throw, and that is caught below.
                    String[] fields = gsmLocationString.substring(1, length - 1).split(",");
                    // With fewer than three fields nothing is assigned, so the previous LAC, CID,
                    // RNC and PSC are kept and passed to updateServingCell again.
                    if (fields.length >= 3) {
                        // Fields are assigned one at a time, so a NumberFormatException on a later
                        // field leaves the earlier ones updated and the later ones holding old
                        // values.
                        cellTracker.gsmLac = Integer.parseInt(fields[0]);
                        cellTracker.gsmCidRaw = Integer.parseInt(fields[1]);
                        cellTracker.gsmCid = cellTracker.gsmCidRaw & 0xffff;
                        cellTracker.gsmRnc = cellTracker.gsmCidRaw >>> 16;
                        cellTracker.gsmPsc = Integer.parseInt(fields[2]);
                        if (CellTracker.debugLog)
                            Log.w("decodeGsmLocationString", "RNC " + cellTracker.gsmRnc + " CID " + cellTracker.gsmCid
                                    + " LAC " + cellTracker.gsmLac + " PSC " + cellTracker.gsmPsc);
                    }
                }
            } catch (NumberFormatException e) {
                Log.e("decodeGsmLocationString", "FAILED PARSING " + e);
            } catch (StringIndexOutOfBoundsException e) {
                Log.e("decodeGsmLocationString", "StringIndexOutOfBounds " + e);
            } catch (IndexOutOfBoundsException e) {
                // This catch has to come after the StringIndexOutOfBoundsException clause, because
                // that type is a subclass of IndexOutOfBoundsException.
                Log.e("decodeGsmLocationString", "ArrayIndexOutOfBounds " + e);
            }

            // The serving cell is updated even when parsing failed, using whatever GSM identifiers
            // the tracker holds; true is passed only from this GSM branch, while the CDMA call
            // below passes false.
            cellTracker.updateServingCell(cellTracker.mcc, cellTracker.mnc, cellTracker.gsmLac, cellTracker.gsmCid, true);
            // The comparison must run before lastMnc and lastGsmLac are overwritten. A change in
            // either MNC or LAC fires onNetworkAreaChanged once and then records the new pair.
            if ((cellTracker.mnc != cellTracker.lastMnc) ||
                    (cellTracker.gsmLac != cellTracker.lastGsmLac)) {
                cellTracker.onNetworkAreaChanged();
                cellTracker.lastMnc = cellTracker.mnc;
                cellTracker.lastGsmLac = cellTracker.gsmLac;
            }

            // Only the stored copy is refreshed here; a CID change on its own triggers no tracker
            // callback.
            if (cellTracker.gsmCid != cellTracker.lastGsmCid) {
                cellTracker.lastGsmCid = cellTracker.gsmCid;
            }
        } else if (cellLocation instanceof CdmaCellLocation) {
            String cdmaLocationString = cellLocation.toString();
            if (CellTracker.debugLog) Log.w("onCellLocationChanged", "cdmaLocationString " + cdmaLocationString);
            // A labelled block, so the alternate TAC/CI parsing can stop decoding with break
            // decode and still fall through to the position and roaming logic after it.
            decode:
            {
                try {
                    if (cdmaLocationString.length() != 0) {
                        // Only the first character is stripped here, unlike the GSM case. The
                        // first five fields are, in order, the base station ID, raw latitude, raw
                        // longitude, system ID and network ID.
                        String[] fields = cdmaLocationString.substring(1).split(",");
                        int length = fields.length;
                        if (length >= 5) {
                            cellTracker.cdmaBaseStationId = Integer.parseInt(fields[0]);
                            cellTracker.bsLatRaw = Integer.parseInt(fields[1]);
                            cellTracker.bsLonRaw = Integer.parseInt(fields[2]);
                            cellTracker.cdmaSystemId = Integer.parseInt(fields[3]);
                            cellTracker.cdmaNetworkId = Integer.parseInt(fields[4]);
                            if (CellTracker.debugLog)
                                Log.w("decodeCdmaLocationStr", cellTracker.cdmaSystemId + ":" + cellTracker.cdmaNetworkId
                                        + ":" + cellTracker.cdmaBaseStationId + " (0X"
                                        + Integer.toHexString(cellTracker.cdmaBaseStationId).toUpperCase(Locale.US)
                                        + ")  bsLatRaw " + cellTracker.bsLatRaw + " bsLonRaw " + cellTracker.bsLonRaw);
                            // Seven or more fields add a TAC and CI pair. The seventh field loses
                            // its final character before parsing, so a one-character field becomes
                            // "" and throws NumberFormatException, which is caught below.
                            if (length >= 7) {
                                cellTracker.cdmaTac = Integer.parseInt(fields[5]);
                                String ciField = fields[6];
                                if (ciField.length() != 0) {
                                    cellTracker.cdmaCi = Integer.parseInt(ciField.substring(0, ciField.length() - 1));
                                    // If either value of the first pair is negative, a second pair
                                    // from fields 7 and 8 is tried, with the leading character of
                                    // field 7 dropped. Fewer than nine fields, or an empty field
                                    // 7, ends decoding and leaves the negative first-pair values
                                    // in cdmaTac and cdmaCi.
                                    if (cellTracker.cdmaTac < 0 || cellTracker.cdmaCi < 0) {
                                        // invalid values, try the following pair
                                        if (length < 9) {
                                            break decode;
                                        }
                                        String tacField = fields[7];
                                        if (tacField.length() == 0) {
                                            break decode;
                                        }
                                        cellTracker.cdmaTac = Integer.parseInt(tacField.substring(1));
                                        cellTracker.cdmaCi = Integer.parseInt(fields[8]);
                                    }
                                    if (CellTracker.debugLog)
                                        Log.w("decodeCdmaLocationStr", "TAC " + cellTracker.cdmaTac + " (0X"
                                                + Integer.toHexString(cellTracker.cdmaTac).toUpperCase(Locale.US)
                                                + ") CI " + cellTracker.cdmaCi + " (0X"
                                                + Integer.toHexString(cellTracker.cdmaCi).toUpperCase(Locale.US) + ")");
                                }
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    Log.e("decodeCdmaLocationStr", "FAILED PARSING " + e);
                } catch (StringIndexOutOfBoundsException e) {
                    Log.e("decodeCdmaLocationStr", "StringIndexOutOfBounds " + e);
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.e("decodeCdmaLocationStr", "ArrayIndexOutOfBounds " + e);
                }
            }

            // Raw latitude is accepted within ±1296000 and raw longitude within ±2592000. Anything
            // outside, including the Integer.MAX_VALUE left when parsing did not reach them, takes
            // one of the fallback paths.
            if (cellTracker.bsLatRaw < -1296000 || cellTracker.bsLatRaw > 1296000
                    || cellTracker.bsLonRaw < -2592000 || cellTracker.bsLonRaw > 2592000) {
                // Only a latitude of 0 or the unset sentinel uses the base-station table; 0 can
                // reach here only when the longitude is out of range. The lookup is skipped when
                // baseStationTableSize is zero and is keyed by system, network and base station
                // ID.
                if (cellTracker.bsLatRaw == 0 || cellTracker.bsLatRaw == Integer.MAX_VALUE) {
                    if (cellTracker.baseStationTableSize != 0) {
                        Pair<Double, Double> myLatLon = cellTracker.baseStationTable.lookup(
                                cellTracker.cdmaSystemId, cellTracker.cdmaNetworkId, cellTracker.cdmaBaseStationId);
                        cellTracker.bsLatitude = myLatLon.first;
                        cellTracker.bsLongitude = myLatLon.second;
                        // A result with either coordinate equal to 0.0 counts as not found, so all
                        // flags stay false, although bsLatitude and bsLongitude already hold the
                        // looked-up values.
                        if (cellTracker.bsLatitude != 0.0 && cellTracker.bsLongitude != 0.0) {
                            cellTracker.bsLocationValid = true;
                            cellTracker.bsLocationFixed = false;
                            cellTracker.bsLocationFromTable = true;
                            if (CellTracker.debugLog)
                                Log.w("onCellLocationChanged", " bsLatTable " + cellTracker.bsLatitude
                                        + " bsLonTable " + cellTracker.bsLongitude);
                        }
                    }
                } else if (CellTracker.fixedLatitude != 0.0 && CellTracker.fixedLongitude != 0.0) {
                    // based on distance from fixed location, adjust raw values
                    Pair<Integer, Integer> bsLatLonPair = CellTracker.adjustRawLatLon(cellTracker.bsLatRaw,
                            cellTracker.bsLonRaw, CellTracker.fixedLatitude, CellTracker.fixedLongitude);
                    // Any other out-of-range pair is used only when a fixed reference location is
                    // configured: adjustRawLatLon corrects the raw values against it before
                    // conversion, and bsLocationFixed records that correction. Without a fixed
                    // location, all flags stay false and bsLatitude and bsLongitude keep their
                    // earlier values.
                    int bsLatAdjusted = bsLatLonPair.first;
                    int bsLonAdjusted = bsLatLonPair.second;
                    if (CellTracker.debugLog)
                        Log.w("onCellLocationChanged", " bsLatAdjusted " + bsLatAdjusted + " bsLonAdjusted " + bsLonAdjusted);

                    cellTracker.bsLatitude = CellTracker.rawToDegrees(bsLatAdjusted);
                    cellTracker.bsLongitude = CellTracker.rawToDegrees(bsLonAdjusted);
                    cellTracker.bsLocationValid = true;
                    cellTracker.bsLocationFixed = true;
                    cellTracker.bsLocationFromTable = false;
                    if (CellTracker.debugLog)
                        Log.w("onCellLocationChanged", " bsLatitude " + cellTracker.bsLatitude
                                + " bsLongitude " + cellTracker.bsLongitude);
                }
            } else {
                // valid raw values, use
                cellTracker.bsLatitude = CellTracker.rawToDegrees(cellTracker.bsLatRaw);
                cellTracker.bsLongitude = CellTracker.rawToDegrees(cellTracker.bsLonRaw);
                // flag bsLatitude/bsLongitude are valid
                cellTracker.bsLocationValid = true;
                // In-range values need neither the table nor the fixed-location correction, so
                // both source flags are cleared.
                cellTracker.bsLocationFixed = false;
                cellTracker.bsLocationFromTable = false;
                if (CellTracker.debugLog)
                    Log.w("onCellLocationChanged", "bsLatRaw " + cellTracker.bsLatRaw + " bsLonRaw " + cellTracker.bsLonRaw);
            }

            if (CellTracker.debugLog)
                Log.w("onCellLocationChanged", "bBase...Flag " + cellTracker.bsLocationValid + " bBase...Fixed "
                        + cellTracker.bsLocationFixed + " bBase...Oracle " + cellTracker.bsLocationFromTable);

            // The roam value for the new base station ID is computed before the comparisons below,
            // because the delta needs both this value and the still-unchanged lastCdmaRoamValue.
            cellTracker.cdmaRoamValue = cellTracker.cdmaRoamState(cellTracker.cdmaBaseStationId);
            // A new system or network ID resets the delta. Only a base station change within the
            // same system and network is examined for roaming.
            if ((cellTracker.cdmaSystemId != cellTracker.lastCdmaSystemId)
                    || (cellTracker.cdmaNetworkId != cellTracker.lastCdmaNetworkId)) {
                cellTracker.cdmaRoamDelta = 0;
            } else if (cellTracker.cdmaBaseStationId != cellTracker.lastCdmaBaseStationId) {
                // cdmaRoamDigits selects the one hex nibble allowed to differ, at a shift of 4 ×
                // (4 − digits) bits. Example: digits 1 gives shift 12 and clean mask ~0xF000. IDs
                // 0x5234 and 0x1234 XOR to 0x4000, which the mask removes, so the delta is
                // computed. IDs 0x1235 and 0x1234 XOR to 0x0001, which survives the mask, so the
                // delta is forced to 0.
                int shiftAmountTimes4 = 4 * (4 - cellTracker.cdmaRoamDigits);
                int msdCleanMask = 0x0F << shiftAmountTimes4;
                msdCleanMask = ~msdCleanMask; // NOT, invert bits
                // now create an XOR bitmask so only the masked nibble may differ
                int msdCompareMask = cellTracker.cdmaBaseStationId ^ cellTracker.lastCdmaBaseStationId;
                msdCompareMask = msdCleanMask & msdCompareMask;
                if (msdCompareMask == 0) {
                    // Only a jump of more than one in either direction acts. A delta of -1, 0 or 1
                    // leaves the roam state alone, below -1 calls cdmaRoamDown, and above 1 calls
                    // cdmaRoamUp.
                    cellTracker.cdmaRoamDelta = cellTracker.cdmaRoamValue - cellTracker.lastCdmaRoamValue;
                    if (cellTracker.cdmaRoamDelta < -1) {
                        cellTracker.cdmaRoamDown();
                    } else if (cellTracker.cdmaRoamDelta > 1) {
                        cellTracker.cdmaRoamUp();
                    }
                } else {
                    cellTracker.cdmaRoamDelta = 0;
                }
            }

            // System and network IDs fill the slots that the GSM call uses for MNC and LAC, and
            // false marks this as the CDMA form.
            cellTracker.updateServingCell(cellTracker.mcc, cellTracker.cdmaSystemId, cellTracker.cdmaNetworkId,
                    cellTracker.cdmaBaseStationId, false);
            // The last IDs are still unchanged here, so the same system or network change that
            // reset the roam delta also fires onNetworkAreaChanged. The last* values are updated
            // only after both checks.
            if ((cellTracker.cdmaSystemId != cellTracker.lastCdmaSystemId) ||
                    (cellTracker.cdmaNetworkId != cellTracker.lastCdmaNetworkId)) {
                cellTracker.onNetworkAreaChanged();
                cellTracker.lastCdmaSystemId = cellTracker.cdmaSystemId;
                cellTracker.lastCdmaNetworkId = cellTracker.cdmaNetworkId;
            }
            if (cellTracker.cdmaBaseStationId != cellTracker.lastCdmaBaseStationId) {
                cellTracker.lastCdmaBaseStationId = cellTracker.cdmaBaseStationId;
            }
            if (cellTracker.cdmaRoamValue != cellTracker.lastCdmaRoamValue) {
                cellTracker.lastCdmaRoamValue = cellTracker.cdmaRoamValue;
            }
        } else {
            // Any other CellLocation subclass is logged and returns before the waypoint, change
            // level, broadcast and intent steps.
            Log.e("onCellLocationChanged", "ERROR not GSM or CDMA class " + cellLocation.getClass());
            return;
        }

        // Location changes pass true here and signal changes pass false, and this runs only after
        // a GSM or CDMA location has been handled.
        cellTracker.setTelephonyWaypoint(true);

        // A base-station position from any of the three sources raises the change level to 2;
        // otherwise the level is 1.
        if (cellTracker.bsLocationValid) {
            cellTracker.setChangeLevel(2);
        } else {
            cellTracker.setChangeLevel(1);
        }

        // set cellular state
        cellTracker.cdmaRoamValue = cellTracker.cdmaRoamState(cellTracker.cdmaBaseStationId);
        // The roam value is recomputed here for both branches. In the GSM case it comes from
        // whatever CDMA base station ID the tracker already holds.
        cellTracker.cellularSetDataState(cellTracker.bsLocationValid, cellTracker.cdmaRoamValue);

        // Broadcasting needs both the global flag and a registered receiver; the source tag marks
        // this waypoint as coming from a base-station location change.
        if (CellTracker.broadcastWaypoints) {
            if (cellTracker.waypointReceiver != null) {
                cellTracker.BroadcastSingleAppCellularWaypoint(CellUpdateSource.BASE);
            }
        }

        // App Specific Intents
        if (cellTracker.sendCellularIntents) {
            cellTracker.setCellularIntent();
        }

    } // public final void onCellLocationChanged(final CellLocation cellLocation)


    @Override
    public final void onSignalStrengthsChanged(final SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);

        // Signal updates stamp lastSignalTime and lastUpdateTime with one clock reading and leave
        // lastLocationTime untouched.
        long newTimestamp = System.currentTimeMillis();
        cellTracker.lastSignalTime = newTimestamp;
        cellTracker.lastUpdateTime = newTimestamp;

        cellTracker.isGsmSignal = signalStrength.isGsm();
        // A mismatch between the signal's GSM flag and the phone's is only logged; nothing else in
        // this method depends on it.
        if (cellTracker.isGsmSignal != cellTracker.phoneGsmFlag) {
            // this is the signal, not the mobile network to which we are connected
            if (CellTracker.debugLog)
                Log.i("onSignalStrengthsChanged", "bIsGsmOrLte " + cellTracker.isGsmSignal
                        + " bPhoneGsmFlag " + cellTracker.phoneGsmFlag);

        }

        String signalStrengthInfo = signalStrength.toString();
        if (CellTracker.debugSignal) Log.d("onSignalStrengthsChanged", signalStrengthInfo);

        // The GSM, CDMA and EVDO values are copied straight from the public getters, with no
        // sentinel translation, unlike the LTE values decoded in decodeSignalStrengthLteString.
        cellTracker.gsmSignalStrength = signalStrength.getGsmSignalStrength();
        cellTracker.gsmBitErrorRate = signalStrength.getGsmBitErrorRate();
        cellTracker.cdmaDbm = signalStrength.getCdmaDbm();
        cellTracker.cdmaEcio = signalStrength.getCdmaEcio();
        cellTracker.evdoDbm = signalStrength.getEvdoDbm();
        cellTracker.evdoSnr = signalStrength.getEvdoSnr();
        cellTracker.evdoEcio = signalStrength.getEvdoEcio();
        /////////////////////////////////////////////////////////////////////////////////////////////////////////////
        try {
            // Each LTE getter is a Method held by the tracker and may be null, in which case that
            // field keeps its previous value. Results are cast to Integer and unboxed, so a null
            // return throws and is caught by the last Exception clause. Any exception skips the
            // remaining getters, which leaves their fields unchanged.
            if (cellTracker.getLteSignalStrengthMethod != null) { // via reflection
                cellTracker.lteSignalStrength = (Integer) cellTracker.getLteSignalStrengthMethod.invoke(signalStrength);
            }
            if (cellTracker.getLteRsrpMethod != null) { // via reflection
                cellTracker.lteRsrp = (Integer) cellTracker.getLteRsrpMethod.invoke(signalStrength);
            }
            if (cellTracker.getLteRsrqMethod != null) { // via reflection
                cellTracker.lteRsrq = (Integer) cellTracker.getLteRsrqMethod.invoke(signalStrength);
            }
            if (cellTracker.getLteRssnrMethod != null) { // via reflection
                cellTracker.lteRssnr = (Integer) cellTracker.getLteRssnrMethod.invoke(signalStrength);
            }
            if (cellTracker.getLteCqiMethod != null) { // via reflection
                cellTracker.lteCqi = (Integer) cellTracker.getLteCqiMethod.invoke(signalStrength);
            }

            if (CellTracker.debugLog)
                Log.w("decodeSignalStrengthLte", "SS " + cellTracker.lteSignalStrength + " RSRP " + cellTracker.lteRsrp
                        + " RSRQ " + cellTracker.lteRsrq + " RSSNR " + cellTracker.lteRssnr + " CQI " + cellTracker.lteCqi);

        } catch (SecurityException e) {
            Log.e("decodeSignalStrengthLte", "SecurityException " + e);
        } catch (InvocationTargetException e) {
            Log.e("decodeSignalStrengthLte", "InvocationTargetException " + e);
        } catch (IllegalAccessException e) {
            Log.e("decodeSignalStrengthLte", "IllegalAccessException " + e);
        } catch (IllegalArgumentException e) {
            Log.e("decodeSignalStrengthLte", "IllegalArgumentException " + e);
        } catch (Exception e) {
            // Any other type of exception
            Log.e("decodeSignalStrengthLte", "Exception " + e);
        }
        /////////////////////////////////////////////////////////////////////////////////////////////////////////////

        cellTracker.isLte = (cellTracker.networkType == TelephonyManager.NETWORK_TYPE_LTE);

        // isLte is set just above from the networkType last stored by
        // onDataConnectionStateChanged, not from this signal object, so it is already current when
        // these tracker methods run.
        cellTracker.signalStrength();
        cellTracker.LTESignal();

        cellTracker.setTelephonyWaypoint(false);

        if (CellTracker.broadcastWaypoints) {
            if (cellTracker.waypointReceiver != null) {
                cellTracker.BroadcastSingleAppCellularWaypoint(CellUpdateSource.SSI); // signal strength indication
            }
        }

        // Change level 3 is set on every signal update while on LTE. Leaving LTE drops the level
        // to 1 once, detected through wasLte, and later non-LTE updates leave the level alone.
        if (cellTracker.isLte) {
            cellTracker.setChangeLevel(3);
        } else if (cellTracker.wasLte) {
            // left LTE
            cellTracker.setChangeLevel(1);
        }
        // wasLte must be recorded after the comparison above, so that the next call can detect the
        // transition off LTE.
        cellTracker.wasLte = cellTracker.isLte;


        // App Specific Intents
        if (cellTracker.sendCellularIntents) {
            cellTracker.setCellularIntent();
        }

    } // public final void onSignalStrengthsChanged(SignalStrength signalStrength) {


    @Override
    public final void onCellInfoChanged(final List<CellInfo> cellInfo) {
        // Below Jelly Bean MR1 this callback does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (null == cellInfo) {
                return;
            }
            final int numCells = cellInfo.size();
            // Any count other than one is only logged. Every non-null entry is still processed in
            // order, so with several LTE cells the shared tracker fields end up holding the last
            // one.
            if (numCells != 1) {
                Log.w("onCellInfoChanged", "size " + numCells);
            }

            for (CellInfo cell : cellInfo) {
                if (null == cell) continue;
                long timeStamp = cell.getTimeStamp();
                // and the timestamp type
                if ((null != cellTracker.getTimeStampTypeMethod) && (null != cellTracker.timeStampTypeNameMethod)) {
                    try {
                        final int timeStampType = (Integer) cellTracker.getTimeStampTypeMethod.invoke(cell);
                        String timeStampTypeString = (String) cellTracker.timeStampTypeNameMethod.invoke(cell, timeStampType);
                        if (CellTracker.debugLog) Log.i("getTimeStampType", "TimeStamp " + timeStamp + " TimeStampType "
                                + timeStampTypeString);

                    } catch (SecurityException e) {
                        Log.e("getTimeStampType", "SecurityException " + e);
                    } catch (InvocationTargetException e) {
                        Log.e("getTimeStampType", "InvocationTargetException " + e);
                    } catch (IllegalAccessException e) {
                        Log.e("getTimeStampType", "IllegalAccessException " + e);
                    } catch (IllegalArgumentException e) {
                        Log.e("getTimeStampType", "IllegalArgumentException " + e);
                    } catch (Exception e) {
                        // Any other type of exception
                        Log.e("getTimeStampType", "Exception " + e);
                    }
                }

                // Only LTE entries update the tracker; any other CellInfo subclass is logged and
                // skipped.
                if (cell instanceof CellInfoLte) {
                    CellInfoLte cellInfoLte = (CellInfoLte) cell;
                    CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                    // unknown fields are reported as Integer.MAX_VALUE
                    cellTracker.lteMcc = cellIdentityLte.getMcc();
                    // Each Integer.MAX_VALUE identity field becomes -1 so the checks below can
                    // spot missing data. PCI is converted too, but it is left out of the
                    // completeness test and is never substituted.
                    cellTracker.lteMcc = (cellTracker.lteMcc == Integer.MAX_VALUE) ? -1 : cellTracker.lteMcc;
                    cellTracker.lteMnc = cellIdentityLte.getMnc();
                    cellTracker.lteMnc = (cellTracker.lteMnc == Integer.MAX_VALUE) ? -1 : cellTracker.lteMnc;
                    cellTracker.lteTac = cellIdentityLte.getTac();
                    cellTracker.lteTac = (cellTracker.lteTac == Integer.MAX_VALUE) ? -1 : cellTracker.lteTac;
                    cellTracker.lteCi = cellIdentityLte.getCi();
                    cellTracker.lteCi = (cellTracker.lteCi == Integer.MAX_VALUE) ? -1 : cellTracker.lteCi;
                    cellTracker.ltePci = cellIdentityLte.getPci();
                    if (cellTracker.ltePci == Integer.MAX_VALUE) {
                        cellTracker.ltePci = -1;
                    } else {
                        Log.e("onCellInfoChanged", "PCI: " + cellTracker.ltePci);
                    }

                    // All four of MCC, MNC, TAC and CI must be known for the warning-level log;
                    // otherwise the same text is logged as an error.
                    if ((cellTracker.lteMcc != -1) && (cellTracker.lteMnc != -1) && (cellTracker.lteTac != -1)
                            && (cellTracker.lteCi != -1)) {
                        Log.w("CellInfoLte", "mMCC " + cellTracker.lteMcc + " mMNC " + cellTracker.lteMnc + " mTAC "
                                + cellTracker.lteTac + " mCI " + cellTracker.lteCi + " mPCI " + cellTracker.ltePci);
                    } else {
                        Log.e("CellInfoLte", "mMCC " + cellTracker.lteMcc + " mMNC " + cellTracker.lteMnc + " mTAC "
                                + cellTracker.lteTac + " mCI " + cellTracker.lteCi + " mPCI " + cellTracker.ltePci);
                    }

                    // substitute known values for invalid data
                    if (cellTracker.lteMcc == -1) cellTracker.lteMcc = cellTracker.mcc;
                    // Missing values are filled from the tracker: MCC and MNC from the current
                    // network values, and TAC and CI from whatever the last CDMA location parse
                    // left in cdmaTac and cdmaCi.
                    if (cellTracker.lteMnc == -1) cellTracker.lteMnc = cellTracker.mnc;
                    if (cellTracker.lteTac == -1) cellTracker.lteTac = cellTracker.cdmaTac;
                    if (cellTracker.lteCi == -1) cellTracker.lteCi = cellTracker.cdmaCi;

                    if (CellTracker.debugLog)
                        Log.w("onCellInfoChanged", cellIdentityLte.toString());
                    // The identity is pushed to the tracker before the signal part is decoded;
                    // updateLteSignal runs only after the text decode below.
                    cellTracker.updateLteIdentity();

                    CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
                    int dBm = cellSignalStrengthLte.getDbm();
                    dBm = (dBm == Integer.MAX_VALUE) ? -1 : dBm;
                    // dBm, ASU and level are only logged; the tracker is filled from the timing
                    // advance and from the toString() decode.
                    int ASU = cellSignalStrengthLte.getAsuLevel();
                    int level = cellSignalStrengthLte.getLevel();

                    // The timing advance value for LTE, Integer.MAX_VALUE when not available
                    cellTracker.cellTimingAdvance = cellSignalStrengthLte.getTimingAdvance();
                    // This goes into cellTimingAdvance, while the ta key of the decoded string
                    // goes into the separate lteTimingAdvance field.
                    cellTracker.cellTimingAdvance = (cellTracker.cellTimingAdvance == Integer.MAX_VALUE)
                            ? -1 : cellTracker.cellTimingAdvance;
                    String cellSignalStrengthSummary = "dBm " + dBm + " ASU " + ASU + " level " + level + " ta "
                            + cellTracker.cellTimingAdvance;
                    if (CellTracker.debugLog)
                        Log.i("onCellInfoChanged", "CellSignalStrength: " + cellSignalStrengthSummary);
                    if (CellTracker.debugLog)
                        Log.i("onCellInfoChanged", cellSignalStrengthLte.toString());
                    // Reads rsrp, rsrq, rssnr, ta, cqi and ss from the object's text form,
                    // overwriting any values the reflected getters set in
                    // onSignalStrengthsChanged.
                    decodeSignalStrengthLteString(cellSignalStrengthLte.toString());
                    cellTracker.updateLteSignal();
                    if (CellTracker.broadcastWaypoints) {
                        if (cellTracker.waypointReceiver != null) {
                            cellTracker.BroadcastSingleAppCellularWaypoint(CellUpdateSource.CELLINFO);
                        }
                    }
                } else { // if (cell instanceof CellInfoLte)
                    Log.e("onCellInfoChanged", "CellInfo is class " + cell.getClass());
                    continue;
                }
            }
        }
    } // public final void onCellInfoChanged(List<CellInfo> cellInfo)

    /**
     * Splits the text on single spaces and treats each token containing '=' as key=value. Example:
     * "rsrp=-95 rsrq=-10 ta=2147483647" sets lteRsrp to -95, lteRsrq to -10 and lteTimingAdvance
     * to -1. Tokens without '=' are skipped silently and unknown keys are logged. A key with an
     * empty value, such as "ta=", splits into one element and is logged as not key=value.
     */
    private void decodeSignalStrengthLteString(final String inputString) {
        if (CellTracker.debugLog) Log.w("decodeSignalStrengthLteString", inputString);
        // One try block covers the whole loop, so a value that fails to parse stops decoding:
        // tokens before it keep their new values and tokens after it are never read.
        try {
            String[] tokens = inputString.split(" ");
            for (String token : tokens) {
                if (token.contains("=")) {
                    String[] keyValue = token.split("=");
                    if (keyValue.length < 2) {
                        Log.e("decodeSignalStrengthLteString", "not key=value: " + token);
                    } else {
                        switch (keyValue[0]) {
                            case "rsrp":
                                cellTracker.lteRsrp = Integer.parseInt(keyValue[1]);
                                // Integer.MAX_VALUE maps to -1 for every key, the same convention
                                // used for the LTE identity fields.
                                cellTracker.lteRsrp = (cellTracker.lteRsrp == Integer.MAX_VALUE) ? -1 : cellTracker.lteRsrp;
                                break;
                            case "rsrq":
                                cellTracker.lteRsrq = Integer.parseInt(keyValue[1]);
                                cellTracker.lteRsrq = (cellTracker.lteRsrq == Integer.MAX_VALUE) ? -1 : cellTracker.lteRsrq;
                                break;
                            case "rssnr":
                                cellTracker.lteRssnr = Integer.parseInt(keyValue[1]);
                                cellTracker.lteRssnr = (cellTracker.lteRssnr == Integer.MAX_VALUE) ? -1 : cellTracker.lteRssnr;
                                break;
                            case "ta":
                                cellTracker.lteTimingAdvance = Integer.parseInt(keyValue[1]);
                                // Integer.MAX_VALUE when not available
                                if (cellTracker.lteTimingAdvance == Integer.MAX_VALUE) {
                                    cellTracker.lteTimingAdvance = -1;
                                } else {
                                    Log.e("decodeSignalStrengthLteString", "TA: " + cellTracker.lteTimingAdvance);
                                }
                                break;
                            case "cqi":
                                cellTracker.lteCqi = Integer.parseInt(keyValue[1]);
                                cellTracker.lteCqi = (cellTracker.lteCqi == Integer.MAX_VALUE) ? -1 : cellTracker.lteCqi;
                                if (cellTracker.lteCqi != -1)
                                    Log.e("decodeSignalStrengthLteString", "CQI: " + cellTracker.lteCqi);
                                break;
                            case "ss":
                                cellTracker.lteSignalStrength = Integer.parseInt(keyValue[1]);
                                cellTracker.lteSignalStrength = (cellTracker.lteSignalStrength == Integer.MAX_VALUE)
                                        ? -1 : cellTracker.lteSignalStrength;
                                break;
                            default:
                                Log.e("decodeSignalStrengthLteString", "Unknown " + token);
                                break;
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
            Log.e("decodeSignalStrengthLteString", "NumberFormatException " + e);
        } catch (StringIndexOutOfBoundsException e) {
            Log.e("decodeSignalStrengthLteString", "StringIndexOutOfBounds " + e);
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("decodeSignalStrengthLteString", "ArrayIndexOutOfBoundsException " + e);
        }
        if (CellTracker.debugLog) Log.w("decodeSignalStrengthLteString", "SS " + cellTracker.lteSignalStrength
                + " RSRP " + cellTracker.lteRsrp + " RSRQ " + cellTracker.lteRsrq + " RSSNR " + cellTracker.lteRssnr
                + " CQI " + cellTracker.lteCqi + " TA " + cellTracker.lteTimingAdvance);
    } // private void decodeSignalStrengthLteString(String inputString)


    @Override
    public final void onDataActivity(final int direction) {
        // Only logs, and only when debugLog is set: the level is info when dataState is
        // DATA_CONNECTED and warning otherwise. No tracker field changes.
        switch (direction) {
            case TelephonyManager.DATA_ACTIVITY_NONE: // No traffic.
                String dataActivityStrNone = "DATA_ACTIVITY_NONE " + cellTracker.dataState;
                if (cellTracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.debugLog) Log.i("onDataActivity", dataActivityStrNone);
                } else {
                    if (CellTracker.debugLog) Log.w("onDataActivity", dataActivityStrNone);
                }
                break;

            case TelephonyManager.DATA_ACTIVITY_IN: // receiving data.
                String dataActivityStrIn = "DATA_ACTIVITY_IN " + cellTracker.dataState;
                if (cellTracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.debugLog) Log.i("onDataActivity", dataActivityStrIn);
                } else {
                    if (CellTracker.debugLog) Log.w("onDataActivity", dataActivityStrIn);
                }
                break;

            case TelephonyManager.DATA_ACTIVITY_OUT: // sending data.
                String dataActivityStrOut = "DATA_ACTIVITY_OUT " + cellTracker.dataState;
                if (cellTracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.debugLog) Log.i("onDataActivity", dataActivityStrOut);
                } else {
                    if (CellTracker.debugLog) Log.w("onDataActivity", dataActivityStrOut);
                }
                break;

            case TelephonyManager.DATA_ACTIVITY_INOUT: // both sending and receiving data.
                String dataActivityStrInOut = "DATA_ACTIVITY_INOUT " + cellTracker.dataState;
                if (cellTracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.debugLog) Log.i("onDataActivity", dataActivityStrInOut);
                } else {
                    if (CellTracker.debugLog) Log.w("onDataActivity", dataActivityStrInOut);
                }
                break;

            case TelephonyManager.DATA_ACTIVITY_DORMANT:
            default:
                // dormant and other states are not logged
                break;
        }
    } // public final void onDataActivity(int direction)


    @Override
    public final void onDataConnectionStateChanged(final int newState, final int networkType) {
        // 0 remains the code for any state or network type not listed below, and -1 means
        // data-network reporting is switched off.
        int networkCode = 0;
        super.onDataConnectionStateChanged(newState, networkType);
        long newTimestamp = System.currentTimeMillis();
        cellTracker.lastUpdateTime = newTimestamp;
        cellTracker.lastDataTime = newTimestamp;
        // networkType and dataState are stored first. onSignalStrengthsChanged derives isLte from
        // networkType, and onDataActivity reads dataState.
        cellTracker.networkType = networkType;
        cellTracker.dataState = newState;

        String dataState = CellTracker.dataStateName(newState);
        String dataClassStr = cellTracker.mapNetworkType(networkType);
        String dataOut = "DATA " + dataState + " " + dataClassStr;

        if (CellTracker.reportDataNetwork) {
            if (!CellTracker.reportDataNetwork) {
                networkCode = -1;
            } else if (newState == TelephonyManager.DATA_CONNECTED) {
                // Example: DATA_CONNECTED on NETWORK_TYPE_LTE gives 91 and DATA_DISCONNECTED on
                // LTE gives 86. Other states, such as connecting, and unlisted network types keep
                // 0.
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        networkCode = 6;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        networkCode = 3;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkCode = 91;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        networkCode = 90;
                        break;
                    default:
                        break;
                }
            } else if (newState == TelephonyManager.DATA_DISCONNECTED) {
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        networkCode = 4;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        networkCode = 1;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkCode = 86;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        networkCode = 94;
                        break;
                    default:
                        break;
                }
            }
        } else {
            networkCode = -1;
        }

        // Called on every state change with the code computed above, including 0 and -1.
        cellTracker.LogChangedNetwork(dataOut, networkCode);


        if (CellTracker.debugLog) Log.w("onDataConnectionState", dataOut);

        // when not in LTE mode, the LTE values are no longer valid
        if (cellTracker.networkType != TelephonyManager.NETWORK_TYPE_LTE) {
            // The chained assignment sets all five LTE signal values to -1 whenever the new type
            // is not LTE, before the broadcast and intents below read the tracker. Timing advance
            // and the identity fields are not reset.
            cellTracker.lteSignalStrength = cellTracker.lteRsrp = cellTracker.lteRsrq = cellTracker.lteRssnr
                    = cellTracker.lteCqi = -1;
        }

        if (CellTracker.broadcastWaypoints) {
            if (cellTracker.waypointReceiver != null) {
                cellTracker.BroadcastSingleAppCellularWaypoint(CellUpdateSource.DATA);
            }
        }

        // App Specific Intents
        if (cellTracker.sendCellularIntents) {
            cellTracker.setCellularIntent();
        }

        // LTE parameter support
        cellTracker.LTESignal();

        // LTESignal, updateLteIdentity and updateLteSignal run after every data state change, so
        // off LTE they see the values just cleared to -1.
        cellTracker.updateLteIdentity();

        cellTracker.updateLteSignal();
    } // public final void onDataConnectionStateChanged (int newState)

}
