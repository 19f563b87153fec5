/*
 * Gives the machine's host name, and the user's home directory read once from the user.home system
 * property when the class loads.
 */
package fr.brivevio.kitchen.utils;

import fr.brivevio.sentry.LogToFile;

import java.net.InetAddress;

public class SystemUtils {

    private static final String UNKNOWN_SYSTEM = "Unknown Operating System";
    private static final String SYS_PROPERTY_USER_HOME = "user.home";
    private static final String SYS_PROPERTY_DIR_PATH = "dirname.path";
    public static final String APP_VERSION = "1.28";

    public static String SYS_USER_HOME = System.getProperty("user.home");


    /**
     * If the host name cannot be resolved, the exception is logged and the text in UNKNOWN_SYSTEM
     * is returned.
     */
    public static String getLocalHostName() {


        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
        }
        return UNKNOWN_SYSTEM;
    }
}
