/*
 * Shows a kitchen screen of order lines in a JavaFX table, with three modes: pending lines, lines
 * held for later, and finished lines browsed by day. init sets up the columns, custom cell and row
 * factories, icons and a repeating timer, then calls loadOrders. loadOrders asks OrderService for
 * lines in the current mode and refreshes the counts on the two tab buttons. A double-click or
 * Enter on a pending line runs changeLineStatus, which drops the line's rows at once, marks it
 * finished and prints a label on a worker thread, then reloads. type_orders and dateCurrent pick
 * what is loaded, and nodesTime links line ids to the time texts that the timer rewrites.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.services.LineService;
import fr.brivevio.kitchen.services.OrderService;
import fr.brivevio.kitchen.utils.LineView;
import fr.brivevio.kitchen.utils.PrinterUtils;
import fr.brivevio.kitchen.utils.Utils;
import fr.brivevio.sentry.LogToFile;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.util.Callback;

public class FabricationController2 extends AbstractController {

    @FXML
    private TableView tableOrders;

    @FXML
    private TableColumn num_order;

    @FXML
    private TableColumn quantity_line;

    @FXML
    private TableColumn name_line;

    @FXML
    private TableColumn supplements;

    @FXML
    private TableColumn type_order;

    @FXML
    Button btn_exit;

    @FXML
    Button btn_setting;

    @FXML
    Label name_screen;

    @FXML
    Button btn_orders;

    @FXML
    Button btn_later;

    @FXML
    Button btn_hitorique;

    /**
     * Shared service instance from OrderService.getInstance(); every query and count goes through
     * it.
     */
    private OrderService orderService;

    private LineService lineService;

    /**
     * Rows now shown, in table order. loadOrders replaces this list and changeLineStatus removes
     * rows from it. The key handler indexes it with the table's selected index, so it must stay in
     * step with data.
     */
    private List<LineView> lines;

    /**
     * Line that the next changeLineStatus acts on. Each load resets it to null, then to the first
     * row if there is one. Clicks and arrow keys move it.
     */
    private LineView currentLine;

    /**
     * Searched by getLine; init starts it as an empty list.
     */
    private List<LineOrder> linesOrder;

    /**
     * Searched by getItem; init starts it as an empty list.
     */
    private List<Item> items;

    private Scene scene;

    private int number_click = 0;

    /**
     * The row factory skips the status background for the line whose id equals this value; it
     * starts at -1.
     */
    private int INDEX_SELECTED = -1;

    /**
     * Current mode: "pending", "orders_later" or "orders_finished". It picks the query in
     * loadOrders, lets only pending lines change status, and limits timer updates to pending mode.
     */
    private String type_orders;

    private Date time_click;

    private Date time_refresh_time_order;

    @FXML
    GridPane second_pane;

    /**
     * When true, loadOrders first swaps the table for a loading label. Tab switches and date moves
     * set it true; a reload after a status change sets it false so the table is not blanked.
     */
    private boolean preloading = true;

    /**
     * Day passed to every line query; only increase and decrease move it, one day at a time.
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

    private Image image_take_away;

    private Image image_delivery;

    private Image image_at_spot;
    
    private Image image_ingredient_selected;

    /**
     * Day-month-year pattern with hyphens, two-digit day and month and four-digit year;
     * setDateCurrent is its only user here.
     */
    public static final SimpleDateFormat formatterDayMonthYear = new SimpleDateFormat("dd-MM-yyyy");

    private boolean click_line = true;

    /**
     * Observable copy of lines bound to the table. Removing from lines alone would not update the
     * view, so changeLineStatus edits both.
     */
    private ObservableList<LineView> data;

    /**
     * Printer reachability, checked once in init. If it is false and the config does not allow
     * validating without printing, changeLineStatus only records a print warning.
     */
    private boolean printer_valid;

    private boolean first_load = true;

    /**
     * Line id mapped to every Text node the number column created for its elapsed time. One id can
     * collect several nodes as cells re-render. loadOrders clears the map and reloadTimes rewrites
     * the texts.
     */
    private LinkedHashMap<Integer, List<javafx.scene.text.Text>> nodesTime;

    /**
     * Mode name for the pending tab, also matched as a line status value in the row factory.
     */
    private final String PENDING = "pending";

    /**
     * Builds the screen once: services, tab styles, column bindings, icons, cell factories, the
     * printer check, the refresh timer and the first load. Everything sits in one try, so a
     * failure at any step is logged and every later step is skipped, which can leave the timer or
     * the first load unstarted.
     */
    @Override
    public void init() {
        try {
            refOptions = new HashMap<>();
            linesOrder = new ArrayList<>();
            items = new ArrayList<>();
            linesOrder = new ArrayList<>();
            items = new ArrayList<>();
            nodesTime = new LinkedHashMap<>();
            // refOptions is an inherited field. It is handed to every getLinesOrders call, so it
            // must exist before the first load.
            orderService = OrderService.getInstance();
            lineService = new LineService();
            getScreen();
            // Starts in pending mode for today, with the pending tab highlighted and the date pane
            // hidden; the same settings that loadOrderPending applies.
            type_orders = PENDING;
            dateCurrent = new Date();
            setDateCurrent();
            selectButton(btn_orders);
            deselectButton(btn_later);
            deselectButton(btn_hitorique);
            pane_date.setVisible(false);
            // PropertyValueFactory reads each value from LineView by property name, so these
            // strings must match the accessors, for example getNum_order_source.
            num_order.setCellValueFactory(new PropertyValueFactory<>("num_order_source"));
            quantity_line.setCellValueFactory(new PropertyValueFactory<>("quantity"));
            name_line.setCellValueFactory(new PropertyValueFactory<>("name"));
            supplements.setCellValueFactory(new PropertyValueFactory<>("supplements"));
            type_order.setCellValueFactory(new PropertyValueFactory<>("type_order"));
            Image image_exit = new Image(getClass().getResourceAsStream("/images/btn_off.png"));
            btn_exit.setGraphic(new ImageView(image_exit));
            Image image_setting = new Image(getClass().getResourceAsStream("/images/setting.png"));
            btn_setting.setGraphic(new ImageView(image_setting));
            Image imageNext = new Image(getClass().getResourceAsStream("/images/1rightarrow.png"));
            Image imagePrevious = new Image(getClass().getResourceAsStream("/images/1leftarrow.png"));
            button_date_previous.setGraphic(new ImageView(imagePrevious));
            button_date_next.setGraphic(new ImageView(imageNext));
            // Order-type icons are loaded once at 50x50, without keeping the ratio and without
            // smoothing, and every type cell shares them.
            image_take_away = new Image(getClass().getResource("/images/take_away_suppements.png").toURI().toString(), 50, 50, false, false);
            image_at_spot = new Image(getClass().getResource("/images/at_spot.png").toURI().toString(), 50, 50, false, false);
            image_delivery = new Image(getClass().getResource("/images/food_delivery.png").toURI().toString(), 50, 50, false, false);
            image_ingredient_selected = new Image(getClass().getResourceAsStream("/images/ingredient_selected.png"));
            // Cell and row factories must be set before the first load fills the table.
            createView();
            tableOrders.setPlaceholder(new Label("Aucune commande"));
            printer_valid = Utils.isPrinterConnected(appConfig.getPrinterIpAdress());
            // The timer runs on its own thread, so its work is posted to the FX thread with
            // runLater because it edits live Text nodes. The first run has no delay, then it
            // repeats every Utils.TIME_RELOAD * 60 milliseconds.
            Timer m_timer_orders = new Timer();
            m_timer_orders.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    Platform.runLater(new Runnable() {
                        public void run() {
                            Date now = new Date();
                            System.out.println("+++++++++ now : " + now);
                            reloadTimes();
                            // A garbage collection is forced on any tick whose clock minute is a
                            // multiple of 10, such as minute 30. If the period is shorter than a
                            // minute, several ticks can land in the same minute and each one
                            // triggers it.
                            if (now.getMinutes() % 10 == 0) {
                                System.out.println("++++++++++ garbage collector 1");
                                forceGarbageCollector();
                            }
                        }
                    });
                }
            }, 0, Utils.TIME_RELOAD * 60);
            // The first load comes after the factories and images exist, and before the
            // status-change timer starts.
            loadOrders();
            initTimerOrders();
        } catch (Exception ex) {
            LogToFile.log("severe", ex.getMessage(), ex);
        }
    }

    /**
     * Reloads the table for the current mode and date, and refreshes the counts on the pending and
     * later buttons. It can be called from any thread, because all UI work is posted with
     * runLater.
     */
    @Override
    public void loadOrders() {
        // Runnables posted with runLater run in order. This placeholder is posted before the
        // worker thread posts the data runnable, so the loading label always appears first.
        if (preloading) {
            Platform.runLater(new Runnable() {
                public void run() {
                    tableOrders.getItems().clear();
                    Label label_message = new Label("Chargement des donnes ...");
                    label_message.setAlignment(Pos.CENTER);
                    label_message.getStyleClass().add("text_size_16");
                    label_message.setPrefHeight(second_pane.getPrefHeight());
                    label_message.setPrefWidth(second_pane.getPrefWidth());
                    second_pane.getChildren().clear();
                    second_pane.add(label_message, 0, 0);
                }
            });
        }
        // The new thread only posts a runnable back, so the service queries below run on the FX
        // application thread, not on this thread.
        new Thread(new Runnable() {
            public void run() {
                Platform.runLater(new Runnable() {
                    public void run() {
                        lastUpdated = orderService.lastUpdateAt();
                        click_line = true;
                        currentLine = null;
                        // Text nodes from the old rows are dropped; cells register new ones as the
                        // new rows render.
                        nodesTime.clear();
                        // Both counts are fetched whatever the current mode, because both buttons
                        // show a count. For example, three pending orders give "COMMANDE EN COURS"
                        // plus a red "(3)".
                        List<OrderInfo> orders_pending = orderService.getOrders(PENDING, null, appConfig.isIngredientIncluded(), false, true);
                        System.out.println("++++++++++ orders_pending size : " + orders_pending.size());
                        List<OrderInfo> orders_later = orderService.getOrders("orders_later", null, appConfig.isIngredientIncluded(), false, true);
                        setTextButton(btn_orders, "COMMANDE EN COURS", orders_pending.size());
                        setTextButton(btn_later, "AU SIGNAL", orders_later.size());
                        lines = orderService.getLinesOrders(type_orders, dateCurrent, appConfig.isIngredientIncluded(), refOptions, appConfig, image_ingredient_selected);
                        data = FXCollections.observableArrayList(lines);
                        tableOrders.getItems().clear();
                        tableOrders.setItems(data);
                        // Selecting the first row lets Enter or the numpad keys act at once. An
                        // empty result leaves currentLine null, so changeLineStatus returns
                        // without doing anything.
                        if (lines.size() > 0) {
                            tableOrders.getSelectionModel().select(0);
                            currentLine = lines.get(0);
                        }
                        // Puts the table back in the pane in place of the loading label, if one
                        // was shown.
                        second_pane.getChildren().clear();
                        second_pane.add(tableOrders, 0, 0);
                    }
                });
            }
        }).start();
    }

    /**
     * Installs the custom cells for all five columns, the row styling, the row click handler and
     * the keyboard handler. Cells are reused as the table scrolls, so each updateItem rebuilds its
     * graphic or clears it, and any style it sets must be reset on empty cells.
     */
    private void createView() {
        // Order-number cell: the value's last character is a flag, and the rest is the order
        // number. Under the number it shows the line's hour_order text, and it adds a warning icon
        // when the flag is "1". For example, "A121" shows "A12" with the icon. A one-character
        // value such as "1" shows no number, only the icon.
        Callback<TableColumn<LineView, String>, TableCell<LineView, String>> cellNumFactory
                = new Callback<TableColumn<LineView, String>, TableCell<LineView, String>>() {
                    @Override
                    public TableCell call(final TableColumn<LineView, String> param) {
                        final TableCell<LineView, String> cell = new TableCell<LineView, String>() {
                            @Override
                            public void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);
                                LineView lineView = super.getTableRow().getItem();
                                if (item != null && !empty) {
                                    String item_display = "";
                                    String item_print = item;
                                    Text text_num_order = new Text();
                                    // The last character of the value is the print warning flag
                                    if (item.length() > 1) {
                                        text_num_order.setText(item.substring(0, item.length() - 1));
                                        text_num_order.wrappingWidthProperty().bind(getTableColumn().widthProperty().subtract(35));
                                        text_num_order.setStyle("-fx-padding: 5px 30px 5px 5px;-fx-text-alignment:center;");
                                        item_print = item.substring(item.length() - 1, item.length());
                                    }
                                    boolean print_warning = item_print.equals("1");
                                    // This text starts as hour_order. It is registered below so
                                    // reloadTimes can later replace it with the elapsed time.
                                    item_display = (lineView != null) ? lineView.getHour_order() : "";
                                    Text text = new Text(item_display);
                                    text.setStyle("-fx-padding: 5px 30px 5px 5px;-fx-text-alignment:center;");
                                    text.wrappingWidthProperty().bind(getTableColumn().widthProperty().subtract(35));
                                    // Every render adds a fresh node to the line's list; the list
                                    // is only emptied by the next loadOrders.
                                    if (lineView != null) {
                                        if (nodesTime.get(lineView.getId()) == null) {
                                            nodesTime.put(lineView.getId(), new ArrayList<>());
                                        }
                                        nodesTime.get(lineView.getId()).add(text);
                                    }
                                    GridPane paneNumOrder = new GridPane();
                                    paneNumOrder.setAlignment(Pos.CENTER);
                                    paneNumOrder.add(text_num_order, 0, 0);
                                    paneNumOrder.add(text, 0, 1);
                                    if (print_warning) {
                                        try {
                                            // The warning icon is loaded again at 30x30 on each
                                            // render that needs it.
                                            Image img_logo = new Image(getClass().getResource("/images/warning_print.png").toURI().toString(), 30, 30, false, false);
                                            Label label_print = new Label();
                                            label_print.setGraphic(new ImageView(img_logo));
                                            GridPane pane = new GridPane();
                                            pane.setAlignment(Pos.CENTER);
                                            pane.add(paneNumOrder, 0, 0);
                                            pane.add(label_print, 1, 0);
                                            setGraphic(pane);
                                        } catch (URISyntaxException ex) {
                                            LogToFile.log("severe", ex.getMessage(), ex);
                                        }
                                    } else {
                                        setGraphic(paneNumOrder);
                                    }
                                } else {
                                    setGraphic(null);
                                }
                            }
                        };
                        return cell;
                    }
                };
        // Order-type cell: each known label gets its own background color, display text and, for
        // dine-in, take-away and in-delivery, an icon. With an icon the cell is 30 + 50 = 80 high,
        // without one it is 30. The "SHOW" variants render like their base labels, and unknown
        // labels get blue with empty text.
        Callback<TableColumn<LineView, String>, TableCell<LineView, String>> cellFactory
                = new Callback<TableColumn<LineView, String>, TableCell<LineView, String>>() {
                    @Override
                    public TableCell call(final TableColumn<LineView, String> param) {
                        final TableCell<LineView, String> cell = new TableCell<LineView, String>() {
                            @Override
                            public void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);
                                if (item != null && !empty) {
                                    Label text = new Label();
                                    GridPane pane = new GridPane();
                                    // Width is 12% of the size returned by Utils.getSize(), not
                                    // the column width.
                                    pane.setPrefWidth(Utils.getSize().getWidth() * 0.12);
                                    pane.setAlignment(Pos.CENTER);
                                    Label label_image = new Label();
                                    label_image.setPrefWidth(pane.getPrefWidth());
                                    text.setPrefWidth(pane.getPrefWidth());
                                    label_image.setAlignment(Pos.CENTER);
                                    text.setAlignment(Pos.CENTER);
                                    double height = 30;
                                    switch (item) {
                                        case "SUR PLACE":
                                            setStyle("-fx-background-color: #0abde3;-fx-text-fill: white;");
                                            text.setText("SUR PLACE");
                                            label_image.setGraphic(new ImageView(image_at_spot));
                                            pane.add(text, 0, 0);
                                            pane.add(label_image, 0, 1);
                                            height += 50;
                                            break;
                                        case "SUR PLACE SHOW":
                                            setStyle("-fx-background-color: #0abde3;-fx-text-fill: white;");
                                            text.setText("SUR PLACE");
                                            label_image.setGraphic(new ImageView(image_at_spot));
                                            pane.add(text, 0, 0);
                                            pane.add(label_image, 0, 1);
                                            height += 50;
                                            break;
                                        case "A EMPORTER":
                                            setStyle("-fx-background-color: #c4884b;-fx-text-fill: white;");
                                            text.setText("A EMPORTER");
                                            label_image.setGraphic(new ImageView(image_take_away));
                                            pane.add(text, 0, 0);
                                            pane.add(label_image, 0, 1);
                                            height += 50;
                                            break;
                                        case "A EMPORTER SHOW":
                                            setStyle("-fx-background-color: #c4884b;-fx-text-fill: white;");
                                            text.setText("A EMPORTER");
                                            label_image.setGraphic(new ImageView(image_take_away));
                                            pane.add(text, 0, 0);
                                            pane.add(label_image, 0, 1);
                                            height += 50;
                                            break;
                                        case "UBER EATS":
                                            setStyle("-fx-background-color: #ff6b6b;-fx-text-fill: white;");
                                            text.setText("Uber Eats");
                                            pane.add(text, 0, 0);
                                            break;
                                        case "DELIVERO":
                                            setStyle("-fx-background-color: #ffb8b8;-fx-text-fill: white;");
                                            text.setText("Delivero");
                                            pane.add(text, 0, 0);
                                            break;
                                        case "EN LIVRAISON":
                                            setStyle("-fx-background-color: #6ab04c;-fx-text-fill: white;");
                                            text.setText("En Livraison");
                                            label_image.setGraphic(new ImageView(image_delivery));
                                            pane.add(text, 0, 0);
                                            pane.add(label_image, 0, 1);
                                            height += 50;
                                            break;
                                        case "JUST EAT":
                                            setStyle("-fx-background-color: #cf6a87;-fx-text-fill: white;");
                                            text.setText("Just Eat");
                                            pane.add(text, 0, 0);
                                            break;
                                        case "Drive":
                                            setStyle("-fx-background-color: #cf6a87;-fx-text-fill: white;");
                                            text.setText("Drive");
                                            pane.add(text, 0, 0);
                                            break;
                                        case "Smood":
                                            setStyle("-fx-background-color: #cf6a87;-fx-text-fill: white;");
                                            text.setText("Smood");
                                            pane.add(text, 0, 0);
                                            break;
                                        default:
                                            setStyle("-fx-background-color: #0abde3;-fx-text-fill: white;");
                                            text.setText("");
                                            pane.add(text, 0, 0);
                                            break;
                                    }
                                    pane.setPrefHeight(height);
                                    setGraphic(pane);
                                } else {
                                    // A reused cell keeps its last style, so empty cells reset the
                                    // background to white.
                                    setGraphic(null);
                                    setStyle("-fx-background-color: white;");
                                }
                            }
                        };
                        return cell;
                    }
                };
        // Name cell: bold centered text that wraps at the column width minus 35 pixels.
        Callback<TableColumn<LineView, String>, TableCell<LineView, String>> cellNameFactory
                = new Callback<TableColumn<LineView, String>, TableCell<LineView, String>>() {
                    @Override
                    public TableCell call(final TableColumn<LineView, String> param) {
                        final TableCell<LineView, String> cell = new TableCell<LineView, String>() {
                            @Override
                            public void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);
                                if (item != null && !empty) {
                                    Text text = new Text();
                                    text.setStyle("-fx-text-alignment:center; -fx-font-weight: bold;");
                                    text.setText(item);
                                    text.wrappingWidthProperty().bind(getTableColumn().widthProperty().subtract(35));
                                    setGraphic(text);
                                } else {
                                    setGraphic(null);
                                }
                            }
                        };
                        return cell;
                    }
                };
        // Supplements cell: shows the line's prebuilt text flow when it has one, and otherwise
        // plain wrapped text of the value.
        Callback<TableColumn<LineView, String>, TableCell<LineView, String>> cellSupplementFactory
                = new Callback<TableColumn<LineView, String>, TableCell<LineView, String>>() {
                    @Override
                    public TableCell call(final TableColumn<LineView, String> param) {
                        final TableCell<LineView, String> cell = new TableCell<LineView, String>() {
                            @Override
                            public void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);
                                LineView lineView = super.getTableRow().getItem();
                                if (item != null && !empty) {
                                    Text text = new Text(item);
                                    text.wrappingWidthProperty().bind(getTableColumn().widthProperty().subtract(35));
                                    if (lineView != null && lineView.getmTextFlowSupplements() != null) {
                                        setGraphic(lineView.getmTextFlowSupplements());
                                    } else {
                                        text = new Text(item);
                                        text.wrappingWidthProperty().bind(getTableColumn().widthProperty().subtract(35));
                                        setGraphic(text);
                                    }
                                } else {
                                    setGraphic(null);
                                }
                            }
                        };
                        return cell;
                    }
                };
        supplements.setCellFactory(cellSupplementFactory);
        name_line.setCellFactory(cellNameFactory);
        // Rows are reused for different lines, so updateItem first strips every style class it
        // manages and then adds back only those that fit the new item.
        tableOrders.setRowFactory(new Callback<TableView<LineView>, TableRow<LineView>>() {
            @Override
            public TableRow<LineView> call(TableView<LineView> param) {
                final TableRow<LineView> row = new TableRow<LineView>() {

                    @Override
                    public void updateItem(final LineView item, boolean empty) {
                        super.updateItem(item, empty);
                        setStyle("");
                        int nb_bg_white = 0;
                        int nb_text_red = 0;
                        int nb_bg_green = 0;
                        int nb_border_0 = 0;
                        int nb_bg_orange = 0;
                        int nb_border_89d3d6 = 0;
                        int nb_border_top = 0;
                        int nb_bg_dfe6e9 = 0;
                        int nb_bg_8cc0ec = 0;
                        // Occurrences are counted first and removed one by one afterwards, because
                        // remove(Object) on the style class list removes only one occurrence per
                        // call.
                        for (String styleClass : getStyleClass()) {
                            if (styleClass.equalsIgnoreCase("bg_8cc0ec")) {
                                nb_bg_8cc0ec++;
                            }
                        }
                        for (String styleClass : getStyleClass()) {
                            if (styleClass.equalsIgnoreCase("bg_red")) {
                                nb_text_red++;
                            }
                        }
                        for (String styleClass : getStyleClass()) {
                            if (styleClass.equalsIgnoreCase("bg_white")) {
                                nb_bg_white++;
                            }
                        }
                        for (String styleClass : getStyleClass()) {
                            if (styleClass.equalsIgnoreCase("bg_green")) {
                                nb_bg_green++;
                            }
                        }
                        for (String styleClass : getStyleClass()) {
                            if (styleClass.equalsIgnoreCase("border_0")) {
                                nb_border_0++;
                            }
                        }
                        for (String styleClass : getStyleClass()) {
                            if (styleClass.equalsIgnoreCase("top_border")) {
                                nb_border_top++;
                            }
                        }
                        for (String styleClass : getStyleClass()) {
                            if (styleClass.equalsIgnoreCase("bg_orange")) {
                                nb_bg_orange++;
                            }
                        }
                        for (String styleClass : getStyleClass()) {
                            if (styleClass.equalsIgnoreCase("border_89d3d6")) {
                                nb_border_89d3d6++;
                            }
                        }
                        for (String styleClass : getStyleClass()) {
                            if (styleClass.equalsIgnoreCase("bg_dfe6e9")) {
                                nb_bg_dfe6e9++;
                            }
                        }
                        for (int i = 0; i < nb_bg_8cc0ec; i++) {
                            getStyleClass().remove("bg_8cc0ec");
                        }
                        for (int i = 0; i < nb_text_red; i++) {
                            getStyleClass().remove("bg_red");
                        }
                        for (int i = 0; i < nb_bg_white; i++) {
                            getStyleClass().remove("bg_white");
                        }
                        for (int i = 0; i < nb_border_0; i++) {
                            getStyleClass().remove("border_0");
                        }
                        for (int i = 0; i < nb_border_89d3d6; i++) {
                            getStyleClass().remove("border_89d3d6");
                        }
                        for (int i = 0; i < nb_bg_orange; i++) {
                            getStyleClass().remove("bg_orange");
                        }
                        for (int i = 0; i < nb_bg_green; i++) {
                            getStyleClass().remove("bg_green");
                        }
                        for (int i = 0; i < nb_border_top; i++) {
                            getStyleClass().remove("top_border");
                        }
                        for (int i = 0; i < nb_bg_dfe6e9; i++) {
                            getStyleClass().remove("bg_dfe6e9");
                        }
                        if (item != null) {
                            super.setStyle("");
                            // A row with a non-empty order number gets the top border and the
                            // border color.
                            if (!item.getNum_order_source().isEmpty()) {
                                if (!getStyleClass().contains("border_89d3d6")) {
                                    getStyleClass().add("border_89d3d6");
                                }
                                if (!getStyleClass().contains("top_border")) {
                                    getStyleClass().add("top_border");
                                }
                            }
                            if (item.getId() != INDEX_SELECTED) {
                                // A "later" line still at "start" is red when its recall_bipper
                                // flag is set and grey otherwise. All other lines are colored by
                                // status: pending orange, finished green, start or any other
                                // status white.
                                if (item.getTimeServed() != null && item.getTimeServed().equals("later") && item.getStatus().equals("start")) {
                                    if (item.isRecall_bipper()) {
                                        if (!getStyleClass().contains("bg_red")) {
                                            getStyleClass().add("bg_red");
                                        }
                                    } else {
                                        if (!getStyleClass().contains("bg_dfe6e9")) {
                                            getStyleClass().add("bg_dfe6e9");
                                        }
                                    }
                                } else {
                                    switch (item.getStatus()) {
                                        case "start":
                                            if (!getStyleClass().contains("bg_white")) {
                                                getStyleClass().add("bg_white");
                                            }
                                            break;
                                        case PENDING:
                                            if (!getStyleClass().contains("bg_orange")) {
                                                getStyleClass().add("bg_orange");
                                            }
                                            break;
                                        case "finished":
                                            if (!getStyleClass().contains("bg_green")) {
                                                getStyleClass().add("bg_green");
                                            }
                                            break;
                                        default:
                                            if (!getStyleClass().contains("bg_white")) {
                                                getStyleClass().add("bg_white");
                                            }
                                            break;
                                    }
                                }
                            }
                            // A canceled line gets red on top of any status class, so both classes
                            // can be present on the row.
                            if (item.isCanceled()) {
                                if (!getStyleClass().contains("bg_red")) {
                                    getStyleClass().add("bg_red");
                                }
                            }
                        } else {
                            if (!getStyleClass().contains("bg_white")) {
                                getStyleClass().add("bg_white");
                            }
                            if (!getStyleClass().contains("border_0")) {
                                getStyleClass().add("border_0");
                            }
                        }
                    }
                };
                // Double-click on a filled row selects its line. Only pending mode goes on to
                // change the status; the later and history modes just record the line.
                row.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        if (event.getClickCount() > 1 && !row.isEmpty()) {
                            currentLine = row.getItem();
                            if (type_orders.equals(PENDING)) {
                                time_click = new Date();
                                changeLineStatus();
                            }
                        }
                    }
                });
                return row;
            }
        });
        type_order.setCellFactory(cellFactory);
        num_order.setCellFactory(cellNumFactory);
        // Quantity cell: the value is parsed as a number and quantities above 1 are shown bold and
        // red. For example "2" is highlighted and "1" is not. A value that is not a number throws
        // NumberFormatException.
        quantity_line.setCellFactory(new Callback<TableColumn<LineView, String>, TableCell<LineView, String>>() {
            @Override
            public TableCell call(final TableColumn<LineView, String> param) {
                final TableCell<LineView, String> cell = new TableCell<LineView, String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                            FlowPane pane = new FlowPane();
                            Text text = new Text();
                            double quantity = Double.parseDouble(item);
                            if (quantity > 1) {
                                setStyle("-fx-font-weight: bold; -fx-text-fill: red !important;");
                            } else {
                                setStyle("");
                            }
                            text.setText(item);
                            pane.getChildren().add(text);
                            pane.setPrefHeight(Double.NEGATIVE_INFINITY);
                            setGraphic(text);
                        } else {
                            setGraphic(null);
                        }
                    }
                };
                return cell;
            }
        });
        tableOrders.setStyle("-fx-selection-bar: blue; -fx-selection-bar-non-focused: #7DB7F7;");
        // Numpad 2 moves the selection down and numpad 8 moves it up, each stopping at the ends,
        // and Enter acts like a double-click. The selected index is used directly as an index into
        // lines, which relies on data being a copy of lines in the same order.
        tableOrders.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent t) {
                if (t.getCode() == KeyCode.NUMPAD2) {
                    int row = tableOrders.getSelectionModel().getSelectedIndex();
                    int selected = row + 1;
                    // From the last row nothing happens. For example, with 4 lines and index 3,
                    // the next index 4 is not below 4.
                    if (lines != null && selected < lines.size()) {
                        tableOrders.getSelectionModel().select(selected);
                        currentLine = lines.get(selected);
                    }
                }
                if (t.getCode() == KeyCode.NUMPAD8) {
                    if (tableOrders.getSelectionModel().getSelectedIndex() > 0) {
                        int row = tableOrders.getSelectionModel().getSelectedIndex();
                        int selected = row - 1;
                        if (selected != -1) {
                            tableOrders.getSelectionModel().select(selected);
                            currentLine = lines.get(selected);
                        }
                    }
                }
                if (t.getCode() == KeyCode.ENTER) {
                    if (tableOrders.getSelectionModel().getSelectedIndex() != -1) {
                        int row = tableOrders.getSelectionModel().getSelectedIndex();
                        if (row != -1) {
                            currentLine = lines.get(row);
                            if (type_orders.equals(PENDING)) {
                                time_click = new Date();
                                changeLineStatus();
                            }

                        }
                    }
                }
            }
        });
    }

    /**
     * Marks the selected pending line finished and prints its kitchen label. It returns early when
     * there is no selection, the line is canceled, or its id_item is not -1.
     */
    private void changeLineStatus() {
        if (currentLine == null || currentLine.isCanceled() || currentLine.getId_item() != -1) {
            return;
        }
        try {
            // The worker reads this clone, so a later change to currentLine from the next load or
            // a click does not affect it.
            LineView lineView = (LineView) currentLine.clone();
            LineOrder lineOrder = lineView.getLine();
            // Goes ahead when the config allows validating without printing or the printer was
            // reachable at startup. Otherwise it only records a print warning on the line and
            // reloads.
            if (appConfig.isValidWithoutPrint() || printer_valid) {
                List<LineView> linesTodelete = new ArrayList<>();
                // Every row with the same id is removed, since one line can span several rows. It
                // is removed from both lists so the table updates before the service call
                // finishes.
                for (LineView line : lines) {
                    if (line.getId() == currentLine.getId()) {
                        linesTodelete.add(line);
                    }
                }
                lines.removeAll(linesTodelete);
                data.removeAll(linesTodelete);
                // Each call gets its own single-thread executor. shutdown lets the submitted task
                // finish and then lets the thread end.
                ExecutorService exec = Executors.newSingleThreadExecutor();
                exec.execute(new Runnable() {

                    @Override
                    public void run() {
                        boolean print_label = false;
                        String type_order_line = lineView.getType_label();
                        int num_bipper = lineView.getBipper();
                        String num_order_line = lineView.getNum_label();
                        // Only lines not already finished are updated and printed; a finished line
                        // just triggers the reload.
                        if (lineView.getStatus() != null && !lineView.getStatus().equals("finished")) {
                            print_label = true;
                            String status = "finished";
                            lineService.changeStatusLine(lineOrder, status, null, true);
                            if (printer_valid && print_label && lineOrder != null) {
                                try {
                                    printLabel(lineOrder, lineView.getNumber_products(), num_bipper, type_order_line, num_order_line);
                                } catch (Exception ex) {
                                    LogToFile.log("severe", ex.getMessage(), ex);
                                }
                            }
                        }
                        // Reloads without the loading placeholder. preloading stays false until a
                        // tab switch or date change sets it true again.
                        preloading = false;
                        loadOrders();
                    }
                });
                exec.shutdown();
            } else {
                if (lineOrder != null) {
                    lineService.setPrintWarning(lineOrder);
                    preloading = false;
                    loadOrders();
                }
            }
        } catch (CloneNotSupportedException ex) {
            LogToFile.log("severe", ex.getMessage(), ex);
        }
    }

    @Override
    public void exit() {
        // System.exit ends the JVM, which also stops the timer thread that init started.
        System.exit(0);
    }

    /**
     * Prints one kitchen label through a new PrinterUtils. An IOException from printLabelKitchen
     * is logged here; other exceptions reach the caller's catch.
     */
    private void printLabel(LineOrder line, int size, int bipper, String typeOrder, String num_order) throws IOException {
        PrinterUtils printer = new PrinterUtils();
        try {
            printer.printLabelKitchen(line, size, bipper, typeOrder, num_order);
        } catch (IOException ex) {
            LogToFile.log("severe", ex.getMessage(), ex);
        }
    }

    /**
     * Linear search by id that returns the first match, or null when none matches.
     */
    private LineOrder getLine(int id) {
        for (LineOrder lineOrder : linesOrder) {
            if (id == lineOrder.getId()) {
                return lineOrder;
            }
        }
        return null;
    }

    /**
     * Linear search by item id that returns the first match, or null when none matches.
     */
    private Item getItem(int idItem) {
        for (Item item : items) {
            if (idItem == item.getId()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Switches to pending mode: hides the date pane, highlights the pending tab and reloads with
     * the loading placeholder.
     */
    public void loadOrderPending() {
        type_orders = PENDING;
        tableOrders.getItems().clear();
        pane_date.setVisible(false);
        selectButton(btn_orders);
        deselectButton(btn_later);
        deselectButton(btn_hitorique);
        preloading = true;
        loadOrders();
    }

    /**
     * Switches to the later mode, with the same steps as the pending tab.
     */
    public void loadOrderLater() {
        type_orders = "orders_later";
        tableOrders.getItems().clear();
        pane_date.setVisible(false);
        deselectButton(btn_orders);
        selectButton(btn_later);
        deselectButton(btn_hitorique);
        preloading = true;
        loadOrders();
    }

    /**
     * Switches to history mode. This is the only mode that shows the date pane, so the day can be
     * changed with increase and decrease.
     */
    public void loadOrderFinished() {
        type_orders = "orders_finished";
        tableOrders.getItems().clear();
        pane_date.setVisible(true);
        deselectButton(btn_orders);
        deselectButton(btn_later);
        selectButton(btn_hitorique);
        preloading = true;
        loadOrders();
    }

    /**
     * Gives a tab the selected look: larger text and a blue bottom border. Classes are added only
     * when absent, so repeated calls do not stack them.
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
     * The reverse of selectButton: smaller text, no bottom border and a zero border.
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
     * Replaces the button's graphic with its label taking 80% of the width and a red count in
     * parentheses taking 20%. The parameter shadows the field of the same name, so the button
     * passed in is the one changed.
     */
    private void setTextButton(Button btn_orders, String text, int size) {
        GridPane paneButtonOrder = new GridPane();
        paneButtonOrder.setPrefWidth(btn_orders.getPrefWidth());
        paneButtonOrder.setPrefHeight(btn_orders.getPrefHeight());
        Label text_button_order = new Label(text);
        text_button_order.setAlignment(Pos.CENTER_RIGHT);
        text_button_order.getStyleClass().add("text_3498db");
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
     * Whole seconds from the given epoch-millisecond time to now, truncated. For example, 90500 ms
     * ago gives 90, and a time in the future gives a negative number.
     */
    public int getTimeElapsed(long time) {
        Date date = new Date();
        long diff = date.getTime() - time;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        return (int) seconds;
    }

    /**
     * Moves the shown day forward by one. Calendar handles month and year rollover, and the reload
     * is posted to the FX thread with the placeholder shown.
     */
    public void increase() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateCurrent);
        cal.add(Calendar.DATE, 1);
        dateCurrent = cal.getTime();
        setDateCurrent();
        Platform.runLater(new Runnable() {
            public void run() {
                preloading = true;
                loadOrders();
            }
        });
    }

    /**
     * Moves the shown day back by one, otherwise the same as increase.
     */
    public void decrease() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateCurrent);
        cal.add(Calendar.DATE, -1);
        dateCurrent = cal.getTime();
        setDateCurrent();
        Platform.runLater(new Runnable() {
            public void run() {
                preloading = true;
                loadOrders();
            }
        });
    }

    private void setDateCurrent() {
        label_date.setText(formatterDayMonthYear.format(dateCurrent));
    }

    /**
     * Run by the timer on the FX thread, and only in pending mode. Each line's hour_order becomes
     * the value from Utils.getTimeElapsed followed by "min", and any Text nodes registered for
     * that line id are updated in place without reloading the table.
     */
    private void reloadTimes() {
        if (lines != null && type_orders != null && type_orders.equals(PENDING)) {
            for (LineView line : lines) {
                String time_elapsed = Utils.getTimeElapsed(line.getDate_order().getTime()) + "min";
                line.setHour_order(time_elapsed);
                // Lines whose getLine is null still get hour_order updated, but their registered
                // texts are left as they are.
                if (line.getLine() != null && nodesTime != null && nodesTime.get(line.getId()) != null) {
                    List<Text> labelsTime = nodesTime.get(line.getId());
                    if (labelsTime != null) {
                        for (Text label_time_order : labelsTime) {
                            if (label_time_order != null) {
                                label_time_order.setText(time_elapsed);
                            }
                        }
                    }
                }
            }
        }
    }

}
