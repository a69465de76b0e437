package com.tqltech.tqlpencomm;

/*
 * Stand-in for the pen SDK's Dot (com.tqltech.tqlpencomm): one point the smart pen reports.
 * x/y are whole coordinate units, fx/fy the hundredths, force the pressure (0 on PEN_UP).
 */
public class Dot {

    public enum DotType {
        PEN_DOWN, PEN_MOVE, PEN_UP
    }

    public int x;
    public int y;
    public int fx;
    public int fy;
    public int force;
    public int PageID;
    public int BookID;
    public int Counter;
    public int color;
    public DotType type;
}
