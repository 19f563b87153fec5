/*
 * Sends exceptions to a Sentry server through one shared SentryClient, adding version data and a
 * machine id. getInstance creates the single instance on first call, and its constructor builds
 * the client from the DSN. log first probes the server host and, only when that succeeds, loads
 * tags and extras into the client's context and sends the exception with the app version as
 * release.
 */
package fr.brivevio.sentry;

import fr.brivevio.kitchen.utils.NetworkUtils;
import fr.brivevio.kitchen.utils.SystemUtils;

import io.sentry.SentryClient;
import io.sentry.SentryClientFactory;
import io.sentry.context.Context;

import java.util.Map;

public class SentryLogger {

    private final String SENTRY_HOST = "errors.vendor.example";
    private final String SENTRY_DSN = "http://SENTRY_PUBLIC_KEY@errors.vendor.example/2";
    private SentryClient sentry = null;
    private InfoUserLog mInfoUserLog = null;
    private static SentryLogger mInstance = null;

    private SentryLogger() {
        sentry = SentryClientFactory.sentryClient(SENTRY_DSN);
    }

    public static SentryLogger getInstance() {
        if (mInstance == null) {
            mInstance = new SentryLogger();
        }
        return mInstance;
    }

    /**
     * vérifie la connexion réseau
     *
     * @return true si la connexion est Ok, false sinon
     */
    private boolean isNetworkConnected() {
        // When this probe fails, log drops the exception without queuing or retrying it.
        return NetworkUtils.isNetworkConnected(SENTRY_HOST, 80, 5000);
    }

    /**
     * les infos associé aux logs
     */
    private Map<String, Object> fillInfosExtra() {
        if (mInfoUserLog == null) {
            mInfoUserLog = new InfoUserLog();
        }
        // Only these two fields are set, so the other six map entries carry null values.
        mInfoUserLog.setDatabaseVersion("1.0");
        mInfoUserLog.setSoftwareVersion(SystemUtils.APP_VERSION);
        return mInfoUserLog.asMap();
    }

    /**
     * ajoute les tags associé au log
     *
     * @return Context
     */
    private Context getContextAndFillExtra() {
        Context context = sentry.getContext();
        Map<String, Object> data = fillInfosExtra();
        // The first report triggers the PowerShell lookup in LogToFile; later reports reuse the
        // cached id.
        context.addTag("Teamviwer_id", LogToFile.getTeamViewerId());
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            context.addExtra(key, value);
        }

        return context;
    }

    public void log(Throwable e) {
        //on vérifie d'abord la connection réseau 
        if (isNetworkConnected()) {
            System.out.println("++++ send exception to sentry");
            // Called for its effect on the client's shared context, which supplies the tags and
            // extras sent with the event.
            getContextAndFillExtra();
            sentry.setRelease(SystemUtils.APP_VERSION);
            sentry.sendException(e);
        }
    }

}
