/*
 * Runs a JavaFX kitchen dressing screen. It loads orders from OrderService in one of three modes:
 * pending, served later, or finished on a chosen day. buildPane turns each order into a clickable
 * button block with a coloured header, line rows, item rows and supplement rows. addPaneOrder
 * packs those blocks into pages of column grids. A repeating timer refreshes the clock and, in
 * pending mode, the elapsed times. The first click on a block marks dressing as started, and a
 * second click validates the order, removes it and calls the bipper. Clicks on a line name or on
 * the send button set flags so that the same click does not also toggle the whole order. The
 * orders list, nodesTime and map_bloc_orders are the state shared by building, layout and local
 * removal.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.components.PaneSupplement;
import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.ScreenLineNew;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.services.LineService;
import fr.brivevio.kitchen.services.OrderService;
import fr.brivevio.kitchen.utils.BipperService;
import fr.brivevio.kitchen.utils.PrinterUtils;
import fr.brivevio.kitchen.utils.SupplementSource;
import fr.brivevio.kitchen.utils.Utils;
import fr.brivevio.sentry.LogToFile;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

/**
 * appConfig and lastUpdated are inherited fields, and init and loadOrders override the parent's
 * hooks.
 */
public class DressageController extends AbstractController {

    @FXML
    GridPane orders_pane;
    @FXML
    Label label_time;
    @FXML
    Button btn_orders;
    @FXML
    Button btn_hitorique;
    @FXML
    Button btn_exit;
    @FXML
    Button btn_setting;
    @FXML
    GridPane btns_pane;
    @FXML
    Button btn_previous;
    @FXML
    Button btn_next;
    @FXML
    Button btn_later;

    private OrderService orderService;
    private LineService lineService;
    /**
     * Orders of the current mode. loadOrders replaces this list, and loadLocal removes an order
     * from it in place when that order is validated.
     */
    private List<OrderInfo> orders;
    /**
     * Running total of the preferred heights of the rows added for the order being built. It is
     * reset per order and then sizes both the order's GridPane and its button.
     */
    private double height_bloc_order;
    /**
     * Maps a column index to the height already filled in that column during addPaneOrder. It is
     * recreated for every page.
     */
    private HashMap<Integer, Double> list_height_panes;
    private Timer m_timer;
    private Timer m_timer_orders;
    /**
     * Order buttons flattened in layout order, copied from map_bloc_orders at each layout.
     */
    private List<Button> bloc_orders;
    /**
     * One GridPane per page. Only the page at index page is attached to orders_pane at a time.
     */
    private List<GridPane> paneOrders;
    /**
     * Current page index. It survives rebuilds, and addPaneOrder resets it to 0 when it points
     * past the last page.
     */
    private int page = 0;
    /**
     * Display mode: "pending", "orders_later" or "finished". It selects the service query and
     * decides whether elapsed times refresh, whether send buttons appear and whether line clicks
     * validate.
     */
    private String type_orders;
    @FXML
    Label name_screen;
    private Date time_refresh_time_order;
    /**
     * Day queried in "finished" mode, moved one day at a time by increase and decrease.
     */
    private Date dateCurrent;
    @FXML
    Label label_date;
    @FXML
    GridPane pane_date;
    @FXML
    Button button_date_previous;
    @FXML
    Button button_date_next;
    /**
     * Product names longer than this many characters get a double-height name row.
     */
    private int max_length_product = 30;
    /**
     * Character budget per joined supplement string in getListSupplements; the "+" separators are
     * not counted.
     */
    private int max_length_supplement = 30;
    /**
     * Formats the date label as "dd-MM-yyyy".
     */
    public static final SimpleDateFormat formatterDayMonthYear = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Columns per page. Each column is getWidthBloc wide, a quarter of the screen width, so four
     * columns fill the width.
     */
    private int number_column = 4;
    private int number_row = 2;
    /**
     * Height of a line-name row and of the "Au SIGNAL" banner. addPaneOrder sets it to 40, so rows
     * built before the first layout use 45 and later ones use 40.
     */
    private double height_element = 45;
    /**
     * Height of an item row and of each supplement row.
     */
    private double height_element_item = 35;
    private double height_footer = 40;
    private double height_footer_detail = 60;
    private Image image_warning;
    /**
     * While true, clicks on an order block are ignored by changeStatutDressage.
     */
    private boolean open_popUp = false;
    /**
     * Set by a click on a line name so that the same click, reaching the order button, does not
     * toggle the order.
     */
    private boolean valid_line = false;
    /**
     * Set by the "Envoyer en Salle" button for the same purpose. It is reset by loadOrders and
     * changeStatutDressage.
     */
    private boolean valid_order = false;
    private boolean first_load = true;
    /**
     * Order id mapped to its elapsed-minutes label, handed to reloadTimes by the clock timer. The
     * LinkedHashMap keeps the orders in insertion order.
     */
    private LinkedHashMap<Integer, Label> nodesTime;
    /**
     * Order id mapped to its order button. Insertion order follows the orders list, so the layout
     * follows the service order; a duplicate id would replace the earlier block.
     */
    private LinkedHashMap<Integer, Button> map_bloc_orders;
    /**
     * Mode value matched by the switch statements and by the timer's refresh check.
     */
    private final String PENDING = "pending";

