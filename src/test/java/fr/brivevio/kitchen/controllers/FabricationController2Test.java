/*
 * Exercises the production screen by line, which shows one table row per order line or item. The
 * test keys Enter on the first row to finish it, then checks that its label was printed and that
 * the row is gone. It then switches to the later lines and to the day's finished lines, checking
 * the rows each time.
 */
package fr.brivevio.kitchen.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.brivevio.kitchen.Fx;
import fr.brivevio.kitchen.KitchenDatabase;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.LineView;

import java.nio.file.Path;
import java.util.List;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The production screen by line: one row a line or an item
 */
class FabricationController2Test {

    /**
     * the rows of the table, which the screen takes out of the scene while it loads
     */
    @SuppressWarnings("unchecked")
    private static List<String> rows() {
        // The lookup is null while the screen has the table out of the scene, and an empty list
        // makes the waits poll again.
        TableView<LineView> table = (TableView<LineView>) Fx.lookup("#tableOrders");
        return table == null ? List.of() : table.getItems().stream().map(LineView::getName).toList();
    }

    @Test
    void keyingALineFinishesItWithItsLabelThenTheDayShowsIt(@TempDir Path home) throws Exception {
        AppConfig config = KitchenDatabase.config();
        config.setScreenMode("Ecran fabrication par ligne");
        KitchenDatabase.init();
        Fx.start(home, config);
        // The five sample lines of kitchen screen 1.
        Fx.waitFor("the lines", () -> rows().size() == 5);
        assertEquals(List.of("CLASSIC - XL", "MENU ENFANT", "NUGGETS", "FRITES", "SALADE CESAR"), Fx.on(FabricationController2Test::rows));

        Fx.run(() -> {
            TableView<?> table = (TableView<?>) Fx.lookup("#tableOrders");
            // Selecting row 0 first makes Enter act on the CLASSIC - XL line.
            table.getSelectionModel().select(0);
            Event.fireEvent(table, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });

        // The line is finished in SCREEN_LINE for this screen, row ID_LINE 1.
        Fx.waitFor("the line finished", () -> Fx.holds("SELECT COUNT(*) FROM SCREEN_LINE WHERE ID_LINE = 1 AND STATUS = 'finished'", 1));
        Fx.waitFor("its labels", () -> home.resolve("procaisse-properties/labels").toFile().list() != null);
        // Waits for both conditions, four rows and no CLASSIC - XL, so a reload still in progress
        // does not pass early.
        Fx.waitFor("the line gone", () -> rows().size() == 4 && !rows().contains("CLASSIC - XL"));
        // the cell that showed the quantity of 2 in red now shows a quantity of 1, plain
        assertEquals(List.of(), Fx.on(() -> Fx.all((TableView<?>) Fx.lookup("#tableOrders"), node -> node instanceof TableCell<?, ?> cell
                && cell.getTableColumn().getId().equals("quantity_line") && !cell.isEmpty() && !cell.getStyle().isEmpty())));
        // Switches the table to the lines served later.
        Fx.run(() -> ((Button) Fx.lookup("#btn_later")).fire());
        Fx.waitFor("the later lines", () -> rows().equals(List.of("TIRAMISU", "PIZZA REINE - LARGE")));
        // Shows the lines finished today, now only the one keyed above.
        Fx.run(() -> ((Button) Fx.lookup("#btn_hitorique")).fire());
        Fx.waitFor("the finished lines of the day", () -> rows().equals(List.of("CLASSIC - XL")));
    }
}
