package com.example.myandroid;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Base station positions read from a CSV file, one station a line: sid,nid,bid,latitude,longitude
 * in degrees. No file gives an empty table; a line that does not parse is logged and skipped.
 */
final class BaseStationTable {
    private final HashMap<String, Pair<Double, Double>> stations = new HashMap<>();

    // constructor
    BaseStationTable(File file) {
        if (!file.exists()) return;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    String[] fields = line.split(",");
                    stations.put(key(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2])),
                            new Pair<>(Double.parseDouble(fields[3]), Double.parseDouble(fields[4])));
                } catch (NumberFormatException e) {
                    Log.e("BaseStationTable", "FAILED PARSING " + line);
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.e("BaseStationTable", "TOO FEW FIELDS " + line);
                }
            }
        } catch (IOException e) {
            Log.e("BaseStationTable", "IOException " + e);
        }
        if (CellTracker.debugLog) Log.i("BaseStationTable", "loaded " + stations.size() + " from " + file);
    }

    private static String key(int sid, int nid, int bid) {
        return sid + "," + nid + "," + bid;
    }

    // latitude and longitude of a listed base station, (0.0, 0.0) when it is not listed
    Pair<Double, Double> lookup(int sid, int nid, int bid) {
        Pair<Double, Double> latLon = stations.get(key(sid, nid, bid));
        return (latLon != null) ? latLon : new Pair<>(0.0, 0.0);
    }

    int size() {
        return stations.size();
    }
}
