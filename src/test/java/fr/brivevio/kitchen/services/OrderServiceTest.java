/*
 * Reads and changes the sample data of kitchen screen 1 through OrderService, LineService and
 * LineOrderDao, with the database set up again before each test. Two helpers key today's orders of
 * a view by number and an order's lines by name, so tests compare order numbers and look lines up
 * directly. Each test changes rows, either with SQL or through a service call, and then checks
 * what the next read returns against known counts.
 */
package fr.brivevio.kitchen.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brivevio.kitchen.Fx;
import fr.brivevio.kitchen.KitchenDatabase;
import fr.brivevio.kitchen.dao.LineOrderDao;
import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.Product;
import fr.brivevio.kitchen.entities.ScreenNew;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.utils.AppConfig;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.PersistenceException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The data layer read and changed through OrderService and LineService, on the sample orders of kitchen screen 1
 */
class OrderServiceTest {

    static {
        // the grouping rule of MySQL's default mode: no column beside an aggregate that the query does not group
        System.setProperty("hibernate.connection.sessionVariables", "sql_mode='ONLY_FULL_GROUP_BY,STRICT_TRANS_TABLES'");
    }

    /**
     * JUnit makes a new instance for each test, so each test reads its own config.
     */
    private final AppConfig config = KitchenDatabase.config();
    private OrderService orderService;

    @BeforeEach
    void load() throws Exception {
        // Runs before each test, so every test starts from the sample orders whatever the previous
        // one changed.
        KitchenDatabase.init();
        orderService = OrderService.getInstance();
    }

    /**
     * Today's orders of that view, keyed by number; toMap throws IllegalStateException if two
     * orders share a number.
     */
    private Map<Integer, OrderInfo> orders(String type) {
        return orderService.getOrders(type, new Date(), true, null, config, null).stream()
                .collect(Collectors.toMap(OrderInfo::getNumberOrder, order -> order));
    }

    /**
     * Keyed by name, so two lines with the same name in one order would make toMap throw.
     */
    private static Map<String, LineOrder> lines(OrderInfo order) {
        return order.getLineOrderCollection().stream().collect(Collectors.toMap(LineOrder::getName, line -> line));
    }

    @Test
    void pendingOrdersOfTheScreenComeWithTheirLinesSupplementsAndItems() {
        Map<Integer, OrderInfo> orders = orders("pending");

        // 103 is delivered in an hour, past the preparation time
        assertEquals(List.of(101, 102), orders.keySet().stream().sorted().toList());
        Map<String, LineOrder> lines = lines(orders.get(101));
        assertEquals("start", lines.get("Burger Classic").getStatus());
        // The supplements come back in this order.
        assertEquals(List.of("Oignons", "Cheddar", "Sauce BBQ", "Piment"),
                lines.get("Burger Classic").getSupplementCollection().stream().map(Supplement::getName).toList());
        assertEquals(List.of("Nuggets", "Frites"), lines.get("Menu Enfant").getItemCollection().stream().map(Item::getName).toList());
        // Order 101 counts 3 products.
        assertEquals(3, orders.get(101).getNumber_products());
        // the line served later waits for its signal
        assertEquals(List.of("Salade Cesar"), List.copyOf(lines(orders.get(102)).keySet()));
    }

    @Test
    void aStateChangeIsSeenByTheNextReadAndMarksTheOrderUpdatedByThisScreen() throws Exception {
        // Every order is dated an hour back, so the change made below is the only recent update.
        KitchenDatabase.execute("UPDATE ORDERS SET UPDATED_AT = NOW() - INTERVAL 1 HOUR");
        LineOrder burger = lines(orders("pending").get(101)).get("Burger Classic");

        // Moves the burger from 'start' to 'pending'.
        new LineService().changeStatusLine(burger, "pending", null, true);

        // The next read sees the new status.
        assertEquals("pending", lines(orders("pending").get(101)).get("Burger Classic").getStatus());
        // the 15-second check only counts the changes of the other screens
        assertTrue(orderService.lastUpdateAtWithoutFilter().after(orderService.lastUpdateAt()));
    }

    @Test
    void laterOrdersHoldTheLinesServedLaterAndTheOrdersDeliveredLater() {
        Map<Integer, OrderInfo> orders = orders("orders_later");

        // 102 and 103 are the later orders.
        assertEquals(List.of(102, 103), orders.keySet().stream().sorted().toList());
        // Of 102, only its later line, the tiramisu, is shown here.
        assertEquals(List.of("Tiramisu"), List.copyOf(lines(orders.get(102)).keySet()));
    }

    @Test
    void finishedLinesMakeTheHistoryOfTheirDay() {
        for (LineOrder line : orders("pending").get(101).getLineOrderCollection()) {
            // Validating every line of 101 finishes it.
            orderService.validLine(line);
        }

        assertEquals(List.of(101), List.copyOf(orders("orders_finished").keySet()));
        assertEquals(List.of(102), List.copyOf(orders("pending").keySet()));
        // 24 × 3600 × 1000 = 86,400,000 ms back, that is one day; no order was finished on that
        // day.
        Date yesterday = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        assertTrue(orderService.getOrders("orders_finished", yesterday, true, null, config, null).isEmpty());
    }

