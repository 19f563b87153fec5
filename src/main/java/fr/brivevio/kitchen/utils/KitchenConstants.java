/*
 * Holds the kitchen application's shared string constants: order-status words, labels, the
 * property file and folder names, dotted key names, and two enums that turn stored text back into
 * typed values. SCREEN_TYPE pairs each screen kind with a display name. getScreenType reverses
 * that lookup against private strings that hold the same text. STATUS_ORDER does the same for the
 * pending, finished and closed status words. Both lookups ignore case, never return null, and fall
 * back to a default for text they don't know.
 */
package fr.brivevio.kitchen.utils;

public class KitchenConstants {


    public static final String SEND_TO_CLIENT_ROOM = "Envoyer en Salle";
    public static final String TAKE_ON_SITE = "Sur Place";

    /**
     * These words are the same as the STATUS_ORDER names below, which are written as separate
     * literals, so changing one set means changing the other.
     */
    public static final String STATUS_FINISHED = "finished";
    public static final String STATUS_CLOSED = "closed";

    public static final String STATUS_PENDING = "pending";


    public static final String PROPERTY_FILE_NAME = "kitchen.properties";
    /**
     * This is the name of the JVM system property that gives the user's home directory, not a path
     * itself.
     */
    public static final String HOME_VAR_DIR = "user.home";

    public static final String PROPERTIES_FOLDER = "procaisse-properties";
    /**
     * PropertyFactory compares the configured vendor with this value, ignoring case, and it is the
     * only vendor it builds connection settings for.
     */
    public static final String MYSQL = "mysql";


    /**
     * Each constant carries display text. getScreenType(t.getName()) gives t back for every
     * constant except SETTINGS, which has no branch there.
     */
    public static enum SCREEN_TYPE {

        SETTINGS("Settings"),
        PRODUCTION("Ecran fabrication en bloc"),
        OUTPUT("Ecran sortie"),
        DRESSAGE("Dressage"),
        PRODUCTION_LINE("Ecran fabrication par ligne"),
        GROUPED_SPECIAL_OUTPUT("Ecran Sortie Special regroupé"),
        CLICKABLE_PRODUCTION("Ecran fabrication sous produit cliquable"),
        SPECIAL_OUTPUT_GROUPED_BY_NAME("Ecran Sortie Special regroupé avec nom"),
        NO_CLICKABLE_PRODUCTION("Ecran fabrication sous produit non cliquable"),
        PRODUCTION_LINE_V2("Ecran fabrication par ligne V2");

        SCREEN_TYPE(String name) {
            this.name = name;
        }

        private String name;

        public String getName() {
            return name;
        }

        /**
         * Each test is a whole-string match that ignores case, so the order of checks does not
         * matter even where one label begins with another, such as the line screen and its V2
         * variant. For example, "ECRAN SORTIE" returns OUTPUT. The receiver of each
         * equalsIgnoreCase is a non-null constant, so a null name simply fails every test.
         */
        public static SCREEN_TYPE getScreenType(String name) {
            if (KitchenConstants.STR_OUTPUT_SCREEN.equalsIgnoreCase(name)) {
                return OUTPUT;
            }
            if (DRESSAGE_STRING.equalsIgnoreCase(name)) {
                return DRESSAGE;
            }
            if (KitchenConstants.STR_PRODUCTION_SCREEN.equalsIgnoreCase(name)) {
                return PRODUCTION;
            }
            if (KitchenConstants.STR_PRODUCTION_LINE_SCREEN.equalsIgnoreCase(name)) {
                return PRODUCTION_LINE;
            }
            if (KitchenConstants.STR_GROUPED_SPECIAL_OUTPUT_SCREEN.equalsIgnoreCase(name)) {
                return GROUPED_SPECIAL_OUTPUT;
            }
            if (KitchenConstants.STR_CLICKABLE_PRODUCTION_SCREEN.equalsIgnoreCase(name)) {
                return CLICKABLE_PRODUCTION;
            }

            if (KitchenConstants.STR_SPECIAL_OUTPUT_SCREEN_GROUPED_BY_NAME.equalsIgnoreCase(name)) {
                return SPECIAL_OUTPUT_GROUPED_BY_NAME;
            }
            if (KitchenConstants.STR_NO_CLICKABLE_PRODUCTION_SCREEN.equalsIgnoreCase(name)) {
                return NO_CLICKABLE_PRODUCTION;
            }
            if (KitchenConstants.STR_PRODUCTION_LINE_SCREEN_V2.equalsIgnoreCase(name)) {
                return PRODUCTION_LINE_V2;
            }

            // Unmatched text, null and the Settings label all reach this line and yield
            // PRODUCTION.
            return PRODUCTION;
        }

        /**
         * Printing a SCREEN_TYPE shows its display text, for example Ecran sortie rather than
         * OUTPUT.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * These strings must keep the exact text of the matching SCREEN_TYPE display names. If one
     * drifts, getScreenType stops recognizing that screen and returns PRODUCTION instead.
     */
    private static final String STR_PRODUCTION_SCREEN = "Ecran fabrication en bloc";

    private static final String STR_PRODUCTION_LINE_SCREEN = "Ecran fabrication par ligne";

    private static final String STR_OUTPUT_SCREEN = "Ecran sortie";

    private static final String DRESSAGE_STRING = "Dressage";

    private static final String SETTINGS_STRING = "Settings";

    private static final String STR_GROUPED_SPECIAL_OUTPUT_SCREEN = "Ecran Sortie Special regroupé";

