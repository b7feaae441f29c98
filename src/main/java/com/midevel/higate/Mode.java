/*
 * Converts between the integer run-mode codes and their names; str maps any unknown code to UNK,
 * and strToMode matches names ignoring case and returns MODE_UNK for anything else.
 */
package com.midevel.higate;

public class Mode
{
    public  static final int MODE_UNK  = 0;
    public  static final int MODE_LIVE = 1;
    public  static final int MODE_SIM  = 2;
    public  static final int MODE_DIAG = 3;
    
    public Mode()
    {
    }
    static public String str(int mode)
    {
        switch (mode)
        {
        default:
        case MODE_UNK:     return "UNK";
        case MODE_LIVE:    return "LIVE";
        case MODE_SIM:     return "SIM";
        case MODE_DIAG:    return "DIAG";
        }
    }
    static public int strToMode(String s)
    {
        if (s.equalsIgnoreCase("LIVE")) return MODE_LIVE;
        if (s.equalsIgnoreCase("SIM")) return MODE_SIM;
        if (s.equalsIgnoreCase("DIAG")) return MODE_DIAG;
        return MODE_UNK;
    }
}
