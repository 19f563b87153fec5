/*
 * Runs a JavaFX kitchen order screen with three tabs: pending orders, "later" orders, and a
 * history of one chosen day. loadOrders fetches the list for the selected tab and ends on the FX
 * thread in buildPanes. buildPanes turns each order into a clickable bloc button and then calls
 * addPaneOrder, which packs the blocs into pages of four columns and shows the current page.
 * Clicking a bloc marks its started lines pending and redraws at once, then sends the status and
 * prints labels on a background executor. The footer button marks every line finished and drops
 * the order from the shared orders list. The fields orders, bloc_orders, paneOrders and page, and
 * the flags open_popUp and click_finish_order, are shared by these paths.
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
import fr.brivevio.kitchen.utils.LineView;
import fr.brivevio.kitchen.utils.PrinterUtils;
import fr.brivevio.kitchen.utils.Utils;
import fr.brivevio.sentry.LogToFile;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

/**
 * init must run before any other method, because it creates the lists, services, images and
 * width_bloc that the builders and handlers read.
 */
public class FabricationController extends AbstractController {

    @FXML
    Button btn_exit, btn_setting;
    @FXML
    Label name_screen;
    @FXML
    Button btn_orders, btn_later, btn_hitorique;
    /**
     * Holds one page grid at a time; next, previous and addPaneOrder clear it before adding
     * paneOrders.get(page).
     */
    @FXML
    GridPane orders_pane;

    @FXML
    Button btn_previous, btn_next;

    /**
     * Receives btn_previous and btn_next only when there is more than one page; addPaneOrder
     * clears it on every rebuild.
     */
    @FXML
    GridPane btns_pane;

    private OrderService orderService;
    private LineService lineService;

    private List<LineView> lines;
    private LineView currentLine;

    private List<LineOrder> linesOrder;

    private List<Item> items;

    private Scene scene;

    private int number_click = 0;
    private int INDEX_SELECTED = -1;

    /**
     * Selected tab, one of "pending", "orders_later" or "orders_finished"; loadOrders switches on
     * it, and setFinishedOrder uses it to pick which badge to update.
     */
    private String type_orders;
    private Date time_refresh_time_order;

    @FXML
    GridPane second_pane;

    private boolean preloading = true;


    /**
     * Day shown in the history tab; increase and decrease move it by one calendar day, and
     * loadOrders passes it to getOrdersHistory.
     */
    private Date dateCurrent;

    @FXML
    Label label_date;

    @FXML
    GridPane pane_date;

    @FXML
    Button button_date_previous, button_date_next;

    /**
     * Formats dateCurrent for label_date as a two-digit day, a two-digit month and a four-digit
     * year, joined by dashes.
     */
    public static final SimpleDateFormat formatterDayMonthYear = new SimpleDateFormat("dd-MM-yyyy");


    /**
     * One bloc button per order, in the same order as the orders list; buildPanes rebuilds it and
     * addPaneOrder splits it into pages.
     */
    private List<Button> bloc_orders;

    /**
     * Page grids built by addPaneOrder; page indexes into this list.
     */
    private List<GridPane> paneOrders;

    /**
     * Index of the displayed page; it is kept across rebuilds and reset to 0 only when it falls
     * past the last page.
     */
    private int page = 0;
    private GridPane[] ordersPanes;
    /**
     * Columns per page; addPaneOrder starts a new page once bloc placement moves past this count.
     */
    private int number_column = 4;
    private int number_row = 2;

    /**
     * Last fetched list for the current tab; it is null when the service returns null, which
     * buildPanes treats as no orders.
     */
    private List<OrderInfo> orders;

    /**
     * height_element starts at 45, and every addPaneOrder pass sets it to 40, so only the first
     * buildPanes uses 45; height_bloc_order is reset and summed per order inside buildPanes.
     */
    private double height_element = 45, height_element_item = 35, height_bloc_order;

    /**
     * Product names longer than this many characters get a double-height row.
     */
    private int max_length_product = 30;

    /**
     * Passed as the length argument to getListTextSupplements for both line supplements and item
     * supplements.
     */
    private int max_length_supplement = 30;

    /**
     * True while the detail popup is shown; changeStatusOrder and setFinishedOrder do nothing
     * while it is set, and the popup's hidden handler clears it.
     */
    private boolean open_popUp = false;

    /**
     * Maps a column index to the height already used in that column on the page being filled;
     * addPaneOrder recreates it for each page.
     */
    private HashMap<Integer, Double> list_height_panes;

    private Image image_sp, image_take_away;

    /**
     * Result of a single connectivity check in init; it decides both whether the print-warning
     * path is taken and whether labels are printed.
     */
    private boolean printer_valid;

    private boolean first_load = true;

    /**
     * Set by setFinishedOrder; the next clickBlocOrder call then skips its action and clears the
     * flag, so a finish click is not also handled as a bloc click.
     */
    private boolean click_finish_order;

    /**
     * A quarter of the screen width, fixed at init and used as the width of every bloc and of each
     * of its rows.
     */
    private double width_bloc;

    private Timer m_timer;

