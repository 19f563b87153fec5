/*
 * Loads kitchen orders with their lines, items, supplements and screen lines through the DAOs,
 * shapes them for display, and records status changes. The read methods fetch orders first, then
 * clear each line's child collections and reload them from the DAOs, so what callers see comes
 * from these queries and not from whatever the entities already held. Status-changing methods
 * write through the DAOs and then call setOrderUpdateDate, which stamps the order and sends a
 * notification through NotificationClientService. One lazily created instance owns all the DAOs.
 * Separate methods post order timing JSON to a remote host or call a screen-call endpoint over
 * HTTP.
 */
package fr.brivevio.kitchen.services;

import fr.brivevio.kitchen.components.PaneSupplementLine;
import fr.brivevio.kitchen.dao.ItemDao;
import fr.brivevio.kitchen.dao.LineOrderDao;
import fr.brivevio.kitchen.dao.OrderDao;
import fr.brivevio.kitchen.dao.ScreenLineDao;
import fr.brivevio.kitchen.dao.SupplementDao;
import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.Product;
import fr.brivevio.kitchen.entities.ScreenLineNew;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.LineView;
import fr.brivevio.kitchen.utils.Utils;
import fr.brivevio.sentry.LogToFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javafx.scene.image.Image;
import javafx.scene.text.Text;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class OrderService {

    /**
     * Media type for the OkHttp request bodies built in sendCallClient and sendCloseOrder.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private OrderDao orderDao;
    private LineOrderDao lineOrderDao;
    private SupplementDao supplementDao;
    private ItemDao itemDao;
    private ScreenLineDao screenLineDao;

    /**
     * Computed once, when the singleton is built, as 56% of the width reported by Utils.getSize().
     * Every PaneSupplementLine built in getLinesOrders uses this width, so later size changes are
     * not picked up.
     */
    private double WIDTH_SUPPLEMENT = Utils.getSize().getWidth() * 0.56;
    private static OrderService m_instance;
    private NotificationClientService mNotificationClientService;

    /**
     * Creates the instance on first call and returns that same object afterwards. Every caller
     * therefore shares one set of DAOs and one notification client.
     */
    public static OrderService getInstance() {
        if (m_instance == null) {
            m_instance = new OrderService();
        }
        return m_instance;
    }

    private OrderService() {
        orderDao = new OrderDao();
        lineOrderDao = new LineOrderDao();
        supplementDao = new SupplementDao();
        itemDao = new ItemDao();
        screenLineDao = new ScreenLineDao();
        // Fetched here so setOrderUpdateDate can send a notification after each write.
        mNotificationClientService = NotificationClientService.getInstance(null);
    }

    /**
     * The orders come with their lines as OrderDao loads them. Only lines that already hold at
     * least one supplement have that collection cleared and refilled through setSupplements, which
     * multiplies each quantity by the line quantity. Lines with a null or empty supplement
     * collection keep it as it is.
     */
    public List<OrderInfo> getOldOrders( boolean ingredient_included) {
        List<OrderInfo> orders = orderDao.getOldOrders();
        if (orders != null) {
            for (OrderInfo order : orders) {
                for (LineOrder line : order.getLineOrderCollection()) {
                    if (line.getSupplementCollection() != null && line.getSupplementCollection().size() > 0) {
                        line.getSupplementCollection().clear();
                        setSupplements(line, ingredient_included);
                    }
                }
            }
        }
        return orders;
    }

    /**
     * Unlike getOldOrders, this discards the lines each order came with and loads them again with
     * getLinesByOrder. If that query returns null, the order is left with an empty line
     * collection, because the clear happens first.
     */
    public List<OrderInfo> getOldOrdersByDate(Date myDate, boolean ingredient_included) {
        List<OrderInfo> orders = orderDao.getOldOrdersByDate(myDate);
        if (orders != null) {
            for (OrderInfo order : orders) {
                order.getLineOrderCollection().clear();
                List<LineOrder> lines = lineOrderDao.getLinesByOrder(order.getId());
                if (lines != null) {
                    order.setLineOrderCollection(lines);
                    for (LineOrder line : order.getLineOrderCollection()) {
                        if (line.getSupplementCollection() != null && line.getSupplementCollection().size() > 0) {
                            line.getSupplementCollection().clear();
                            setSupplements(line, ingredient_included);
                        }
                    }
                }
            }
        }
        return orders;
    }

    /**
     * Supplements are reloaded through setSupplementsSuivi rather than setSupplements. Only lines
     * that already had supplements are touched; the lines themselves stay as OrderDao returned
     * them.
     */
    public List<OrderInfo> getFinishedOrders(boolean ingredient_included, List<String> typesOrder) {
        List<OrderInfo> orders = orderDao.getFinishedOrders(typesOrder);
        if (orders != null) {
            for (OrderInfo order : orders) {
                for (LineOrder line : order.getLineOrderCollection()) {
                    if (line.getSupplementCollection() != null && line.getSupplementCollection().size() > 0) {
                        line.getSupplementCollection().clear();
                        setSupplementsSuivi(line, ingredient_included);
                    }
                }
            }
        }
        return orders;
    }

    /**
     * Same reload pattern as getPendingOrders, but starting from orderDao.getLaterOrders.
     */
    public List<OrderInfo> getLaterOrders( boolean ingredient_included) {
        List<OrderInfo> orders = orderDao.getLaterOrders();
        if (orders != null) {
            for (OrderInfo order : orders) {
                order.getLineOrderCollection().clear();
                List<LineOrder> lines = lineOrderDao.getLinesByOrder(order.getId());
                if (lines != null) {
                    order.setLineOrderCollection(lines);
                    for (LineOrder line : order.getLineOrderCollection()) {
                        if (line.getSupplementCollection() != null && line.getSupplementCollection().size() > 0) {
                            line.getSupplementCollection().clear();
                            setSupplements(line, ingredient_included);
                        }
                    }
                }
            }
        }
        return orders;
    }

    /**
     * Each order's lines are replaced by getLinesByOrder. Supplements are refreshed only for lines
     * that arrive with a non-empty supplement collection.
     */
    public List<OrderInfo> getPendingOrders( boolean ingredient_included) {
        List<OrderInfo> orders = orderDao.getPendingOrders();
        if (orders != null) {
            for (OrderInfo order : orders) {
                order.getLineOrderCollection().clear();
                List<LineOrder> lines = lineOrderDao.getLinesByOrder(order.getId());
                if (lines != null) {
                    order.setLineOrderCollection(lines);
                    for (LineOrder line : order.getLineOrderCollection()) {
                        if (line.getSupplementCollection() != null && line.getSupplementCollection().size() > 0) {
                            line.getSupplementCollection().clear();
                            setSupplements(line, ingredient_included);
                        }
                    }
                }
            }
        }
        return orders;
    }

    public List<OrderInfo> getClosedOrders() {
        return orderDao.getClosedOrders();
    }

    /**
     * first_result and max_result go straight to the DAO for paging. Supplements of already-loaded
     * lines are refreshed through setSupplementsSuivi.
     */
    public List<OrderInfo> getClosedOrdersByDate(Date myDate, boolean ingredient_included, List<String> types_order, int first_result, int max_result) {
        List<OrderInfo> orders = orderDao.getClosedOrdersByDate(myDate, types_order, first_result, max_result);
        if (orders != null) {
            for (OrderInfo order : orders) {
                for (LineOrder line : order.getLineOrderCollection()) {
                    if (line.getSupplementCollection() != null && line.getSupplementCollection().size() > 0) {
                        line.getSupplementCollection().clear();
                        setSupplementsSuivi(line, ingredient_included);
                    }
                }
            }
        }
        return orders;
    }

    /**
     * Lines are reloaded with lineOrderDao.getLinesLater rather than getLinesByOrder, so each
     * order ends up holding only what that query returns.
     */
    public List<OrderInfo> getClosedLaterOrders(boolean ingredient_included, List<String> types_order) {
        List<OrderInfo> orders = orderDao.getClosedLaterOrders(types_order);
        if (orders != null) {
            for (OrderInfo order : orders) {
                order.getLineOrderCollection().clear();
                List<LineOrder> lines = lineOrderDao.getLinesLater(order.getId());
                if (lines != null) {
                    order.setLineOrderCollection(lines);
                    for (LineOrder line : order.getLineOrderCollection()) {
                        if (line.getSupplementCollection() != null && line.getSupplementCollection().size() > 0) {
                            line.getSupplementCollection().clear();
                            setSupplementsSuivi(line, ingredient_included);
                        }
                    }
                }
            }
        }
        return orders;
    }

    /**
     * Builds history views for one date, using lines from getLinesFinished. Each line has its
     * screen lines, items and supplements cleared and reloaded one by one. When
     * load_supplement_items is false, every item's supplement collection is emptied, so item-level
     * supplements are read only from the line's own supplement list. Lines are attached to the
     * order only after all of them are filled.
     */
    public List<OrderInfo> getOrdersHistory(Date myDate, boolean ingredient_included, boolean load_supplement_items) {
        List<OrderInfo> orders = orderDao.getOrdersHistoryByDate(myDate);
        if (orders != null) {
            for (OrderInfo order : orders) {
                order.getLineOrderCollection().clear();
                List<LineOrder> lines = lineOrderDao.getLinesFinished(order.getId());
                if (lines != null) {
                    for (LineOrder line : lines) {
                        if (line.getScreenLineCollection() != null) {
                            line.getScreenLineCollection().clear();
                        }
                        if (line.getSupplementCollection() != null) {
                            line.getSupplementCollection().clear();
                        }
                        if (line.getItemCollection() != null && line.getItemCollection().size() > 0) {
                            line.getItemCollection().clear();
                        }
                        // These three reloads are independent. A null result from a DAO leaves the
                        // matching collection empty, since it was cleared just above.
                        List<ScreenLineNew> screensLine = screenLineDao.getScreensLine(line.getId());
                        if (screensLine != null) {
                            line.setScreenLineCollection(screensLine);
                        }
                        List<Item> items = itemDao.getItems(line.getId());
                        if (items != null) {
                            if (!load_supplement_items) {
                                for (Item item : items) {
                                    // Requires getItems to return items whose supplement
                                    // collection is not null.
                                    item.getSupplementCollection().clear();
                                }
                            }
                            line.setItemCollection(items);
                        }
                        List<Supplement> supplements = supplementDao.getSupplements(line.getId(), ingredient_included);
                        if (supplements != null) {
                            line.setSupplementCollection(supplements);
                        }
                    }
                    order.setLineOrderCollection(lines);
                }
            }
        }
        return orders;
    }

    /**
     * type_orders decides which DAO query supplies the orders and, through getLines, which lines
     * are loaded. The empty list created first is always replaced by the DAO result, so a null
     * from the DAO is returned as null.
     */
    public List<OrderInfo> getOrdersPending(String type_orders, boolean ingredient_included, boolean load_supplement_items, boolean test_state) {
        List<OrderInfo> orders = new ArrayList<>();
        if (type_orders != null && type_orders.equals("orders_later")) {
            orders = orderDao.getOrdersLaters_Pending();
        } else {
            orders = orderDao.getOrdersByLine();
        }
        if (orders != null) {
            for (OrderInfo order : orders) {
                order.getLineOrderCollection().clear();
                // The recall flag is passed on so that recalled orders load their later lines
                // instead of the normal ones.
                List<LineOrder> lines = getLines(order.getId(), type_orders, order.getRecallBipper(), load_supplement_items, ingredient_included, test_state);
                if (lines != null) {
                    order.setLineOrderCollection(lines);

                }
            }
        }
        return orders;
    }

    /**
     * Dispatches on type_orders. "pending" and "orders_later" go to getOrdersPending with that
     * same value, "orders_finished" goes to the dated history, and any other value falls back to
     * pending. type_orders must not be null, because a Java switch on a null String throws
     * NullPointerException.
     */
    public List<OrderInfo> getOrders(String type_orders, Date myDate, boolean ingredient_included, boolean load_supplement_items, boolean test_state) {

        List<OrderInfo> orders;
        switch (type_orders) {
            case "pending":
                orders = getOrdersPending(type_orders, ingredient_included, load_supplement_items, test_state);
                break;
            case "orders_later":
                orders = getOrdersPending(type_orders, ingredient_included, load_supplement_items, test_state);
                break;
            case "orders_finished":
                orders = getOrdersHistory(myDate, ingredient_included, load_supplement_items);
                break;
            default:
                orders = getOrdersPending("pending", ingredient_included, load_supplement_items, test_state);
                break;

        }

        return orders;
    }

    /**
     * Flattens orders into display rows. Each order's lines are sorted with "Sur Place" first.
     * Each line produces one row, followed by one row per item. Only the first row of an order
     * carries the order number. Supplements with no item id go on the line's row, and supplements
     * tied to an item go on that item's row. test_state is passed as true here, while the other
     * getOrders overload passes false.
     */
    public List<LineView> getLinesOrders(String type_orders, Date myDate, boolean ingredient_included, HashMap<String, SoftReference> refOptions, AppConfig appConfig, Image image_ingredient_selected) {

        List<OrderInfo> orders = getOrders(type_orders, myDate, ingredient_included, false, true);
        List<LineView> lines = new ArrayList<>();
        for (OrderInfo order : orders) {
            String type_line_test = "";
            boolean add_num_order = true;
            List<LineOrder> lines_after_sort = sortLines(order);
            // The product count covers every line returned by getAllLines, not only the sorted
            // lines shown. For example, lines with quantities 2 and 1 give number_products 3 on
            // every row of that order.
            List<LineOrder> all_lines = lineOrderDao.getAllLines(order.getId());
            order.setLineOrderCollection(lines_after_sort);
            int number_products = 0;
            if (all_lines != null) {
                for (LineOrder line : all_lines) {
                    number_products += line.getQuantity();
                }
            }
            for (LineOrder line : order.getLineOrderCollection()) {
                String status_line = "";
                // The row status is the status of the first screen line in collection order. It
                // stays "" when the line has no screen lines.
                if (line.getScreenLineCollection() != null && !line.getScreenLineCollection().isEmpty()) {
                    ScreenLineNew[] screensLine = new ScreenLineNew[line.getScreenLineCollection().size()];
                    screensLine = line.getScreenLineCollection().toArray(screensLine);
                    status_line = screensLine[0].getStatus();
                }
                List<Supplement> supplement_line = new ArrayList<>();
                for (Supplement supplement : line.getSupplementCollection()) {
                    // A null item id marks a supplement that belongs to the line itself rather
                    // than to one of its items.
                    if (supplement.getIdItem() == null) {
                        supplement_line.add(supplement);
                    }
                }
                String numero_order = "";
                String type_line = line.getTypeOrder();
                type_line_test = line.getTypeOrder();
                // add_num_order is true only for the first line of each order, so later lines
                // start with an empty number.
                if (add_num_order) {
                    numero_order = order.getNumOrder(appConfig.isAddHourToNumberOrder());
                }
                // A flag digit is appended to the number: "1" when the line has a print warning,
                // "0" otherwise. For example, a first line whose getNumOrder gives "A12" with a
                // warning gets "A121", and a later line without a warning gets "0".
                String numero_order_print = line.getPrintWarning() ? "1" : "0";
                numero_order += numero_order_print;
                String text_supplement = "";
                List mTextLines = new ArrayList<Text>();
                int i = 0;
                for (Supplement supplement : supplement_line) {
                    String string = supplement.printName();
                    // The last supplement gets no trailing "+". For three supplements the texts
                    // are "a+", "b+", "c".
                    if (i < supplement_line.size() - 1) {
                        string += "+";
                    }
                    Text mText = new Text(string);
                    if (supplement.getBold()) {
                        mText.setStyle("-fx-font-weight: bold; -fx-text-fill: red !important");
                    }
                    mTextLines.add(mText);
                    i++;
                }

                // Line rows pass -1 in the slot where item rows pass the item id, which lets the
                // two kinds of row be told apart.
                LineView newLine = new LineView(line.getId(), line.printName(), line.printQuantity(), order.getId(), type_line,
                        status_line, order.getNumberOrder(), order.getSource(), text_supplement, order.getCreated(),
                        order.getBipper(), -1, order.getCanceled(), line.getTimeServed(), number_products);
                // The supplement pane is built from the line-level supplements only, six entries
                // per row, at the shared supplement width.
                PaneSupplementLine paneSupplement = new PaneSupplementLine().supplement_line(supplement_line).refOptions(refOptions).appConfig(appConfig).image_ingredient_selected(image_ingredient_selected).width(WIDTH_SUPPLEMENT).numberItemByLine(6).build();
                newLine.setTextFlowSupplements(paneSupplement);
                newLine.setColor_line(line.getColor());
                newLine.setNum_order_source(numero_order);
                newLine.setType_label(line.getTypeOrder());
                newLine.setNum_label(order.getNumOrder(appConfig.isAddHourToNumberOrder()));
                newLine.setRecall_bipper(order.getRecallBipper());
                newLine.setLine(line);
                lines.add(newLine);
                // Cleared after the first line row, so no later row of this order repeats the
                // order number.
                add_num_order = false;
                // Item rows carry an empty type, so the type label appears only on their parent
                // line's row.
                type_line = "";
                for (Item item : line.getItemCollection()) {
                    String status_item = "";
                    List<String> supplement_items = new ArrayList<>();
                    List<Supplement> supplements_item = new ArrayList<>();
                    List mTextItems = new ArrayList<Text>();
                    int j = 0;
                    // Item supplements are picked from the line's collection by matching item ids
                    // with Objects.equals, which also handles a null id. Clones are stored so that
                    // the supplements placed on the item are separate objects from those in the
                    // line's list.
                    for (Supplement supplement : line.getSupplementCollection()) {
                        if (supplement.getIdItem() != null
                                && Objects.equals(supplement.getIdItem().getId(), item.getId())) {
                            supplement_items.add(supplement.printName());
                            supplements_item.add((Supplement) supplement.clone());
                        }
                    }
                    for (Supplement supplement : supplements_item) {
                        String string = supplement.printName();
                        if (j < supplements_item.size() - 1) {
                            string += "+";
                        }
                        Text mText = new Text(string);
                        if (supplement.getBold()) {
                            mText.setStyle("-fx-font-weight: bold; -fx-text-fill: red !important");
                        }
                        mTextItems.add(mText);
                        j++;
                    }
                    item.setSupplementCollection(supplements_item);
                    // add_num_order is already false at this point, set after the line row above,
                    // so item rows get an empty order number.
                    if (add_num_order) {
                        numero_order = order.getNumOrder(appConfig.isAddHourToNumberOrder());
                    } else {
                        numero_order = "";
                        add_num_order = false;
                    }
                    String[] tabSupplement_item = new String[supplement_items.size()];
                    tabSupplement_item = supplement_items.toArray(tabSupplement_item);
                    // Joins the item's supplement names with "+", for example ["x","y"] gives
                    // "x+y", and "" when there are none.
                    String text_supplement_item = String.join("+", tabSupplement_item);
                    LineView line_item = new LineView(line.getId(), item.getName(), item.printQuantity(), order.getId(), type_line, status_line, order.getNumberOrder(), order.getSource(), text_supplement_item, order.getCreated(), order.getBipper(), item.getId(), order.getCanceled(), line.getTimeServed(), number_products);
                    line_item.setColor_line(line.getColor());
                    line_item.setNum_order_source(numero_order);
                    line_item.setRecall_bipper(order.getRecallBipper());
                    line_item.setItem(item);
                    PaneSupplementLine paneSupplementItem = new PaneSupplementLine().supplement_line(supplements_item).refOptions(refOptions).appConfig(appConfig).image_ingredient_selected(image_ingredient_selected).width(WIDTH_SUPPLEMENT).numberItemByLine(6).build();
                    line_item.setTextFlowSupplements(paneSupplementItem);
                    lines.add(line_item);
                }
            }
        }

        return lines;
    }

    /**
     * If any line is served "later" and the order has not been recalled, the order moves to
     * "finished_later"; otherwise it moves to "finished". Either way the update date is stamped
     * and a notification is sent.
     */
    public void validOrder(OrderInfo order) {

        int nb_laters = 0;
        for (LineOrder lineOrder : order.getLineOrderCollection()) {
            if (lineOrder.getTimeServed() != null && lineOrder.getTimeServed().equals("later")) {
                nb_laters++;
            }
        }
        // Once the order has been recalled, its later lines no longer hold it in the later state.
        if (nb_laters > 0 && !order.getRecallBipper()) {
            orderDao.changeStatusOrder(order.getId(), "finished_later");
        } else {
            orderDao.changeStatusOrder(order.getId(), "finished");
        }
        setOrderUpdateDate(order.getId());
    }

    /**
     * Uses the same test as validOrder. With later lines and no recall, only the status changes to
     * "closed_later". Otherwise closedAt is set on the in-memory object and OrderDao closes the
     * order. sendCloseOrder reads that closedAt, so it needs this object or one closed through
     * changeStatusOrder.
     */
    public void closeOrder(OrderInfo order, boolean valid_lines) {
        int nb_laters = 0;
        for (LineOrder lineOrder : order.getLineOrderCollection()) {
            if (lineOrder.getTimeServed() != null && lineOrder.getTimeServed().equals("later")) {
                nb_laters++;
            }
        }
        if (nb_laters > 0 && !order.getRecallBipper()) {
            orderDao.changeStatusOrder(order.getId(), "closed_later");
        } else {
            order.setClosedAt(new Date());
            orderDao.closeOrder(order.getId());

        }
        setOrderUpdateDate(order.getId());
    }

    public void recallOrder(OrderInfo order) {
        orderDao.recallOrder(order.getId());
        setOrderUpdateDate(order.getId());
    }

    /**
     * "closed" follows the same path as closeOrder's final branch, setting closedAt locally. Any
     * other status is written as given.
     */
    public void changeStatusOrder(OrderInfo order, String status) {
        if (status.equals("closed")) {
            order.setClosedAt(new Date());
            orderDao.closeOrder(order.getId());

        } else {
            orderDao.changeStatusOrder(order.getId(), status);
        }
        setOrderUpdateDate(order.getId());
    }


    /**
     * Returns a new list in which lines typed "Sur Place" (ignoring case) come before all others,
     * each group keeping its original order. Lines with a null type first take the order's type,
     * and that change is made on the line objects themselves. Example: [A Emporter, Sur Place,
     * null on a Sur Place order] becomes [second, third, first].
     */
    private List<LineOrder> sortLines(OrderInfo order) {
        List<LineOrder> lines = new ArrayList<>();
        List<LineOrder> lines_sp = new ArrayList<>();
        List<LineOrder> lines_emp = new ArrayList<>();
        for (LineOrder line : order.getLineOrderCollection()) {
            if (line.getTypeOrder() == null) {
                line.setTypeOrder(order.getType());
            }
            if (line.getTypeOrder() != null && line.getTypeOrder().equalsIgnoreCase("Sur Place")) {
                lines_sp.add(line);
            } else {
                lines_emp.add(line);
            }
        }
        lines.addAll(lines_sp);
        lines.addAll(lines_emp);
        return lines;
    }

    public void cancelAllOrders() {
        orderDao.cancelAllOrders();
    }


    /**
     * Deletes from the screen-line and item data up to the orders, which are removed last. Keep
     * this sequence when adding deletions, so that nothing is removed before the rows that refer
     * to it. This method sends no notification.
     */
    public void deleteAllOrders() {
        screenLineDao.deleteAllScreenLine();
        orderDao.deleteAllScreenItem();
        supplementDao.deleteAllSupplement();
        itemDao.deleteAllItem();
        lineOrderDao.deleteAllLine();
        orderDao.deleteAllOrders();
    }

    public Date lastUpdateAt() {
        return orderDao.getLastUpdatedOrderDate();
    }

    /**
     * Every status-changing method in this service ends here. The DAO stamps the order's update
     * time first, then the notification is sent.
     */
    public void setOrderUpdateDate(Integer id) {
        orderDao.setOrderUpdateDate(id);
        mNotificationClientService.sendNotificationMysql();
    }

    /**
     * The cutoff is the current time minus one calendar day, and the same instant is passed to
     * each DAO, in the same dependency order as deleteAllOrders.
     */
    public void deleteOldOrders() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        screenLineDao.deleteOldScreenLine(cal.getTime());
        orderDao.deleteOldScreenItem(cal.getTime());
        supplementDao.deleteOldSupplement(cal.getTime());
        itemDao.deleteOldItems(cal.getTime());
        lineOrderDao.deleteOldLines(cal.getTime());
        orderDao.deleteOldOrders(cal.getTime());

    }

    /**
     * The order id is passed to every DAO, including those for supplements and items, which delete
     * by order rather than by line.
     */
    public void deleteOrder(OrderInfo order) {
        screenLineDao.deleteScreenLine(order.getId());
        orderDao.deleteScreenItem(order.getId());
        supplementDao.deleteSupplement(order.getId());
        itemDao.deleteItems(order.getId());
        lineOrderDao.deleteLines(order.getId());
        orderDao.deleteOrder(order.getId());
    }

    public void changeStatusDressage(OrderInfo order) {
        orderDao.changeStatusDressage(order.getId());
        setOrderUpdateDate(order.getId());
    }

    /**
     * Sends the same order to the primary and the secondary screen-call address. Each address is
     * skipped when null or empty, and both use the same port and id from the config.
     */
    public void callServiceSendOrder(OrderInfo order, AppConfig appConfig) {
        if (appConfig.getScreenCallIp() != null && !appConfig.getScreenCallIp().isEmpty()) {
            callServiceSendOrder(order, appConfig.getScreenCallIp(), appConfig.getScreenCallPort(), appConfig.isAddHourToNumberOrder(), appConfig.getScreenCallId());
        }
        if (appConfig.getScreenCallIp2() != null && !appConfig.getScreenCallIp2().isEmpty()) {
            callServiceSendOrder(order, appConfig.getScreenCallIp2(), appConfig.getScreenCallPort(), appConfig.isAddHourToNumberOrder(), appConfig.getScreenCallId());
        }
    }

    /**
     * Maps order types to the codes sent as "type" in the screen-call URL. Matching is exact and
     * case-sensitive. A null type or one not listed keeps the default "0".
     */
    private String getKeyTypeOrder(OrderInfo order) {
        String type = "0";
        if (order.getType() != null) {
            switch (order.getType()) {
                case "Sur Place":
                    type = "0";
                    break;
                case "A Emporter":
                    type = "0";
                    break;
                case "Uber Eats":
                    type = "1";
                    break;
                case "Delivero":
                    type = "2";
                    break;
                case "En Livraison":
                    type = "0";
                    break;
                case "Just Eat":
                    type = "3";
                    break;
            }
        }

        return type;
    }

    /**
     * Posts timing data for a ready order. readyAt and created must both be set, as readyOrder
     * does for readyAt. preparation_time is their difference in milliseconds: created at 12:00:00
     * and ready at 12:15:00 gives 900000. date_end and closing_time are sent as 0 at this stage.
     */
    public void sendCallClient(OrderInfo order, String ip_address) throws IOException {
        if (ip_address != null) {
            JSONObject jsonOrder = new JSONObject();
            jsonOrder.put("order_id", order.getIdTicket());
            jsonOrder.put("date_start", order.getCreated().getTime());
            jsonOrder.put("date_end", 0);
            jsonOrder.put("closing_time", 0);
            jsonOrder.put("preparation_time", order.getReadyAt().getTime() - order.getCreated().getTime());
            int number_products = 0;
            // number_products is the sum of line quantities, or 0 when the order has no line
            // collection.
            if (order.getLineOrderCollection() != null) {
                for (LineOrder line : order.getLineOrderCollection()) {
                    number_products += line.getQuantity();
                }
            }
            jsonOrder.put("number_products", number_products);
            String url = "http://" + ip_address + ":9095/items/suiviOrderKitchen";
            OkHttpClient client = new OkHttpClient();

            RequestBody body = RequestBody.create(JSON, jsonOrder.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            // The call is synchronous. IOException reaches the caller. A reply that is not JSON,
            // or that has no "error" string, throws org.json's JSONException.
            Response response = client.newCall(request).execute();
            String reponse = response.body().string();
            JSONObject jsonResponse = new JSONObject(reponse);
            System.out.println("jsonResponse.getString(\"error\") : " + jsonResponse.getString("error"));
        }
    }

    /**
     * Posts the closing data. closing_time counts from readyAt, or from updatedAt when readyAt is
     * null. preparation_time runs from creation to closedAt. Example: ready at 12:15:00 and sent
     * at 12:20:00 gives closing_time 300000. closedAt must already be set.
     */
    public void sendCloseOrder(OrderInfo order, String ip_address) throws IOException {
        if (ip_address != null) {
            Long closing_time = new Date().getTime() - (order.getReadyAt() != null ? order.getReadyAt().getTime() : order.getUpdatedAt().getTime());
            JSONObject jsonOrder = new JSONObject();
            jsonOrder.put("order_id", order.getIdTicket());
            jsonOrder.put("date_end", order.getClosedAt().getTime());
            jsonOrder.put("closing_time", closing_time);
            jsonOrder.put("date_start", order.getCreated().getTime());
            jsonOrder.put("preparation_time", order.getClosedAt().getTime() - order.getCreated().getTime());
            int number_products = 0;
            if (order.getLineOrderCollection() != null) {
                for (LineOrder line : order.getLineOrderCollection()) {
                    number_products += line.getQuantity();
                }
            }
            jsonOrder.put("number_products", number_products);
            String url = "http://" + ip_address + ":9095/items/closeOrderKitchen";
            OkHttpClient client = new OkHttpClient();

            RequestBody body = RequestBody.create(JSON, jsonOrder.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            String reponse = response.body().string();
            JSONObject jsonResponse = new JSONObject(reponse);
            System.out.println("jsonResponse.getString(\"error\") : " + jsonResponse.getString("error"));
        }
    }

    /**
     * Sets readyAt only on the in-memory object; the DAO call writes the given status.
     * sendCallClient later reads that readyAt from this same object.
     */
    public void readyOrder(OrderInfo order, String status) {
        order.setReadyAt(new Date());
        orderDao.changeStatusOrder(order.getId(), status);
        setOrderUpdateDate(order.getId());
    }

    /**
     * Replaces the line's supplements with the DAO result and scales each quantity by the line
     * quantity. For example, 2 per unit on a line of 3 becomes 6. A null result leaves the
     * collection unchanged.
     */
    public void setSupplements(LineOrder line, boolean ingredient_included) {
        List<Supplement> supplementCollection = supplementDao.getSupplements(line.getId(), ingredient_included);
        if (supplementCollection != null) {
            for (Supplement supplement : supplementCollection) {
                supplement.setQuantity(supplement.getQuantity() * line.getQuantity());
            }
            line.setSupplementCollection(supplementCollection);
        }
    }

    /**
     * Same scaling as setSupplements, but the rows come from getSupplementsSuivi.
     */
    public void setSupplementsSuivi(LineOrder line, boolean ingredient_included) {
        List<Supplement> supplementCollection = supplementDao.getSupplementsSuivi(line.getId(), ingredient_included);
        if (supplementCollection != null) {
            for (Supplement supplement : supplementCollection) {
                supplement.setQuantity(supplement.getQuantity() * line.getQuantity());
            }
            line.setSupplementCollection(supplementCollection);
        }
    }

    /**
     * Marks the line and its screen line finished with one timestamp, then validates its
     * supplements and items and updates its print count. line.getIdOrder() must be set, as the
     * display overload of getOrders does, because it gives the order id used for the notification.
     */
    public void validLine(LineOrder line) {
        System.out.println("valid line");
        Date updatedAt = new Date();
        lineOrderDao.changeStatusLine(line.getId(), "finished", updatedAt);
        lineOrderDao.changeStatusScreenLine(line.getId(), "finished");
        supplementDao.validSupplement(line.getId());
        itemDao.validItems(line.getId());
        lineOrderDao.setNbPrint(line.getId());
        setOrderUpdateDate(line.getIdOrder().getId());

    }

    /**
     * Groups unfinished lines and items into Product entries for a product-level view. Lines get
     * their screen lines and supplements reloaded, but not their items; items come from a separate
     * query. Lines are grouped before items, and product ids are assigned in sequence from 0 in
     * the order products are created. type_orders, myDate and ingredient-related settings other
     * than ingredient_included play no part in the grouping.
     */
    public List<Product> getProductsOrders(String type_orders, Date myDate, boolean ingredient_included, boolean filter_by_valid, boolean filter_request_by_state, int max_product) {
        List<LineOrder> lines = lineOrderDao.getNotFinishedLines(filter_request_by_state);
        if (lines != null) {
            for (LineOrder line : lines) {
                if (line.getScreenLineCollection() != null) {
                    line.getScreenLineCollection().clear();
                }
                if (line.getSupplementCollection() != null) {
                    line.getSupplementCollection().clear();
                }
                if (line.getItemCollection() != null && line.getItemCollection().size() > 0) {
                    line.getItemCollection().clear();
                }
                List<ScreenLineNew> screensLine = screenLineDao.getScreensLine(line.getId());
                if (screensLine != null) {
                    line.setScreenLineCollection(screensLine);
                }
                List<Supplement> supplements = supplementDao.getSupplements(line.getId(), ingredient_included);
                if (supplements != null) {
                    line.setSupplementCollection(supplements);
                }
            }
        }

        List<Item> items = itemDao.getNoFinishedItems(filter_request_by_state);
        System.out.println("++++++++++++++++ items : " + items);
        List<Product> products = new ArrayList<>();
        int id_product = 0;
        if (lines != null) {
            for (LineOrder line : lines) {
                Product oldProduct = getProduct(line.getId_product(), line.getStatus(), products, line.getUpdatedAt(), filter_by_valid, line.getSizeProduct(), max_product);
                // A line with excluded ingredients always starts its own product, and such a
                // product never takes in later entries, because getProduct skips products flagged
                // as having different ingredients.
                if (oldProduct == null || !line.getExcludedIngredients().isEmpty()) {
                    products.add(new Product(id_product++, line, null, line.getName(), line.getQuantity(), line.getImage_path(), line.getId_product(), !line.getExcludedIngredients().isEmpty(), line.getExcludedIngredients(), line.getStatus(),line.getSizeProduct(),line.getAlias(),line.isTop_product()));
                } else {
                    oldProduct.setQuantity(oldProduct.getQuantity() + line.getQuantity());
                    oldProduct.getLines().add(line);
                }
            }
        }
        if (items != null) {
            for (Item item : items) {
                Product oldProduct = getProduct(item.getId_product(), item.getStatus(), products, item.getUpdatedAt(), filter_by_valid, null, max_product);
                if (oldProduct == null || !item.getExcludedIngredients().isEmpty()) {
                    // The item quantity is multiplied by its parent line's quantity. For example,
                    // 2 items on a line of 3 count as 6. Item products carry no size or alias.
                    products.add(new Product(id_product++, null, item, item.getName(), (item.getQuantity() * item.getIdLine().getQuantity()), item.getImage_path(), item.getId_product(), !item.getExcludedIngredients().isEmpty(), item.getExcludedIngredients(), item.getStatus(), null,null,item.isTop_product()));
                } else {
                    oldProduct.setQuantity(oldProduct.getQuantity() + (item.getQuantity() * item.getIdLine().getQuantity()));
                    oldProduct.getItems().add(item);
                }
            }
        }
        return products;
    }

    /**
     * Returns the first product in list order that can absorb the entry. It must have a non-zero,
     * equal product id and a matching size (both null, or equal ignoring case). It must not have
     * different ingredients. Its quantity must be below max_product, unless it is a top product.
     * With filter_by_valid, state and update time (to the millisecond, or both null) must match as
     * well. The cap is checked before adding, so with max 5 a product at 4 still absorbs a line of
     * 3 and reaches 7.
     */
    private Product getProduct(int id_product, String state, List<Product> products, Date updateAt, boolean filter_by_valid, String size_product, int max_product) {
        for (Product oldProduct : products) {
            if (oldProduct.getId_product() != 0
                    && oldProduct.getId_product() == id_product
                    && (!filter_by_valid || (oldProduct.getState().equals(state)
                    && ((updateAt == null && oldProduct.getUpdatedAt() == null) || (updateAt != null && oldProduct.getUpdatedAt() != null && oldProduct.getUpdatedAt().getTime() == updateAt.getTime()))))
                    && ((size_product == null && oldProduct.getSize_product() == null)
                    || (size_product != null && oldProduct.getSize_product() != null
                    && size_product.equalsIgnoreCase(oldProduct.getSize_product())))

                    && !oldProduct.isHas_different_ingredient()
                    && (oldProduct.getQuantity() < max_product || oldProduct.isTop_product())
            ) {
                return oldProduct;
            }
        }
        return null;

    }

    /**
     * Recalled orders and the "orders_later" view load later lines by screen; all other cases load
     * lines that are not later, filtered by test_state. Every returned line then gets the same
     * number_products, the sum of their quantities, followed by a fresh load of screen lines,
     * items and supplements.
     */
    private List<LineOrder> getLines(int id_order, String type_orders, boolean recall_bipper, boolean load_supplement_items, boolean ingredient_included, boolean test_state) {
        List<LineOrder> lines;
        if (type_orders != null && type_orders.equals("orders_later")) {
            lines = lineOrderDao.getLinesLaterByScreen(id_order);
        } else {
            if (recall_bipper) {
                lines = lineOrderDao.getLinesLaterByScreen(id_order);
            } else {
                lines = lineOrderDao.getLinesNolater(id_order, test_state);
            }
        }
        if (lines != null) {
            int number_products = 0;
            for (LineOrder line : lines) {
                number_products += line.getQuantity();
            }
            for (LineOrder line : lines) {
                // This count covers only the lines this query returned, unlike the getAllLines
                // count used by the display methods.
                line.setNumber_products(number_products);
                if (line.getScreenLineCollection() != null) {
                    line.getScreenLineCollection().clear();
                }
                if (line.getSupplementCollection() != null) {
                    line.getSupplementCollection().clear();
                }
                if (line.getItemCollection() != null && line.getItemCollection().size() > 0) {
                    line.getItemCollection().clear();
                }
                List<ScreenLineNew> screensLine = screenLineDao.getScreensLine(line.getId());
                if (screensLine != null) {
                    line.setScreenLineCollection(screensLine);
                }
                List<Item> items = itemDao.getItems(line.getId());
                if (items != null) {
                    if (!load_supplement_items) {
                        for (Item item : items) {
                            item.getSupplementCollection().clear();
                        }
                    }
                    line.setItemCollection(items);
                }
                List<Supplement> supplements = supplementDao.getSupplements(line.getId(), ingredient_included);
                if (supplements != null) {
                    line.setSupplementCollection(supplements);
                }

            }
        }
        return lines;
    }

    /**
     * Prepares orders for display without building rows. Lines are sorted, and each one is linked
     * back to its order, takes the order's creation date, and gets the status of its first screen
     * line ("" when there is none). Items take the order's creation date too. The product count
     * set on the order comes from all of its lines.
     */
    public List<OrderInfo> getOrders(String type_orders, Date myDate, boolean ingredient_included, HashMap<String, SoftReference> refOptions, AppConfig appConfig, Image image_ingredient_selected) {
        List<OrderInfo> orders = getOrders(type_orders, myDate, ingredient_included, false, false);
        for (OrderInfo order : orders) {
            List<LineOrder> lines_after_sort = sortLines(order);
            List<LineOrder> all_lines = lineOrderDao.getAllLines(order.getId());

            order.setLineOrderCollection(lines_after_sort);
            int number_products = 0;
            if (all_lines != null) {
                for (LineOrder line : all_lines) {
                    number_products += line.getQuantity();
                }
            }
            order.setNumber_products(number_products);
            for (LineOrder line : order.getLineOrderCollection()) {
                // validLine later reads this back-reference to find the order to notify about.
                line.setIdOrder(order);
                line.setCreated(order.getCreated());
                System.out.println("++++++++++++++ line created : " + line.getCreated());
                String status_line = "";
                if (line.getScreenLineCollection() != null && !line.getScreenLineCollection().isEmpty()) {
                    ScreenLineNew[] screensLine = new ScreenLineNew[line.getScreenLineCollection().size()];
                    screensLine = line.getScreenLineCollection().toArray(screensLine);
                    status_line = screensLine[0].getStatus();
                }
                line.setStatus(status_line);
                for (Item item : line.getItemCollection()) {
                    item.setCreated(order.getCreated());
                }

            }
        }
        return orders;
    }


    /**
     * Writes the state to the order's lines and to their screen lines, then stamps the order and
     * notifies.
     */
    public void changeStatusLinesByOrder(OrderInfo order, String state) {
        lineOrderDao.changeStatusLinesByOrder(order.getId(), state);
        lineOrderDao.changeStatusScreenLinesByOrder(order.getId(), state);
        setOrderUpdateDate(order.getId());
    }

    public Date lastUpdateAtWithoutFilter() {
        return orderDao.getLastUpdatedOrderDateWithoutFilter();
    }

    /**
     * Uses the same query choice as getOrdersPending but returns the orders without loading any
     * lines.
     */
    public List<OrderInfo> getOrderPending(String type_orders) {
        if (type_orders != null && type_orders.equals("orders_later")) {
            return orderDao.getOrdersLaters_Pending();
        } else {
            return orderDao.getOrdersByLine();
        }
    }

    public long getNumberClosedOrdersByDate(Date myDate, List<String> types_order) {
        return orderDao.getNumberClosedOrdersByDate(myDate, types_order);
    }

    /**
     * Sends a GET to the screen-call endpoint with the order number, type code, customer name and
     * id as query parameters. Only the customer name is URL-encoded; "Ana & Co" becomes
     * "Ana+%26+Co". Response lines are joined without separators and parsed as JSON. Any
     * exception, including a reply that is not JSON, is logged through LogToFile and not rethrown,
     * so a failure on the first address does not stop the call to the second one.
     */
    public void callServiceSendOrder(OrderInfo order, String screen_call_ip, String screen_call_port, boolean add_hour, String screen_call_id) {
        try {
            String num_order = order.getNumOrder(add_hour);
            String name_customer = order.getName_customer() == null ? "" : order.getName_customer();
            // A null customer name or id is sent as an empty parameter rather than the text
            // "null".
            String keySecurity = screen_call_id == null ? "" : screen_call_id;
            String type = getKeyTypeOrder(order);
            String url_base = "http://" + screen_call_ip + ":" + screen_call_port + "/new_order?number=" + num_order + "&type=" + type + "&client=" + URLEncoder.encode(name_customer, "UTF-8") + "&id=" + keySecurity;
            System.out.println("+++++++++++ url_base : " + url_base);
            URL url = new URL(url_base);
            URLConnection urlConn = url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
            String sResponse;
            StringBuilder s = new StringBuilder();

            while ((sResponse = reader.readLine()) != null) {
                s = s.append(sResponse);

            }
            reader.close();

            JSONObject data = new JSONObject(s.toString());
            System.out.println("+++++++++++++ data : " + data);
        } catch (Exception ex) {
            LogToFile.log("severe", ex.getMessage(), ex);
        }
    }
}
