/*
 * Opens the settings screen as a screen's settings button does, with user.home moved to a
 * temporary directory so the settings file is written and read there. The controller gets its
 * first-view flag and its config before init and show. Tests fill the fields, press "Valider" and
 * check the saved properties, or check that a bad field shows a warning and writes nothing. Other
 * tests refuse or confirm the bulk cancel and delete actions through their dialogs.
 */
package fr.brivevio.kitchen.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brivevio.kitchen.Fx;
import fr.brivevio.kitchen.KitchenDatabase;
import fr.brivevio.kitchen.utils.ConfigurationManager;
import fr.brivevio.kitchen.utils.KitchenConstants;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Properties;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings screen as a screen's settings button opens it
 */
class StartControllerTest {

    @TempDir
    Path home;

    @BeforeEach
    void open() throws Exception {
        // user.home is set before the refresh, so the configuration is loaded from the temporary
        // home and saved to it.
        System.setProperty("user.home", home.toString());
        ConfigurationManager.INSTANCE.refresh();
        Fx.run(() -> {
            try {
                IController controller = ControllerFactory.create(new Stage(), KitchenConstants.SCREEN_TYPE.SETTINGS);
                controller.setFirstView(false);
                controller.setAppConfig(ConfigurationManager.INSTANCE.getAppConfig());
                controller.init();
                controller.show();
            } catch (Exception ex) {
                // Checked exceptions can't leave the Runnable, so they are rethrown unchecked.
                throw new IllegalStateException(ex);
            }
        });
    }

    /**
     * Called only inside Fx.run; an id that is not found makes the cast target null and setText
     * throw.
     */
    private static void type(String id, String text) {
        ((TextField) Fx.lookup("#" + id)).setText(text);
    }

    /**
     * Fills every field the save needs, with the first vendor saved as "MySQL" and only screen 1
     * ticked. Only dbName varies between tests.
     */
    private static void fillDatabase(String dbName) throws Exception {
        Fx.run(() -> {
            ((ComboBox<?>) Fx.lookup("#bddVendors")).getSelectionModel().select(0);
            ((ComboBox<String>) Fx.lookup("#types")).getSelectionModel().select("Dressage");
            type("dbHostIpAddress", "127.0.0.1");
            type("port", "3306");
            type("dbName", dbName);
            type("dbUserName", "kitchen");
            type("password", "kitchenpw");
            type("preparation_time", "20");
            ((CheckBox) Fx.lookup("#screen_1")).setSelected(true);
        });
    }

    /**
     * The save lands here under the temporary home; the warning tests check that the file stays
     * absent.
     */
    private Path settingsFile() {
        return home.resolve("procaisse-properties").resolve("kitchen.properties");
    }

    @Test
    void savingWritesTheTypedSettings() throws Exception {
        fillDatabase("kitchen_test");
        Fx.run(() -> ((Button) Fx.withText("Valider").get(0)).fire());

        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(settingsFile().toFile())) {
            saved.load(in);
        }
        assertEquals("MySQL", saved.getProperty("db.vendor"));
        assertEquals("127.0.0.1", saved.getProperty("db.hostname"));
        assertEquals("kitchen_test", saved.getProperty("db.name"));
        assertEquals("kitchenpw", saved.getProperty("db.password"));
        assertEquals("Dressage", saved.getProperty("mode.screen"));
        assertEquals("20", saved.getProperty("preparation.time"));
        assertEquals("yes", saved.getProperty("screen.1"));
        // Screen 2, left unticked, is saved as "no".
        assertEquals("no", saved.getProperty("screen.2"));
        // the next start reads them back
        ConfigurationManager.INSTANCE.refresh();
        // After the refresh, the saved mode "Dressage" reads back as the DRESSAGE screen type.
        assertEquals(KitchenConstants.SCREEN_TYPE.DRESSAGE, ConfigurationManager.INSTANCE.getAppConfig().getScreenType());
        assertTrue(ConfigurationManager.INSTANCE.getAppConfig().checkDbSetting());
    }

    @Test
    void anEmptyDatabaseNameIsWarnedAndNothingIsSaved() throws Exception {
        fillDatabase("");
        Fx.run(() -> ((Button) Fx.withText("Valider").get(0)).fire());

        // An empty dbName is reported in a warning, and the check below shows that no file was
        // created.
        Fx.waitFor("the warning", () -> !Fx.withText("[dbname an empty string]").isEmpty());
        assertFalse(settingsFile().toFile().exists());
    }

    @Test
    void aColumnCountThatIsNoNumberIsWarnedAndNothingIsSaved() throws Exception {
        fillDatabase("kitchen_test");
        // "2 " with its trailing space is not taken as a number, so the screen warns and saves
        // nothing.
        Fx.run(() -> type("number_column", "2 "));
        Fx.run(() -> ((Button) Fx.withText("Valider").get(0)).fire());

        Fx.waitFor("the warning", () -> !Fx.withText("Merci de saisir un nombre").isEmpty());
        assertFalse(settingsFile().toFile().exists());
    }

    @Test
    void theSmsBoxShowsTheSmsSettings() throws Exception {
        // The SMS pane is not in the scene until the box is ticked.
        assertEquals(null, Fx.on(() -> Fx.lookup("#pane_send_sms")));

        Fx.run(() -> ((CheckBox) Fx.lookup("#send_sms")).fire());

        // Once ticked, the pane appears inside #pane_peripheral.
        assertEquals(Fx.lookup("#pane_peripheral"), Fx.on(() -> Fx.lookup("#pane_send_sms").getParent()));
    }

    /**
     * Presses an action that asks for confirmation, answers with the given button type and waits
     * until the dialog is gone.
     */
    private static void answer(String action, ButtonType answer) throws Exception {
        Button button = (Button) Fx.on(() -> Fx.withText(action).get(0));
        // Queued with Platform.runLater rather than Fx.run, so this thread stays free to answer
        // the confirmation the click opens.
        Platform.runLater(button::fire);
        Fx.waitFor("the confirmation", () -> Fx.lookup(".dialog-pane") != null);
        Fx.run(() -> ((Button) ((DialogPane) Fx.lookup(".dialog-pane")).lookupButton(answer)).fire());
        Fx.waitFor("the confirmation closed", () -> Fx.lookup(".dialog-pane") == null);
    }

    @Test
    void cancelAllAndDeleteAllChangeTheOrdersOnlyOnceConfirmed() throws Exception {
        KitchenDatabase.init();

        // Refused, the cancel changes no order.
        answer("Annuler toutes les commandes", ButtonType.CANCEL);
        assertEquals(0, Fx.count("SELECT COUNT(*) FROM ORDERS WHERE CANCELED = 1"));
        answer("Annuler toutes les commandes", ButtonType.OK);
        // Confirmed, all three sample orders are canceled with 'screen' as the source.
        assertEquals(3, Fx.count("SELECT COUNT(*) FROM ORDERS WHERE CANCELED = 1 AND SOURCE_CANCEL = 'screen'"));

        answer("Supprimer toutes les commandes", ButtonType.OK);
        assertEquals(0, Fx.count("SELECT COUNT(*) FROM ORDERS"));
        // Deleting also empties SUPPLEMENTS.
        assertEquals(0, Fx.count("SELECT COUNT(*) FROM SUPPLEMENTS"));
    }
}
