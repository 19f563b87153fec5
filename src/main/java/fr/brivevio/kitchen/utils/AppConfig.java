/*
 * Holds the kitchen application's settings as plain mutable fields with getters and setters,
 * covering the database connection, screen identity and display, printer, pager port, call-screen
 * endpoints, order-channel display flags and SMS credentials. Two validation methods,
 * checkDbSetting and checkScreenSetting, inspect the required string fields and add a readable
 * message to a per-object list for each one that is null or empty. The matching message getters
 * render those lists as a single string. Callers fill the settings through the setters, then run a
 * check, then read the message getter if the check returned false. getScreenType derives a
 * KitchenConstants value from the stored screenMode on every call.
 */
package fr.brivevio.kitchen.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * POJO class to hold the application settings
 *
 */
public class AppConfig {

    /**
     * These first fields have no access modifier, so other classes in the same package can read or
     * write them directly without going through the setters; each string stays null until it is
     * set.
     */
    String dbVendor;
    String dbHostName;
    /**
     * The port is held as text, not as a number; checkDbSetting only tests it for null or empty,
     * so a non-numeric value still passes.
     */
    String dbPort;
    String dbName;
    String dbUsernName;
    String dbPassword;

    /**
     * screenMode is the raw text that getScreenType converts; checkScreenSetting requires both it
     * and screenName to be non-null and non-empty.
     */
    String screenMode;
    String screenName;

    String printerIpAdress;
    String printerModel;
    String screenTitle;
    /**
     * Held as text and not checked by either validation method.
     */
    String bipperPort;
    /**
     * The call-screen id, address and port are all free text, and none of them is checked by this
     * class.
     */
    String screenCallId;
    String screenCallIp;
    String screenCallPort;
    /**
     * Boolean flags default to false when their setter is never called.
     */
    boolean ingredientIncluded;
    boolean stats_online;
    boolean showAlias;

    boolean showImages;
    /**
     * numberColumn, delayOrder and urgentTime start at 0 and are stored exactly as given; no
     * setter here checks sign or range.
     */
    private int numberColumn;
    private int delayOrder;
    private int urgentTime;

    private boolean addHourToNumberOrder;
    private boolean assembleOptions;
    /**
     * Stored as plain text; no address format is checked here.
     */
    private String addressIpCaisse;
    private boolean validWithoutPrint;

    private boolean showImageIngredient;
    private boolean showAtSpot;
    private boolean showTakeAway;
    private boolean showDelivery;
    private boolean showUberEat;
    private boolean showDelivero;
    private boolean showJustEat;

    private boolean filterByValid;

    /**
     * maxProduct also starts at 0 and is not bounded anywhere in this class.
     */
    private int maxProduct;

    /**
     * Free text; no colour format is checked here.
     */
    private String colorValidProduct;
    private int preparationTime;
    private String tokenString;
    private boolean showDrive;
    private boolean sendSms;
    private String smsApiKey;
    private String smsApiSecret;
    private String restaurantName;
    private boolean showSmood;

    /**
     * A second call-screen address, unchecked like screenCallIp.
     */
    private String screenCallIp2;
    /**
     * Eight independent flags; nothing in this class links them, so any combination, including
     * none or all, can be set.
     */
    private boolean  screen_1;
    private boolean  screen_2;
    private boolean  screen_3;
    private boolean  screen_4;
    private boolean  screen_5;
    private boolean  screen_6;
    private boolean  screen_7;
    private boolean  screen_8;

    /**
     * Both message lists are final and live as long as this object; the check methods only append
     * to them and nothing in this class clears them, so messages from an earlier check remain and
     * a repeated check adds its messages again.
     */
    private final List<String> dbSettingErrorMessage = new ArrayList<>();
    private final List<String> screenErrorMessages = new ArrayList<>();

    public String getDbVendor() {
        return dbVendor;
    }

