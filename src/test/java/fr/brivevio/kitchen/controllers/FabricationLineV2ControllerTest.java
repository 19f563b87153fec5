/*
 * Drives the by-line V2 production screen, where clicks on a product line or on a whole order move
 * their rows to 'prepared' and then to 'finished'. Finishing is guarded by a confirmation dialog.
 * find locates the clickable panes of the orders grid by the entity stored in their properties.
 * answer handles the dialog, so each test checks the database only once it is closed. Each test
 * starts its own screen in its own temporary directory, and close() shuts it afterwards.
 */
package fr.brivevio.kitchen.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brivevio.kitchen.Fx;
import fr.brivevio.kitchen.KitchenDatabase;
import fr.brivevio.kitchen.components.PaneProductLine;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.utils.AppConfig;

import java.nio.file.Path;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The production screen by line V2, with its confirmation window
 */
class FabricationLineV2ControllerTest {

    @AfterEach
    void close() throws Exception {
        Fx.closeAll();
    }

    /**
     * Searches #orders_pane for nodes with a click handler. With "order" it wants a GridPane whose
     * "order" property is the OrderInfo of that id; with any other word it wants a PaneProductLine
     * whose "line" property is the LineOrder of that id. get(0) fails when nothing matches.
     */
    private static Node find(String property, int id) throws Exception {
        return Fx.on(() -> Fx.all((GridPane) Fx.lookup("#orders_pane"), node -> node.getOnMouseClicked() != null
                && (property.equals("order") ? node instanceof GridPane && node.getProperties().get("order") instanceof OrderInfo order && order.getId() == id
                : node instanceof PaneProductLine && node.getProperties().get("line") instanceof LineOrder line && line.getId() == id)).get(0));
    }

    /**
     * Waits for the dialog button, fires it and waits until its text is gone, so the next database
     * check sees the effect of the answer.
     */
    private static void answer(String button) throws Exception {
        Fx.waitFor("the confirmation", () -> !Fx.withText(button).isEmpty());
        Fx.run(() -> ((Button) Fx.withText(button).get(0)).fire());
        Fx.waitFor("the confirmation closed", () -> Fx.withText(button).isEmpty());
    }

    @Test
    void anOrderIsPreparedThenFinishedOnceConfirmed(@TempDir Path home) throws Exception {
        AppConfig config = KitchenDatabase.config();
        config.setScreenMode("Ecran fabrication par ligne V2");
        Fx.startScreen(home, config, "Salade Cesar");

        // One click on the salad line, id 3, prepares it alone and sets its VALIDATION_COLOR as
        // checked below.
        Node salad = find("line", 3);
        Fx.run(() -> Fx.click(salad, 1));
        Fx.waitFor("the salad prepared", () -> Fx.holds("SELECT COUNT(*) FROM LINES_ORDER WHERE ID = 3 AND STATUS = 'prepared' AND VALIDATION_COLOR = '#ffffff'", 1));

        Node order = find("order", 1);
        Fx.run(() -> Fx.click(order, 1));
        Fx.waitFor("the lines prepared", () -> Fx.holds("SELECT COUNT(*) FROM SCREEN_LINE WHERE ID_LINE IN (1, 2) AND STATUS = 'prepared'", 2)
                && Fx.holds("SELECT COUNT(*) FROM ITEMS WHERE STATUS = 'finished'", 2));
        // Preparing also prints labels; here the directory only has to exist.
        Fx.waitFor("the labels", () -> home.resolve("procaisse-properties/labels").toFile().list() != null);

        // A click on an order already prepared opens the confirmation instead of finishing it at
        // once.
        Fx.run(() -> Fx.click(order, 1));
        // "Annuler" must leave both lines unfinished.
        answer("Annuler");
        assertEquals(0, Fx.count("SELECT COUNT(*) FROM SCREEN_LINE WHERE ID_LINE IN (1, 2) AND STATUS = 'finished'"));

        Fx.run(() -> Fx.click(order, 1));
        // After "Confirmer" the screen lines and the order lines of order 1 are all finished.
        answer("Confirmer");
        Fx.waitFor("the order finished", () -> Fx.holds("SELECT COUNT(*) FROM SCREEN_LINE WHERE ID_LINE IN (1, 2) AND STATUS = 'finished'", 2)
                && Fx.holds("SELECT COUNT(*) FROM LINES_ORDER WHERE ID_ORDER = 1 AND STATUS = 'finished'", 2));
        Fx.run(() -> ((Button) Fx.lookup("#btn_hitorique")).fire());
        // The history of the day shows order 1's burger but not the tiramisu, which belongs to
        // another order.
        Fx.waitFor("the finished orders of the day", () -> !Fx.withText("Burger Classic").isEmpty() && Fx.withText("Tiramisu").isEmpty());
    }

