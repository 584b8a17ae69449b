package com.example.myandroid;

/**
 * What triggered a cellular waypoint broadcast.
 */
enum CellUpdateSource {
    BASE, SSI, CELLINFO, DATA
}