    public void setDbVendor(String dbVendor) {
        this.dbVendor = dbVendor;
    }

    public String getDbHostName() {
        return dbHostName;
    }

    public void setDbHostName(String dbHostName) {
        this.dbHostName = dbHostName;
    }

    public String getDbPort() {
        return dbPort;
    }

    public void setDbPort(String dbPort) {
        this.dbPort = dbPort;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getDbUsernName() {
        return dbUsernName;
    }

    public void setDbUsernName(String dbUsernName) {
        this.dbUsernName = dbUsernName;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public String getScreenMode() {
        return screenMode;
    }

    public void setScreenMode(String screenMode) {
        this.screenMode = screenMode;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getPrinterIpAdress() {
        return printerIpAdress;
    }

    public void setPrinterIpAdress(String printerIpAdress) {
        this.printerIpAdress = printerIpAdress;
    }

    public String getPrinterModel() {
        return printerModel;
    }

    public void setPrinterModel(String printerModel) {
        this.printerModel = printerModel;
    }


    public String getBipperPort() {
        return bipperPort;
    }

    public void setBipperPort(String bipperPort) {
        this.bipperPort = bipperPort;
    }

    public String getDbSettingErrorMessage() {
        // Copies the list into an array and formats it with Arrays.toString, giving bracketed,
        // comma-separated text; for example, two messages yield "[dbname is null, port number is
        // null]" and an empty list yields "[]".
        return Arrays.toString(dbSettingErrorMessage.toArray(new String[dbSettingErrorMessage.size()]));
    }

    /**
     * Checks database name, port, username and host in that order, adding one message for each
     * field that is null or empty; vendor and password are not examined. Example: with name "" and
     * port null, and username and host set, it adds "dbname an empty string" then "port number is
     * null" and returns false.
     */
    public boolean checkDbSetting(){
        if (getDbName() == null){
            dbSettingErrorMessage.add("dbname is null");
        }
        // The null test comes first so isEmpty is never called on a null string; a null value gets
        // only the null message, never both. A string made only of spaces is not empty and passes.
        if (null != getDbName() && getDbName().isEmpty()){
            dbSettingErrorMessage.add("dbname an empty string");
        }
        if (getDbPort() == null){
            dbSettingErrorMessage.add("port number is null");
        }
        if (null != getDbPort() && getDbPort().isEmpty()){
            dbSettingErrorMessage.add("port number is empty");
        }
        if (getDbUsernName() == null){
            dbSettingErrorMessage.add("db username is null");
        }
        if (null != getDbUsernName() && getDbUsernName().isEmpty()){
            dbSettingErrorMessage.add("db username is empty");
        }
        if (getDbHostName() == null){
            dbSettingErrorMessage.add("db hostname is null");
        }
        if (null != getDbHostName() && getDbHostName().isEmpty()){
            dbSettingErrorMessage.add("db hostname is null");
        }
        // True only when the list holds no message at all, which includes messages left by earlier
        // calls.
        return dbSettingErrorMessage.isEmpty();
    }

    public String getScreenErrorMessage() {
        // Uses the same bracketed formatting as getDbSettingErrorMessage, applied to the screen
        // messages.
        return Arrays.toString(screenErrorMessages.toArray(new String[screenErrorMessages.size()]));
    }

    /**
     * Requires screen name and screen mode to be non-null and non-empty, checking the name first;
     * title, printer and call-screen settings are not examined. Example: name "kitchen" and mode
     * null adds "screen type is null" and returns false.
     */
    public boolean checkScreenSetting(){
        if (getScreenName() == null){
            screenErrorMessages.add("screen name is null");
        }
        // Guarded by the non-null test so a null name produces only the first message and isEmpty
        // is never reached on null.
        if (getScreenName() != null && getScreenName().isEmpty()){
            screenErrorMessages.add("screen name is null");
        }
        if (getScreenMode() == null){
            screenErrorMessages.add("screen type is null");
        }
        if (getScreenMode() != null && getScreenMode().isEmpty()){
            screenErrorMessages.add("screen name is null");
        }

        // Returns false if any screen message has ever been recorded on this object.
        return screenErrorMessages.isEmpty();
    }

    public KitchenConstants.SCREEN_TYPE getScreenType(){
        // Converts screenMode afresh on each call, so the result follows the latest setScreenMode;
        // checkScreenSetting is the step that confirms screenMode is present beforehand.
        return KitchenConstants.SCREEN_TYPE.getScreenType(screenMode);
    }

    public String getScreenTitle() {
        return screenTitle;
    }

    public void setScreenTitle(String screenTitle) {
        this.screenTitle = screenTitle;
    }

    public boolean isIngredientIncluded() {
        return ingredientIncluded;
    }

    public void setIngredientIncluded(boolean ingredientIncluded) {
        this.ingredientIncluded = ingredientIncluded;
    }

    public String getScreenCallId() {
        return screenCallId;
    }

    public void setScreenCallId(String screenCallId) {
        this.screenCallId = screenCallId;
    }

    public String getScreenCallIp() {
        return screenCallIp;
    }

    public void setScreenCallIp(String screenCallIp) {
        this.screenCallIp = screenCallIp;
    }

    public String getScreenCallPort() {
        return screenCallPort;
    }

    public void setScreenCallPort(String screenCallPort) {
        this.screenCallPort = screenCallPort;
    }

    public boolean isStats_online() {
        return stats_online;
    }

    public void setStats_online(boolean stats_online) {
        this.stats_online = stats_online;
    }

    public boolean isShowAlias() {
        return showAlias;
    }

    public void setShowAlias(boolean showAlias) {
        this.showAlias = showAlias;
    }

    public boolean isShowImages() {
        return showImages;
    }

    public void setShowImages(boolean showImages) {
        this.showImages = showImages;
    }

    public int getNumberColumn() {
        return numberColumn;
    }

    public void setNumberColumn(int numberColumn) {
        this.numberColumn = numberColumn;
    }

    public int getDelayOrder() {
        return delayOrder;
    }

    public void setDelayOrder(int delayOrder) {
        this.delayOrder = delayOrder;
    }

    public int getUrgentTime() {
        return urgentTime;
    }

    public void setUrgentTime(int urgentTime) {
        this.urgentTime = urgentTime;
    }

    public boolean isAddHourToNumberOrder() {
        return addHourToNumberOrder;
    }

    public void setAddHourToNumberOrder(boolean addHourToNumberOrder) {
        this.addHourToNumberOrder = addHourToNumberOrder;
    }

    public boolean isAssembleOptions() {
        return assembleOptions;
    }

    public void setAssembleOptions(boolean assembleOptions) {
        this.assembleOptions = assembleOptions;
    }

    public String getAddressIpCaisse() {
        return addressIpCaisse;
    }

    public void setAddressIpCaisse(String addressIpCaisse) {
        this.addressIpCaisse = addressIpCaisse;
    }

    public boolean isValidWithoutPrint() {
        return validWithoutPrint;
    }

    public void setValidWithoutPrint(boolean validWithoutPrint) {
        this.validWithoutPrint = validWithoutPrint;
    }

    public boolean isShowImageIngredient() {
        return showImageIngredient;
    }

    public void setShowImageIngredient(boolean showImageIngredient) {
        this.showImageIngredient = showImageIngredient;
    }

    public boolean isShowAtSpot() {
        return showAtSpot;
    }

    public void setShowAtSpot(boolean showAtSpot) {
        this.showAtSpot = showAtSpot;
    }

    public boolean isShowTakeAway() {
        return showTakeAway;
    }

    public void setShowTakeAway(boolean showTakeAway) {
        this.showTakeAway = showTakeAway;
    }

    public boolean isShowDelivery() {
        return showDelivery;
    }

    public void setShowDelivery(boolean showDelivery) {
        this.showDelivery = showDelivery;
    }

    public boolean isShowUberEat() {
        return showUberEat;
    }

    public void setShowUberEat(boolean showUberEat) {
        this.showUberEat = showUberEat;
    }

    public boolean isShowDelivero() {
        return showDelivero;
    }

    public void setShowDelivero(boolean showDelivero) {
        this.showDelivero = showDelivero;
    }

    public boolean isShowJustEat() {
        return showJustEat;
    }

    public void setShowJustEat(boolean showJustEat) {
        this.showJustEat = showJustEat;
    }

    public boolean isFilterByValid() {
        return filterByValid;
    }

    public void setFilterByValid(boolean filterByValid) {
        this.filterByValid = filterByValid;
    }

    public int getMaxProduct() {
        return maxProduct;
    }

    public void setMaxProduct(int maxProduct) {
        this.maxProduct = maxProduct;
    }

    public String getColorValidProduct() {
        return colorValidProduct;
    }

    public void setColorValidProduct(String colorValidProduct) {
        this.colorValidProduct = colorValidProduct;
    }

    public int getPreparationTime() {
        return preparationTime;
    }

    public void setPreparationTime(int preparationTime) {
        this.preparationTime = preparationTime;
    }

    public String getTokenString() {
        return tokenString;
    }

    public void setTokenString(String tokenString) {
        this.tokenString = tokenString;
    }

    public boolean isShowDrive() {
        return showDrive;
    }

    public void setShowDrive(boolean showDrive) {
        this.showDrive = showDrive;
    }

    public boolean isSendSms() {
        return sendSms;
    }

    public void setSendSms(boolean sendSms) {
        this.sendSms = sendSms;
    }

    public String getSmsApiKey() {
        return smsApiKey;
    }

    public void setSmsApiKey(String smsApiKey) {
        this.smsApiKey = smsApiKey;
    }

    public String getSmsApiSecret() {
        return smsApiSecret;
    }

    public void setSmsApiSecret(String smsApiSecret) {
        this.smsApiSecret = smsApiSecret;
    }

    public String getRestaurantName() {
        return restaurantName;
    }

    public void setRestaurantName(String restaurantName) {
        this.restaurantName = restaurantName;
    }

    public boolean isShowSmood() {
        return showSmood;
    }

    public void setShowSmood(boolean showSmood) {
        this.showSmood = showSmood;
    }

    public String getScreenCallIp2() {
        return screenCallIp2;
    }

    public void setScreenCallIp2(String screenCallIp2) {
        this.screenCallIp2 = screenCallIp2;
    }

    public boolean isScreen_1() {
        return screen_1;
    }

    public void setScreen_1(boolean screen_1) {
        this.screen_1 = screen_1;
    }

    public boolean isScreen_2() {
        return screen_2;
    }

    public void setScreen_2(boolean screen_2) {
        this.screen_2 = screen_2;
    }

    public boolean isScreen_3() {
        return screen_3;
    }

    public void setScreen_3(boolean screen_3) {
        this.screen_3 = screen_3;
    }

    public boolean isScreen_4() {
        return screen_4;
    }

    public void setScreen_4(boolean screen_4) {
        this.screen_4 = screen_4;
    }

    public boolean isScreen_5() {
        return screen_5;
    }

    public void setScreen_5(boolean screen_5) {
        this.screen_5 = screen_5;
    }

    public boolean isScreen_6() {
        return screen_6;
    }

    public void setScreen_6(boolean screen_6) {
        this.screen_6 = screen_6;
    }

    public boolean isScreen_7() {
        return screen_7;
    }

    public void setScreen_7(boolean screen_7) {
        this.screen_7 = screen_7;
    }

    public boolean isScreen_8() {
        return screen_8;
    }

    public void setScreen_8(boolean screen_8) {
        this.screen_8 = screen_8;
    }
}
