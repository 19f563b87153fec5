/*
 * Keeps the kitchen screen's settings as a single AppConfig, built from a properties file and
 * written back to it. The enum's constructor runs refresh once, so the first use of INSTANCE
 * already reads the file. refresh builds a whole new AppConfig and only then swaps it in, so any
 * AppConfig a caller took earlier keeps its old values. save writes every field of the given
 * AppConfig to the same file, but it does not update the loaded one. To see saved values, call
 * refresh after save, as the tests' start helper does.
 */
package fr.brivevio.kitchen.utils;

import fr.brivevio.sentry.LogToFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads and writes the settings of this screen in user.home/procaisse-properties/kitchen.properties
 */
public enum ConfigurationManager {

    /**
     * The single instance. Its constructor reads the file named by getPropertyFile at the moment
     * the enum is first used.
     */
    INSTANCE;

    /**
     * Replaced as a whole by each refresh and never changed in place here; until the first refresh
     * completes it is null.
     */
    private AppConfig appConfig;

    ConfigurationManager() {
        refresh();
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * The folder is read from the system property named by KitchenConstants.HOME_VAR_DIR on every
     * call, so changing that property (the tests point user.home at a temporary folder) moves both
     * the file read and the file written.
     */
    public static File getPropertyFile() {
        return new File(System.getProperty(KitchenConstants.HOME_VAR_DIR) + File.separator + KitchenConstants.PROPERTIES_FOLDER, KitchenConstants.PROPERTY_FILE_NAME);
    }

    /**
     * Reloads the settings from the file; a missing file or key gives its default
     */
    public void refresh() {
        // When the file is missing, or fails to load, this stays empty or partly filled, and every
        // key not read falls back to its default below.
        Properties p = new Properties();
        File file = getPropertyFile();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException ex) {
                // A read error is logged and not thrown, so the screen still gets a complete
                // AppConfig, built largely from defaults.
                LogToFile.log("severe", ex.getMessage(), ex);
            }
        }
        AppConfig c = new AppConfig();
        // Only the vendor gets an empty-string default; the other text settings are null when
        // their key is absent, which is what a check for missing database settings can detect.
        c.setDbVendor(p.getProperty(KitchenConstants.DB_VENDOR, ""));
        c.setDbHostName(p.getProperty(KitchenConstants.DB_HOST));
        c.setDbName(p.getProperty(KitchenConstants.DB_NAME));
        c.setDbPort(p.getProperty(KitchenConstants.DB_PORT));
        c.setDbUsernName(p.getProperty(KitchenConstants.DB_USERNAME));
        c.setDbPassword(p.getProperty(KitchenConstants.DB_PASSWORD));
        // With no saved mode, the screen opens as the production type.
        c.setScreenMode(p.getProperty(KitchenConstants.SCREEN_MODE, KitchenConstants.SCREEN_TYPE.PRODUCTION.getName()));
        c.setScreenName(p.getProperty(KitchenConstants.SCREEN_NAME));
        c.setPrinterIpAdress(p.getProperty(KitchenConstants.PRINTER_IP_ADDRESS));
        c.setPrinterModel(p.getProperty(KitchenConstants.PRINTER_MODEL));
        c.setScreenTitle(p.getProperty(KitchenConstants.SCREEN_TITLE));
        c.setBipperPort(p.getProperty(KitchenConstants.BIPPER_PORT));
        c.setScreenCallId(p.getProperty(KitchenConstants.SCREEN_CALL_ID));
        c.setScreenCallIp(p.getProperty(KitchenConstants.SCREEN_CALL_IP));
        c.setScreenCallIp2(p.getProperty(KitchenConstants.SCREEN_CALL_IP_2));
        c.setScreenCallPort(p.getProperty(KitchenConstants.SCREEN_CALL_PORT));
        c.setAddressIpCaisse(p.getProperty(KitchenConstants.ADDRESS_IP_MASTER));
        c.setColorValidProduct(p.getProperty(KitchenConstants.COLOR_VALID_PRODUCT, "#ffffff"));
        c.setTokenString(p.getProperty(KitchenConstants.TOKEN_SCREEN));
        c.setSmsApiKey(p.getProperty(KitchenConstants.SMS_API_KEY));
        c.setSmsApiSecret(p.getProperty(KitchenConstants.SMS_API_SECRET));
        c.setRestaurantName(p.getProperty(KitchenConstants.RESTAURANT_NAME));
        // Numbers use getInt, so a missing or non-numeric value takes the given default, for
        // example 2 columns or 15 minutes of preparation.
        c.setNumberColumn(getInt(p, KitchenConstants.NUMBER_COLUMNS, 2));
        c.setDelayOrder(getInt(p, KitchenConstants.DELAY_ORDER, 10));
        c.setUrgentTime(getInt(p, KitchenConstants.URGENT_TIME, 8));
        c.setMaxProduct(getInt(p, KitchenConstants.MAX_PRODUCT, 12));
        c.setPreparationTime(getInt(p, KitchenConstants.PREPARATION_TIME, 15));
        // Flags are false unless the file holds the yes marker, so an absent key switches a
        // feature off.
        c.setIngredientIncluded(getBoolean(p, KitchenConstants.INGREDIENT_INCLUDED));
        c.setStats_online(getBoolean(p, KitchenConstants.STATS_ONLINE));
        c.setShowAlias(getBoolean(p, KitchenConstants.SHOW_ALIAS));
        c.setShowImages(getBoolean(p, KitchenConstants.SHOW_IMAGES));
        c.setAddHourToNumberOrder(getBoolean(p, KitchenConstants.ADD_HOUR_TO_NUMBER_ORDER));
        c.setAssembleOptions(getBoolean(p, KitchenConstants.ASSEMBLE_OPTIONS));
        c.setValidWithoutPrint(getBoolean(p, KitchenConstants.VALID_WITHOUT_PRINT));
        c.setShowImageIngredient(getBoolean(p, KitchenConstants.SHOW_IMAGE_INGREDIENT));
        c.setShowAtSpot(getBoolean(p, KitchenConstants.SHOW_AT_SPOT));
        c.setShowTakeAway(getBoolean(p, KitchenConstants.SHOW_TAKE_AWAY));
        c.setShowDelivery(getBoolean(p, KitchenConstants.SHOW_DELIVERY));
        c.setShowUberEat(getBoolean(p, KitchenConstants.SHOW_UBER_EAT));
        c.setShowDelivero(getBoolean(p, KitchenConstants.SHOW_DELIVERO));
        c.setShowJustEat(getBoolean(p, KitchenConstants.SHOW_JUST_EAT));
        c.setShowDrive(getBoolean(p, KitchenConstants.SHOW_DRIVE));
        c.setShowSmood(getBoolean(p, KitchenConstants.SHOW_SMOOD));
        c.setFilterByValid(getBoolean(p, KitchenConstants.FILTER_BY_VALID));
        c.setSendSms(getBoolean(p, KitchenConstants.SEND_SMS));
        c.setScreen_1(getBoolean(p, KitchenConstants.SCREEN_1));
        c.setScreen_2(getBoolean(p, KitchenConstants.SCREEN_2));
        c.setScreen_3(getBoolean(p, KitchenConstants.SCREEN_3));
        c.setScreen_4(getBoolean(p, KitchenConstants.SCREEN_4));
        c.setScreen_5(getBoolean(p, KitchenConstants.SCREEN_5));
        c.setScreen_6(getBoolean(p, KitchenConstants.SCREEN_6));
        c.setScreen_7(getBoolean(p, KitchenConstants.SCREEN_7));
        c.setScreen_8(getBoolean(p, KitchenConstants.SCREEN_8));
        // Published only once fully filled, so getAppConfig returns the previous object up to this
        // line.
        appConfig = c;
    }

    /**
     * Writes the settings to the file
     */
    public void save(AppConfig c) throws IOException {
        // A fresh Properties object, so the file ends up holding exactly the keys written below
        // and nothing left over from its earlier content.
        Properties p = new Properties();
        set(p, KitchenConstants.DB_VENDOR, c.getDbVendor());
        set(p, KitchenConstants.DB_HOST, c.getDbHostName());
        set(p, KitchenConstants.DB_NAME, c.getDbName());
        set(p, KitchenConstants.DB_PORT, c.getDbPort());
        set(p, KitchenConstants.DB_USERNAME, c.getDbUsernName());
        set(p, KitchenConstants.DB_PASSWORD, c.getDbPassword());
        set(p, KitchenConstants.SCREEN_MODE, c.getScreenMode());
        set(p, KitchenConstants.SCREEN_NAME, c.getScreenName());
        set(p, KitchenConstants.PRINTER_IP_ADDRESS, c.getPrinterIpAdress());
        set(p, KitchenConstants.PRINTER_MODEL, c.getPrinterModel());
        set(p, KitchenConstants.SCREEN_TITLE, c.getScreenTitle());
        set(p, KitchenConstants.BIPPER_PORT, c.getBipperPort());
        set(p, KitchenConstants.SCREEN_CALL_ID, c.getScreenCallId());
        set(p, KitchenConstants.SCREEN_CALL_IP, c.getScreenCallIp());
        set(p, KitchenConstants.SCREEN_CALL_IP_2, c.getScreenCallIp2());
        set(p, KitchenConstants.SCREEN_CALL_PORT, c.getScreenCallPort());
        set(p, KitchenConstants.ADDRESS_IP_MASTER, c.getAddressIpCaisse());
        set(p, KitchenConstants.COLOR_VALID_PRODUCT, c.getColorValidProduct());
        set(p, KitchenConstants.TOKEN_SCREEN, c.getTokenString());
        set(p, KitchenConstants.SMS_API_KEY, c.getSmsApiKey());
        set(p, KitchenConstants.SMS_API_SECRET, c.getSmsApiSecret());
        set(p, KitchenConstants.RESTAURANT_NAME, c.getRestaurantName());
        // Numbers are always written, even when they only hold the defaults refresh gave them.
        p.setProperty(KitchenConstants.NUMBER_COLUMNS, String.valueOf(c.getNumberColumn()));
        p.setProperty(KitchenConstants.DELAY_ORDER, String.valueOf(c.getDelayOrder()));
        p.setProperty(KitchenConstants.URGENT_TIME, String.valueOf(c.getUrgentTime()));
        p.setProperty(KitchenConstants.MAX_PRODUCT, String.valueOf(c.getMaxProduct()));
        p.setProperty(KitchenConstants.PREPARATION_TIME, String.valueOf(c.getPreparationTime()));
        // Flags are always written, as the yes or the no marker, so a saved file lists every flag.
        setBoolean(p, KitchenConstants.INGREDIENT_INCLUDED, c.isIngredientIncluded());
        setBoolean(p, KitchenConstants.STATS_ONLINE, c.isStats_online());
        setBoolean(p, KitchenConstants.SHOW_ALIAS, c.isShowAlias());
        setBoolean(p, KitchenConstants.SHOW_IMAGES, c.isShowImages());
        setBoolean(p, KitchenConstants.ADD_HOUR_TO_NUMBER_ORDER, c.isAddHourToNumberOrder());
        setBoolean(p, KitchenConstants.ASSEMBLE_OPTIONS, c.isAssembleOptions());
        setBoolean(p, KitchenConstants.VALID_WITHOUT_PRINT, c.isValidWithoutPrint());
        setBoolean(p, KitchenConstants.SHOW_IMAGE_INGREDIENT, c.isShowImageIngredient());
        setBoolean(p, KitchenConstants.SHOW_AT_SPOT, c.isShowAtSpot());
        setBoolean(p, KitchenConstants.SHOW_TAKE_AWAY, c.isShowTakeAway());
        setBoolean(p, KitchenConstants.SHOW_DELIVERY, c.isShowDelivery());
        setBoolean(p, KitchenConstants.SHOW_UBER_EAT, c.isShowUberEat());
        setBoolean(p, KitchenConstants.SHOW_DELIVERO, c.isShowDelivero());
        setBoolean(p, KitchenConstants.SHOW_JUST_EAT, c.isShowJustEat());
        setBoolean(p, KitchenConstants.SHOW_DRIVE, c.isShowDrive());
        setBoolean(p, KitchenConstants.SHOW_SMOOD, c.isShowSmood());
        setBoolean(p, KitchenConstants.FILTER_BY_VALID, c.isFilterByValid());
        setBoolean(p, KitchenConstants.SEND_SMS, c.isSendSms());
        setBoolean(p, KitchenConstants.SCREEN_1, c.isScreen_1());
        setBoolean(p, KitchenConstants.SCREEN_2, c.isScreen_2());
        setBoolean(p, KitchenConstants.SCREEN_3, c.isScreen_3());
        setBoolean(p, KitchenConstants.SCREEN_4, c.isScreen_4());
        setBoolean(p, KitchenConstants.SCREEN_5, c.isScreen_5());
        setBoolean(p, KitchenConstants.SCREEN_6, c.isScreen_6());
        setBoolean(p, KitchenConstants.SCREEN_7, c.isScreen_7());
        setBoolean(p, KitchenConstants.SCREEN_8, c.isScreen_8());
        // getParentFile is the settings folder built by getPropertyFile, so it is never null here.
        File file = getPropertyFile();
        // Creates the settings folder on a first save; its result is ignored, and if the folder
        // still cannot be made the FileOutputStream below throws an IOException to the caller.
        file.getParentFile().mkdirs();
        // Truncates and rewrites the whole file; if writing fails partway, the file may be left
        // incomplete.
        try (OutputStream out = new FileOutputStream(file)) {
            // Properties.store also writes a timestamp comment line under this header.
            p.store(out, "Kitchen display settings");
        }
    }

    /**
     * Skips null values so the key stays absent, and the next refresh gives that field its default
     * again, for example an empty vendor.
     */
    private static void set(Properties p, String key, String value) {
        if (value != null) {
            p.setProperty(key, value);
        }
    }

    /**
     * Stores the yes or no marker rather than true or false, matching what getBoolean accepts.
     */
    private static void setBoolean(Properties p, String key, boolean value) {
        p.setProperty(key, value ? KitchenConstants.STR_YES : KitchenConstants.STR_NO);
    }

    /**
     * The comparison ignores case, and a missing key gives null, which never equals the marker, so
     * the result is false.
     */
    private static boolean getBoolean(Properties p, String key) {
        return KitchenConstants.STR_YES.equalsIgnoreCase(p.getProperty(key));
    }

    /**
     * The default is parsed when the key is missing; a value such as " 8 " gives 8 after trimming,
     * "-3" gives -3, and "abc" or an empty value gives the default.
     */
    private static int getInt(Properties p, String key, int defaultValue) {
        try {
            return Integer.parseInt(p.getProperty(key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }
}
