/*
 * Drives a kitchen production screen that shows the products to prepare as tiles, paged across a
 * grid. init loads icons, services and screen settings, starts a periodic garbage-collection
 * timer, then calls loadOrders, which fetches products on the JavaFX thread and hands them to
 * buildPanes. buildPanes turns each product into a PaneProduct and sets the first top product
 * aside as a large tile. addPaneOrder splits the other tiles into pages, which next and previous
 * flip through. In clickable mode, clicks move a product from pending to in preparation to
 * finished, saving each change and, if a printer was reachable at startup, printing kitchen
 * labels.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.components.PaneProduct;
import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.Product;
import fr.brivevio.kitchen.services.LineService;
import fr.brivevio.kitchen.services.OrderService;
import fr.brivevio.kitchen.utils.KitchenConstants;
import fr.brivevio.kitchen.utils.LineView;
import fr.brivevio.kitchen.utils.PrinterUtils;
import fr.brivevio.kitchen.utils.Utils;
import fr.brivevio.sentry.LogToFile;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

public class Fabrication3Controller extends AbstractController {

    @FXML Button btn_exit;
    @FXML Button btn_setting;
    @FXML GridPane orders_pane;
    @FXML Button btn_previous;
    @FXML Button btn_next;
    @FXML GridPane btns_pane;

    private OrderService orderService;
    private LineService lineService;
    private List<LineView> lines;
    private LineView currentLine;
    private List<LineOrder> linesOrder;
    private List<Item> items;
    private Scene scene;
    private int number_click = 0;
    private int INDEX_SELECTED = -1;
    private String type_orders;
    private Date time_refresh_time_order;
    @FXML GridPane second_pane;
    private boolean preloading = true;
    private Date dateCurrent;
    @FXML Label label_date;
    @FXML GridPane pane_date;
    public static final SimpleDateFormat formatterDayMonthYear = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Product tiles other than the top tile, in display order; addPaneOrder reads them by index to
     * fill pages, and the click handler removes finished ones.
     */
    private List<GridPane> bloc_orders;
    /**
     * One GridPane per page, rebuilt by addPaneOrder; page indexes into this list.
     */
    private List<GridPane> paneOrders;
    private int page = 0;
    private GridPane[] ordersPanes;
    private int number_column = 4;
    /**
     * Rows per page: each page holds this many row panes, and the top tile spans all of them.
     */
    private int number_row = 4;
    private List<Product> products;
    private double height_element = 45;
    private double height_element_item = 35;
    private double height_bloc_order;
    private int max_length_product = 30;
    private int max_length_supplement = 30;
    private boolean open_popUp = false;
    /**
     * Width already used in each row of the page being built, keyed by row index; addPaneOrder
     * recreates it for every page.
     */
    private HashMap<Integer,Double> list_width_panes;
    private Image image_star;
    /**
     * State strings compared with Product.getState(); a product goes from pending to in
     * preparation to finished.
     */
    private String IN_PREPARATION = "in preparation";
    private String PENDING = "pending";
    private String FINISHED = "finished";
    private Image image_ingredient_selected;
    /**
     * Set once in init from a connectivity check of the configured printer address, so labels are
     * printed only if the printer answered at that moment.
     */
    private boolean printer_valid;
    KitchenConstants.SCREEN_TYPE screenMode;

    private double height_screen = Utils.getSize().getHeight();
    private double width_screen = Utils.getSize().getWidth();
    /**
     * Large tile shown in the first column of page one only; null when no product is flagged top
     * or once it is finished.
     */
    private GridPane topProduct;
    private boolean first_load = true;
    private Timer m_timer;

    @Override
    public void init(){
        try{
            list_width_panes = new HashMap<>();
            items = new ArrayList<>();
            bloc_orders = new ArrayList<>();
            paneOrders = new ArrayList<>();
            linesOrder  = new ArrayList<>();
            items = new ArrayList<>();
            refProducts = new HashMap<>();
            refOptions = new HashMap<>();
            image_star = new Image(getClass().getResourceAsStream("/images/image_star.png"));
            appConfig.getScreenTitle();

            orderService = OrderService.getInstance();
            lineService = new LineService();
            getScreen();

            type_orders = "pending";
            dateCurrent = new Date();

            Image image_exit = new Image(getClass().getResourceAsStream("/images/btn_off.png"));
            btn_exit.setGraphic(new ImageView(image_exit));
            Image image_setting = new Image(getClass().getResourceAsStream("/images/setting.png"));
            btn_setting.setGraphic(new ImageView(image_setting));

            Image imageNext = new Image(getClass().getResourceAsStream("/images/1rightarrow.png"));
            Image imagePrevious = new Image(getClass().getResourceAsStream("/images/1leftarrow.png"));
            image_ingredient_selected = new Image(getClass().getResourceAsStream("/images/ingredient_selected.png"));
            btn_previous.setGraphic(new ImageView(imagePrevious));
            btn_next.setGraphic(new ImageView(imageNext));
            // The printer is checked before loading, because the click handler reads printer_valid
            // to decide whether to print.
            this.printer_valid = Utils.isPrinterConnected(appConfig.getPrinterIpAdress());
            screenMode = appConfig.getScreenType();

            // Every period the task moves onto the JavaFX thread with Platform.runLater and calls
            // forceGarbageCollector; the delay of 0 makes the first run immediate, and the period
            // is in milliseconds as scheduleAtFixedRate expects.
            m_timer = new Timer();
            m_timer.scheduleAtFixedRate(new TimerTask() {
                                            @Override
                                            public void run() {
                                                Platform.runLater(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Date now = new Date();
                                                        System.out.println("+++++++++ now : "+now);
                                                        System.out.println("++++++++++ garbage collector 1");
                                                        forceGarbageCollector();
                                                    }
                                                });
                                            }
                                        },
                0, Utils.TIME_RELOAD*60*10);
            // Loading comes last, after the services, screenMode and printer_valid are set,
            // because loadOrders and the tile handlers read them.
            loadOrders();
            initTimerOrders();
        }
        catch (Exception ex){
            // A failure is only logged; the setup steps after the failing one do not run.
            LogToFile.log("severe", ex.getMessage(), ex);
        }
    }

    /**
     * Fetches the current products and rebuilds the pages. The new thread only posts the work back
     * with Platform.runLater, so both the fetch and the UI rebuild run on the JavaFX thread;
     * currentLine is cleared and lastUpdated takes the service's last update time first.
     */
    @Override
    public void loadOrders() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        lastUpdated = orderService.lastUpdateAt();
                        currentLine = null;

                        // The filter flag is true when the config asks to filter by validity or
                        // when the screen is in non-clickable production mode; the configured
                        // maximum product count is passed along.
                        products = orderService.getProductsOrders(type_orders, dateCurrent,
                                appConfig.isIngredientIncluded(), true, appConfig.isFilterByValid() ||
                                        screenMode == KitchenConstants.SCREEN_TYPE.NO_CLICKABLE_PRODUCTION,
                                appConfig.getMaxProduct());
                        buildPanes();
                    }
                });
            }
        }).start();
    }

    /**
     * System.exit also ends the non-daemon Timer thread started in init, which would otherwise
     * keep the JVM running.
     */
    @Override
    public void exit() {
        System.exit(0);
    }

    /**
     * Shows the following page if there is one and does nothing on the last page; the page
     * replaces whatever orders_pane held.
     */
    public void next(){
        if(page < paneOrders.size()-1){
            page++;
            orders_pane.getChildren().clear();
            orders_pane.add(paneOrders.get(page),0,0);
        }
    }

    /**
     * Mirror of next; stops at page 0.
     */
    public void previous(){
        if(page > 0){
            page--;
            orders_pane.getChildren().clear();
            orders_pane.add(paneOrders.get(page),0,0);
        }
    }

    /**
     * Rebuilds all tiles from products. Only the first product flagged top while topProduct is
     * still null gets the large size and the top flag; any later flagged product is sized as a
     * normal tile. On a 1920x1080 screen the top tile is 950.5 wide and 972 high, and a normal
     * tile is 475.25 wide and 243 high. A null product list gives no tiles, and addPaneOrder then
     * clears the grid.
     */
    private void buildPanes(){
        topProduct = null;
        bloc_orders.clear();
        if(products!= null){
            for(Product product : products) {
                PaneProduct paneProduct = new PaneProduct()
                        .product(product)
                        .height(getHeightBloc(product.isTop_product() && topProduct == null))
                        .width(getWidthBloc(product.isTop_product() && topProduct == null))
                        .appConfig(appConfig)
                        .top_product(product.isTop_product() && topProduct == null)
                        .refProducts(refProducts)
                        .refOptions(refOptions)
                        .image_star(image_star)
                        .image_ingredient_selected(image_ingredient_selected)
                        .build();
                height_bloc_order += paneProduct.getPrefHeight();
                if(product.isTop_product() && topProduct == null){
                    topProduct = paneProduct;
                }
                else {
                    bloc_orders.add(paneProduct);
                }
                // Click handling is attached only in clickable production mode; in other modes the
                // tiles are display-only.
                if(screenMode == KitchenConstants.SCREEN_TYPE.CLICKABLE_PRODUCTION)
                    paneProduct.setOnMouseClicked(mEventHandlerProduct);
            }
        }
        addPaneOrder();
    }

    /**
     * Moves a clicked product to its next state. JavaFX reports a double click as a click with
     * count 1 followed by one with count 2, so double-clicking a pending tile first marks it in
     * preparation and then finishes it. updatedAt is stamped on every click, even one that changes
     * no state.
     */
    private EventHandler mEventHandlerProduct = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            PaneProduct paneSource = (PaneProduct) event.getSource();
            if(paneSource != null){
                Date updateAt = new Date();
                Product product = paneSource.getProduct();
                product.setUpdatedAt(updateAt);
                if(event.getClickCount() == 1 && product.getState() != null && product.getState().equals(PENDING)) {
                    paneSource.getStyleClass().add("bg_yellow");
                    product.setState(IN_PREPARATION);
                    // The new state goes to every line and item the product groups, with the same
                    // timestamp as the product.
                    lineService.validProducts(product.getLines(), product.getItems(), IN_PREPARATION, updateAt);
                }
                if(event.getClickCount() == 2 && product.getState() != null && product.getState().equals(IN_PREPARATION)) {
                    lineService.validProducts(product.getLines(), product.getItems(), FINISHED, updateAt);
                    // The finished tile leaves both lists before addPaneOrder rebuilds the pages.
                    // The top tile was never in bloc_orders, so clearing topProduct is what takes
                    // it off screen.
                    products.remove(product);
                    if(product.isTop_product())
                        topProduct = null;
                    bloc_orders.remove(paneSource);
                    product.setState(FINISHED);
                    addPaneOrder();
                    if(printer_valid){
                        // Printing runs on its own single-thread executor so the JavaFX thread is
                        // not blocked; shutdown lets the queued task finish and then frees the
                        // thread.
                        ExecutorService exec = Executors.newSingleThreadExecutor();
                        exec.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // One label per order line and one per item; entries with no
                                    // order attached are skipped.
                                    for (LineOrder line : product.getLines()){
                                        OrderInfo order = line.getIdOrder();
                                        if(order != null){
                                            printLabel(line, order.getBipper(), order.getType(), order.getNumOrder(appConfig.isAddHourToNumberOrder()));
                                        }
                                    }
                                    for(Item item : product.getItems()){
                                        if(item.getIdLine()!= null && item.getIdLine().getIdOrder() != null){
                                            OrderInfo order = item.getIdLine().getIdOrder();
                                            printLabel(item, order.getBipper(), order.getType(), order.getNumOrder(appConfig.isAddHourToNumberOrder()));
                                        }
                                    }
                                } catch (IOException ex) {
                                    LogToFile.log("severe", ex.getMessage(), ex);
                                }
                            }
                        });
                        exec.shutdown();
                    }
                }
            }
        }
    };

    /**
     * Splits bloc_orders into pages. Each page is a GridPane with number_row row panes in one
     * column; on the first page only, the top tile comes before them in column 0 and spans all
     * rows. Rows fill left to right, and filling moves to the next row when the next tile is wider
     * than the row's remaining width. Example on a 1920-wide screen: with no top tile, rows are
     * 1910 wide and four 475.25 tiles fit, so a page holds 16; beside a top tile, rows are 960
     * wide and hold two.
     */
    private void addPaneOrder(){
        paneOrders.clear();
        btns_pane.getChildren().clear();
        int init_size_panes = 0;
        boolean add_top_product = false;
        System.out.println("+++++++++++ topProduct : "+topProduct);
        // With no tiles at all, no page is built, orders_pane is left empty and the paging buttons
        // stay hidden.
        if(bloc_orders.size() > 0 || topProduct != null){
            do {
                int h = 0;
                GridPane gridPaneOrder = new GridPane();
                gridPaneOrder.setVgap(5);
                gridPaneOrder.setHgap(5);
                GridPane[] ordersPanes = new GridPane[number_row];
                list_width_panes = new HashMap<>();
                height_element = 40;
                int column_ordersPanes = 0;
                // add_top_product is false only while the first page is built, so the top tile
                // appears once.
                if (!add_top_product && topProduct != null) {
                    System.out.println("+++++++++ topProduct width : "+topProduct.getPrefWidth());
                    System.out.println("+++++++ topProduct height :  "+topProduct.getPrefHeight());
                    System.out.println("++++++++++++++++ add_top_product : ");
                    gridPaneOrder.add(topProduct, 0, column_ordersPanes++, 1, number_row);
                }
                System.out.println("++++++++ column_ordersPanes : "+column_ordersPanes);
                for (int j=0; j<number_row; j++) {
                    ordersPanes[j] = new GridPane();
                    ordersPanes[j].setAlignment(Pos.CENTER_LEFT);
                    ordersPanes[j].setPrefHeight(getHeightBloc(false));
                    // Rows next to the top tile get half the screen width; rows on later pages, or
                    // on any page when there is no top tile, get the full width less 10.
                    ordersPanes[j].setPrefWidth(!add_top_product && topProduct != null ? width_screen * 0.5 : width_screen - 10 );
                    System.out.println("+++++++++ ordersPanes[j] width : "+ordersPanes[j].getPrefWidth());
                    System.out.println("+++++++ ordersPanes[j] height :  "+ordersPanes[j].getPrefHeight());
                    list_width_panes.put(j, 0.0);
                    gridPaneOrder.add(ordersPanes[j], column_ordersPanes, j, 1, 1);
                    ordersPanes[j].setVgap(3);
                    ordersPanes[j].setHgap(3);
                }
                add_top_product = true;
                int i = init_size_panes;
                h = 0;
                // fill rows left to right, moving to the next row when the next bloc no longer fits
                for (; i < bloc_orders.size() && h < number_row; i++) {
                    int number_node = ordersPanes[h].getChildren().size();
                    ordersPanes[h].add(bloc_orders.get(i), number_node, 0);
                    list_width_panes.replace(h, list_width_panes.get(h) + bloc_orders.get(i).getPrefWidth());
                    if (i < bloc_orders.size() - 1) {
                        double width_test = ordersPanes[h].getPrefWidth() - list_width_panes.get(h);
                        if (bloc_orders.get(i + 1).getPrefWidth() > width_test) {
                            h++;
                        }
                    }
                }
                // The next page starts at the first tile not yet placed; the loop ends once every
                // tile is placed, and a top tile with no other tiles still makes one page.
                init_size_panes = i;
                paneOrders.add(gridPaneOrder);
            }
            while (init_size_panes < bloc_orders.size());
        }
        orders_pane.getChildren().clear();
        if(paneOrders.size() > 0){
            // After tiles are removed the current page may no longer exist, so the view falls back
            // to page 0.
            if(page >= paneOrders.size()){
                page = 0;
            }
            orders_pane.add(paneOrders.get(page), 0, 0);
            // The paging buttons are added only when there are at least two pages; btns_pane was
            // cleared above, so a single page shows none.
            if(paneOrders.size() > 1){
                btns_pane.add(btn_previous, 0, 0);
                btns_pane.add(btn_next, 1, 0);
            }
        }
    }

    /**
     * A top tile takes 90% of the screen height; normal tiles and row panes take a quarter of
     * that, so four rows fill the same 90%.
     */
    private double getHeightBloc(boolean is_top_product){
        return is_top_product ? height_screen * 0.90 : (height_screen * 0.90)*0.25;
    }

    /**
     * Widths start from the screen width less 19: half of it for a top tile, a quarter for a
     * normal tile.
     */
    private double getWidthBloc(boolean is_top_product){
        return is_top_product ?  (width_screen-19) * 0.5 : (width_screen-19) * 0.25;
    }

    /**
     * Prints one kitchen label for an order line; an IOException is logged here and not passed on,
     * so the print loop moves on to the next entry.
     */
    private void printLabel(LineOrder line, int bipper, String typeOrder, String num_order) throws IOException {
        PrinterUtils printer = new PrinterUtils();
        try {
            printer.printLabelKitchen(line, bipper, typeOrder, num_order);
        } catch (IOException ex) {
            LogToFile.log("severe", ex.getMessage(), ex);
        }
    }

    /**
     * Same as the line version, for a single item.
     */
    private void printLabel(Item item, int bipper, String typeOrder, String num_order) throws IOException {
        PrinterUtils printer = new PrinterUtils();
        try {
            printer.printLabelKitchen(item, bipper, typeOrder, num_order);
        } catch (IOException ex) {
            LogToFile.log("severe", ex.getMessage(), ex);
        }
    }
}
