/*
 * Entry point of the JavaFX kitchen app: it reads the stored AppConfig, copies the preparation
 * time and an access token into shared static fields of Utils, and then picks which screen to
 * open. A stored token is reused; otherwise a new one is generated and saved back only when a
 * database host name is configured. When the database settings fail their check, or Hibernate
 * fails to start, the screen falls back to SETTINGS. The controller built for that screen is then
 * driven through a fixed sequence of calls.
 */
package fr.brivevio.kitchen;

import fr.brivevio.kitchen.controllers.ControllerFactory;
import fr.brivevio.kitchen.controllers.IController;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.ConfigurationManager;
import fr.brivevio.kitchen.utils.HibernateTools;
import fr.brivevio.kitchen.utils.KitchenConstants;
import fr.brivevio.kitchen.utils.StringUtils;
import fr.brivevio.kitchen.utils.Utils;
import fr.brivevio.sentry.LogToFile;

import javafx.application.Application;
import javafx.stage.Stage;

import javax.swing.JOptionPane;

public class MainApp extends Application {

    private AppConfig appConfig;
    private IController mainController;

    @Override
    public void start(Stage stage) throws Exception {
        ConfigurationManager manager = ConfigurationManager.INSTANCE;
        appConfig = manager.getAppConfig();
        Utils.PREPARATION_TIME = appConfig.getPreparationTime();
        // A null or empty stored token counts as missing, so a fresh one from StringUtils.getToken
        // is used for this run.
        if (appConfig.getTokenString() != null && !appConfig.getTokenString().isEmpty()) {
            Utils.token = appConfig.getTokenString();
        } else {
            System.out.println("+++++++++++ ConfigurationManager save++++++++++++++++++++++= ");
            Utils.token = StringUtils.getToken();
            // Without a host name the generated token is not saved, so a new one is generated on
            // every start until the database is configured.
            if (appConfig.getDbHostName() != null && !appConfig.getDbHostName().isEmpty()) {
                appConfig.setTokenString(Utils.token);
                ConfigurationManager.INSTANCE.save(appConfig);
            }
        }
        KitchenConstants.SCREEN_TYPE screenMode = appConfig.getScreenType();

        // Only an exception from HibernateTools.init sets Utils.CLOSE_APP; failing checkDbSetting
        // only shows its error message and switches to SETTINGS.
        if (appConfig.checkDbSetting()) {
            try {
                HibernateTools.init(appConfig);
            } catch (Exception ex) {
                LogToFile.log("severe", ex.getMessage(), ex);
                JOptionPane.showMessageDialog(null, "Erreur de connexion à la base des données ", "", JOptionPane.ERROR_MESSAGE);
                Utils.CLOSE_APP = true;
                screenMode = KitchenConstants.SCREEN_TYPE.SETTINGS;
            }

        } else {
            String error = appConfig.getDbSettingErrorMessage();
            JOptionPane.showMessageDialog(null, error, "", JOptionPane.ERROR_MESSAGE);
            screenMode = KitchenConstants.SCREEN_TYPE.SETTINGS;
        }

        // The same controller receives the config first, then connects, deletes old orders,
        // initialises and shows, in that order.
        mainController = ControllerFactory.create(stage, screenMode);
        mainController.setAppConfig(appConfig);
        mainController.connectToNotificationServer();
        mainController.deleteOldOrders();
        mainController.init();
        mainController.show();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        launch(args);
    }

}
