package fr.brivevio.kitchen.controllers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brivevio.kitchen.Fx;
import fr.brivevio.kitchen.KitchenDatabase;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.DevicesTest;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;

import javafx.scene.control.Button;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dressage screen, with a socat pty pair standing in for the bipper
 */
class DressageControllerTest {

    @TempDir
    Path home;

    @AfterEach
    void close() throws Exception {
        Fx.closeAll();
    }

    private void start(String bipperPort) throws Exception {
        AppConfig config = KitchenDatabase.config();
        config.setScreenMode("Dressage");
        config.setBipperPort(bipperPort);
        Fx.startScreen(home, config, "#101");
    }

    private static boolean count(String sql, int expected) {
        try {
            return Fx.count(sql) == expected;
        } catch (Exception ex) {
            return false;
        }
    }

    @Test
    void validatingALinePrintsItsLabelAndFinishesIt() throws Exception {
        start("");

        Fx.run(() -> Fx.click(Fx.holder(Fx.withText("CLASSIC - XL").get(0), Button.class), 1));

        Fx.waitFor("the line finished", () -> count("SELECT COUNT(*) FROM SCREEN_LINE WHERE ID_LINE = 1 AND STATUS = 'finished'", 1));
        assertTrue(Fx.count("SELECT NB_PRINT FROM LINES_ORDER WHERE ID = 1") > 0);
        assertEquals(4, Fx.count("SELECT COUNT(*) FROM SUPPLEMENTS WHERE ID_LINE = 1 AND STATUS = 'finished'"));
        assertEquals(1, home.resolve("procaisse-properties/labels").toFile().list().length);
    }

    @Test
    void theDressageMarkThenSendingToTheRoomFinishesTheOrderAndCallsItsBipper() throws Exception {
        Path port = home.resolve("ttyBIP"), peer = home.resolve("ttyBIP.peer");
        Process socat = DevicesTest.startBipper(home);
        try {
            start(port.toString());
            try (InputStream in = new FileInputStream(peer.toFile())) {
                Fx.run(() -> Fx.click(Fx.holder(Fx.withText("#101").get(0), Button.class), 1));
                Fx.waitFor("the dressage mark", () -> count("SELECT COUNT(*) FROM ORDERS WHERE ID = 1 AND DRESSAGE_COOKING = 1", 1));

                Fx.run(() -> ((Button) Fx.withText("Envoyer en Salle").get(0)).fire());
                Fx.waitFor("the order finished", () -> count("SELECT COUNT(*) FROM ORDERS WHERE ID = 1 AND STATUS = 'finished'", 1));
                for (int i = 0; i < 50 && in.available() < 6; i++) {
                    Thread.sleep(100);
                }
                byte[] bytes = new byte[in.available()];
                in.read(bytes);
                assertArrayEquals(new byte[]{0x01, '0', '1', '2', 0, 0x03}, bytes, Arrays.toString(bytes));
            }
            // an order with a line served later is finished later
            Fx.run(() -> ((Button) Fx.withText("Envoyer en Salle").get(0)).fire());
            Fx.waitFor("the order finished later", () -> count("SELECT COUNT(*) FROM ORDERS WHERE ID = 2 AND STATUS = 'finished_later'", 1));
        } finally {
            socat.destroy();
        }
    }
}
