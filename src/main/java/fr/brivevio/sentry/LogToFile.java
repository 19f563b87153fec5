/*
 * Writes application log records to an appending file under the user's home directory through
 * java.util.logging, and forwards severe ones to the Sentry reporter. log opens one shared
 * FileHandler on first use, then maps a level string to a java.util.logging Level. Only the severe
 * branch also calls SentryLogger, which calls back getTeamViewerId here to tag its report. That
 * lookup runs a PowerShell registry query once and caches the answer in the static
 * Utils.TEAMVIEWER_ID.
 */
package fr.brivevio.sentry;

import com.profesorfalken.jpowershell.PowerShell;
import com.profesorfalken.jpowershell.PowerShellResponse;

import fr.brivevio.kitchen.utils.StringUtils;
import fr.brivevio.kitchen.utils.SystemUtils;
import fr.brivevio.kitchen.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogToFile {

    /**
     * Logger.getLogger returns one logger per name, and the name embeds the application version,
     * so each version logs through its own logger.
     */
    protected static final Logger logger = Logger.getLogger("PROCAISSE_LOG : " + SystemUtils.APP_VERSION);
    /**
     * Public and mutable, but read only when the handler is first created, so changing it after
     * the first log call doesn't move where records go.
     */
    public static String logFile = SystemUtils.SYS_USER_HOME + File.separator + "procaisse-properties" + File.separator + "procaisse_log_kitchen.xml";
    public static final String LEVEL_SEVERE = "severe";
    /**
     * Resolved during class initialization, so loading LogToFile also builds the Sentry client.
     */
    private static SentryLogger mSentryLogger = SentryLogger.getInstance(); //instance of sentry
    // shared file handler, created and attached to the logger only once
    private static FileHandler fh = null;

    /**
     * The switch compares exact strings, so callers must pass these constants: a lowercase
     * "warning" matches no case and falls to the default branch.
     */
    public static final String LEVEL_WARNING = "LEVEL_WARNING";
    public static final String LEVEL_INFO = "LEVEL_INFO";
    public static final String LEVEL_CONFIG = "config";
    public static final String LEVEL_FINE = "fine";
    public static final String LEVEL_FINER = "finer";
    public static final String LEVEL_FINEST = "finest";

    /**
     * @param level           le niveau des logs
     * @param msg             le message
     * @param ex              l'exception
     */
    public static void log(String level, String msg, Exception ex) {
        try {
            // If creating the handler throws, fh stays null, that record is not logged, and the
            // next call tries again.
            if (fh == null) {
                // The result of mkdirs is ignored; if the folder still can't be made, the
                // FileHandler constructor throws IOException, handled below.
                new File(logFile).getParentFile().mkdirs();
                // true appends instead of truncating; with no formatter configured, a FileHandler
                // writes XML records, matching the file extension.
                fh = new FileHandler(logFile, true);
                logger.addHandler(fh);
            }
            // Switching on a null level throws NullPointerException, which neither catch below
            // handles.
            switch (level) {
                case LEVEL_SEVERE:
                    // Logs the exception's own message instead of msg, so this branch needs a
                    // non-null ex.
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                    mSentryLogger.log(ex);
                    break;
                case LEVEL_WARNING:
                    logger.log(Level.WARNING, msg, ex);
                    break;
                case LEVEL_INFO:
                // config is logged at INFO, not at CONFIG.
                case LEVEL_CONFIG:
                    logger.log(Level.INFO, msg, ex);
                    break;
                case LEVEL_FINE:
                case LEVEL_FINER:
                case LEVEL_FINEST:
                    // All three fine levels collapse to FINE, which the default logging
                    // configuration (root level INFO) drops.
                    logger.log(Level.FINE, msg, ex);
                    break;
                default:
                    logger.log(Level.OFF, msg, ex);
                    break;
            }

        } catch (SecurityException ex1) {
            logger.log(Level.SEVERE, ex.getMessage(), ex1);
        } catch (IOException ex1) {
            // Goes to a separate logger named after the class, which has no file handler attached.
            Logger.getLogger(LogToFile.class.getName()).log(Level.SEVERE, null, ex1);
        }
    }

    public static String getTeamViewerId() {
        // The cached value, including the NON DEFINI fallback, is returned on later calls without
        // running PowerShell again.
        if (Utils.TEAMVIEWER_ID == null) {
            // Prints ClientID from the native key and then from the Wow6432Node key, whichever
            // exist; if both exist the output holds two values and the first one wins below.
            PowerShellResponse response = PowerShell.executeSingleCommand("if(Test-Path -Path HKLM:\\SOFTWARE\\TeamViewer) {(Get-ItemProperty -Path HKLM:\\SOFTWARE\\TeamViewer).ClientID} if(Test-Path -Path HKLM:\\SOFTWARE\\Wow6432Node\\TeamViewer){(Get-ItemProperty -Path HKLM:\\SOFTWARE\\Wow6432Node\\TeamViewer).ClientID}");
            if (response == null || response.getCommandOutput() == null || response.getCommandOutput().isEmpty()) {
                Utils.TEAMVIEWER_ID = "NON DEFINI";
            } else {
                System.out.println("++++++++++++ response.getCommandOutput() : " + response.getCommandOutput());
                String teamviewer_id = response.getCommandOutput();
                // The lookahead splits before each non-digit, so the first piece is the leading
                // run of digits: output "123456789", a line break, then "987" gives "123456789"
                // first.
                String[] result = teamviewer_id.split("(?=\\D)");

                if (result.length > 0 && StringUtils.isNumber(result[0].trim())) {
                    Utils.TEAMVIEWER_ID = result[0].trim();
                } else {
                    Utils.TEAMVIEWER_ID = "NON DEFINI";
                }
            }
        }

        return Utils.TEAMVIEWER_ID;
    }
}
