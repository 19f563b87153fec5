/*
 * Checks the two first starts that end on the settings screen: one with no settings file, and one
 * with settings whose database does not answer. Each test starts a background watcher before the
 * program, because the program blocks on a Swing error dialog; the watcher closes that dialog as a
 * user would and hands back its message. Each test then waits for the settings tab pane to appear.
 */
package fr.brivevio.kitchen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.ConfigurationManager;
import fr.brivevio.kitchen.utils.Utils;

import java.awt.Window;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The starts that end on the settings screen: no settings, and a database that does not answer
 */
class FirstStartTest {

    /**
     * the message of the next error dialog, closed as a user would
     */
    static CompletableFuture<String> answerDialog() {
        // Polls up to 600 times, 100 ms apart (60 seconds), and completes with null if no dialog
        // shows or the thread is interrupted.
        return CompletableFuture.supplyAsync(() -> {
            for (int i = 0; i < 600; i++) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog dialog && dialog.isShowing()) {
                        // Takes the dialog's first component as the option pane that holds the
                        // message, and closes the dialog so the program can go on.
                        JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
                        dialog.dispose();
                        return String.valueOf(pane.getMessage());
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    return null;
                }
            }
            return null;
        });
    }

    @Test
    void withoutSettingsTheMissingDatabaseSettingsAreListedThenTheSettingsOpenAndWarnOfThem(@TempDir Path home) throws Exception {
        // Started before the program so the watcher is already polling when the blocking dialog
        // opens.
        CompletableFuture<String> dialog = answerDialog();
        Fx.start(home, null);

        // With no file, refresh leaves every database setting null, and the error lists each
        // missing one.
        assertEquals("[dbname is null, port number is null, db username is null, db hostname is null]", dialog.get(60, TimeUnit.SECONDS));
        Fx.waitFor("the settings", () -> Fx.lookup("#tabberPane") != null);

        // Validating with the same missing settings must show the warning again and write nothing,
        // which the file check below confirms.
        Fx.run(() -> ((Button) Fx.withText("Valider").get(0)).fire());
        Fx.waitFor("the warning", () -> !Fx.withText("[dbname is null, port number is null, db username is null, db hostname is null]").isEmpty());
        assertFalse(ConfigurationManager.getPropertyFile().exists());
    }

    @Test
    void anUnreachableDatabaseShowsTheErrorThenTheSettingsAndTheProgramClosesAfterSaving(@TempDir Path home) throws Exception {
        AppConfig config = KitchenDatabase.config();
        // Port 1, where no database answers, turns the start into the connection error case.
        config.setDbPort("1");
        config.setScreenMode("Dressage");
        CompletableFuture<String> dialog = answerDialog();
        Fx.start(home, config);

        assertTrue(dialog.get(60, TimeUnit.SECONDS).startsWith("Erreur de connexion"));
        Fx.waitFor("the settings", () -> Fx.lookup("#tabberPane") != null);
        // After this error, the program is set to close once the settings are saved.
        assertTrue(Utils.CLOSE_APP);
    }
}