    @Test
    void ordersCreatedBeforeYesterdayAreDeletedWithTheirLines() throws Exception {
        // 101 now dates from two days back, older than yesterday.
        KitchenDatabase.execute("UPDATE ORDERS SET CREATED = NOW() - INTERVAL 2 DAY WHERE NUMBER_ORDER = 101");

        orderService.deleteOldOrders();

        assertEquals(List.of(102), List.copyOf(orders("pending").keySet()));
        // The later view, 102 and 103, is untouched.
        assertEquals(List.of(102, 103), orders("orders_later").keySet().stream().sorted().toList());
    }

    @Test
    void cancelAllMarksEveryOrderAndDeleteAllEmptiesTheScreens() {
        orderService.cancelAllOrders();
        // Every pending order comes back with its canceled flag set.
        assertTrue(orders("pending").values().stream().allMatch(OrderInfo::getCanceled));

        orderService.deleteAllOrders();
        // Deleting empties both the pending and the later views.
        assertTrue(orders("pending").isEmpty());
        assertTrue(orders("orders_later").isEmpty());
    }

    @Test
    void closingAnOrderWithALineServedLaterClosesItLater() {
        // The salad order, 102, is the first finished "A Emporter" order, while 101 is taken from
        // the "Sur Place" list.
        OrderInfo salad = orderService.getFinishedOrders(false, List.of("A Emporter")).get(0);
        OrderInfo burger = orderService.getFinishedOrders(false, List.of("Sur Place")).stream()
                .filter(order -> order.getNumberOrder() == 101).findFirst().get();

        orderService.closeOrder(salad, true);
        orderService.closeOrder(burger, true);

        // 103, delivered in an hour, is not shown yet
        assertTrue(orderService.getFinishedOrders(false, List.of("Sur Place", "A Emporter")).isEmpty());
        // 102 has a line served later, so it lands among the closed-later orders.
        assertEquals(List.of(102), orderService.getClosedLaterOrders(false, List.of("A Emporter")).stream().map(OrderInfo::getNumberOrder).toList());
        // Only 101 counts as closed today for "Sur Place".
        assertEquals(1, orderService.getNumberClosedOrdersByDate(new Date(), List.of("Sur Place")));
    }

    @Test
    void productsGroupTheSameProductAndKeepExcludedIngredientsApart() throws Exception {
        // a second classic burger without an excluded ingredient, and one more with it
        KitchenDatabase.execute(
                "INSERT INTO LINES_ORDER (ID, ID_ORDER, NUM_LINE, NAME, QUANTITY, SIZE_PRODUCT, STATUS, PRINT_WARNING, NB_PRINT, LINE_SUIVI, HIDDEN, SEND_COLOR, id_product)"
                        + " VALUES (6, 2, 3, 'Burger Classic', 1, 'XL', 'pending', 0, 0, 0, 0, 0, 10), (7, 2, 4, 'Burger Classic', 3, 'XL', 'pending', 0, 0, 0, 0, 0, 10),"
                        + " (8, 3, 2, 'Burger Classic', 1, 'S', 'pending', 0, 0, 0, 0, 0, 10)",
                "INSERT INTO SCREEN_LINE (ID_LINE, ID_SCREEN, STATUS) VALUES (6, 1, 'start'), (7, 1, 'start'), (8, 1, 'start')",
                "UPDATE ORDERS SET DELIVERY_DATE = NULL");

        // max_product is 12, above every quantity here, so equal products merge fully.
        List<Product> products = orderService.getProductsOrders("pending", new Date(), false, false, false, 12);

        // The key is the size, plus " sans" when the product has a different ingredient.
        Map<String, List<Double>> burgers = products.stream().filter(product -> product.getName().equals("Burger Classic"))
                .collect(Collectors.groupingBy(product -> product.getSize_product() + (product.isHas_different_ingredient() ? " sans" : ""),
                        Collectors.mapping(Product::getQuantity, Collectors.toList())));
        assertEquals(Map.of("XL sans", List.of(2.0), "XL", List.of(4.0), "S", List.of(1.0)), burgers);
        // a product stops growing at max_product
        assertEquals(2, orderService.getProductsOrders("pending", new Date(), false, false, false, 1).stream()
                .filter(product -> product.getName().equals("Burger Classic") && product.getSize_product().equals("XL") && !product.isHas_different_ingredient()).count());
        // items are products too, counted by their line's quantity
        assertTrue(products.stream().anyMatch(product -> product.getName().equals("Nuggets") && product.getQuantity() == 1.0));
    }

    @Test
    void aSaveTheDatabaseRefusesFailsAndTheNextSaveLands() throws Exception {
        // No sample order has id 999, so the line points at an order that does not exist.
        OrderInfo missing = new OrderInfo();
        missing.setId(999);
        LineOrder orphan = new LineOrder(null, "Burger Classic", "pending", 1, "XL");
        orphan.setIdOrder(missing);
        LineOrderDao dao = new LineOrderDao();

        // The database refuses the line and save throws PersistenceException.
        assertThrows(PersistenceException.class, () -> dao.save(orphan));

        ScreenNew screen = new ScreenNew();
        screen.setNumber(3);
        // The same DAO then saves a screen, which must be found in SCREENS.
        dao.save(screen);
        assertEquals(1, Fx.count("SELECT COUNT(*) FROM SCREENS WHERE NUMBER = 3"));
    }
}
