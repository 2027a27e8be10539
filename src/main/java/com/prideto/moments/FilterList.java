/*
 * Numbers the 19 filters and maps each number to a name, with the ".acv" extension added on
 * request.
 */
package com.prideto.moments;

public class FilterList {
    /**
     * Equals the number of FILTER_ constants (0 through 18) and the length of filterStr.
     */
    public static final int NUM_OF_FILTER = 19;

    public static final int FILTER_ORIGINAL = 0;
    public static final int FILTER_MARTINI = 1;
    public static final int FILTER_COCONUT = 2;
    public static final int FILTER_STARCREAM = 3;
    public static final int FILTER_ROCKETPOP = 4;
    public static final int FILTER_CASABLANCA = 5;
    public static final int FILTER_CASABLANCA2 = 6;
    public static final int FILTER_IRISH = 7;
    public static final int FILTER_IRISH2 = 8;
    public static final int FILTER_MOODYBLUE = 9;
    public static final int FILTER_MOODYBLUE2 = 10;
    public static final int FILTER_BLUEMANZANITA = 11;
    public static final int FILTER_BLUEMANZANITA2 = 12;
    public static final int FILTER_BLUEHAWAII = 13;
    public static final int FILTER_OLDFASHIONED = 14;
    public static final int FILTER_OLDFASHIONED2 = 15;
    public static final int FILTER_OLDFASHIONED3 = 16;
    public static final int FILTER_KIWIKISS = 17;
    public static final int FILTER_PURPLERAIN = 18;

    /**
     * Indexed by the FILTER_ constants, so its order must match theirs; FILTER_ORIGINAL maps to
     * the empty string.
     */
    private static final String[] filterStr= {
            "",
            "martini", "coconut", "starcream", "rocketpop",
            "casablanca", "casablanca2", "irish", "irish2",
            "moodyblue", "moodyblue2",
            "bluemanzanita", "bluemanzanita2", "bluehawaii",
            "oldfashioned", "oldfashioned2", "oldfashioned3",
            "kiwikiss", "purplerain"
    };

    /**
     * fid indexes the array directly, so it must lie in 0..NUM_OF_FILTER-1, and any other value
     * throws ArrayIndexOutOfBoundsException. getString(FILTER_IRISH, true) gives "irish.acv", and
     * getString(FILTER_ORIGINAL, true) gives ".acv".
     */
    public static String getString(int fid, boolean ext){
        String result;
        result = filterStr[fid];
        if(ext) result += ".acv";
        return result;
    }
}