    private static final String STR_CLICKABLE_PRODUCTION_SCREEN = "Ecran fabrication sous produit cliquable";

    private static final String STR_SPECIAL_OUTPUT_SCREEN_GROUPED_BY_NAME = "Ecran Sortie Special regroupé avec nom";
    private static final String STR_NO_CLICKABLE_PRODUCTION_SCREEN = "Ecran fabrication sous produit non cliquable";

    private static final String STR_PRODUCTION_LINE_SCREEN_V2 = "Ecran fabrication par ligne V2";


    public static final String MESSAGE_CHECK_PROPERTIES = "Merci de remplir les champs nécessaires";


    /**
     * From here the dotted strings are key names. DB_VENDOR is final, but several keys after it
     * are plain public statics, so other code can reassign them at run time.
     */
    public static final String DB_VENDOR = "db.vendor";
    public static String DB_HOST = "db.hostname";
    public static String DB_NAME = "db.name";
    public static String DB_PORT = "db.port";
    public static String DB_USERNAME = "db.username";
    public static String DB_PASSWORD = "db.password";

    public static String SCREEN_MODE = "mode.screen";
    public static String SCREEN_NAME = "name.screen";


    public static String PRINTER_IP_ADDRESS = "address.printer";
    public static String PRINTER_MODEL = "model.printer";

    public static final String COLOR_ONSITE = "color.onsite";
    public static final String COLOR_TAKEAWAY = "color.takeaway";

    public static final String LABEL_LATER = "label.later";

    public static final String SCREEN_TITLE = "title.screen";

    public static final String BIPPER_PORT = "bipper.port";

    public static final String INGREDIENT_INCLUDED = "ingredient.included";

    public static final String STR_YES = "yes";

    public static final String STR_NO = "no";

    public static final String SCREEN_CALL_IP = "screen.call.ip";

    public static final String SCREEN_CALL_PORT = "screen.call.port";

    public static final String SCREEN_CALL_ID = "screen.call.id";

    public static final String STATS_ONLINE = "stats.online";

    public static final String SHOW_ALIAS = "show.alias";

    public static final String SHOW_IMAGES = "show.images";

    public static final String NUMBER_COLUMNS = "number.columns";

    public static final String DELAY_ORDER = "delay.order";

    public static final String URGENT_TIME = "urgent.time";

    public static final String ADD_HOUR_TO_NUMBER_ORDER = "add.hour.to.number.order";

    public static final String ASSEMBLE_OPTIONS = "assemble.options";

    public static final String ADDRESS_IP_MASTER = "addresse.ip.master";

    public static final String VALID_WITHOUT_PRINT = "valid.without.print";

    public static final String SHOW_IMAGE_INGREDIENT = "show.image.ingredient";

    public static final String SHOW_AT_SPOT = "show.at.spot";

    public static final String SHOW_TAKE_AWAY = "show.take.away";

    public static final String SHOW_DELIVERY = "show.delivery";

    public static final String SHOW_UBER_EAT = "show.uber.eat";

    public static final String SHOW_DELIVERO = "show.delivero";

    public static final String SHOW_JUST_EAT = "show.just.eat";

    public static final String FILTER_BY_VALID = "filer.by.valid";

    public static final String MAX_PRODUCT = "max_product";


    public static final String COLOR_VALID_PRODUCT = "color.valid.product";

    public static final String TOKEN_SCREEN = "token.screen";

    public static final String SEND_SMS = "send.sms";

    public static final String SMS_API_KEY = "sms.api.key";

    public static final String SMS_API_SECRET = "sms.api.secret";
    public static final String RESTAURANT_NAME = "restaurant.name";

    public static final String SHOW_DRIVE = "show.drive";

    public static final String SHOW_SMOOD = "show.smood";


    public static final String ERROR_DB_SETTINGS = "No settings found for Kitechn Databse";
    public static final String PREPARATION_TIME = "preparation.time";
    public static final String STR_DIFF_TIME_IN_SECOND = "diff_time_in_second";


    /**
     * toString returns the lowercase word, so PENDING prints as pending.
     */
    public static enum STATUS_ORDER {

        FINISHED("finished"),
        PENDING("pending"),
        CLOSED("closed");

        private final String name;

        STATUS_ORDER(String name) {
            this.name = name;
        }


        /**
         * The three status words are matched ignoring case, so "Pending" gives PENDING.
         */
        public static STATUS_ORDER getStatusOrder(String status) {

            if ("pending".equalsIgnoreCase(status)) {
                return STATUS_ORDER.PENDING;
            }
            if ("closed".equalsIgnoreCase(status)) {
                return STATUS_ORDER.CLOSED;
            }
            if ("finished".equalsIgnoreCase(status)) {
                return STATUS_ORDER.FINISHED;
            }
            // Any other text, and null, is treated as CLOSED.
            return STATUS_ORDER.CLOSED;
        }

        @Override
        public String toString() {
            return name;
        }

    }

    public static final String NEW_ORDER = "new order";
    public static final String ORDER_UPDATED = "order updated";

    public static final String SCREEN_CALL_IP_2 = "screen.call.ip.2";

    public static final String SCREEN_1 = "screen.1";
    public static final String SCREEN_2 = "screen.2";
    public static final String SCREEN_3 = "screen.3";
    public static final String SCREEN_4 = "screen.4";
    public static final String SCREEN_5 = "screen.5";
    public static final String SCREEN_6 = "screen.6";
    public static final String SCREEN_7 = "screen.7";
    public static final String SCREEN_8 = "screen.8";


}
