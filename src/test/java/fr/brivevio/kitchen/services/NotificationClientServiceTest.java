package fr.brivevio.kitchen.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brivevio.kitchen.KitchenDatabase;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.utils.Utils;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Live refresh through the running stand-in POS (started in the test's JVM): a second screen's update reaches this
 * screen's listener, and a change made here reaches the second screen
 */
class NotificationClientServiceTest {

    @Test
    void updatesPassBetweenScreensThroughTheNotificationServer() throws Exception {
        KitchenDatabase.startStandIn();
        // This screen's token, distinct from the userId other-screen of the second client.
        Utils.token = "test-screen";
        NotificationClientService service = NotificationClientService.getInstance(KitchenDatabase.config());
        BlockingQueue<Object[]> loads = new LinkedBlockingQueue<>();
        service.addPropertyChangeListener(event -> {
            if (event.getPropertyName().equals("load_orders")) {
                loads.add((Object[]) event.getNewValue());
            }
        });
        BlockingQueue<String> greetings = new LinkedBlockingQueue<>();
        // The server's "CONNECTION" greeting proves that this screen is connected before anything
        // is emitted.
        service.socket.on("CONNECTION", args -> greetings.add(String.valueOf(args[0])));
        service.connect();

        Socket other = IO.socket("http://127.0.0.1:6677?userId=other-screen");
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        other.on(Utils.EVENT_NOTIFICATION, args -> received.add((String) args[0]));
        other.connect();
        try {
            assertTrue(greetings.poll(20, TimeUnit.SECONDS) != null, "greeted by the server");
            // Waits at most 100 times 100 ms, ten seconds, for the second client to connect.
            for (int i = 0; i < 100 && !other.connected(); i++) {
                Thread.sleep(100);
            }

            other.emit(Utils.EVENT_NOTIFICATION_UPDATE, "{\"state_order\":\"order updated\",\"diff_time_in_second\":42}");
            // The new value holds the seconds first and then the state, taken from the emitted
            // JSON.
            assertArrayEquals(new Object[]{42, "order updated"}, loads.poll(10, TimeUnit.SECONDS));

            KitchenDatabase.init();
            // The first pending order of today is the one whose change must reach the second
            // client.
            OrderInfo order = OrderService.getInstance().getOrders("pending", new Date(), true, null, KitchenDatabase.config(), null).get(0);
            OrderService.getInstance().changeStatusDressage(order);
            assertEquals("{\"state_order\":\"order updated\"}", received.poll(10, TimeUnit.SECONDS));
            // the sender is not told of its own change
            assertEquals(null, loads.poll(1, TimeUnit.SECONDS));
        } finally {
            other.close();
            service.close();
        }
    }
}
