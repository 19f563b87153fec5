/*
 * Drives the block production screen through its UI against the sample orders. Each test starts
 * the screen in a fresh temporary home, fires buttons and then waits until the database rows, the
 * label PDFs or the visible texts reach the expected state. The screen opened in start() is shut
 * in close(). A test that needs other settings closes it first and starts its own screen in a
 * subdirectory of the same home.
 */
package fr.brivevio.kitchen.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brivevio.kitchen.Fx;
import fr.brivevio.kitchen.KitchenDatabase;
import fr.brivevio.kitchen.utils.AppConfig;

import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.services.OrderService;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The production screen in blocks ("Ecran fabrication en bloc")
 */
class FabricationControllerTest {

    /**
     * JUnit gives each test a new empty directory, and the screen writes its labels under
     * procaisse-properties in it, where the first test reads them back.
     */
    @TempDir
    Path home;

    @BeforeEach
    void start() throws Exception {
        AppConfig config = KitchenDatabase.config();
        config.setScreenMode("Ecran fabrication en bloc");
        Fx.startScreen(home, config, "#101");
    }

    @AfterEach
    void close() throws Exception {
        Fx.closeAll();
    }

    /**
     * The block of an order is the Button that holds the first node showing its number; get(0)
     * fails with an IndexOutOfBoundsException when the number is not shown.
     */
    private static Button block(String number) throws Exception {
        return Fx.on(() -> Fx.holder(Fx.withText(number).get(0), Button.class));
    }

    @Test
    void aClickOnAnOrderStartsItsLinesAndPrintsTheirLabels() throws Exception {
        // Before any click 102 is shown once and 103 not at all, so only one of the two other
        // orders is on the screen.
        assertEquals(List.of(1, 0), Fx.on(() -> List.of(Fx.withText("#102").size(), Fx.withText("#103").size())));

        Fx.run(block("#101")::fire);

        // The click must move both screen lines of order 101, ids 1 and 2, to 'pending'; the count
        // has to reach 2.
        Fx.waitFor("the lines started", () -> Fx.holds("SELECT COUNT(*) FROM SCREEN_LINE WHERE STATUS = 'pending' AND ID_LINE IN (1, 2)", 2));
        File labels = home.resolve("procaisse-properties/labels").toFile();
        // list() gives null while the directory does not exist yet, hence the null check before
        // the length of 2 is tested.
        Fx.waitFor("the labels", () -> labels.list() != null && labels.list().length == 2);
        // The texts of all labels are joined, so the check does not depend on the order in which
        // listFiles returns them.
        StringBuilder text = new StringBuilder();
        for (File label : labels.listFiles()) {
            try (PDDocument pdf = PDDocument.load(label)) {
                text.append(new PDFTextStripper().getText(pdf));
            }
        }
        // The joined text is also the failure message, so a missing field shows what was actually
        // printed.
        assertTrue(text.toString().contains("#101  1/3") && text.toString().contains("Menu Enfant") && text.toString().contains("BIP 12"), text.toString());
    }

    @Test
    void aClickWithoutPrinterMarksThePrintWarning() throws Exception {
        AppConfig config = KitchenDatabase.config();
        config.setScreenMode("Ecran fabrication en bloc");
        // An empty printer address leaves the screen nothing to print to.
        config.setPrinterIpAdress("");
        Fx.closeAll();
        // The default screen is closed before a second one starts with the new settings in its own
        // subdirectory.
        Fx.startScreen(home.resolve("second"), config, "#101");

        Fx.run(block("#101")::fire);

        // Without a printer the click only flags PRINT_WARNING on the two lines, and the count
        // below shows that no screen line left 'start'.
        Fx.waitFor("the print warning", () -> Fx.holds("SELECT COUNT(*) FROM LINES_ORDER WHERE PRINT_WARNING = 1", 2));
        assertEquals(0, Fx.count("SELECT COUNT(*) FROM SCREEN_LINE WHERE STATUS <> 'start'"));
    }

