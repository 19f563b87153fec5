/*
 * Exercises the dressage screen on the sample orders: validating a product line, marking an order,
 * and sending orders to the room. Each test starts the program in its own temporary home and
 * closes every window afterwards. Results are checked in the database and in the labels folder.
 */
package fr.brivevio.kitchen.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brivevio.kitchen.Fx;
import fr.brivevio.kitchen.KitchenDatabase;
import fr.brivevio.kitchen.utils.AppConfig;

import java.nio.file.Path;

import javafx.scene.control.Button;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dressage screen
 */
class DressageControllerTest {

    @TempDir
    Path home;

    /**
     * Hides every window so the next test's text lookups find only its own screen.
     */
    @AfterEach
    void close() throws Exception {
        Fx.closeAll();
    }

    private void start(String bipperPort) throws Exception {
        AppConfig config = KitchenDatabase.config();
        config.setScreenMode("Dressage");
        // Both tests pass an empty bipper port.
        config.setBipperPort(bipperPort);
        // Loads the sample orders first, then waits until order #101 is shown.
        Fx.startScreen(home, config, "#101");
    }

    @Test
    void validatingALinePrintsItsLabelAndFinishesIt() throws Exception {
        start("");

        // The label text sits inside the line's button, so holder climbs from the label up to that
        // button, which gets the click.
        Fx.run(() -> Fx.click(Fx.holder(Fx.withText("CLASSIC - XL").get(0), Button.class), 1));

        // holds returns false on a query error, so the wait simply polls again.
        Fx.waitFor("the line finished", () -> Fx.holds("SELECT COUNT(*) FROM SCREEN_LINE WHERE ID_LINE = 1 AND STATUS = 'finished'", 1));
        assertTrue(Fx.count("SELECT NB_PRINT FROM LINES_ORDER WHERE ID = 1") > 0);
        assertEquals(4, Fx.count("SELECT COUNT(*) FROM SUPPLEMENTS WHERE ID_LINE = 1 AND STATUS = 'finished'"));
        // Exactly one label file, printed for this one line.
        assertEquals(1, home.resolve("procaisse-properties/labels").toFile().list().length);
    }

    @Test
    void theDressageMarkThenSendingToTheRoomFinishesTheOrder() throws Exception {
        start("");

        // A single click on the button of order #101 sets its dressage mark.
        Fx.run(() -> Fx.click(Fx.holder(Fx.withText("#101").get(0), Button.class), 1));
        Fx.waitFor("the dressage mark", () -> Fx.holds("SELECT COUNT(*) FROM ORDERS WHERE ID = 1 AND DRESSAGE_COOKING = 1", 1));

        // The first button with this text takes the marked order 1.
        Fx.run(() -> ((Button) Fx.withText("Envoyer en Salle").get(0)).fire());
        Fx.waitFor("the order finished", () -> Fx.holds("SELECT COUNT(*) FROM ORDERS WHERE ID = 1 AND STATUS = 'finished'", 1));
        // an order with a line served later is finished later
        Fx.run(() -> ((Button) Fx.withText("Envoyer en Salle").get(0)).fire());
        // Order 2 has a line served later, so it ends as finished_later, not finished.
        Fx.waitFor("the order finished later", () -> Fx.holds("SELECT COUNT(*) FROM ORDERS WHERE ID = 2 AND STATUS = 'finished_later'", 1));
    }
}
