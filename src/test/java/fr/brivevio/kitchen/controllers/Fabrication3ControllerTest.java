/*
 * Exercises the grouped production screens in their clickable and non-clickable modes. In
 * clickable mode, one click puts a product in preparation, and a double click finishes it, prints
 * its label and removes it. In non-clickable mode, only products not yet valid are shown, and they
 * get no click handler.
 */
package fr.brivevio.kitchen.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brivevio.kitchen.Fx;
import fr.brivevio.kitchen.KitchenDatabase;
import fr.brivevio.kitchen.components.PaneProduct;
import fr.brivevio.kitchen.utils.AppConfig;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The grouped production screens, products clickable or not
 */
class Fabrication3ControllerTest {

    @TempDir
    Path home;

    @AfterEach
    void close() throws Exception {
        Fx.closeAll();
    }

    /**
     * Runs the lookup on the JavaFX thread and climbs from the product's text up to its
     * PaneProduct.
     */
    private static PaneProduct product(String name) throws Exception {
        return Fx.on(() -> Fx.holder(Fx.withText(name).get(0), PaneProduct.class));
    }

    @Test
    void aClickPreparesAProductAndASecondFinishesItWithItsLabel() throws Exception {
        AppConfig config = KitchenDatabase.config();
        config.setScreenMode("Ecran fabrication sous produit cliquable");
        Fx.startScreen(home, config, "Salade Cesar");

        PaneProduct salad = product("Salade Cesar");
        Fx.run(() -> Fx.click(salad, 1));
        Fx.waitFor("the salad in preparation", () -> Fx.holds("SELECT COUNT(*) FROM SCREEN_LINE WHERE ID_LINE = 3 AND STATUS = 'in preparation'", 1));

        // Click count 2 on the same pane finishes the line itself in LINES_ORDER.
        Fx.run(() -> Fx.click(salad, 2));
        Fx.waitFor("the salad finished", () -> Fx.holds("SELECT COUNT(*) FROM LINES_ORDER WHERE ID = 3 AND STATUS = 'finished'", 1));
        // list() is only non-null once the labels folder exists, meaning a label was written.
        Fx.waitFor("its label", () -> home.resolve("procaisse-properties/labels").toFile().list() != null);
        Fx.waitFor("the salad gone", () -> Fx.withText("Salade Cesar").isEmpty());
    }

    @Test
    void withoutClicksOnlyTheProductsNotYetValidAreShown() throws Exception {
        // The sample orders are loaded first so the update below is not overwritten by them.
        KitchenDatabase.init();
        KitchenDatabase.execute("UPDATE LINES_ORDER SET VALID = 1 WHERE ID = 3");
        AppConfig config = KitchenDatabase.config();
        config.setScreenMode("Ecran fabrication sous produit non cliquable");
        // Fx.start rather than startScreen, whose init would run the sample orders script again
        // after the update.
        Fx.start(home, config);
        Fx.waitFor("the products", () -> !Fx.withText("Tiramisu").isEmpty());

        assertTrue(Fx.on(() -> Fx.withText("Salade Cesar").isEmpty()));
        PaneProduct tiramisu = product("Tiramisu");
        // In non-clickable mode the pane gets no mouse handler at all.
        assertEquals(null, tiramisu.getOnMouseClicked());
    }
}