    @Test
    void anOrderWithoutTypeIsShownWhenNoTypeIsChosen() throws Exception {
        // Order 2 loses its type while both type filters are turned off, so the screen must still
        // list an order that has no type.
        KitchenDatabase.execute("UPDATE ORDERS SET TYPE = NULL WHERE ID = 2");
        AppConfig config = KitchenDatabase.config();
        config.setScreenMode("Ecran fabrication en bloc");
        config.setShowAtSpot(false);
        config.setShowTakeAway(false);
        Fx.closeAll();
        Fx.start(home.resolve("second"), config);

        Fx.waitFor("the order without type", () -> !Fx.withText("#102").isEmpty());
    }

    @Test
    void finishingAnOrderMovesItToTheHistoryOfTheDay() throws Exception {
        // The "Fermer commande" button is searched among the nodes under the parent of order 101's
        // block, so it is the one of that order and not of another.
        Button finish = Fx.on(() -> (Button) Fx.all(Fx.holder(Fx.withText("#101").get(0), Button.class).getParent(),
                node -> node instanceof Button button && "Fermer commande".equals(button.getText())).get(0));

        Fx.run(finish::fire);

        // Both screen lines of 101 must reach 'finished'.
        Fx.waitFor("the order finished", () -> Fx.holds("SELECT COUNT(*) FROM SCREEN_LINE WHERE STATUS = 'finished'", 2));
        Fx.run(() -> ((Button) Fx.lookup("#btn_hitorique")).fire());
        // Today's history holds 101 once and not 102, which is still open.
        Fx.waitFor("the history", () -> Fx.withText("#101").size() == 1 && Fx.withText("#102").isEmpty());
        Fx.run(() -> ((Button) Fx.lookup("#button_date_previous")).fire());
        // One day back, 101 is no longer in the history.
        Fx.waitFor("the day before", () -> Fx.withText("#101").isEmpty());
        Fx.run(() -> ((Button) Fx.lookup("#btn_later")).fire());
        // The later view lists both 102 and 103.
        Fx.waitFor("the later orders", () -> Fx.withText("#102").size() == 1 && Fx.withText("#103").size() == 1);
    }

    @Test
    void aChangeOfAnotherScreenIsReloadedByTheCheckOfTheLastUpdate() throws Exception {
        // the order is canceled by another screen, which does not notify
        KitchenDatabase.execute("UPDATE ORDERS SET STATUS = 'canceled', UPDATED_AT = NOW() + INTERVAL 1 SECOND, TOKEN_SCREEN = 'other-screen' WHERE ID = 2");

        Fx.waitFor("the reload", () -> Fx.withText("#102").isEmpty());
    }

    @Test
    void theDetailWindowShowsAnOrderAndClosesOnItsButton() throws Exception {
        // The first pending order of today is read through the service and handed to the detail
        // window below.
        OrderInfo order = OrderService.getInstance().getOrders("pending", new Date(), false, null, KitchenDatabase.config(), null).get(0);
        Stage detail = Fx.on(() -> {
            // as FabricationController.detailOrder opens it
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/detail.fxml"));
            Stage modal = new Stage();
            modal.setScene(new Scene(loader.load(), 400, 600));
            ((DetailOrderController) loader.getController()).init(modal, order, KitchenDatabase.config());
            modal.show();
            return modal;
        });

        // the order on the screen and in its detail, its elapsed time as high as its number's row
        assertEquals(2, Fx.on(() -> Fx.withText("#101").size()));
        assertEquals(30.0, Fx.on(() -> ((Label) Fx.all(detail.getScene().getRoot(), node -> node instanceof Label label && label.getText().endsWith("min")).get(0)).getPrefHeight()));
        // The exit button must close the modal stage.
        Fx.run(() -> ((Button) detail.getScene().lookup("#btn_exit")).fire());
        assertTrue(Fx.on(() -> !detail.isShowing()));
    }
}