    @Override
    public void init() {
        try {
            bloc_orders = new ArrayList<>();
            paneOrders = new ArrayList<>();
            // Images come from the classpath; image_warning is kept in a field while the others
            // are only set as button graphics.
            Image image_exit = new Image(getClass().getResourceAsStream("/images/btn_off.png"));
            image_warning = new Image(getClass().getResourceAsStream("/images/warning.png"));
            btn_exit.setGraphic(new ImageView(image_exit));
            Image image_setting = new Image(getClass().getResourceAsStream("/images/setting.png"));
            btn_setting.setGraphic(new ImageView(image_setting));
            Image imageNext = new Image(getClass().getResourceAsStream("/images/1rightarrow.png"));
            Image imagePrevious = new Image(getClass().getResourceAsStream("/images/1leftarrow.png"));

            button_date_previous.setGraphic(new ImageView(imagePrevious));
            button_date_next.setGraphic(new ImageView(imageNext));

            btn_previous.setGraphic(new ImageView(imagePrevious));
            btn_next.setGraphic(new ImageView(imageNext));

            list_height_panes = new HashMap<>();
            String nameScreen = appConfig.getScreenTitle();
            // Falls back to a fixed title when no screen title is configured or it is empty.
            name_screen.setText(nameScreen != null && !nameScreen.isEmpty() ? nameScreen : "Ecran de dressage");
            Timer m_timer = new Timer();
            SimpleDateFormat dateFormattertime = new SimpleDateFormat("HH:mm");
            // TimerTask runs on the timer's own thread, so every UI change is posted with
            // Platform.runLater. The first run is immediate, then it repeats every
            // Utils.TIME_RELOAD * 60 milliseconds.
            m_timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            Date now = new Date();
                            System.out.println("++++++++++++now : " + now);
                            label_time.setText(dateFormattertime.format(now));
                            // Only pending orders have live elapsed times; history and later lists
                            // keep the values computed at build time.
                            if (type_orders != null && type_orders.equals(PENDING)) {
                                reloadTimes(orders, nodesTime, true);
                            }
                        }
                    });
                }
            }, 0, Utils.TIME_RELOAD * 60);
            // OrderService is a shared instance, while LineService is created per controller.
            orderService = OrderService.getInstance();
            lineService = new LineService();
            // The screen starts in pending mode, and the tab styles below match that choice.
            type_orders = PENDING;
            dateCurrent = new Date();
            setDateCurrent();
            selectButton(btn_orders);
            deselectButton(btn_hitorique);
            deselectButton(btn_later);
            pane_date.setVisible(false);
            // Both maps must exist before loadOrders, because buildPane clears them first thing.
            nodesTime = new LinkedHashMap<>();
            map_bloc_orders = new LinkedHashMap<>();
            loadOrders();
            initTimerOrders();
        } catch (Exception ex) {
            LogToFile.log("severe", ex.getMessage(), ex);
        }
    }

    @Override
    public void loadOrders() {
        // The new thread only posts work back to the FX thread, so the service queries and the
        // pane building both run on the FX thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // Records the service's last update time before querying, for the
                        // inherited refresh logic.
                        lastUpdated = orderService.lastUpdateAt();
                        // Any unknown mode falls back to the pending query.
                        switch (type_orders) {
                            case PENDING -> orders = orderService.getPendingOrders(appConfig.isIngredientIncluded());
                            case "orders_later" ->
                                orders = orderService.getLaterOrders(appConfig.isIngredientIncluded());
                            case "finished" ->
                                orders = orderService.getOldOrdersByDate(dateCurrent, appConfig.isIngredientIncluded());
                            default -> orders = orderService.getPendingOrders(appConfig.isIngredientIncluded());
                        }
                        // Clears a send click left over from before the reload.
                        valid_order = false;
                        buildPane();
                    }
                });
            }
        }).start();
    }

    /**
     * Rebuilds a button block for every order in orders, then hands the whole set to addPaneOrder.
     * Rows are stacked in a single-column GridPane in this order: header, then for each shown line
     * its optional "Au SIGNAL" banner, name row, line supplements, and items each followed by
     * their own supplements, then the send button.
     */
    private void buildPane() {
        // A rebuild ends any pending line-click suppression.
        valid_line = false;
        // Clearing both maps drops orders no longer in the list, so stale labels and blocks are
        // not kept.
        nodesTime.clear();
        map_bloc_orders.clear();
        if (orders != null) {
            for (OrderInfo order : orders) {
                height_bloc_order = 0;
                GridPane paneOrder = new GridPane();
                paneOrder.getStyleClass().add("bg_transparent");
                // Elapsed minutes run from creation to now, or for a closed order with a closing
                // time, to that time shifted one hour earlier by getDateClosed.
                long time_order = order.getCreated().getTime();
                Date date_now = null;
                if (order.getStatus().equals("closed") && order.getClosedAt() != null) {
                    date_now = getDateClosed(order.getClosedAt());
                } else {
                    date_now = new Date();
                }
                int time_elapsed = Utils.getTimeElapsed(time_order, date_now);
                GridPane pane_top = new GridPane();
                pane_top.setPrefHeight(50);
                pane_top.setPrefWidth(getWidthBloc());
                String num_order = order.getNumOrder(appConfig.isAddHourToNumberOrder());
                Label label_num = new Label("#" + num_order);
                Label label_time_elapsed = new Label(time_elapsed + "min");
                nodesTime.put(order.getId(), label_time_elapsed);
                label_time_elapsed.getStyleClass().add("text_size_12");
                label_num.getStyleClass().add("text_white");
                GridPane pane_top_right = new GridPane();
                pane_top_right.setAlignment(Pos.CENTER_RIGHT);
                label_num.getStyleClass().add("text_size_20");
                label_num.setPrefHeight(pane_top.getPrefHeight());
                pane_top_right.setPrefHeight(pane_top.getPrefHeight());
                // The header is split into thirds: order number, order type, and the elapsed-time
                // badge.
                label_num.setPrefWidth(pane_top.getPrefWidth() * 0.33);
                pane_top_right.setPrefWidth(pane_top.getPrefWidth() * 0.33);
                label_time_elapsed.setPrefWidth(pane_top_right.getPrefWidth() * 0.8);
                label_time_elapsed.setPrefHeight(pane_top_right.getPrefHeight());
                label_time_elapsed.setAlignment(Pos.CENTER);
                // Colour bands on whole minutes: below 8, 8 to 11, 12 to 29, and 30 or more. For
                // example, created at 10:00 and now 10:09:59 gives 9 minutes and the second band.
                if (time_elapsed < 8) {
                    label_time_elapsed.getStyleClass().add("bg_6ab04c");
                }
                if (time_elapsed >= 8 && time_elapsed < 12) {
                    label_time_elapsed.getStyleClass().add("bg_f9ca24");
                }
                if (time_elapsed >= 12 && time_elapsed < 30) {
                    label_time_elapsed.getStyleClass().add("bg_f0932b");
                }
                if (time_elapsed >= 30) {
                    label_time_elapsed.getStyleClass().add("bg_eb4d4b");
                }

                Label label_type_order = new Label(order.getType());
                label_type_order.getStyleClass().add("text_size_13");
                label_type_order.getStyleClass().add("text_white");
                label_type_order.setPrefWidth(pane_top.getPrefWidth() * 0.33);
                label_type_order.setPrefHeight(pane_top.getPrefHeight());
                label_type_order.setAlignment(Pos.CENTER);
                pane_top_right.add(label_time_elapsed, 0, 0);
                pane_top.add(label_num, 0, 0);
                pane_top.add(label_type_order, 1, 0);
                pane_top.add(pane_top_right, 2, 0);
                // The header colour depends on the order type; types outside this list get no
                // background class.
                if (order.getType() != null) {
                    switch (order.getType()) {
                        case "Sur Place" ->
                            pane_top.getStyleClass().add("bg_0abde3");
                        case "A Emporter" ->
                            pane_top.getStyleClass().add("bg_9b59b6");
                        case "Uber Eats" ->
                            pane_top.getStyleClass().add("bg_pastel_red");
                        case "Delivero" ->
                            pane_top.getStyleClass().add("bg_ffb8b8");
                        case "En Livraison" ->
                            pane_top.getStyleClass().add("bg_6ab04c");
                        case "Just Eat" ->
                            pane_top.getStyleClass().add("bg_violet");
                        case "Drive" ->
                            pane_top.getStyleClass().add("bg_0abde3");
                        case "Smood" ->
                            pane_top.getStyleClass().add("bg_yellow_sun");
                    }
                }
                height_bloc_order += pane_top.getPrefHeight();
                paneOrder.add(pane_top, 0, 0);
                // i is the next free row; row 0 is the header.
                int i = 1;
                String type_line_test = "";
                // The sorted list is written back into the order, so later callers such as the
                // line click handlers see lines served now first.
                List<LineOrder> lines_after_sort = sortLinesByTimeOrder(order);
                order.setLineOrderCollection(lines_after_sort);
                // Ensures the "Au SIGNAL" banner is added at most once per order.
                boolean add_later = false;

                for (LineOrder line : order.getLineOrderCollection()) {
                    // Lines flagged by getLineSuivi are never displayed.
                    if (line.getLineSuivi()) {
                        continue;
                    }
                    // on a bipper recall only the lines served later are shown
                    if (order.getRecallBipper()) {
                        if (line.getTimeServed() != null && line.getTimeServed().equals("later")) {

                        } else {
                            continue;
                        }
                    }
                    // The banner goes just before the first line served "later" (case ignored).
                    // Because of the sort, every "now" line is already above it.
                    if (add_later == false && line.getTimeServed() != null && line.getTimeServed().equalsIgnoreCase("later")) {
                        Label label_later = new Label(" **********Au SIGNAL******** ");
                        label_later.getStyleClass().add("text_size_16");
                        label_later.setPrefWidth(Utils.getSize().getWidth() * 0.25);
                        label_later.setPrefHeight(height_element);
                        height_bloc_order += label_later.getPrefHeight();
                        paneOrder.add(label_later, 0, i);
                        i = i + 1;
                        add_later = true;
                    }
                    type_line_test = line.getTypeOrder();
                    List<ScreenLineNew> screensLine = new ArrayList<>();
                    screensLine.addAll(line.getScreenLineCollection());
                    // Only the first screen line is passed on; with none, getPaneName derives the
                    // status from the supplements.
                    ScreenLineNew screenLine = screensLine.isEmpty() ? null : screensLine.get(0);
                    GridPane pane_name_line = getPaneName(screenLine, line, order);
                    paneOrder.add(pane_name_line, 0, i);
                    height_bloc_order += pane_name_line.getPrefHeight();
                    i = i + 1;
                    // Supplements with no item attached belong to the line itself and are shown
                    // right under its name.
                    List<Supplement> line_supplements = new ArrayList<>();
                    for (Supplement supplement : line.getSupplementCollection()) {
                        if (supplement.getIdItem() == null) {
                            line_supplements.add(supplement);
                        }
                    }
                    List<FlowPane> list_pane_supplement = getListTextSupplements(order, line, line_supplements, max_length_supplement);
                    for (FlowPane supplement : list_pane_supplement) {
                        GridPane paneSupplement = new PaneSupplement(supplement, getWidthBloc(), height_element_item);
                        paneOrder.add(paneSupplement, 0, i);
                        height_bloc_order += paneSupplement.getPrefHeight();
                        i = i + 1;
                    }
                    for (Item item : line.getItemCollection()) {
                        List<Supplement> item_supplements = new ArrayList<>();
                        for (Supplement supplement : line.getSupplementCollection()) {
                            // An item's own supplements are those whose attached item has the same
                            // id, compared with Objects.equals so null ids do not throw.
                            if (supplement.getIdItem() != null && Objects.equals(supplement.getIdItem().getId(), item.getId())) {
                                item_supplements.add(supplement);
                            }
                        }
                        GridPane pane_item = getPaneItem(item, order, line);
                        paneOrder.add(pane_item, 0, i);
                        height_bloc_order += pane_item.getPrefHeight();
                        i = i + 1;
                        List<FlowPane> list_pane_supplement_item = getListTextSupplements(order, line, item_supplements, max_length_supplement);
                        for (FlowPane supplement : list_pane_supplement_item) {
                            GridPane paneSupplement = new PaneSupplement(supplement, getWidthBloc(), height_element_item);
                            paneOrder.add(paneSupplement, 0, i);
                            height_bloc_order += paneSupplement.getPrefHeight();
                            i = i + 1;
                        }
                    }

                }
                // The send button exists only for orders that are not canceled in pending mode.
                // Its height is added as a fixed 40.
                if (!order.getCanceled() && type_orders.equals(PENDING)) {

                    GridPane pane_send = new GridPane();
                    Button button_send = new Button("Envoyer en Salle");
                    button_send.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            // The flag is raised before validOrder so that changeStatutDressage,
                            // reached by the same click, does nothing.
                            valid_order = true;
                            validOrder(order);
                        }
                    });
                    pane_send.getStyleClass().add("text_white");
                    button_send.getStyleClass().add("bg_3498db");
                    pane_send.setPrefWidth(Utils.getSize().getWidth() * 0.25);
                    pane_send.setPrefHeight(40);
                    button_send.setPrefWidth(Utils.getSize().getWidth() * 0.25);
                    button_send.setPrefHeight(40);
                    height_bloc_order += 40;
                    pane_send.add(button_send, 0, 0);
                    paneOrder.add(pane_send, 0, i);
                }
                // The whole block is one button; a plain click on it goes to changeStatutDressage.
                Button btn_order = new Button();
                btn_order.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        changeStatutDressage(order);
                    }
                });
                paneOrder.setPrefHeight(height_bloc_order);
                paneOrder.setPrefWidth(getWidthBloc());
                btn_order.setPrefHeight(height_bloc_order);
                btn_order.setPrefWidth(getWidthBloc());
                btn_order.setGraphic(paneOrder);
                // An orange background marks an order whose dressing has started.
                if (order.getDressageCooking()) {
                    btn_order.getStyleClass().add("bg_orange_light");
                } else {
                    btn_order.getStyleClass().add("bg_white");
                }

                map_bloc_orders.put(order.getId(), btn_order);
            }
        }
        // Layout always runs, even with no orders, so the previous page is cleared.
        addPaneOrder();
    }

    /**
     * Packs the blocks into pages. Each page is a row of number_column columns, each 82 percent of
     * the screen height. Blocks fill one column from the top, and a column is left as soon as the
     * next block would overflow the space remaining. A page ends when blocks run out or all
     * columns are used, and a new page starts with the next block.
     */
    private void addPaneOrder() {
        paneOrders.clear();
        btns_pane.getChildren().clear();
        bloc_orders.clear();
        int init_size_panes = 0;
        bloc_orders.addAll(map_bloc_orders.values());
        if (bloc_orders.size() > 0) {
            GridPane[] ordersPanes;
            do {
                int h = 0;
                GridPane gridPaneOrder = new GridPane();
                gridPaneOrder.setVgap(5);
                gridPaneOrder.setHgap(5);
                ordersPanes = new GridPane[number_column];
                list_height_panes = new HashMap<>();
                // Resets the name-row height used by the next buildPane.
                height_element = 40;
                for (int j = 0; j < number_column; j++) {
                    ordersPanes[j] = new GridPane();
                    ordersPanes[j].setPrefHeight(Utils.getSize().getHeight() * 0.82);
                    ordersPanes[j].setPrefWidth(getWidthBloc());
                    list_height_panes.put(j, 0.0);
                    gridPaneOrder.add(ordersPanes[j], j, 0);
                    ordersPanes[j].setVgap(5);
                    ordersPanes[j].setHgap(5);

                }
                int i = init_size_panes;
                h = 0;
                // fill the columns one after the other until the next bloc no longer fits
                while (i < bloc_orders.size() && h < number_column) {
                    double height = (ordersPanes[h].getPrefHeight() - list_height_panes.get(h));
                    int number_node = ordersPanes[h].getChildren().size();
                    // The first block of a column is always placed, even when it is taller than
                    // the column.
                    ordersPanes[h].add(bloc_orders.get(i), 0, number_node);
                    list_height_panes.replace(h, list_height_panes.get(h) + bloc_orders.get(i).getPrefHeight());
                    // The look-ahead only runs when another block exists; the last block never
                    // advances h.
                    if (i < bloc_orders.size() - 1) {
                        double height_test = (ordersPanes[h].getPrefHeight() - list_height_panes.get(h));
                        if (bloc_orders.get(i + 1).getPrefHeight() > height_test) {
                            h++;
                        }
                    }
                    i++;
                }
                init_size_panes = i;
                paneOrders.add(gridPaneOrder);
            } while (init_size_panes < bloc_orders.size());

        }
        orders_pane.getChildren().clear();
        if (paneOrders.size() > 0) {
            // A page index past the end, for example after orders were removed, goes back to the
            // first page.
            if (page >= paneOrders.size()) {
                page = 0;
            }
            orders_pane.add(paneOrders.get(page), 0, 0);
            // Navigation buttons appear only when there is more than one page; btns_pane was
            // emptied at the start.
            if (paneOrders.size() > 1) {
                btns_pane.add(btn_previous, 0, 0);
                btns_pane.add(btn_next, 1, 0);
            }
        }
    }

    /**
     * Builds a "BIP" badge with the order's bipper number beneath it. The badge is coloured by
     * elapsed minutes using the same bands and closed-time rule as the block header, but computed
     * with this class's getTimeElapsed.
     */
    private GridPane addPaneBipp(OrderInfo order, double prefWidth, double prefHeight) {
        GridPane pane_bipper = new GridPane();
        pane_bipper.setPrefWidth(prefWidth);
        pane_bipper.setPrefHeight(prefHeight);
        Label label_bipp = new Label("BIP");
        label_bipp.setAlignment(Pos.BOTTOM_CENTER);
        Label label_val_bipp = new Label(String.valueOf(order.getBipper()));
        label_val_bipp.setAlignment(Pos.TOP_CENTER);
        label_bipp.setPrefWidth(pane_bipper.getPrefWidth());
        label_bipp.setPrefHeight(pane_bipper.getPrefHeight() * 0.5);
        label_val_bipp.setPrefWidth(pane_bipper.getPrefWidth());
        label_val_bipp.setPrefHeight(pane_bipper.getPrefHeight() * 0.5);
        label_bipp.getStyleClass().add("text_size_16");
        label_val_bipp.getStyleClass().add("text_size_16");
        label_val_bipp.getStyleClass().add("text_white");
        label_bipp.getStyleClass().add("text_white");
        long time_order = order.getCreated().getTime();
        Date date_now = null;
        if (order.getStatus().equals("closed") && order.getClosedAt() != null) {
            date_now = getDateClosed(order.getClosedAt());
        } else {
            date_now = new Date();
        }

        int time_elapsed = getTimeElapsed(time_order, date_now);

        if (time_elapsed < 8) {
            pane_bipper.getStyleClass().add("bg_6ab04c");
        }
        if (time_elapsed >= 8 && time_elapsed < 12) {
            pane_bipper.getStyleClass().add("bg_f9ca24");
        }
        if (time_elapsed >= 12 && time_elapsed < 30) {
            pane_bipper.getStyleClass().add("bg_f0932b");
        }
        if (time_elapsed >= 30) {
            pane_bipper.getStyleClass().add("bg_eb4d4b");
        }

        pane_bipper.add(label_bipp, 0, 0);
        pane_bipper.add(label_val_bipp, 0, 1);
        return pane_bipper;
    }

    /**
     * Switches to history mode for dateCurrent, shows the date bar, shrinks the footer values,
     * moves the tab highlight and reloads.
     */
    public void loadOrderFinished() {
        type_orders = "finished";
        pane_date.setVisible(true);
        height_footer_detail = 20;
        height_footer = 0;
        selectButton(btn_hitorique);
        deselectButton(btn_orders);
        deselectButton(btn_later);
        loadOrders();
    }

    /**
     * Switches back to pending mode, hides the date bar, restores the footer values and reloads.
     */
    public void loadOrderPending() {
        type_orders = PENDING;
        pane_date.setVisible(false);
        height_footer_detail = 60;
        height_footer = 40;
        selectButton(btn_orders);
        deselectButton(btn_hitorique);
        deselectButton(btn_later);
        loadOrders();
    }

    /**
     * Gives a tab the selected look. Each class is checked before being added or removed, so
     * repeated calls never stack duplicates.
     */
    private void selectButton(Button button) {
        if (button.getStyleClass().contains("text_size_12")) {
            button.getStyleClass().remove("text_size_12");
        }
        if (!button.getStyleClass().contains("text_size_16")) {
            button.getStyleClass().add("text_size_16");
        }

        if (button.getStyleClass().contains("border_0")) {
            button.getStyleClass().remove("border_0");
        }
        if (!button.getStyleClass().contains("bottom_border")) {
            button.getStyleClass().add("bottom_border");
        }
        if (!button.getStyleClass().contains("border_3498db")) {
            button.getStyleClass().add("border_3498db");
        }
    }

    /**
     * Reverse of selectButton: small text, no bottom border, border_0. It is also idempotent.
     */
    private void deselectButton(Button button) {
        if (button.getStyleClass().contains("text_size_16")) {
            button.getStyleClass().remove("text_size_16");
        }
        if (!button.getStyleClass().contains("text_size_12")) {
            button.getStyleClass().add("text_size_12");
        }
        if (button.getStyleClass().contains("bottom_border")) {
            button.getStyleClass().remove("bottom_border");
        }
        if (button.getStyleClass().contains("border_3498db")) {
            button.getStyleClass().remove("border_3498db");
        }
        if (!button.getStyleClass().contains("border_0")) {
            button.getStyleClass().add("border_0");
        }
    }

    /**
     * Only acts in pending mode. When the configured printer answers, it prints the line's label
     * and then calls setNbPrint, and after that it validates the line whether or not a printer was
     * found. If printing throws IOException, the exception is logged and the line is not
     * validated.
     */
    private void validLine(LineOrder line, int bipper, int size, String typeOrder, String num_order) {
        System.out.println("valid line 1: " + valid_line);
        if (type_orders.equals("pending")) {

            try {
                if (Utils.isPrinterConnected(appConfig.getPrinterIpAdress())) {
                    printLabel(line, bipper, size, typeOrder, num_order);
                    lineService.setNbPrint(line.getId());
                }
                lineService.validLine(line);
            } catch (IOException ex) {
                LogToFile.log("severe", ex.getMessage(), ex);
            }

        }
    }

    private void printLabel(LineOrder line, int bipper, int size, String typeOrder, String num_order) throws IOException {
        PrinterUtils printer = new PrinterUtils();
        printer.printLabelKitchen(line, size, bipper, typeOrder, num_order);
    }

    /**
     * Removes the order from the screen first, through loadLocal with false. The service
     * validation and the bipper call are then posted to the FX thread, so they run after the
     * current event.
     */
    private void validOrder(OrderInfo order) {
        loadLocal(order, false);
        new Thread(() -> {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // The bipper number is read before orderService.validOrder is called with the
                    // order.
                    int bipper = order.getBipper();
                    orderService.validOrder(order);
                    sendBipper(bipper);
                }
            });
        }).start();

    }

    /**
     * Terminates the whole JVM, not only this window.
     */
    @Override
    public void exit() {
        System.exit(0);
    }

    /**
     * Moves one page forward; on the last page it does nothing.
     */
    public void next() {
        if (page < paneOrders.size() - 1) {
            page++;
            orders_pane.getChildren().clear();
            orders_pane.add(paneOrders.get(page), 0, 0);
        }

    }

    /**
     * Moves one page back; on the first page it does nothing.
     */
    public void previous() {
        if (page > 0) {
            page--;
            orders_pane.getChildren().clear();
            orders_pane.add(paneOrders.get(page), 0, 0);
        }
    }

    /**
     * Stable split of the lines into those served "now" (case ignored) followed by all others,
     * including a null serving time. For example, [later A, now B, null C, now D] becomes [B, D,
     * A, C]. Lines with no type take the order's type.
     */
    private List<LineOrder> sortLinesByTimeOrder(OrderInfo order) {
        List<LineOrder> lines = new ArrayList<>();
        List<LineOrder> lines_sp = new ArrayList<>();
        List<LineOrder> lines_emp = new ArrayList<>();
        for (LineOrder line : order.getLineOrderCollection()) {
            if (line.getTypeOrder() == null) {
                line.setTypeOrder(order.getType());
            }
            if (line.getTimeServed() != null && line.getTimeServed().equalsIgnoreCase("now")) {
                lines_sp.add(line);
            } else {
                lines_emp.add(line);
            }
        }
        lines.addAll(lines_sp);
        lines.addAll(lines_emp);
        return lines;
    }

    /**
     * Whole minutes between the two instants, truncated toward zero; 119 999 ms gives 1. It is
     * negative when date_now precedes the creation time.
     */
    public int getTimeElapsed(long time_order, Date date_now) {
        long diff = (date_now.getTime()) - time_order;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
        return (int) minutes;
    }

    /**
     * Joins the names with "+", for example ["A","B"] gives "A+B".
     */
    private String getStringList(List<String> supplements) {
        String[] tabSupplement = new String[supplements.size()];
        tabSupplement = supplements.toArray(tabSupplement);
        return String.join("+", tabSupplement);
    }

    /**
     * Total character count of the names, excluding any separator.
     */
    private int lengthList(List<String> supplements) {
        int length = 0;
        for (String supplement : supplements) {
            length += supplement.length();
        }
        return length;
    }

    /**
     * Always returns exactly one entry holding every supplement's alias text and the status of the
     * last supplement in the list. An empty list gives an empty text list and an empty status.
     */
    private List<SupplementSource> getScreenStatus(List<Supplement> list_supplements) {
        List<SupplementSource> new_supplements = new ArrayList<>();
        String status_supplement = "";
        List<String> text_supplement = new ArrayList<>();
        for (Supplement supplement : list_supplements) {
            text_supplement.add(supplement.printNameAlias());
            status_supplement = supplement.getStatus();
        }
        new_supplements.add(new SupplementSource(status_supplement, text_supplement));
        return new_supplements;
    }

    public void loadOrderLater() {
        type_orders = "orders_later";
        pane_date.setVisible(false);
        height_footer_detail = 60;
        height_footer = 40;
        selectButton(btn_later);
        deselectButton(btn_orders);
        deselectButton(btn_hitorique);
        loadOrders();
    }

    /**
     * Moves the history day forward one calendar day and updates the label. The reload is posted
     * to run after the current event.
     */
    public void increase() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateCurrent);
        cal.add(Calendar.DATE, +1);
        dateCurrent = cal.getTime();
        setDateCurrent();
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                loadOrders();
            }
        });

    }

    /**
     * Same as increase, one calendar day back.
     */
    public void decrease() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateCurrent);
        cal.add(Calendar.DATE, -1);
        dateCurrent = cal.getTime();
        setDateCurrent();
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                loadOrders();
            }
        });
    }

    private void setDateCurrent() {
        label_date.setText(formatterDayMonthYear.format(dateCurrent));
    }

    /**
     * The bipper is called only when a bipper port is configured and not empty.
     */
    private void sendBipper(int bipper) {
        System.out.println("appConfig.getBipperPort() : " + appConfig.getBipperPort());
        if (appConfig.getBipperPort() != null && !appConfig.getBipperPort().isEmpty()) {
            BipperService bipperService = new BipperService(appConfig.getBipperPort());
            bipperService.initAndCallBipper(bipper);
        }
    }

    /**
     * With change_status true, it marks dressing as started and recolours the existing block in
     * place without a rebuild. With false, it drops the order from the maps and from orders, then
     * relays out the remaining blocks without querying the service.
     */
    private void loadLocal(OrderInfo order, boolean change_status) {
        if (change_status) {
            order.setDressageCooking(true);
            if (map_bloc_orders.get(order.getId()) != null) {
                Button btn_order = map_bloc_orders.get(order.getId());
                if (order.getDressageCooking()) {
                    btn_order.getStyleClass().add("bg_orange_light");
                } else {
                    btn_order.getStyleClass().add("bg_white");
                }
            }
        } else {
            nodesTime.remove(order.getId());
            map_bloc_orders.remove(order.getId());
            orders.remove(order);
            addPaneOrder();
        }

    }

    /**
     * Builds the name row: quantity on the left, and the product name as a clickable button that
     * validates the line. The status circle comes from the screen line when there is one,
     * otherwise from the supplements. With no screen line, any pending supplement gives "pending";
     * all finished gives "finished"; a mix with some finished gives "pending"; none finished gives
     * "start"; no supplements gives "start". For example, supplements [finished, start] give
     * "pending".
     */
    private GridPane getPaneName(ScreenLineNew screenLine, LineOrder line, OrderInfo order) {
        String status_cercle = "";
        List<SupplementSource> status_screen = getScreenStatus(line.getSupplementCollection());
        if (screenLine != null) {
            status_screen.add(new SupplementSource(screenLine.getStatus()));
        }
        // Entries are one from getScreenStatus plus one more when a screen line exists, so this
        // count is 1 or 2.
        int nb_cercle = status_screen.size();
        if (screenLine == null) {
            if (line.getSupplementCollection() != null && line.getSupplementCollection().size() > 0) {
                String status = "finished";
                int pending = 0;
                int finished = 0;
                for (Supplement supplement : line.getSupplementCollection()) {
                    if (supplement.getStatus().equals("pending")) {
                        pending++;
                    }
                    if (supplement.getStatus().equals("finished")) {
                        finished++;
                    }
                    if (!supplement.getStatus().equals("finished")) {
                        status = "";
                    }
                }
                if (pending > 0) {
                    status_cercle = "pending";
                } else {
                    if (status.equals("finished")) {
                        if (finished > 0) {
                            status_cercle = "finished";
                        }
                    } else {
                        status_cercle = finished > 0 ? "pending" : "start";
                    }
                }

            } else {
                status_cercle = "start";
            }
        } else {
            status_cercle = screenLine.getStatus();
        }
        // The text colour follows the screen line's status when present, otherwise the line's own
        // status.
        String status_screen_line = screenLine == null ? line.getStatus() : screenLine.getStatus();

        // A finished line overrides every other circle status with "closed".
        if (line.getStatus().equals("finished")) {
            status_cercle = "closed";
        }
        GridPane pane_name_line = new GridPane();
        pane_name_line.setPrefWidth(getWidthBloc());
        // Example: a 34-character name exceeds the 30-character limit and gets a row twice
        // height_element tall.
        if (line.printName().length() > max_length_product) {
            pane_name_line.setPrefHeight(height_element * 2);
        } else {
            pane_name_line.setPrefHeight(height_element);
        }
        Button btn_printer = new Button();
        btn_printer.getStyleClass().add("bg_white");
        Image image_printer = new Image(getClass().getResourceAsStream("/images/printer.png"));
        btn_printer.setGraphic(new ImageView(image_printer));
        Button name_product_line = new Button();
        name_product_line.getStyleClass().add("text_underline");
        name_product_line.setTextAlignment(TextAlignment.LEFT);
        GridPane pane_quantity = new GridPane();
        pane_quantity.setPrefHeight(pane_name_line.getPrefHeight());
        pane_quantity.setPrefWidth(pane_name_line.getPrefWidth() * 0.12);
        Label label_quantity = new Label(line.printQuantity());
        label_quantity.setPrefHeight(height_element);
        label_quantity.setAlignment(Pos.CENTER);
        label_quantity.setPrefWidth(pane_name_line.getPrefWidth() * 0.12);
        label_quantity.getStyleClass().add("text_size_14");
        name_product_line.setWrapText(true);
        Label label_text = new Label(line.printName().toUpperCase());
        label_text.setWrapText(true);
        // The line's colour is applied as an inline background only when sending colour is enabled
        // and a colour is set.
        if (line.getSendColor()) {
            if (line.getColor() != null && !line.getColor().isEmpty()) {
                label_text.setStyle("-fx-background-color: " + line.getColor() + " !important ;");
            }
        }
        name_product_line.setGraphic(label_text);

        // Lines served later, outside a bipper recall, are shown disabled in italics, so they
        // cannot be clicked to validate.
        if (!order.getRecallBipper() && "later".equals(line.getTimeServed())) {
            name_product_line.setDisable(true);
            label_text.setFont(Font.font("System", FontWeight.NORMAL, FontPosture.ITALIC, 14));
        } else {
            label_text.getStyleClass().add("text_size_14");
        }
        name_product_line.setAlignment(Pos.CENTER_LEFT);
        if (order.getCanceled()) {
            label_text.getStyleClass().add("text_red");
        }
        // A finished status turns the name green unless the order is canceled, and it then stays
        // red. A pending screen line adds the orange class.
        if (status_screen_line.equals("finished") && !order.getCanceled()) {
            label_text.getStyleClass().add("text_2ecc71");
        }
        if (screenLine != null && screenLine.getStatus().equals("pending")) {
            label_text.getStyleClass().add("text_orange");
        }
        name_product_line.getStyleClass().add("bg_transparent");
        name_product_line.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Set before validLine so the click reaching the order button is ignored by
                // changeStatutDressage.
                valid_line = true;
                validLine(line, order.getBipper(), order.getLineOrderCollection().size(), order.getType(), order.getNumOrder(appConfig.isAddHourToNumberOrder()));
            }
        });
        // Reprints the label without validating the line or recording a print count.
        btn_printer.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    printLabel(line, order.getBipper(), order.getLineOrderCollection().size(), order.getType(), order.getNumOrder(appConfig.isAddHourToNumberOrder()));
                } catch (IOException ex) {
                    LogToFile.log("severe", ex.getMessage(), ex);
                }
            }
        });
        btn_printer.setPrefWidth(pane_name_line.getPrefWidth() * 0.15);
        name_product_line.setPrefWidth(pane_name_line.getPrefWidth() * 0.88);
        name_product_line.setPrefHeight(pane_name_line.getPrefHeight());
        btn_printer.setPrefHeight(pane_name_line.getPrefHeight());
        Label status_label = new Label();
        status_label.setPrefWidth(pane_name_line.getPrefWidth() * 0.08);
        status_label.setPrefHeight(pane_name_line.getPrefWidth() * 0.07);
        status_label.getStyleClass().add("cercle");
        switch (status_cercle) {
            case "start" ->
                status_label.getStyleClass().add("bg_white");
            case "pending" ->
                status_label.getStyleClass().add("bg_orange");
            case "finished" ->
                status_label.getStyleClass().add("bg_green");
            case "closed" ->
                status_label.getStyleClass().add("bg_white");
            default ->
                status_label.getStyleClass().add("bg_white");
        }
        GridPane paneCercle = new GridPane();
        paneCercle.setAlignment(Pos.CENTER);
        paneCercle.setVgap(5);
        paneCercle.setHgap(5);
        paneCercle.setPrefWidth(pane_name_line.getPrefWidth() * 0.08);
        paneCercle.setPrefHeight(pane_name_line.getPrefWidth() * 0.07);
        // A single status uses half the circle pane's width instead of its full width.
        nb_cercle = nb_cercle == 1 ? 2 : nb_cercle;
        int j = 0;
        for (SupplementSource supplementSource : status_screen) {
            Label status_screen_label = new Label();
            status_screen_label.setPrefWidth(paneCercle.getPrefWidth() / nb_cercle);
            status_screen_label.setPrefHeight(paneCercle.getPrefWidth() / nb_cercle);
            status_screen_label.getStyleClass().add("cercle");
            // Statuses without a case, such as an empty one, get only the "cercle" class.
            switch (supplementSource.getStatus()) {
                case "start" ->
                    status_screen_label.getStyleClass().add("bg_white");
                case "pending" ->
                    status_screen_label.getStyleClass().add("bg_orange");
                case "finished" ->
                    status_screen_label.getStyleClass().add("bg_green");
            }
            paneCercle.add(status_screen_label, j, 0);
            j++;
        }
        pane_quantity.add(label_quantity, 0, 0);
        pane_name_line.add(pane_quantity, 0, 0);
        pane_name_line.add(name_product_line, 1, 0);
        return pane_name_line;
    }

    /**
     * Greedily packs the names of the supplements whose bold flag matches into "+"-joined strings
     * of at most max_length_supplement characters, separators excluded. With a limit of 30, names
     * of 13, 7 and 13 characters: 13+7=20 fits, but 20+13=33 does not, so the result is
     * "first+second" then "third".
     */
    private List<String> getListSupplements(List<Supplement> list_supplements, boolean bold) {
        List<String> text_supplement = new ArrayList<>();
        List<String> final_supplement = new ArrayList<>();
        for (Supplement supplement : list_supplements) {
            if (supplement.getBold() == bold) {
                if (lengthList(text_supplement) + supplement.getName().length() <= max_length_supplement) {
                    text_supplement.add(supplement.getName());
                } else {
                    final_supplement.add(getStringList(text_supplement));
                    text_supplement.clear();
                    text_supplement.add(supplement.getName());
                }
            }
        }
        if (text_supplement.size() > 0) {
            final_supplement.add(getStringList(text_supplement));
        }
        return final_supplement;
    }

    /**
     * Builds an item row: an empty indent of 12 percent, then "->" followed by quantity, " X " and
     * the upper-cased name. Items of later lines outside a recall are shown disabled in italics,
     * and canceled orders in red.
     */
    private GridPane getPaneItem(Item item, OrderInfo order, LineOrder line) {
        GridPane pane_item = new GridPane();
        pane_item.setPrefWidth(Utils.getSize().getWidth() * 0.25);
        pane_item.setPrefHeight(height_element_item);
        Label label_left = new Label();
        Label name_product_item = new Label("->" + item.printQuantity() + " X " + item.getName().toUpperCase());
        if (!order.getRecallBipper() && "later".equals(line.getTimeServed())) {
            name_product_item.setFont(Font.font("Verdana", FontPosture.ITALIC, 13));
            name_product_item.setDisable(true);
        } else {
            name_product_item.getStyleClass().add("text_size_13");
        }

        name_product_item.setAlignment(Pos.CENTER_LEFT);
        if (order.getCanceled()) {
            name_product_item.getStyleClass().add("text_red");
        }
        name_product_item.getStyleClass().add("bg_transparent");
        label_left.setPrefWidth(pane_item.getPrefWidth() * 0.12);

        label_left.setPrefHeight(height_element_item);
        name_product_item.setPrefWidth(pane_item.getPrefWidth() * 0.88);
        name_product_item.setPrefHeight(height_element_item);
        pane_item.add(label_left, 0, 0);
        pane_item.add(name_product_item, 1, 0);
        return pane_item;

    }

    /**
     * Half of a column's height, which is 82 percent of the screen height.
     */
    private double getHeightBloc() {
        return Utils.getSize().getHeight() * 0.82 * 0.5;
    }

    /**
     * Width of one column and one block: a quarter of the screen width.
     */
    private double getWidthBloc() {
        return Utils.getSize().getWidth() * 0.25;
    }

    /**
     * Returns the given time moved one hour earlier; for example 14:30 becomes 13:30. The input
     * date is not modified.
     */
    private Date getDateClosed(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.HOUR, -1);
        return cal.getTime();
    }

    /**
     * Handles a click on an order block. The first click marks dressing as started, colouring the
     * block locally and sending the status change from a clone of the order. A click on a block
     * already in dressing validates the order.
     */
    private void changeStatutDressage(OrderInfo order) {
        System.out.println("+++valid_line 2 " + valid_line);
        // Nothing happens while a popup is open, or when the same click was already handled by a
        // line name or the send button.
        if (!open_popUp && !valid_line && !valid_order) {

            if (order.getDressageCooking()) {
                validOrder(order);
            } else {
                System.out.println("++++ chnange status dressage");
                // The clone is taken before loadLocal changes the dressing flag, so the service
                // receives the order as it was before this click.
                OrderInfo orderInfo = (OrderInfo) order.clone();
                loadLocal(order, true);
                new Thread(() -> {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            orderService.changeStatusDressage(orderInfo);
                        }
                    });
                }).start();

            }

        }
        // the click of a line or of "Envoyer en Salle" ends here: the next click on an order is its own
        valid_line = false;
        valid_order = false;
    }


}
