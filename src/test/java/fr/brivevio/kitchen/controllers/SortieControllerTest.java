/*
 * Drives the output screen in its three modes: plain, grouped products, and grouped with names.
 * Each test runs a JDK HttpServer on a free local port that records the raw query of every request
 * to /new_order in a queue. config() points the screen's call port at that server, so a customer
 * call is checked by polling the queue. Clicks then move orders to 'ready', 'closed' or
 * 'closed_later' and mark lines and items valid, which the tests read back from the database.
 * listen() starts the server before each test, and close() stops it after the screens are closed.
 */
package fr.brivevio.kitchen.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fr.brivevio.kitchen.Fx;
import fr.brivevio.kitchen.KitchenDatabase;
import fr.brivevio.kitchen.entities.Product;
import fr.brivevio.kitchen.utils.AppConfig;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The output screen in its three modes; the customer-call display is a small server of the test's
 */
class SortieControllerTest {

    /**
     * A fresh directory per test; the screen's log file is read from it.
     */
    @TempDir
    Path home;
    /**
     * Created anew for each test, so its port changes each time and config() must read it back.
     */
    private HttpServer callDisplay;
    /**
     * Filled from the server's handler and polled by the tests; the blocking queue lets a poll
     * wait for a call that arrives later.
     */
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    @BeforeEach
    void listen() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        callDisplay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        callDisplay.createContext("/new_order", exchange -> {
            // The raw query is kept as sent, so the expected strings compare its exact encoding.
            calls.add(exchange.getRequestURI().getRawQuery());
            // Answers 200 with a two-byte JSON body and its exact length; closing the exchange
            // ends the response.
            byte[] answer = "{}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        callDisplay.start();
    }

    @AfterEach
    void close() throws Exception {
        Fx.closeAll();
        callDisplay.stop(0);
    }

    private AppConfig config(String mode) {
        AppConfig config = KitchenDatabase.config();
        config.setScreenMode(mode);
        // The port is read from the running server, since port 0 was resolved only at bind time.
        config.setScreenCallPort(String.valueOf(callDisplay.getAddress().getPort()));
        config.setStats_online(true);
        return config;
    }

    /**
     * Climbs from a node showing the text to its Button. order is the index among the nodes
     * showing that text, and get fails when there are fewer.
     */
    private static Button action(String text, int order) throws Exception {
        return Fx.on(() -> Fx.holder(Fx.withText(text).get(order), Button.class));
    }

    @Test
    void callingTheCustomerMakesTheOrderReadyAndClosingItEndsIt() throws Exception {
        AppConfig config = config("Ecran sortie");
        // SMS sending is on, so calling the customer also tries the SMS service.
        config.setSendSms(true);
        config.setSmsApiKey("key");
        config.setSmsApiSecret("secret");
        Fx.startScreen(home, config, "Alice\n#101");

        Fx.run(action("APPELEZ LE CLIENT", 0)::fire);

        // The call display must get exactly this query within ten seconds; a poll that times out
        // returns null and fails the check.
        assertEquals("number=101&type=0&client=Alice&id=", calls.poll(10, TimeUnit.SECONDS));
        Fx.waitFor("the order ready", () -> Fx.holds("SELECT COUNT(*) FROM ORDERS WHERE ID = 1 AND STATUS = 'ready'", 1));
        // the SMS service can't be reached from here: its failure is logged
        Path log = home.resolve("procaisse-properties/procaisse_log_kitchen.xml");
        Fx.waitFor("the SMS failure logged", () -> {
            try {
                // The log counts once it names the SMS service. A read error while the file is
                // being written only means waiting longer.
                return Files.exists(log) && Files.readString(log).contains("nexmo");
            } catch (Exception ex) {
                return false;
            }
        });

        // Closing 101 sets both its status and CLOSED_AT, and the screen moves on to 102.
        Fx.run(action("Fermer la commande", 0)::fire);
        Fx.waitFor("the order closed", () -> Fx.holds("SELECT COUNT(*) FROM ORDERS WHERE ID = 1 AND STATUS = 'closed' AND CLOSED_AT IS NOT NULL", 1));
        Fx.waitFor("the next order", () -> Fx.withText("Alice\n#101").isEmpty() && !Fx.withText("Bruno\n#102").isEmpty());
        // an order with a line served later is closed later
        Fx.run(action("Fermer la commande", 0)::fire);
        Fx.waitFor("the order closed later", () -> Fx.holds("SELECT COUNT(*) FROM ORDERS WHERE ID = 2 AND STATUS = 'closed_later'", 1));
        Fx.waitForWorkers();

        Fx.run(() -> ((Button) Fx.lookup("#btn_hitorique")).fire());
        // The history of the day shows the closed 101.
        Fx.waitFor("the closed orders of the day", () -> !Fx.withText("Alice\n#101").isEmpty());
        Fx.run(() -> ((Button) Fx.lookup("#btn_later")).fire());
        // The later view shows 102, which was closed later.
        Fx.waitFor("the later orders", () -> !Fx.withText("Bruno\n#102").isEmpty());
    }

    @Test
    void anOrderWithoutTypeIsShownWhenNoTypeIsChosen() throws Exception {
        KitchenDatabase.init();
        KitchenDatabase.execute("UPDATE ORDERS SET TYPE = NULL WHERE ID = 2");
        AppConfig config = config("Ecran sortie");
        config.setShowAtSpot(false);
        config.setShowTakeAway(false);
        Fx.start(home, config);

        Fx.waitFor("the order without type", () -> !Fx.withText("Bruno\n#102").isEmpty());
    }

    /**
     * Product panes are clickable GridPanes carrying a Product under "product". Only showing nodes
     * count, so a detail opened later adds its own panes to the result.
     */
    private static List<Node> productPanes() {
        return Fx.showing(node -> node instanceof GridPane pane
                && pane.getProperties().get("product") instanceof Product && pane.getOnMouseClicked() != null);
    }

    @Test
    void groupedProductsMakeTheOrderReadyOnceAllAreValid() throws Exception {
        Fx.startScreen(home, config("Ecran Sortie Special regroupé"), "Alice\n#101");
        List<Node> products = Fx.on(SortieControllerTest::productPanes);
        // The five products come in display order: indexes 0 to 2 belong to order 101 and the last
        // two to order 102.
        assertEquals(List.of("Burger Classic", "Nuggets", "Frites", "Salade Cesar", "Tiramisu"),
                products.stream().map(node -> ((Product) node.getProperties().get("product")).getName()).toList());

        // Index 1 is the nuggets, item 1, and index 2 the fries, item 2.
        Fx.run(() -> Fx.click(products.get(1), 1));
        Fx.waitFor("the item valid", () -> Fx.holds("SELECT COUNT(*) FROM ITEMS WHERE ID = 1 AND VALID = 1", 1));
        Fx.run(() -> Fx.click(products.get(2), 1));
        Fx.waitFor("the item valid", () -> Fx.holds("SELECT COUNT(*) FROM ITEMS WHERE ID = 2 AND VALID = 1", 1));
        // With the burger line still not valid, 101 is not ready.
        assertEquals(0, Fx.count("SELECT COUNT(*) FROM ORDERS WHERE STATUS = 'ready'"));

        // the burger without its onions is validated from its detail
        Fx.run(() -> Fx.click(products.get(0), 1));
        // Clicking the burger opens its detail, which adds panes beyond the first snapshot.
        Fx.waitFor("the detail of the burger", () -> productPanes().size() > products.size());
        // products is the snapshot taken before that click, so the first pane not in it belongs to
        // the detail.
        Node validInDetail = Fx.on(() -> productPanes().stream().filter(node -> !products.contains(node)).findFirst().get());
        Fx.run(() -> Fx.click(validInDetail, 1));
        Fx.waitFor("the order ready", () -> Fx.holds("SELECT COUNT(*) FROM ORDERS WHERE ID = 1 AND STATUS = 'ready'", 1));
        assertEquals(1, Fx.count("SELECT COUNT(*) FROM LINES_ORDER WHERE ID = 1 AND VALID = 1"));
        assertEquals("number=101&type=0&client=Alice&id=", calls.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void linesGroupedByNameAreValidatedOneByOne() throws Exception {
        Fx.startScreen(home, config("Ecran Sortie Special regroupé avec nom"), "Alice\n#101");

        Fx.run(action("2 X BURGER CLASSIC - XL", 0)::fire);

        Fx.waitFor("the line valid", () -> Fx.holds("SELECT COUNT(*) FROM LINES_ORDER WHERE ID = 1 AND VALID = 1", 1));
        // The items of the menu are still not valid, so no order is ready.
        assertEquals(0, Fx.count("SELECT COUNT(*) FROM ORDERS WHERE STATUS = 'ready'"));
        Fx.waitForWorkers();
    }

    /**
     * Clicks the first product pane with that name and waits until the item of that id is valid.
     * get throws NoSuchElementException when no pane has the name.
     */
    private static void validItem(String name, int id) throws Exception {
        Fx.run(() -> Fx.click(productPanes().stream()
                .filter(node -> name.equals(((Product) node.getProperties().get("product")).getName())).findFirst().get(), 1));
        Fx.waitFor(name + " valid", () -> Fx.holds("SELECT COUNT(*) FROM ITEMS WHERE ID = " + id + " AND VALID = 1", 1));
    }

    @Test
    void anOrderOfTwoMenusIsReadyOnlyOnceTheItemsOfBothAreValid() throws Exception {
        KitchenDatabase.init();
        KitchenDatabase.execute("INSERT INTO LINES_ORDER (ID, ID_ORDER, NUM_LINE, NAME, QUANTITY, SIZE_PRODUCT, STATUS, TYPE_ORDER, PRINT_WARNING,"
                        + " NB_PRINT, LINE_SUIVI, HIDDEN, SEND_COLOR, id_product) VALUES (6, 1, 4, 'Menu Ado', 1, '', 'pending', 'Sur Place', 0, 0, 0, 0, 0, 60)",
                "INSERT INTO ITEMS (ID, ID_LINE, NAME, QUANTITY, STATUS, id_product) VALUES (3, 6, 'Wings', 1, 'pending', 61), (4, 6, 'Potatoes', 1, 'pending', 62)",
                "INSERT INTO SCREEN_LINE (ID_LINE, ID_SCREEN, STATUS) VALUES (6, 1, 'start')",
                "INSERT INTO SCREEN_ITEM (ID_ITEM, ID_SCREEN) VALUES (3, 1), (4, 1)");
        Fx.start(home, config("Ecran Sortie Special regroupé avec nom"));
        Fx.waitFor("the menus", () -> !Fx.withText("1 X MENU ADO").isEmpty());

        Fx.run(action("2 X BURGER CLASSIC - XL", 0)::fire);
        Fx.waitFor("the line valid", () -> Fx.holds("SELECT COUNT(*) FROM LINES_ORDER WHERE ID = 1 AND VALID = 1", 1));
        validItem("Nuggets", 1);
        validItem("Frites", 2);
        validItem("Wings", 3);
        assertEquals(0, Fx.count("SELECT COUNT(*) FROM ORDERS WHERE STATUS = 'ready'"));
        // poll without a timeout returns at once, so this asserts that no call has been made yet.
        assertNull(calls.poll());

        validItem("Potatoes", 4);
        // The fourth item completes order 1, and only then is it ready and called.
        Fx.waitFor("the order ready", () -> Fx.holds("SELECT COUNT(*) FROM ORDERS WHERE ID = 1 AND STATUS = 'ready'", 1));
        assertEquals("number=101&type=0&client=Alice&id=", calls.poll(10, TimeUnit.SECONDS));
    }
}
