package com.wm.util;

/**
 * Stand-in for the host server's Config class, which is not part of this project. It holds only
 * the two members that EJB30ConfigUtil calls.
 */
public class Config {

    /**
     * The platform's file separator.
     */
    public static String getFileSeparator() {
        return System.getProperty("file.separator");
    }

    /**
     * The directory under which packages/ lies: the system property user.dir.
     */
    public static String getUserDir() {
        return System.getProperty("user.dir");
    }
}
