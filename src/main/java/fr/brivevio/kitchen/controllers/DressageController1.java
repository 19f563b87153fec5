/*
 * Drives a JavaFX kitchen screen that shows orders as cards and switches between pending, "later"
 * and per-day history views. Staff can mark lines done, reprint labels and send a whole order out.
 * init sets up graphics and a clock, then loadOrders fetches orders for the current type_orders
 * value. buildPane turns each OrderInfo into a card, calling addLine and addPaneSupplement row by
 * row while they grow the shared height_bloc_order counter. addPaneOrder packs the cards into
 * pages of four columns kept in paneOrders, and next and previous only swap which page orders_pane
 * shows.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.ScreenLineNew;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.services.LineService;
import fr.brivevio.kitchen.services.OrderService;
import fr.brivevio.kitchen.utils.BipperService;
import fr.brivevio.kitchen.utils.PrinterUtils;
import fr.brivevio.kitchen.utils.Utils;
import fr.brivevio.sentry.LogToFile;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

/**
 * appConfig and lastUpdated come from AbstractController; init, loadOrders and exit override its
 * methods.
 */
public class DressageController1 extends AbstractController {

    /**
     * Holds exactly one page from paneOrders at a time; addPaneOrder, next and previous clear it
     * before adding a page.
     */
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
    /**
     * Gets btn_previous and btn_next only when there is more than one page; addPaneOrder empties
     * it on every rebuild.
     */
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
     * Latest list returned by orderService for the current view; loadLocal removes a sent order
     * from it so the screen can be rebuilt without a new fetch.
     */
    private List<OrderInfo> orders;
    /**
     * Height in pixels of one row (40); every line, item, supplement, banner and send row adds a
     * multiple of it to height_bloc_order.
     */
    private double height_element;
    /**
     * Running height of the card being built: buildPane resets it to 0 per order, and the header
     * (50), addLine, addPaneSupplement and the extra rows add to it. The total becomes the card's
     * preferred height, which addPaneOrder uses to fit cards into columns.
     */
    private double height_bloc_order;
    /**
     * Maps column index 0..3 to the height already used in that column of the page being packed.
     */
    private HashMap<Integer, Double> list_height_panes;
    private Timer m_timer;

    private Timer m_timer_orders;

    /**
     * One card per order, in the same order as orders; rebuilt from scratch by each buildPane
     * call.
     */
    private List<GridPane> panes;
    /**
     * Pages of up to four columns of cards, produced by addPaneOrder from panes.
     */
    private List<GridPane> paneOrders;
    /**
     * Index of the page on screen; addPaneOrder resets it to 0 when a rebuild leaves fewer pages
     * than this.
     */
    private int page = 0;

    /**
     * One of "pending", "orders_later" or "finished". loadOrders uses it to choose the service
     * query, and only "pending" shows the send button and lets validLine act.
     */
    private String type_orders;

    @FXML
    Label name_screen;
    private Date time_refresh_time_order;
    /**
     * Day whose finished orders the history view loads; increase and decrease move it one day at a
     * time.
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
     * Product names longer than this many characters get a row twice as tall so the wrapped text
     * fits.
     */
    private int max_length_product = 15;

    /**
     * Formats dateCurrent for label_date as day-month-year with dashes.
     */
    public static final SimpleDateFormat formatterDayMonthYear = new SimpleDateFormat("dd-MM-yyyy");

    private boolean first_load = true;

