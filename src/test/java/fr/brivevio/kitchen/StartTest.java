/*
 * Checks a start from a database with no tables: the program must create exactly the expected
 * tables and open the saved dressage screen. It then loads the sample orders, refreshes, and opens
 * the settings.
 */
package fr.brivevio.kitchen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.brivevio.kitchen.utils.AppConfig;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Set;
import java.util.TreeSet;

import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A start with settings: the tables are made, the saved screen type opens, and its settings button opens the settings
 */
class StartTest {

    @Test
    void aStartWithSettingsCreatesTheTablesAndOpensTheSavedScreen(@TempDir Path home) throws Exception {
        // Foreign key checks are turned off so the tables can be dropped in any order, which
        // forces the start to create them again.
        KitchenDatabase.execute("SET FOREIGN_KEY_CHECKS = 0",
                "DROP TABLE IF EXISTS SCREEN_ITEM, SCREEN_LINE, SUPPLEMENTS, ITEMS, LINES_ORDER, ORDERS, SCREENS");
        AppConfig config = KitchenDatabase.config();
        config.setScreenMode("Dressage");
        Fx.start(home, config);

        Fx.waitFor("the dressage screen", () -> !Fx.withText("Ecran de dressage").isEmpty());
        Set<String> tables = new TreeSet<>();
        try (Connection connection = KitchenDatabase.connect();
             ResultSet rows = connection.createStatement().executeQuery("SHOW TABLES")) {
            while (rows.next()) {
                tables.add(rows.getString(1));
            }
        }
        // An exact set comparison, so a missing table or an extra one fails the test.
        assertEquals(Set.of("ITEMS", "LINES_ORDER", "ORDERS", "SCREENS", "SCREEN_ITEM", "SCREEN_LINE", "SUPPLEMENTS"), tables);

        // Only after the start has made the tables can the sample orders be loaded into them.
        KitchenDatabase.init();
        // The sample orders reach the open screen only through this refresh.
        Fx.run(() -> ((Button) Fx.lookup("#btn_orders")).fire());
        Fx.waitFor("the sample orders", () -> !Fx.withText("#101").isEmpty() && !Fx.withText("#102").isEmpty());

        Fx.run(() -> ((Button) Fx.lookup("#btn_setting")).fire());
        Fx.waitFor("the settings", () -> Fx.lookup("#tabberPane") != null);
    }
}