    @Test
    void anOrderTooTallForOnePanelLeavesTheScreenWhollyOnceFinished(@TempDir Path home) throws Exception {
        KitchenDatabase.init();
        // Six more lines, ids 6 to 11, are added to order 1, each with a screen line in 'start',
        // so the order grows taller than one panel.
        KitchenDatabase.execute("INSERT INTO LINES_ORDER (ID, ID_ORDER, NUM_LINE, NAME, QUANTITY, SIZE_PRODUCT, STATUS, PRINT_WARNING, NB_PRINT, LINE_SUIVI, HIDDEN, SEND_COLOR, id_product)"
                        + " VALUES (6, 1, 4, 'Soupe', 1, '', 'pending', 0, 0, 0, 0, 0, 60), (7, 1, 5, 'Quiche', 1, '', 'pending', 0, 0, 0, 0, 0, 61),"
                        + " (8, 1, 6, 'Tarte', 1, '', 'pending', 0, 0, 0, 0, 0, 62), (9, 1, 7, 'Crepe', 1, '', 'pending', 0, 0, 0, 0, 0, 63),"
                        + " (10, 1, 8, 'Gaufre', 1, '', 'pending', 0, 0, 0, 0, 0, 64), (11, 1, 9, 'Muffin', 1, '', 'pending', 0, 0, 0, 0, 0, 65)",
                "INSERT INTO SCREEN_LINE (ID_LINE, ID_SCREEN, STATUS) VALUES (6, 1, 'start'), (7, 1, 'start'), (8, 1, 'start'), (9, 1, 'start'), (10, 1, 'start'), (11, 1, 'start')");
        AppConfig config = KitchenDatabase.config();
        config.setScreenMode("Ecran fabrication par ligne V2");
        Fx.start(home, config);
        // The first panel shows the burger while the last added line, Muffin, is not shown, so the
        // order spans panels.
        Fx.waitFor("the first panel of the order", () -> !Fx.withText("Burger Classic").isEmpty() && Fx.withText("Muffin").isEmpty());

        Node order = find("order", 1);
        // The first click prepares the order and the second asks for the confirmation.
        Fx.run(() -> Fx.click(order, 1));
        Fx.run(() -> Fx.click(order, 1));
        answer("Confirmer");

        Fx.waitFor("the next order", () -> !Fx.withText("Salade Cesar").isEmpty());
        // Once the order is finished, no panel of order 1 remains: neither its first line nor its
        // last.
        assertTrue(Fx.on(() -> Fx.withText("Burger Classic").isEmpty() && Fx.withText("Muffin").isEmpty()));
    }

    @Test
    void anOrderWithoutTypeIsShownWhenNoTypeIsChosen(@TempDir Path home) throws Exception {
        KitchenDatabase.init();
        // Order 2 has no type and both type filters are off below, yet its salad must still show.
        KitchenDatabase.execute("UPDATE ORDERS SET TYPE = NULL WHERE ID = 2");
        AppConfig config = KitchenDatabase.config();
        config.setScreenMode("Ecran fabrication par ligne V2");
        config.setShowAtSpot(false);
        config.setShowTakeAway(false);
        Fx.start(home, config);

        Fx.waitFor("the order without type", () -> !Fx.withText("Salade Cesar").isEmpty());
    }
}