    @Override
    public void init() {
        // Any failure during setup is logged and the remaining steps are skipped, so a missing
        // image stops the orders from loading.
        try {
            // Created before loadOrders because buildPane and addPaneOrder clear and fill these
            // lists.
            panes = new ArrayList<>();
            paneOrders = new ArrayList<>();
            Image image_exit = new Image(this.getClass().getResourceAsStream("/images/exit.png"));
            btn_exit.setGraphic(new ImageView(image_exit));

            Image image_setting = new Image(this.getClass().getResourceAsStream("/images/setting.png"));
            btn_setting.setGraphic(new ImageView(image_setting));

            // Each image is shared by two buttons, but each button gets its own ImageView because
            // a JavaFX node can have only one parent.
            Image imageNext = new Image(this.getClass().getResourceAsStream("/images/1rightarrow.png"));
            Image imagePrevious = new Image(this.getClass().getResourceAsStream("/images/1leftarrow.png"));

            button_date_previous.setGraphic(new ImageView(imagePrevious));
            button_date_next.setGraphic(new ImageView(imageNext));
            
            btn_previous.setGraphic(new ImageView(imagePrevious));
            btn_next.setGraphic(new ImageView(imageNext));

            list_height_panes = new HashMap<>();
            height_element = 40.;

            String nameScreen = appConfig.getScreenTitle();
            // Falls back to a fixed title when the configured one is null or empty.
            name_screen.setText((nameScreen == null || nameScreen.isEmpty()) ? "Ecran de dressage" : nameScreen);

            // The timer thread is not the JavaFX thread, so each tick posts the label update with
            // Platform.runLater; it first fires with no delay and then every Utils.TIME_RELOAD
            // milliseconds.
            Timer m_timer = new Timer();
            SimpleDateFormat dateFormattertime = new SimpleDateFormat("HH:mm");

            m_timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {

                            Date now = new Date();
                            label_time.setText(dateFormattertime.format(now));
                        }
                    });
                }
            }, 0, Utils.TIME_RELOAD);
            
            orderService = OrderService.getInstance();
            lineService = new LineService();

            // The screen starts on the pending view with today's date ready for the history view.
            type_orders = "pending";
            dateCurrent = new Date();
            setDateCurrent();

            // Button styles mark the pending tab as active; the date pane is only shown in the
            // history view.
            selectButton(btn_orders);
            deselectButton(btn_hitorique);
            deselectButton(btn_later);
            pane_date.setVisible(false);
            loadOrders();
            initTimerOrders();
            
        } catch (Exception ex) {
            LogToFile.log("severe", ex.getMessage(), ex);
        }

    }

    @Override
    public void loadOrders() {

        // The new thread only posts the work back with Platform.runLater, so the service queries
        // and buildPane both run on the JavaFX thread.
        new Thread(new Runnable() {

            @Override
            public void run() {

                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {

                        // Recorded before the query so the stored update time is never later than
                        // the data actually read.
                        lastUpdated = orderService.lastUpdateAt();
                        // Any unexpected value falls back to the pending query.
                        switch (type_orders) {

                            case "pending" :
                                orders = orderService.getPendingOrders(appConfig.isIngredientIncluded());
                                break;
                            case "orders_later" :
                                orders = orderService.getLaterOrders(appConfig.isIngredientIncluded());
                                break;    
                            case "finished" :
                                // The history view loads orders for the day in dateCurrent, so
                                // increase and decrease change what is fetched here.
                                orders = orderService.getOldOrdersByDate(dateCurrent, appConfig.isIngredientIncluded());
                                break;
                                
                               
                            default:
                                orders = orderService.getPendingOrders(appConfig.isIngredientIncluded());
                        }

                        // Must run after orders is assigned; buildPane reads the field directly.
                        buildPane();

                    }

                });

            }

        }).start();

    }

    /**
     * Each card has a header row (bipper block 15%, number 30%, type and elapsed time 55% of a
     * quarter screen width), then one block per line, then an optional send button. It ends by
     * calling addPaneOrder, so every rebuild also redoes paging.
     */
    private void buildPane() {

            // When orders is null no cards are made, and addPaneOrder then leaves orders_pane
            // empty.
            panes.clear();
            if (orders != null) {
                for (OrderInfo order : orders) {
                    height_bloc_order = 0.0;
                    GridPane paneOrder = new GridPane();

                    paneOrder.getStyleClass().add("bg_white");
                    paneOrder.getStyleClass().add("pane_radius");
                    long time_order = order.getCreated().getTime();

                    // Whole minutes since creation, shown in the header and also used by
                    // addPaneBipp for the bipper colour.
                    int time_elapsed = getTimeElapsed(time_order);
                    GridPane pane_top_order = new GridPane();
                    pane_top_order.setPadding(new Insets(0, 5, 0, 0));
                    // A quarter of the screen width, matching the four columns addPaneOrder lays
                    // out per page.
                    pane_top_order.setPrefWidth(Utils.getSize().getWidth() * 0.25);
                    pane_top_order.setPrefHeight(50);

                    // Picks a header style class per order type string; types not listed keep only
                    // the card's base style.
                    if (order.getType() != null) {

                        switch (order.getType()) {

                            case "Sur Place":
                                pane_top_order.getStyleClass().add("bg_0abde3");
                                break;

                            case "A Emporter":
                                pane_top_order.getStyleClass().add("bg_9b59b6");
                                break;

                            case "Uber Eats":
                                pane_top_order.getStyleClass().add("bg_pastel_red");
                                break;

                            case "Delivero":
                                pane_top_order.getStyleClass().add("bg_ffb8b8");
                                break;
                                
                            case "Drive":
                                pane_top_order.getStyleClass().add("bg_0abde3");
                                break;    

                        }

                    }

                    //pane Bipper
                    GridPane pane_bipper = addPaneBipp(order, pane_top_order.getPrefWidth() * 0.15, pane_top_order.getPrefHeight());

                    //Type and elapsed time of the order
                    
                    GridPane pane_type_order = new GridPane();
                    pane_type_order.setAlignment(Pos.CENTER_RIGHT);
                    pane_type_order.setPrefWidth(pane_top_order.getPrefWidth() * 0.55);
                    pane_type_order.setPrefHeight(pane_top_order.getPrefHeight());
                    
                    Label label_type_order = new Label(order.getType() == null ? "" : order.getType().toUpperCase());
                    label_type_order.setAlignment(Pos.CENTER_RIGHT);
                    label_type_order.getStyleClass().add("text_white");
                    label_type_order.getStyleClass().add("text_size_16");
                    label_type_order.setPrefWidth(pane_type_order.getPrefWidth() * 0.6);
                    label_type_order.setPrefHeight(pane_type_order.getPrefHeight());

                    Label label_time_elapsed = new Label(time_elapsed + "min");
                    label_time_elapsed.setAlignment(Pos.CENTER_RIGHT);
                    label_time_elapsed.getStyleClass().add("text_size_16");
                    label_time_elapsed.getStyleClass().add("text_white");
                    label_time_elapsed.setPrefWidth(pane_type_order.getPrefWidth() * 0.6);
                    label_time_elapsed.setPrefHeight(pane_type_order.getPrefHeight());
                    
                    pane_type_order.add(label_type_order, 0, 0);
                    pane_type_order.add(label_time_elapsed, 0, 1);

                    // Computed once per order and handed to each line's handlers so printed labels
                    // show the same number as the card.
                    String num_order = order.getNumOrder(appConfig.isAddHourToNumberOrder());
                    Label label_num = new Label("#" + num_order);
                    label_num.setAlignment(Pos.CENTER_RIGHT);
                    label_num.getStyleClass().add("text_size_20");
                    label_num.setPrefWidth(pane_top_order.getPrefWidth() * 0.3);
                    label_num.setPrefHeight(pane_top_order.getPrefHeight());

                    pane_top_order.add(pane_bipper, 0, 0);
                    pane_top_order.add(label_num, 1, 0);
                    pane_top_order.add(pane_type_order, 2, 0);

                    // Header height is fixed at 50, the same value given to pane_top_order.
                    height_bloc_order += 50;
                    paneOrder.add(pane_top_order, 0, 0);

                    // Row 0 holds the header, so content rows start at 1; addLine returns the next
                    // free row.
                    int i = 1;
                    String type_line_test = "";
                    
                    // The sorted list is written back to the order, so the loop and later size()
                    // calls in handlers see lines with "now" first.
                    List<LineOrder> lines_after_sort = sortLinesByTimeOrder(order);
                    order.setLineOrderCollection(lines_after_sort);
                    
                    // Ensures at most one "Au SIGNAL" banner per card; because the sort puts "now"
                    // lines first, the banner ends up above the first later line.
                    boolean add_later = false;
                    for (LineOrder line : order.getLineOrderCollection()) {
                        
                        //Skip followed lines, and on a bipper recall keep only the lines served later
                        if (line.getLineSuivi() || (order.getRecallBipper() && !"later".equals(line.getTimeServed()))) {
                            // Skipped lines add neither rows nor height to the card.
                            continue;
                        }
                        //Element of view display "Au Signal" if the product served later
                        if (! add_later) {
                            
                            if (line.getTimeServed() != null && line.getTimeServed().equalsIgnoreCase("later")) {
                                Label label_later = new Label(" **********Au SIGNAL******** ");
                                label_later.getStyleClass().add("text_size_16");
                                label_later.setPrefWidth(Utils.getSize().getWidth() * 0.25);
                                label_later.setPrefHeight(height_element);

                                height_bloc_order += height_element;
                                paneOrder.add(label_later, 0, i);

                                i++;
                                add_later = true;
                            }
                        }
                        
                        type_line_test = line.getTypeOrder();

                        List<ScreenLineNew> screensLine = new ArrayList<>();

                        // Only the first screen line is shown; screenLine is null when the line
                        // has none, and addLine handles that case.
                        screensLine.addAll(line.getScreenLineCollection());
                        ScreenLineNew screenLine = (!screensLine.isEmpty()) ? screensLine.get(0) : null;

                        i = addLine(screenLine, line, i, paneOrder, order, num_order);

                    }
                    //Button to send the order to the dining room
                    if (order.getCanceled() == false && type_orders.equals("pending")) {

                            GridPane pane_send = new GridPane();

                            Button button_send = new Button("Envoyer en Salle");

                            button_send.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    // Removes the card at once and then sends the order; see
                                    // validOrder.
                                    validOrder(order);
                                }
                            });

                            button_send.getStyleClass().add("bg_3498db");
                            pane_send.setPrefWidth(Utils.getSize().getWidth() * 0.25);
                            pane_send.setPrefHeight(height_element);
                            button_send.setPrefWidth(Utils.getSize().getWidth() * 0.25);
                            button_send.setPrefHeight(height_element);

                            height_bloc_order += height_element;
                            pane_send.add(button_send, 0, 0);
                            paneOrder.add(pane_send, 0, i);

                            i++;
                    }

                    // For example, a header (50) plus two short lines (40 each), one supplement
                    // row (40) and the send row (40) give 210.
                    paneOrder.setPrefHeight(height_bloc_order);
                    paneOrder.setPrefWidth(Utils.getSize().getWidth() * 0.25);
                    panes.add(paneOrder);

                }

            }

            addPaneOrder();
        
    }

    /**
     * Packs cards greedily: each card goes into the current column, and if the next card is taller
     * than the space left, packing moves to the next column. After four columns, or when no cards
     * remain, a new page starts. A card taller than a column is still placed, so each page takes
     * at least one card and the loop always ends.
     */
    private void addPaneOrder() {

        paneOrders.clear();

        btns_pane.getChildren().clear();

        int init_size_panes = 0;
        if (panes.size() > 0) {

            do {
                int h = 0;
                GridPane gridPaneOrder = new GridPane();

                gridPaneOrder.setVgap(5);
                gridPaneOrder.setHgap(5);
                GridPane[] ordersPanes = new GridPane[4];
                // Column heights and the row height are reset for every page.
                list_height_panes = new HashMap<>();
                height_element = 40.;
               

                // Each column is 82% of the screen height tall and a quarter of its width.
                for (int j = 0; j < 4; j++) {
                    ordersPanes[j] = new GridPane();
                    ordersPanes[j].setPrefHeight(Utils.getSize().getHeight() * 0.82);
                    ordersPanes[j].setPrefWidth(Utils.getSize().getWidth() * 0.25);
                    list_height_panes.put(j, 0.0);

                    gridPaneOrder.add(ordersPanes[j], j, 0);
                    ordersPanes[j].setVgap(5);
                    ordersPanes[j].setHgap(5);
                }

                int i = init_size_panes;
                h = 0;
                for (; i < panes.size() && h < 4; i++) {

                    double height = ordersPanes[h].getPrefHeight() - list_height_panes.get(h);
                    // Using the child count as the row index stacks cards top to bottom in the
                    // column.
                    int number_node = ordersPanes[h].getChildren().size();
                    ordersPanes[h].add(panes.get(i), 0, number_node);
                    list_height_panes.replace(h, (list_height_panes.get(h) + panes.get(i).getPrefHeight()));

                    // Looks ahead at the next card: with a column of 820 and cards of 300, 300 and
                    // 300, two fit (600 used), 220 is left, so the third starts column 1.
                    if (i < panes.size() - 1) {
                        double height_test = ordersPanes[h].getPrefHeight() - list_height_panes.get(h);
                        if (panes.get(i + 1).getPrefHeight() > height_test) {

                            h++;
                        }

                    }

                }

                // The next page resumes with the first card not placed on this one.
                init_size_panes = i;
                paneOrders.add(gridPaneOrder);

            } while (init_size_panes < panes.size());

        }

        orders_pane.getChildren().clear();

        if (paneOrders.size() > 0) {

            // After a rebuild with fewer pages, for example after sending an order, the page index
            // falls back to the first page.
            if (page >= paneOrders.size()) {
                page = 0;
            }

            orders_pane.add(paneOrders.get(page), 0, 0);

            // Navigation buttons appear only when there is somewhere to navigate to.
            if (paneOrders.size() > 1) {
                btns_pane.add(btn_previous, 0, 0);
                btns_pane.add(btn_next, 1, 0);
            }
        }

    }

    /**
     * Adds the line row (name button, status circles, printer button if printed before), then the
     * line's own supplement rows, then one row per item followed by that item's supplements.
     * Returns the next free row index and adds every row height to height_bloc_order.
     */
    private int addLine(ScreenLineNew screenLine, LineOrder line, int i, GridPane paneOrder, OrderInfo order, String num_order) {

        String status_cercle = "";
        // getScreenStatus always returns one entry, holding the status of the last supplement
        // (empty when there are none). The screen line status is added when present, so there are
        // one or two circles.
        List<SupplementSource> status_screen = getScreenStatus(line.getSupplementCollection());
        if (screenLine != null) {
            status_screen.add(new SupplementSource(screenLine.getStatus()));
        }
        int nb_cercle = status_screen.size();

        if (screenLine == null) {
            if (line.getSupplementCollection() != null && line.getSupplementCollection().size() > 0) {
                String status = "finished";
                int pending = 0;
                int finished = 0;
                // Verify line supplement status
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
                    if (status.equals("finished") && finished > 0) {
                        status_cercle = "finished";
                    } else {
                        status_cercle = (finished > 0) ? "pending" : "start";
                    }
                }

            } else {
                status_cercle = "start";
            }
        } else {

            status_cercle = screenLine.getStatus();
        }
        // Prefers the screen line status and falls back to the line's own status; it decides the
        // green text below.
        String status_screen_line = (screenLine == null) ? line.getStatus() : screenLine.getStatus();

        if (line.getStatus().equals("finished")) {
            status_cercle = "closed";
        }

        GridPane pane_name_line = new GridPane();
        pane_name_line.setPrefWidth(Utils.getSize().getWidth() * 0.25);

        // For example, a name of 20 characters gets an 80 px row, while one of 15 or fewer gets 40
        // px.
        if (line.printName().length() > max_length_product) {
            pane_name_line.setPrefHeight(height_element * 2);
            height_bloc_order += (height_element * 2);

        } else {
            pane_name_line.setPrefHeight(height_element);
            height_bloc_order += height_element;
        }

        Button btn_printer = new Button();
        btn_printer.getStyleClass().add("bg_white");

        // The printer image is loaded again for every line each time the screen is rebuilt.
        Image image_printer = new Image(this.getClass().getResourceAsStream("/images/printer.png"));

        btn_printer.setGraphic(new ImageView(image_printer));

        Button name_product_line = new Button();
        name_product_line.setWrapText(true);

        name_product_line.setText(line.printQuantity() + " X " + line.printName().toUpperCase());

        // Lines served later are disabled and italic until the order is a bipper recall, so clicks
        // on them do nothing.
        if (order.getRecallBipper() == false && "later".equals(line.getTimeServed())) {
            name_product_line.setDisable(true);
            name_product_line.setFont(Font.font("System", FontWeight.NORMAL, FontPosture.ITALIC, 14));
        } else {
            name_product_line.getStyleClass().add("text_size_14");
        }

        name_product_line.setAlignment(Pos.CENTER_LEFT);

        // Style classes add up: canceled lines are red, finished lines on orders that are not
        // canceled are green, and pending screen lines also get orange.
        if (order.getCanceled()) {
            name_product_line.getStyleClass().add("text_red");
        }

        if (status_screen_line.equals("finished") && order.getCanceled() == false) {

            name_product_line.getStyleClass().add("text_2ecc71");
        }

        if (screenLine != null && screenLine.getStatus().equals("pending")) {
            name_product_line.getStyleClass().add("text_orange");
        }

        name_product_line.getStyleClass().add("bg_white");

        name_product_line.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Clicking the name validates the line (and prints its label) using the order's
                // total line count.
                validLine(line, order.getBipper(), order.getLineOrderCollection().size(), order.getType(), num_order);
            }
        });

        btn_printer.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // Reprints the label without changing the line's status; print errors are only
                    // logged.
                    printLabel(line, order.getBipper(), order.getLineOrderCollection().size(), order.getType(), num_order);
                } catch (IOException ex) {
                    LogToFile.log("severe", ex.getMessage(), ex);
                }
            }
        });

        // The name button, circle pane and printer button take 77%, 8% and 15% of the row width.
        btn_printer.setPrefWidth(pane_name_line.getPrefWidth() * 0.15);
        name_product_line.setPadding(new Insets(0, 0, 0, 5));
        name_product_line.setPrefWidth(pane_name_line.getPrefWidth() * 0.77);
        name_product_line.setPrefHeight(pane_name_line.getPrefHeight());

        btn_printer.setPrefHeight(pane_name_line.getPrefHeight());

        Label status_label = new Label();
        status_label.setPrefWidth(pane_name_line.getPrefWidth() * 0.08);
        status_label.setPrefHeight(pane_name_line.getPrefWidth() * 0.07);
        status_label.getStyleClass().add("cercle");

        switch (status_cercle) {
            case "start":
                status_label.getStyleClass().add("bg_white");
                break;
            case "pending":
                status_label.getStyleClass().add("bg_orange");
                break;
            case "finished":
                status_label.getStyleClass().add("bg_green");
                break;
            case "closed":
                status_label.getStyleClass().add("bg_white");
                break;
            default:
                status_label.getStyleClass().add("bg_white");
        }

        GridPane paneCercle = new GridPane();
        paneCercle.setAlignment(Pos.CENTER);
        paneCercle.setVgap(5);
        paneCercle.setHgap(5);
        paneCercle.setPrefWidth(pane_name_line.getPrefWidth() * 0.08);
        paneCercle.setPrefHeight(pane_name_line.getPrefWidth() * 0.07);

        // A single circle is sized as if there were two, so a circle never takes the whole circle
        // pane. With a 480 px row, the pane is 38.4 px wide and each circle 19.2 px.
        nb_cercle = (nb_cercle == 1) ? 2 : nb_cercle;
        int j = 0;
        for (SupplementSource supplementSource : status_screen) {
            Label status_screen_label = new Label();
            status_screen_label.setPrefWidth(paneCercle.getPrefWidth() / nb_cercle);
            status_screen_label.setPrefHeight(paneCercle.getPrefWidth() / nb_cercle);
            status_screen_label.getStyleClass().add("cercle");
            // An empty status (a line with no supplements) matches no case and leaves that circle
            // with only the base class.
            switch (supplementSource.getStatus()) {
                case "start":
                    status_screen_label.getStyleClass().add("bg_white");
                    break;
                case "pending":
                    status_screen_label.getStyleClass().add("bg_orange");
                    break;
                case "finished":
                    status_screen_label.getStyleClass().add("bg_green");
                    break;
                default:
            }
            paneCercle.add(status_screen_label, j, 0);
            j++;
        }

        pane_name_line.add(name_product_line, 0, 0);
        pane_name_line.add(paneCercle, 1, 0);
        // The reprint button appears only once the line has been printed at least once.
        if (line.getNbPrint() > 0) {
            pane_name_line.add(btn_printer, 2, 0);
        }

        paneOrder.add(pane_name_line, 0, i);
        i++;

        // Supplements with no item attached belong to the line itself and are listed directly
        // under it.
        List<Supplement> line_supplements = new ArrayList<>();
        for (Supplement supplement : line.getSupplementCollection()) {

            if (supplement.getIdItem() == null) {

                line_supplements.add(supplement);
            }
        }

        i = addPaneSupplement(line_supplements, i, paneOrder, line.getStatus(), order.getCanceled(), line, order, num_order);

        for (Item item : line.getItemCollection()) {
            List<Supplement> item_supplements = new ArrayList<>();
            for (Supplement supplement : line.getSupplementCollection()) {
                // Objects.equals compares the ids without failing when an id is null.
                if (supplement.getIdItem() != null && Objects.equals(supplement.getIdItem().getId(), item.getId())) {
                    item_supplements.add(supplement);
                }
            }

            //verify status item
            String status_item = "finished";
            for (Supplement supplement : item_supplements) {
                if (!supplement.getStatus().equals("finished")) {
                    status_item = "";
                    break;
                }
            }

            GridPane pane_item = new GridPane();
            pane_item.setPrefWidth(Utils.getSize().getWidth() * 0.25);
            pane_item.setPrefHeight(height_element);
            height_bloc_order += height_element;

            Label label_left = new Label();

            Label name_product_item = new Label(item.printQuantity() + " X " + item.getName().toUpperCase());

            // Item rows follow the same later/recall rule as their line.
            if (order.getRecallBipper() == false && "later".equals(line.getTimeServed())) {
                name_product_item.setFont(Font.font("Verdana", FontPosture.ITALIC, 14));
                name_product_item.setDisable(true);
            } else {
                name_product_item.getStyleClass().add("text_size_14");
            }
            name_product_item.setAlignment(Pos.CENTER_LEFT);

            if (order.getCanceled()) {
                name_product_item.getStyleClass().add("text_red");
            }
            if (status_item.equals("finished") && order.getCanceled() == false) {
                name_product_item.getStyleClass().add("text_2ecc71");
            }
            name_product_item.getStyleClass().add("bg_white");

            // The empty label indents the item name by 20% of the row width.
            label_left.setPrefWidth(pane_item.getPrefWidth() * 0.2);
            label_left.setPrefHeight(height_element);
            name_product_item.setPrefWidth(pane_item.getPrefWidth() * 0.8);
            name_product_item.setPrefHeight(height_element);

            pane_item.add(label_left, 0, 0);
            pane_item.add(name_product_item, 1, 0);
            paneOrder.add(pane_item, 0, i);
            i++;

            // The item's supplements follow directly under its row.
            i = addPaneSupplement(item_supplements, i, paneOrder, item.getStatus(), order.getCanceled(), line, order, num_order);
        }

        return i;
    }

    /**
     * Builds the coloured bipper block shown at the left of the card header; the colour depends on
     * how long ago the order was created.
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

        int time_elapsed = getTimeElapsed(time_order);

        // Bands are under 8 minutes, 8 to 11, 12 to 29 and 30 or more; for example, an order
        // created 10 minutes ago gets the second class.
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
     * Pairs a status with supplement names; addLine uses the status of each entry to colour one
     * circle.
     */
    private class SupplementSource {

        private List<String> supplements;
        private String status;

        public SupplementSource(String status, List<String> supplements) {
            this.supplements = supplements;
            this.status = status;

        }

        /**
         * Used for the screen line entry, which has a status but no names.
         */
        public SupplementSource(String status) {
            this.supplements = new ArrayList<>();
            this.status = status;
        }

        public List<String> getSupplements() {
            return supplements;
        }

        public void setSupplements(List<String> supplements) {
            this.supplements = supplements;
        }

        /**
         * Joins the names with "+", the same format as getStringList.
         */
        public String getText_supplements() {

            String[] tabSupplement = new String[supplements.size()];

            tabSupplement = supplements.toArray(tabSupplement);

            return String.join("+", tabSupplement);
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * type_orders is set before loadOrders because the fetch reads it; the page index is kept, and
     * addPaneOrder resets it if it is out of range.
     */
    public void loadOrderFinished() {
        type_orders = "finished";
        pane_date.setVisible(true);
        selectButton(btn_hitorique);
        deselectButton(btn_orders);
        deselectButton(btn_later);
        loadOrders();
    }

    public void loadOrderPending() {
        type_orders = "pending";
        pane_date.setVisible(false);
        selectButton(btn_orders);
        deselectButton(btn_hitorique);
        deselectButton(btn_later);
        loadOrders();
    }

    /**
     * The contains checks keep each class in the list once, since a style class list can hold
     * duplicates and remove takes out only one copy.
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
     * Reverses selectButton: the smaller text and border_0 replace the larger text and the blue
     * bottom border.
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
     * Acts only in the pending view. It prints the label, increments the print count only when the
     * configured printer answers, and then validates the line. If printing throws an IOException,
     * neither service call runs.
     */
    private void validLine(LineOrder line, int bipper, int size, String typeOrder, String num_order) {

        if (type_orders.equals("pending")) {
            try {
                printLabel(line, bipper, size, typeOrder, num_order);

                if (Utils.isPrinterConnected(appConfig.getPrinterIpAdress())) {
                    lineService.setNbPrint(line.getId());
                }
                lineService.validLine(line);
            } catch (IOException ex) {
                LogToFile.log("severe", ex.getMessage(), ex);
            }
        }

    }

    /**
     * A new PrinterUtils is created for each label; I/O errors are passed to the caller.
     */
    private void printLabel(LineOrder line, int bipper, int size, String typeOrder, String num_order) throws IOException {

        PrinterUtils printer = new PrinterUtils();
        printer.printLabelKitchen(line, size, bipper, typeOrder, num_order);

    }

    /**
     * The card disappears at once through loadLocal, while the service call and the bipper are run
     * later on the JavaFX thread.
     */
    private void validOrder(OrderInfo order) {
        
        loadLocal(order);
        new Thread(() -> {

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // The bipper number is read before validOrder is called on the order.
                    int bipper = order.getBipper();
                    orderService.validOrder(order);
                    sendBipper(bipper);
                }
            });

        }).start();

    }

    @Override
    public void exit() {
        // Ends the whole JVM with status 0.
        System.exit(0);
    }

    /**
     * Only changes which already built page is shown; nothing is fetched or rebuilt.
     */
    public void next() {
        if (page < paneOrders.size() - 1) {
            page++;
            orders_pane.getChildren().clear();
            orders_pane.add(paneOrders.get(page), 0, 0);
        }
    }

    public void previous() {

        if (page > 0) {
            page--;

            orders_pane.getChildren().clear();
            orders_pane.add(paneOrders.get(page), 0, 0);
        }
    }

    private List<LineOrder> sortLines(OrderInfo order) {
        List<LineOrder> lines = new ArrayList<>();
        List<LineOrder> lines_sp = new ArrayList<>();
        List<LineOrder> lines_emp = new ArrayList<>();

        for (LineOrder line : order.getLineOrderCollection()) {
            if (line.getTypeOrder() == null) {
                line.setTypeOrder(order.getType());
            }

            if (line.getTypeOrder() != null && line.getTypeOrder().equals("Sur Place")) {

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
     * Stable split: lines served "now" (any case) come first, all others after, each group in its
     * original order. For example, [later A, now B, null C] gives [B, A, C]. It also copies the
     * order type into any line whose type is null.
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

    private void addTypeLine(GridPane paneOrder, String type, int i) {
        Label type_label = new Label(type);
        type_label.setAlignment(Pos.CENTER);

        type_label.setTextAlignment(TextAlignment.CENTER);
        type_label.setPrefWidth(Utils.getSize().getWidth() * 0.25);
        type_label.setPrefHeight(height_element);

        height_bloc_order += height_element;

        if (type != null && type.equals("Sur Place")) {
            type_label.getStyleClass().add("bg_f8a5c2");

        } else {
            type_label.getStyleClass().add("bg_00cec9");
        }
        type_label.getStyleClass().add("text_size_20");

        paneOrder.add(type_label, 0, i);
    }

    /**
     * Lays out supplement names joined with "+" into rows, one button per row, and returns the
     * next free row. An empty list adds no rows and returns i unchanged.
     */
    private int addPaneSupplement(List<Supplement> list_supplements, int i, GridPane paneOrder, String status, boolean canceled, LineOrder line, OrderInfo order, String num_order) {
        List<SupplementSource> new_supplements = new ArrayList<>();
        List<String> supplements_no_prepared = new ArrayList<>();
        String status_supplement = "";
        List<String> text_supplement_1 = new ArrayList<>();
        for (Supplement supplement : list_supplements) {
            text_supplement_1.add(supplement.printNameAlias());
            status_supplement = supplement.getStatus();
        }
        new_supplements.add(new SupplementSource(status_supplement, text_supplement_1));
        if (!supplements_no_prepared.isEmpty()) {
            new_supplements.add(new SupplementSource("start", supplements_no_prepared));
        }

        // Group supplement names into rows of at most 30 characters
        List<String> text_supplement = new ArrayList<>();
        List<String> final_supplement = new ArrayList<>();
        for (Supplement supplement : list_supplements) {
            // The running length counts names only, not the "+" separators. For example, names of
            // 5, 13 and 7 characters total 25 and share a row, and a fourth of 16 would reach 41,
            // so it starts a new row. A name over 30 characters still gets a row of its own.
            if (text_supplement.isEmpty() || lengthList(text_supplement) + supplement.printNameAlias().length() <= 30) {
                text_supplement.add(supplement.printNameAlias());
            } else {
                final_supplement.add(getStringList(text_supplement));
                text_supplement.clear();
                text_supplement.add(supplement.printNameAlias());
            }
        }
        // Flushes the last group, which the loop never closes.
        if (text_supplement.size() > 0) {
            final_supplement.add(getStringList(text_supplement));
        }

        for (String supplement : final_supplement) {
            GridPane paneSupplement = new GridPane();
            paneSupplement.setAlignment(Pos.CENTER_LEFT);
            paneSupplement.setPrefWidth(Utils.getSize().getWidth() * 0.25);
            paneSupplement.setPrefHeight(height_element);
            height_bloc_order += height_element;

            // Each row is a button so a tap on a supplement also validates the whole line.
            Button supplement_label = new Button(supplement.toUpperCase());
            if (order.getRecallBipper() == false && "later".equals(line.getTimeServed())) {
                supplement_label.setFont(Font.font("Verdana", FontPosture.ITALIC, 13));
                supplement_label.setDisable(true);
            } else {
                supplement_label.getStyleClass().add("text_size_13");
            }
            supplement_label.getStyleClass().add("bg_white");
            supplement_label.setPadding(new Insets(0, 0, 0, 15));
            supplement_label.setPrefWidth(paneSupplement.getPrefWidth() * 0.8);
            supplement_label.setPrefHeight(paneSupplement.getPrefHeight());

            supplement_label.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    validLine(line, order.getBipper(), order.getLineOrderCollection().size(), order.getType(), num_order);
                }
            });

            paneSupplement.add(supplement_label, 0, 0);
            // Added after the other classes so canceled supplements show in red.
            if (canceled) {
                supplement_label.getStyleClass().add("text_red");
            }

            paneOrder.add(paneSupplement, 0, i);
            i++;
        }

        return i;
    }

    /**
     * Truncates to whole minutes: 150000 ms since creation gives 2.
     */
    public int getTimeElapsed(long time_order) {
        Date date = new Date();
        long diff = date.getTime() - time_order;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);

        return (int) minutes;
    }

    private String getStringList(List<String> supplements) {

        String[] tabSupplement = new String[supplements.size()];

        tabSupplement = supplements.toArray(tabSupplement);

        return String.join("+", tabSupplement);
    }

    /**
     * Sums the name lengths; used by addPaneSupplement to decide where a row breaks.
     */
    private int lengthList(List<String> supplements) {
        int length = 0;
        for (String supplement : supplements) {
            length += supplement.length();
        }

        return length;
    }

    /**
     * Always returns a list with exactly one entry. Its status is that of the last supplement in
     * the list, and with no supplements it is the empty string with no names.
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

    /**
     * Same switch as loadOrderPending, but for orders served later; the date pane stays hidden.
     */
    public void loadOrderLater() {
        type_orders = "orders_later";
        pane_date.setVisible(false);
        selectButton(btn_later);
        deselectButton(btn_orders);
        deselectButton(btn_hitorique);
        loadOrders();
    }

    /**
     * Calendar handles month and year rollover, so the last day of a month goes to the first of
     * the next. The date label changes at once and the reload is posted to the JavaFX thread.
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
     * Mirrors increase, moving dateCurrent back one day before reloading.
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
     * Does nothing when no bipper port is configured; a new BipperService is opened for each call.
     */
    private void sendBipper(int bipper) {
        System.out.println("appConfig.getBipperPort() : "+appConfig.getBipperPort());
        if (appConfig.getBipperPort() != null && !appConfig.getBipperPort().isEmpty()) {
            BipperService bipperService = new BipperService(appConfig.getBipperPort());
            bipperService.initAndCallBipper(bipper);
        }
    }

    /**
     * Removes the order by equality and rebuilds every card from the list already held, so the
     * card goes away before the service has processed the order; elapsed times are recomputed as
     * well.
     */
    private void loadLocal(OrderInfo order) {
        
        orders.remove(order);
        buildPane();

    }
}