    /**
     * Sets up in order: lists and bloc width, then the title (the screen title, or the screen name
     * if none), the services, the pending tab with the date pane hidden, the icons, one printer
     * check, the GC timer, and finally the first load. Any exception is logged and the remaining
     * setup steps are skipped.
     */
    @Override
    public void init() {

        try{

            width_bloc = getWidthBloc();

            list_height_panes = new HashMap<Integer, Double>();

            items = new ArrayList<Item>();

            bloc_orders = new ArrayList<Button>();

            paneOrders = new ArrayList<GridPane>();

            linesOrder = new ArrayList<LineOrder>();

            items = new ArrayList<Item>();

            String nameScreen = appConfig.getScreenTitle();

            // Falls back to the screen name when the title is null or empty.
            name_screen.setText(nameScreen != null && !nameScreen.isEmpty() ? nameScreen : appConfig.getScreenName());

            orderService = OrderService.getInstance();
            lineService = new LineService();

            getScreen();

            type_orders = "pending";

            dateCurrent = new Date();


            setDateCurrent();

            selectButton(btn_orders);

            deselectButton(btn_later);

            deselectButton(btn_hitorique);

            pane_date.setVisible(false);

            image_sp = new Image(getClass().getResourceAsStream("/images/sp.png"));
            image_take_away = new Image(getClass().getResourceAsStream("/images/take_away.png"));

            Image image_exit = new Image(getClass().getResourceAsStream("/images/btn_off.png"));
            btn_exit.setGraphic(new ImageView(image_exit));

            Image image_setting = new Image(getClass().getResourceAsStream("/images/setting.png"));
            btn_setting.setGraphic(new ImageView(image_setting));

            Image imageNext = new Image(getClass().getResourceAsStream("/images/1rightarrow.png"));
            Image imagePrevious = new Image(getClass().getResourceAsStream("/images/1leftarrow.png"));

            button_date_previous.setGraphic(new ImageView(imagePrevious));
            button_date_next.setGraphic(new ImageView(imageNext));

            btn_previous.setGraphic(new ImageView(imagePrevious));
            btn_next.setGraphic(new ImageView(imageNext));

            printer_valid = Utils.isPrinterConnected(appConfig.getPrinterIpAdress());

            // Periodically forces a garbage collection on the FX thread
            m_timer = new Timer();
            // The first run is immediate (delay 0) and then repeats every Utils.TIME_RELOAD*60*10
            // milliseconds; the timer thread only posts the work, and the collection itself runs
            // on the FX thread.
            m_timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    Platform.runLater(new Runnable(){
                        @Override
                        public void run() {
                            Date now = new Date();

                            System.out.println("+++++++++ now : " + now);

                            System.out.println("++++++++++ garbage collector 1");

                            forceGarbageCollector();
                        }
                    });
                }
            }, 0, Utils.TIME_RELOAD*60*10);


            // loadOrders returns at once; the list is fetched and drawn later on the FX thread.
            loadOrders();

            initTimerOrders();

        }
        catch (Exception ex) {
            LogToFile.log("severe",ex.getMessage(),ex);
        }
    }


    /**
     * The new thread only posts to the FX thread, so the service calls and the whole rebuild run
     * there. Each call refetches orders for type_orders, recounts both tab badges, and rebuilds
     * every bloc and page.
     */
    @Override
    public void loadOrders(){

        new Thread(new Runnable() {

            @Override
            public void run() {

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {

                        lastUpdated = orderService.lastUpdateAt();

                        currentLine = null;

                        System.out.println("++++++++++ appConfig.getScreenName() : " + appConfig.getScreenName());

                        List<OrderInfo> orders_later;
                        int size_order = 0, size_order_later = 0;

                        switch (type_orders) {

                            // Pending tab: the shown list gives the pending badge count, and a
                            // separate fetch of later orders gives the other badge.
                            case "pending":

                                orders = orderService.getOrdersPending(type_orders, appConfig.isIngredientIncluded(), false, true);
                                size_order = orders != null ? orders.size() : 0;

                                orders_later = orderService.getOrderPending("orders_later");
                                size_order_later = orders_later != null ? orders_later.size() : 0;

                                break;

                            // Mirrors the pending case: the shown list counts toward the later
                            // badge, and a separate fetch counts pending orders.
                            case "orders_later":

                                orders = orderService.getOrdersPending(type_orders, appConfig.isIngredientIncluded(), false, true);
                                size_order_later = orders != null ? orders.size() : 0;

                                List<OrderInfo> orders_pending = orderService.getOrderPending("pending");
                                size_order = orders_pending != null ? orders_pending.size() : 0;

                                break;

                            // The history tab lists the orders of dateCurrent, while both badges
                            // still count the live pending and later lists.
                            case "orders_finished" :

                                orders = orderService.getOrdersHistory(dateCurrent, appConfig.isIngredientIncluded(), false);
                                size_order = orderService.getOrderPending("pending").size();
                                size_order_later = orderService.getOrderPending("orders_later").size();

                                break;

                            // Any other tab value shows pending orders and leaves both badge
                            // counts at 0.
                            default:

                                orders = orderService.getOrdersPending("pending", appConfig.isIngredientIncluded(), false, true);
                                break;
                        }

                        // Badges are redrawn on every load; for example, 3 pending orders show as
                        // "Commande en cours" followed by "(3)".
                        setTextButton(btn_orders, "Commande en cours", size_order);
                        setTextButton(btn_later, "Au SIGNAL", size_order_later);

                        buildPanes();

                    }
                });

            }
        }).start();
    }

    @Override
    public void exit() {

        System.exit(0);
    }

    /**
     * Prints one kitchen label for a line; an IOException from printLabelKitchen is logged here
     * rather than rethrown.
     */
    private void printLabel(LineOrder line, int size, int bipper, String typeOrder, String num_order) throws IOException {

        PrinterUtils printer = new PrinterUtils();
        try{

            System.out.println("+++++++++++ line quantity : " + line.getQuantity() );

            printer.printLabelKitchen(line, size, bipper, typeOrder, num_order);
        }
        catch (IOException ex) {
            LogToFile.log("severe",ex.getMessage(),ex);
        }
    }

    /**
     * Each tab handler sets type_orders, shows the date pane only for history, restyles the three
     * tab buttons and reloads. page is not reset, so addPaneOrder keeps it if it is still in
     * range.
     */
    public void loadOrderPending() {
        type_orders = "pending";
        pane_date.setVisible(false);
        selectButton(btn_orders);
        deselectButton(btn_later);
        deselectButton(btn_hitorique);
        loadOrders();
    }

    /**
     * Same steps as loadOrderPending, with the later tab selected.
     */
    public void loadOrderLater() {
        type_orders = "orders_later";
        pane_date.setVisible(false);
        deselectButton(btn_orders);
        selectButton(btn_later);
        deselectButton(btn_hitorique);
        loadOrders();
    }

    /**
     * History tab: the date pane becomes visible, and the last day browsed in dateCurrent is kept.
     */
    public void loadOrderFinished() {
        type_orders = "orders_finished";
        pane_date.setVisible(true);
        deselectButton(btn_orders);
        deselectButton(btn_later);
        selectButton(btn_hitorique);
        loadOrders();
    }

    /**
     * Each class is added or removed only after a contains check, so repeated calls leave at most
     * one copy of each class. The selected look swaps the small-text and no-border classes for
     * large text and a bottom border.
     */
    private void selectButton(Button button) {

        if (button.getStyleClass().contains("text_size_12"))
            button.getStyleClass().remove("text_size_12");
        if (!button.getStyleClass().contains("text_size_16"))
            button.getStyleClass().add("text_size_16");
        if (button.getStyleClass().contains("border_0"))
            button.getStyleClass().remove("border_0");
        if (!button.getStyleClass().contains("bottom_border"))
            button.getStyleClass().add("bottom_border");
        if (!button.getStyleClass().contains("border_3498db"))
            button.getStyleClass().add("border_3498db");

    }

    /**
     * Reverse of selectButton, and equally safe to call repeatedly on the same button.
     */
    private void deselectButton(Button button) {
        if (button.getStyleClass().contains("text_size_16"))
            button.getStyleClass().remove("text_size_16");
        if (!button.getStyleClass().contains("text_size_12"))
            button.getStyleClass().add("text_size_12");
        if (button.getStyleClass().contains("bottom_border"))
            button.getStyleClass().remove("bottom_border");
        if (button.getStyleClass().contains("border_3498db"))
            button.getStyleClass().remove("border_3498db");

        if (!button.getStyleClass().contains("border_0"))
            button.getStyleClass().add("border_0");
    }

    /**
     * Replaces the button graphic with a new two-cell grid: the text takes 80% of the button's
     * preferred width, right-aligned, and "(size)" takes the other 20%, left-aligned, so the two
     * meet in the middle. The parameter shadows the btn_orders field and can be any tab button.
     */
    private void setTextButton(Button btn_orders, String text, int size) {

        GridPane paneButtonOrder = new GridPane();
        paneButtonOrder.setPrefWidth(btn_orders.getPrefWidth());
        paneButtonOrder.setPrefHeight(btn_orders.getPrefHeight());

        Label text_button_order = new Label(text);
        text_button_order.setAlignment(Pos.CENTER_RIGHT);
        text_button_order.getStyleClass().add("text_white");

        Label nb_order_pending = new Label("(" + size + ")");
        nb_order_pending.getStyleClass().add("text_red");
        nb_order_pending.setAlignment(Pos.CENTER_LEFT);

        text_button_order.setPrefWidth(paneButtonOrder.getPrefWidth() * 0.8);
        text_button_order.setPrefHeight(paneButtonOrder.getPrefHeight());

        nb_order_pending.setPrefWidth(paneButtonOrder.getPrefWidth() * 0.2);
        nb_order_pending.setPrefHeight(paneButtonOrder.getPrefHeight());

        paneButtonOrder.add(text_button_order, 0, 0);
        paneButtonOrder.add(nb_order_pending, 1, 0);

        btn_orders.setGraphic(paneButtonOrder);

    }

    /**
     * Returns whole seconds since the given epoch milliseconds, truncated by toSeconds; for
     * example, a time 90,500 ms ago gives 90.
     */
    public int getTimeElapsed(long time) {
        Date date = new Date();
        long diff = date.getTime() - time;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        return (int) seconds;
    }

    /**
     * Moves dateCurrent forward one day through Calendar, so month and year rollover are handled,
     * then updates label_date at once and queues a reload.
     */
    public void increase() {

        Calendar cal = Calendar.getInstance();
        cal.setTime(dateCurrent);
        cal.add(Calendar.DATE, 1);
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
     * Same as increase, but moves one day back.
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
     * Shows the next page if there is one; on the last page it does nothing.
     */
    public void next() {

        if (page < paneOrders.size() - 1) {
            page++;
            orders_pane.getChildren().clear();
            orders_pane.add(paneOrders.get(page), 0, 0);
        }
    }

    /**
     * Shows the previous page; on page 0 it does nothing.
     */
    public void previous() {

        if (page > 0) {
            page--;
            orders_pane.getChildren().clear();
            orders_pane.add(paneOrders.get(page), 0, 0);
        }
    }

    /**
     * Rebuilds bloc_orders from orders. Each order becomes a button whose graphic is a one-column
     * grid: header, optional comment, then for each line its product row, its line supplements,
     * and each item followed by that item's supplements, then the footer. The preferred heights of
     * these rows, plus 40 for the footer, sum into the button height that addPaneOrder uses for
     * layout. It touches the scene, so it must run on the FX thread.
     */
    private void buildPanes() {

        bloc_orders.clear();

        if (orders != null) {

            for (OrderInfo order: orders) {

                // This is a shared field, so it must be reset for each order.
                height_bloc_order = 0;

                GridPane paneOrder = new GridPane();
                paneOrder.setPrefWidth(width_bloc);

                paneOrder.getStyleClass().add("bg_transparent");

                // A single line shown on more than one screen is enough to give the order number
                // the red background in the header.
                boolean add_background_num_order =  false;

                for (LineOrder line: order.getLineOrderCollection()) {
                    if (line.getNumber_screens() > 1)
                        add_background_num_order = true;
                }

                GridPane pane_header = getPaneHeader(order, add_background_num_order);

                paneOrder.add(pane_header, 0, 0);

                // i is the next free row in paneOrder; row 0 holds the header.
                int i = 1;

                height_bloc_order += pane_header.getPrefHeight();

                // Comments that are empty or whitespace-only add no row.
                if (order.getComment() != null && !order.getComment().trim().isEmpty()) {

                    GridPane paneComment = getPaneComment(order.getComment());
                    paneOrder.add(paneComment, 0, i++);

                    height_bloc_order += paneComment.getPrefHeight();
                }


                for (LineOrder line: order.getLineOrderCollection()){

                    GridPane pane_line = new GridPane();
                    pane_line.setPrefWidth(width_bloc);

                    Label quantity = new Label(line.printQuantity() + " x");

                    // Names longer than max_length_product get double height; for example, a
                    // 31-character name with height_element at 40 gets an 80-pixel row, and that
                    // height is counted in height_bloc_order.
                    if (line.printName().length() > max_length_product) {
                        pane_line.setPrefHeight(height_element * 2);
                    } else
                        pane_line.setPrefHeight(height_element);

                    quantity.setAlignment(Pos.CENTER);

                    GridPane pane_quantity = new GridPane();
                    pane_quantity.setPrefWidth(pane_line.getPrefWidth() * 0.15);
                    pane_quantity.setPrefHeight(pane_line.getPrefHeight());

                    Label name_product = new Label();
                    name_product.setWrapText(true);

                    Label label_text = new Label(line.printName().toUpperCase());
                    label_text.setWrapText(true);

                    // The line color becomes an inline background only when the line asks for it
                    // and the color is non-empty.
                    if (line.getSendColor() && line.getColor() != null && !line.getColor().isEmpty())
                        label_text.setStyle("-fx-background-color: " + line.getColor() + " !important ;");

                    name_product.setGraphic(label_text);

                    quantity.setPrefWidth(pane_line.getPrefWidth() * 0.15);
                    name_product.setPrefWidth(pane_line.getPrefWidth() * 0.85);

                    // The quantity label keeps single height even on double-height rows.
                    quantity.setPrefHeight(height_element);
                    pane_quantity.add(quantity, 0, 0);

                    name_product.setPrefHeight(pane_line.getPrefHeight());

                    label_text.getStyleClass().add("text_size_14");
                    quantity.getStyleClass().add("text_size_14");

                    pane_line.add(pane_quantity, 0, 0);
                    pane_line.add(name_product, 1, 0);

                    paneOrder.add(pane_line, 0, i);

                    height_bloc_order += pane_line.getPrefHeight();

                    i++;


                    // Supplements attached to the line itself, not to one of its items
                    List<Supplement> line_supplements = new ArrayList<Supplement>();

                    for (Supplement supplement : line.getSupplementCollection()) {
                        if (supplement.getIdItem() == null) {
                            line_supplements.add(supplement);
                        }
                    }

                    List<FlowPane> list_pane_supplement = getListTextSupplements(line_supplements, max_length_supplement);

                    for (FlowPane supplement : list_pane_supplement) {

                        GridPane paneSupplement = new PaneSupplement(supplement, width_bloc, height_element_item);
                        paneOrder.add(paneSupplement, 0, i);

                        height_bloc_order += paneSupplement.getPrefHeight();

                        i = i + 1;

                    }


                    // Each item row is an empty spacer taking 12% of the width and the "->" name
                    // taking the other 88%, both at height_element_item.
                    for (Item item : line.getItemCollection()) {

                        Label name_item = new Label();
                        name_item.setText("->" + item.getName().toUpperCase());
                        name_item.setPadding(new Insets(0,0,0,10));
                        name_item.getStyleClass().add("text_size_13");

                        name_item.setPrefWidth(width_bloc * 0.88);
                        name_item.setPrefHeight(height_element_item);

                        height_bloc_order += height_element_item;

                        Label label_left = new Label();
                        label_left.setPrefHeight(height_element_item);
                        label_left.setPrefWidth(width_bloc * 0.12);

                        GridPane paneItem = new GridPane();
                        paneItem.setPrefWidth(width_bloc);
                        paneItem.setPrefHeight(height_element_item);
                        paneItem.add(label_left, 0, 0);
                        paneItem.add(name_item, 1, 0);

                        paneOrder.add(paneItem, 0, i);

                        i++;


                        // Item supplements are picked from the line's supplements by matching item
                        // id; Objects.equals compares the ids without throwing if they are null.
                        List<Supplement> item_supplements = new ArrayList<Supplement>();

                        for (Supplement supplement : line.getSupplementCollection()) {
                            if (supplement.getIdItem() != null && Objects.equals(supplement.getIdItem().getId(), item.getId())) {
                                item_supplements.add(supplement);
                            }
                        }

                        List<FlowPane> list_pane_item_supplement = getListTextSupplements(item_supplements, max_length_supplement);

                        for (FlowPane supplement : list_pane_item_supplement) {

                            GridPane paneSupplement = new PaneSupplement(supplement, width_bloc, height_element_item);
                            paneOrder.add(paneSupplement, 0, i);

                            height_bloc_order += paneSupplement.getPrefHeight();

                            i = i + 1;

                        }

                    }

                }

                GridPane paneFooter = getPaneFooter(order);

                GridPane pane_all_order = new GridPane();
                pane_all_order.setPrefHeight(getHeightBloc());
                pane_all_order.setPrefWidth(width_bloc);
                pane_all_order.getStyleClass().add("bg_transparent");

                pane_all_order.add(paneOrder, 0, 0);

                // The footer goes in the row after the last content row.
                paneOrder.add(paneFooter, 0, i);

                // Matches the footer's fixed preferred height of 40.
                height_bloc_order += 40;

                paneOrder.setPrefHeight(height_bloc_order);

                // The whole bloc is one button; its action calls clickBlocOrder with this order.
                Button btn_order = new Button();

                btn_order.setPrefHeight(height_bloc_order);
                btn_order.setPrefWidth(width_bloc);

                btn_order.setGraphic(paneOrder);

                // A stored count of 1 makes clickBlocOrder change the status instead of opening
                // the detail popup.
                int number_click_bloc = 1;
                btn_order.getProperties().put("number_click", number_click_bloc);

                btn_order.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        clickBlocOrder(order, btn_order);
                    }
                });

                String status = "", timeServed = "";
                boolean recall_bipper = order.getRecallBipper();

                // Status and serving time are taken from the first line only
                for  (LineOrder line: order.getLineOrderCollection()) {
                    status = getStatusLine(line);
                    timeServed = line.getTimeServed();
                    break;
                }

                // An order served "later" whose first line is still at "start" gets one of two
                // classes, chosen by getRecallBipper. Otherwise the class follows the first line's
                // status, and only "pending" differs from white. An order with no lines keeps
                // status "" and gets white.
                if (timeServed != null && timeServed.equals("later") && status.equals("start")) {

                    if (recall_bipper) {
                        btn_order.getStyleClass().add("bg_red");
                    } else
                        btn_order.getStyleClass().add("bg_dfe6e9");

                } else {

                    switch (status) {

                        case "start" :

                            btn_order.getStyleClass().add("bg_white");

                            break;

                        case "pending" :

                            btn_order.getStyleClass().add("bg_orange_light");

                            break;

                        case "finished" :

                            btn_order.getStyleClass().add("bg_white");

                            break;

                        default:

                            btn_order.getStyleClass().add("bg_white");

                            break;


                    }
                }

                bloc_orders.add(btn_order);

            }
        }

        // Pagination runs even with no orders, so the page area is always cleared.
        addPaneOrder();
    }

    /**
     * Splits bloc_orders into page grids of number_column columns, each column 82% of the screen
     * height tall, then shows paneOrders.get(page) in orders_pane.
     */
    private void addPaneOrder() {

        paneOrders.clear();
        btns_pane.getChildren().clear();

        int init_size_panes = 0;

        System.out.println("+++++++++++ bloc_orders size : " + bloc_orders.size());

        if (bloc_orders.size() > 0) {

            // Each page holds 4 columns; a column is filled until the next bloc no longer fits
            do {

                int h = 0;
                GridPane gridPaneOrder = new GridPane();
                gridPaneOrder.setVgap(5);
                gridPaneOrder.setHgap(5);
                GridPane[] ordersPanes = new GridPane[number_column];

                list_height_panes = new HashMap<Integer, Double>();

                height_element = 40;

                for (int j = 0; j < number_column; j++) {
                    ordersPanes[j] = new GridPane();
                    ordersPanes[j].setPrefHeight(Utils.getSize().getHeight() * 0.82);
                    ordersPanes[j].setPrefWidth(width_bloc);

                    list_height_panes.put(j, 0.0);

                    gridPaneOrder.add(ordersPanes[j], j, 0);

                    ordersPanes[j].setVgap(5);
                    ordersPanes[j].setHgap(5);
                }

                // Each page starts at the first bloc the previous page did not place.
                int i = init_size_panes;

                h = 0;

                for (; i < bloc_orders.size(); i++) {

                    // h is the current column; when it reaches number_column the loop breaks,
                    // leaving i at the first unplaced bloc.
                    if (h < number_column) {

                        double height = ordersPanes[h].getPrefHeight() - list_height_panes.get(h);

                        int number_node = ordersPanes[h].getChildren().size();

                        // The row index equals the column's current child count, so blocs stack
                        // downward. A bloc is placed even if it is taller than the space left,
                        // because fit is only tested for the next bloc.
                        ordersPanes[h].add(bloc_orders.get(i), 0, number_node);

                        list_height_panes.replace(h, list_height_panes.get(h) + bloc_orders.get(i).getPrefHeight());

                        System.out.println("++++++++ i : " + i);

                        // The fit test looks ahead: if the next bloc is taller than the space
                        // left, it goes to the next column. For example, with an 820-pixel column
                        // and three 300-pixel blocs, 220 pixels remain after two, so the third
                        // starts column 1.
                        if (i < bloc_orders.size() - 1) {

                            double height_test = ordersPanes[h].getPrefHeight() - list_height_panes.get(h);

                            System.out.println("+++++++ height_test : " + height_test);
                            System.out.println("+++++++ bloc_orders.get(i+1).getPrefHeight() : " + bloc_orders.get(i+1).getPrefHeight());

                            if (bloc_orders.get(i + 1).getPrefHeight() > height_test) {
                                h++;

                                System.out.println("+++++++++++++++ h : " + h);

                            }
                        }

                    } else {
                        break;
                    }

                }
                // h starts at 0 on every page, so each page places at least one bloc;
                // init_size_panes therefore grows and the loop ends.
                init_size_panes = i;
                paneOrders.add(gridPaneOrder);

            } while (init_size_panes < bloc_orders.size());
        }

        orders_pane.getChildren().clear();
        if (paneOrders.size() > 0) {
            // A page index past the end, for example after orders were closed, falls back to the
            // first page.
            if (page >= paneOrders.size())
                page = 0;

            orders_pane.add(paneOrders.get(page), 0, 0);

            // The navigation buttons appear only when there are two or more pages.
            if (paneOrders.size() > 1) {

                btns_pane.add(btn_previous, 0, 0);
                btns_pane.add(btn_next, 1, 0);
            }
        }

    }


    /**
     * Half of a column's height; for example, a screen height of 1000 gives 1000 × 0.82 × 0.5 =
     * 410.
     */
    private double getHeightBloc() {

        return Utils.getSize().getHeight() * 0.82 * 0.5;
    }

    /**
     * A quarter of the screen width, one quarter per column; for example, a width of 1920 gives
     * 480.
     */
    private double getWidthBloc() {

        return Utils.getSize().getWidth() * 0.25;
    }

    /**
     * Returns the status of the first screen line in the collection's iteration order, or "" when
     * the collection is null or empty. "" matches none of the named status cases in buildPanes or
     * changeStatusOrder.
     */
    private String getStatusLine(LineOrder line) {

        String status_line = "";

        if (line.getScreenLineCollection() != null && !line.getScreenLineCollection().isEmpty()) {

            ScreenLineNew[] screensLine = new ScreenLineNew[line.getScreenLineCollection().size()];
            screensLine = line.getScreenLineCollection().toArray(screensLine);

            status_line = screensLine[0].getStatus();

        }

        return status_line;
    }

    /**
     * Right after a finish-button click it does nothing, and every call clears click_finish_order.
     * Otherwise, a stored number_click of 0 is reset to 1, open_popUp is set and the detail popup
     * opens; any other value, including the 1 set by buildPanes, changes the order's status.
     */
    private void clickBlocOrder(OrderInfo order, Button button) {



        if (!click_finish_order) {
            int number_click_bloc = 1;

            if (button.getProperties().get("number_click") != null)
                number_click_bloc = (Integer) button.getProperties().get("number_click");

            if (number_click_bloc == 0) {

                button.getProperties().put("number_click", 1);

                open_popUp = true;

                detailOrder(order);
            } else {

                changeStatusOrder(order);

            }
        }

        click_finish_order = false;

    }


    /**
     * Does nothing while the popup is open. If printing is required (isValidWithoutPrint is false)
     * but the printer check failed, it only flags each line of the copy with a print warning and
     * changes no status. Otherwise it marks the local lines pending and redraws, then, on a
     * one-task executor, moves each line whose first screen status is "start" to "pending". If the
     * printer is available, it also prints one label per line in ascending line id order.
     */
    private void changeStatusOrder(OrderInfo order) {

        if (!open_popUp) {

            OrderInfo order_updated = (OrderInfo) order.clone();

            if (!appConfig.isValidWithoutPrint() && !printer_valid) {

                for (LineOrder lineOrder : order_updated.getLineOrderCollection()) {
                    lineService.setPrintWarning(lineOrder);
                }

            } else {

                // The local redraw happens before the server calls, so the screen changes without
                // waiting for them.
                loadLocal(order, "pending");

                ExecutorService exec = Executors.newSingleThreadExecutor();
                exec.execute(new Runnable() {
                    @Override
                    public void run() {

                        for (LineOrder line : order_updated.getLineOrderCollection()) {

                            String status = "pending";
                            String state_line = getStatusLine(line);

                            if (state_line.equals("start"))
                                lineService.changeStatusLine(line, status, null, true);

                        }

                        if (printer_valid) {
                            String num_order = order_updated.getNumOrder(appConfig.isAddHourToNumberOrder());

                            List<LineOrder> lines = new ArrayList<LineOrder>();
                            lines.addAll(order_updated.getLineOrderCollection());

                            // Sorting a copy by id gives a fixed print order whatever the
                            // collection order is.
                            Collections.sort(lines, (l1, l2) -> l1.getId().compareTo(l2.getId()));

                            for (LineOrder lineOrder : lines) {
                                try {

                                    printLabel(lineOrder, lineOrder.getNumber_products(), order_updated.getBipper(), order_updated.getType(), num_order);
                                } catch (IOException ex) {
                                    LogToFile.log("severe", ex.getMessage(), ex);

                                }
                            }
                        }
                    }
                });
                // shutdown lets the queued task run to completion, then the executor's thread
                // ends; no further task is accepted.
                exec.shutdown();

            }
        }

    }


    /**
     * Opens detail.fxml in a transparent, always-on-top, application-modal window owned by the
     * main stage, sized 30% by 80% of the screen. open_popUp is cleared when the window hides; any
     * load failure is only logged.
     */
    private void detailOrder(OrderInfo order) {

        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/fxml/detail.fxml"));

            Parent rootNode = loader.load();
            DetailOrderController controller = loader.getController();

            Scene scenePop = new Scene(rootNode, Utils.getSize().getWidth() * 0.3, Utils.getSize().getHeight() * 0.8);

            scenePop.getStylesheets().add("/styles/Styles.css");

            Stage modalStage = new Stage();

            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.initOwner(stage);
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.TRANSPARENT);
            modalStage.setAlwaysOnTop(true);

            // The detail controller receives the window, the order and the config before the
            // window is shown.
            controller.init(modalStage, order, appConfig);

            modalStage.show();

            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    open_popUp = false;
                }
            });


        } catch (Exception ex) {
            LogToFile.log("severe",ex.getMessage(),ex);
        }
    }

    /**
     * Sets the given status on every line of the order in place and redraws. "finished" also
     * removes the order from orders, so it leaves the current tab before the server is told. Must
     * run on the FX thread.
     */
    private void loadLocal(OrderInfo order, String status) {


        for (LineOrder line : order.getLineOrderCollection()) {
            line.setStatus(status);

        }

        if (status.equals("finished"))
            orders.remove(order);

        buildPanes();
    }

    /**
     * Returns one hour before the given time; it serves as the end point of elapsed time for
     * closed orders.
     */
    private Date getDateClosed(Date date) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.HOUR, -1);
        return cal.getTime();
    }

    /**
     * Builds a 40-pixel row split into two halves. The left half is the "Fermer commande" button,
     * which carries the order in its properties. The right half shows the order type with a
     * background class and, only for "Sur Place" and "A Emporter", an icon. Types outside the
     * switch, and a null type shown as empty text, get no background class.
     */
    private GridPane getPaneFooter(OrderInfo order) {

        GridPane paneOrder = new GridPane();
        paneOrder.setHgap(2);
        paneOrder.setVgap(2);
        paneOrder.setPrefHeight(40);
        paneOrder.setPrefWidth(width_bloc);
        paneOrder.setAlignment(Pos.CENTER_RIGHT);

        GridPane pane_right = new GridPane();
        pane_right.setPrefHeight(paneOrder.getPrefHeight());
        pane_right.setPrefWidth(paneOrder.getPrefWidth() * 0.5);

        Label label_icon = new Label();

        Label type_order = new Label(order.getType() == null ? "" : order.getType().toUpperCase());
        type_order.setAlignment(Pos.CENTER);
        type_order.setPrefHeight(pane_right.getPrefHeight());
        type_order.setPrefWidth(pane_right.getPrefWidth() * 0.8);

        label_icon.setPrefHeight(pane_right.getPrefHeight());
        label_icon.setPrefWidth(pane_right.getPrefWidth() * 0.2);

        type_order.getStyleClass().add("text_white");
        type_order.getStyleClass().add("text_size_16");

        switch (order.getType() == null ? "" : order.getType()) {
            case "Sur Place":
                pane_right.getStyleClass().add("bg_0abde3");
                label_icon.setGraphic(new ImageView(image_sp));
                break;

            case "A Emporter":
                pane_right.getStyleClass().add("bg_9b59b6");
                label_icon.setGraphic(new ImageView(image_take_away));
                break;

            case "Uber Eats":
                pane_right.getStyleClass().add("bg_pastel_red");
                break;

            case "Delivero":
                pane_right.getStyleClass().add("bg_ffb8b8");
                break;

            case "Just Eat":
                pane_right.getStyleClass().add("bg_violet");
                break;

            case "En Livraison":
                pane_right.getStyleClass().add("bg_6ab04c");
                break;

            case "Drive":
                pane_right.getStyleClass().add("bg_0abde3");
                break;

            case "Smood":
                pane_right.getStyleClass().add("bg_yellow_sun");
                break;

        }


        pane_right.add(type_order, 0, 0);
        pane_right.add(label_icon, 1, 0);

        Button buttonFinishOrder = new Button();
        buttonFinishOrder.setPrefHeight(paneOrder.getPrefHeight());
        buttonFinishOrder.setPrefWidth(paneOrder.getPrefWidth() * 0.5);
        buttonFinishOrder.setText("Fermer commande");

        buttonFinishOrder.getProperties().put("order", order);

        paneOrder.add(buttonFinishOrder, 0, 0);
        paneOrder.add(pane_right, 1, 0);

        // Every footer button shares one handler, which reads the order back from the clicked
        // button's properties.
        buttonFinishOrder.setOnAction(mEventHandlerfinishOrderAction);

        buttonFinishOrder.setTextAlignment(TextAlignment.CENTER);

        buttonFinishOrder.getStyleClass().add("bg_00b894");
        buttonFinishOrder.getStyleClass().add("text_size_13");

        return paneOrder;
    }

    /**
     * Sets click_finish_order before the popup check, so the next clickBlocOrder call is skipped
     * whether or not the popup is open. With no popup open, it removes the order locally, updates
     * the current tab's badge with the new list size, and sends "finished" for every line on a new
     * thread. In the history tab no badge changes.
     */
    private void setFinishedOrder(OrderInfo order) {

        click_finish_order = true;

        if (!open_popUp) {

            OrderInfo order_updated = (OrderInfo) order.clone();

            loadLocal(order, "finished");

            if (type_orders.equals("pending")) {
                setTextButton(btn_orders, "Commande en cours", orders.size());
            } else if (type_orders.equals("orders_later")) {
                setTextButton(btn_later, "Au SIGNAL", orders.size());
            }

            new Thread(() -> {

                for (LineOrder line : order_updated.getLineOrderCollection()) {
                    String status = "finished";
                    lineService.changeStatusLine(line, status, null, true);
                }

            }).start();
        }
    }

    /**
     * A raw EventHandler: the source is cast to Button, and only a button with an "order" property
     * triggers setFinishedOrder.
     */
    private EventHandler mEventHandlerfinishOrderAction = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {

            Button mButtonSource = (Button) event.getSource();

            if (mButtonSource != null && mButtonSource.getProperties().get("order") != null) {

                setFinishedOrder((OrderInfo) mButtonSource.getProperties().get("order"));

            }
        }
    };

    /**
     * Estimates the number of wrapped lines by measuring the text with an unattached Text node,
     * which uses its default font rather than the label's style. It divides that width by the bloc
     * width and rounds up. For example, a measured width of 500 on a 300-pixel bloc gives
     * ceil(1.67) = 2 lines, or 80 pixels when height_element is 40.
     */
    private GridPane getPaneComment(String comment) {

        double width_pane = width_bloc;

        GridPane paneComment = new GridPane();

        Text mTextComment = new Text("Commentaire : " + comment);

        double width_text = mTextComment.getBoundsInLocal().getWidth();

        double ratio_width = width_text / width_pane;

        int number_lines = (int) Math.ceil(ratio_width);

        Label label_comment = new Label("Commentaire :" + comment);
        label_comment.setWrapText(true);

        label_comment.setPrefHeight(height_element * number_lines);
        label_comment.setPrefWidth(width_pane);

        label_comment.getStyleClass().add("text_size_12");

        paneComment.add(label_comment, 0, 0);

        paneComment.setPrefWidth(width_pane);
        paneComment.setPrefHeight(height_element * number_lines);

        return paneComment;
    }


    /**
     * Builds a 50-pixel header: the order number in 25% of the width, the optional planned time in
     * 40%, and the elapsed time in 35%.
     */
    private GridPane getPaneHeader(OrderInfo order, boolean add_background_num_order) {

        GridPane pane_header = new GridPane();
        pane_header.setPrefHeight(50);
        pane_header.setPrefWidth(width_bloc);

        // The planned time is shown only when a delivery date exists and is later than the
        // creation time.
        boolean show_delivered_date = order.getDelivery_date() != null && order.getDelivery_date().after(order.getCreated());

        long time_order = order.getCreated().getTime();

        Date date_now = null;

        // Closed orders count up to one hour before closedAt; all other orders count up to now, so
        // their label grows on each rebuild.
        if (order.getStatus().equals("closed") && order.getClosedAt() != null)
            date_now = getDateClosed(order.getClosedAt());
        else
            date_now = new Date();

        // The result is shown with a "min" suffix.
        int time_elapsed = Utils.getTimeElapsed(time_order, date_now);

        String num_order = order.getNumOrder(appConfig.isAddHourToNumberOrder(), false);

        Label label_num = new Label("#" + num_order);
        Label label_time = new Label(time_elapsed + "min");
        GridPane pane_top_right = new GridPane();
        pane_top_right.setAlignment(Pos.CENTER_RIGHT);

        label_num.getStyleClass().add("text_size_20");
        label_time.getStyleClass().add("text_size_20");
        label_time.getStyleClass().add("text_white");

        label_num.setPrefHeight(pane_header.getPrefHeight());
        pane_top_right.setPrefHeight(pane_header.getPrefHeight());

        label_num.setPrefWidth(pane_header.getPrefWidth() * 0.25);
        pane_top_right.setPrefWidth(pane_header.getPrefWidth() * 0.35);

        label_time.setPrefWidth(pane_top_right.getPrefWidth());
        label_time.setPrefHeight(pane_top_right.getPrefHeight());
        label_time.setAlignment(Pos.CENTER);

        // Four bands choose the elapsed-time background: below 8, 8 to 11, 12 to 29, and 30 or
        // more; for example, 12 falls in the third band.
        if (time_elapsed < 8)
            label_time.getStyleClass().add("bg_6ab04c");
        if (time_elapsed >= 8 && time_elapsed < 12)
            label_time.getStyleClass().add("bg_f9ca24");
        if (time_elapsed >= 12 && time_elapsed < 30)
            label_time.getStyleClass().add("bg_f0932b");
        if (time_elapsed >= 30)
            label_time.getStyleClass().add("bg_eb4d4b");

        pane_top_right.add(label_time, 0, 0);

        Label label_delivered = new Label();
        label_delivered.setPrefWidth(pane_header.getPrefWidth() * 0.4);
        label_delivered.setPrefHeight(pane_header.getPrefHeight());

        if (show_delivered_date) {

            label_delivered.setText("Prévue à " + Utils.timeFormatter.format(order.getDelivery_date()));
            label_delivered.setAlignment(Pos.CENTER);
            label_delivered.setTextAlignment(TextAlignment.CENTER);
            label_delivered.getStyleClass().add("text_size_14");

        }

        // Set when any line is shown on more than one screen.
        if (add_background_num_order)
            label_num.getStyleClass().add("bg_red_f44646");

        pane_header.add(label_num, 0, 0);
        pane_header.add(label_delivered, 1, 0);
        pane_header.add(pane_top_right, 2, 0);


        return pane_header;
    }
}
