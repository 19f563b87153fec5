/*
 * Shared base for the kitchen screen controllers. It keeps the stage, scene and configuration each
 * screen is given, builds rows of supplement labels, colours elapsed-time labels, and refreshes
 * orders through loadOrders, which subclasses override. Refreshes come from two paths: a push
 * notification handled by propertyChange, which may be delayed by the preparation time, and a
 * polling timer started by initTimerOrders that compares the order service's last update time.
 * Both paths stamp Utils.TIME_NOTIFICATION_ORDERS, so a recent notification makes the poll skip
 * its check for 15 seconds.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.components.LabelSupplement;
import fr.brivevio.kitchen.components.OrderPopUp;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.services.LineService;
import fr.brivevio.kitchen.services.NotificationClientService;
import fr.brivevio.kitchen.services.OrderService;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.ImagesUtils;
import fr.brivevio.kitchen.utils.KitchenConstants;
import fr.brivevio.kitchen.utils.SupplementLabel;
import fr.brivevio.kitchen.utils.Utils;
import fr.brivevio.notify.NotifyPopUp;
import fr.brivevio.sentry.LogToFile;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.FlowPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * Abstract controller that contain and shared functionalities for all screens.
 *
 * @see fr.brivevio.kitchen.controllers.IController
 * @see java.beans.PropertyChangeListener
 */
public abstract class AbstractController implements IController, PropertyChangeListener {

    /**
     * Javafx stage and scene that used by this controller
     */
    protected Stage stage;
    protected AppConfig appConfig;
    protected boolean firstView;
    protected Scene scene;
    /**
     * Assigned only by deleteOldOrders, and initTimerOrders reads it, so deleteOldOrders must run
     * before initTimerOrders.
     */
    private OrderService orderService;
    /**
     * HashMaps to store options and products images for reuse later
     */
    protected HashMap<String, SoftReference> refOptions;
    protected HashMap<String, SoftReference> refProducts;
    /**
     * List of order types, delivery, At the spot, takeaway ...
     */
    protected final String AT_SPOT="Sur Place", TAKE_AWAY="A Emporter", DELIVERY="En Livraison", UBER_EAT ="Uber Eats",
            DELIVERO="Delivero", JUST_EAT="Just Eat", DRIVE="Drive", SMOOD="Smood";
    /**
     * Filled by loadTypesOrder with the constants above, in their declared order, for each type
     * the configuration enables.
     */
    protected List<String> types_order;
    /**
     * Preferred window and block of orders sizes
     */
    protected double width_node;
    protected OrderPopUp mOrderPopUp;
    protected double height_bloc_orders;
    protected boolean click_valid_product;

    protected HashMap<Integer, Button> buttonsReady;
    protected final String READY="ready";
    protected LineService lineService;
    /**
     * boolean which indicate if last hidden products should be seen or not
     */
    protected boolean show_hidden_lines;
    /**
     * Notification client service to get changes on orders
     */
    protected NotificationClientService mNotificationClientService;
    /**
     * Polling timer created by initTimerOrders; each call to that method creates a new Timer.
     */
    protected Timer m_timer_orders;
    /**
     * last update time of the orders already loaded
     */
    protected Date lastUpdated = null;

    @Override
    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * Start and setting Kitchen screen by starting the start.fxml
     */
    public void displaySetting() {
        // The factory gives the settings controller its own new stage because its fxml is
        // start.fxml. Any failure is logged and shown as an orange popup instead of being thrown.
        try {
            IController controller = ControllerFactory.create(stage, KitchenConstants.SCREEN_TYPE.SETTINGS);
            controller.setFirstView(false);
            controller.setAppConfig(appConfig);
            controller.init();
            controller.show();
        } catch(Exception ex) {
            LogToFile.log("severe", ex.getMessage(), ex);
            NotifyPopUp.showPopupMessage("Erreur technique : " +ex.getMessage(), stage, "#f39c12");
        }
    }

    /**
     * Delete old orders
     */
    @Override
    public void deleteOldOrders(){
        try {
            // Keeps the shared instance in the field, because initTimerOrders later relies on it.
            orderService = OrderService.getInstance();
            orderService.deleteOldOrders();
        } catch (Exception ex) {
            LogToFile.log("severe", ex.getMessage(), ex);
            NotifyPopUp.showPopupMessage("Une erreur est servenu", stage, "#c0392b");
        }
    }

    @Override
    public void exit() {
        // If connectToNotificationServer never ran, the client is fetched here so close is still
        // attempted before the JVM stops. The second check covers the case where getInstance
        // yields null.
        if(mNotificationClientService == null) {
            mNotificationClientService = NotificationClientService.getInstance(appConfig);
        }
        if(mNotificationClientService != null) {
            mNotificationClientService.close();
        }
        System.exit(0);
    }

    @Override
    public void setFirstView(boolean fv) {
        this.firstView = fv;
    }

    @Override
    public void show() {
        stage.setScene(scene);
        stage.show();
        // Full screen is applied after show, on the stage the factory assigned.
        stage.setFullScreen(true);
    }

    @Override
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void setScene(Scene scene) {
        this.scene = scene;
    }


    /**
     * function which return javafx FlowPanes with labels of supplements
     * @param list_supplements  list of supplements
     * @param max_length_supplement max numbers of characters of supplements in one pane
     * @return Flow panes with supplements
     */
    protected List<FlowPane> getListTextSupplements(List<Supplement> list_supplements, int max_length_supplement) {
        // Null order and line mean no recall-bipper or served-later styling.
        return getListTextSupplements(null, null, list_supplements, max_length_supplement);
    }

    /**
     * function which return javafx FlowPanes with labels of supplements
     * @param order order that includes line
     * @param line line of the supplements
     * @param list_supplements list of supplements
     * @param max_length_supplement max numbers of characters of supplements in one pane
     * @return Flow panes with supplements
     */
    protected List<FlowPane> getListTextSupplements(OrderInfo order, LineOrder line, List<Supplement> list_supplements, int max_length_supplement) {
        // Supplements are packed greedily into rows. A supplement's width estimate is 4 per flame
        // when it has flames, otherwise its printed name length, plus 4 when it has a weight. It
        // joins the current row if the row is empty or the total stays within
        // max_length_supplement; otherwise the row is flushed into a FlowPane and a new row
        // starts. Example with max 10: lengths 6, 3 and 5 give the rows [6+3=9] and [5].
        List<SupplementLabel> node_supplement = new ArrayList<>();
        List<FlowPane> final_supplement = new ArrayList<>();
        // Both flags are read once for the whole list and applied to every name label. A missing
        // order or line, or a null time-served value, yields false.
        boolean recallBipper = order != null ? order.getRecallBipper() : false;
        boolean later = line != null && line.getTimeServed() != null ? line.getTimeServed().equals("later") : false;
        int length_all_supplement = 0;
        for(Supplement supplement : list_supplements) {
            int length_supplement = supplement.getNumberFlame() > 0 ? supplement.getNumberFlame() * 4 : supplement.printName().length();
            // A weighted supplement without flames gets its own weight label, placed before its
            // name label; the 4 extra characters account for that label.
            if(supplement.getNumberFlame() == 0 && supplement.getWeight() != null){
                length_supplement = length_supplement + 4;
            }
            // An empty row always accepts the supplement, so one wider than the limit still gets a
            // row of its own.
            if(node_supplement.isEmpty() || (length_all_supplement+length_supplement) <= max_length_supplement) {
                length_all_supplement = length_all_supplement + length_supplement;
                if(supplement.getNumberFlame() == 0 && supplement.getWeight() != null) {
                    LabelSupplement label_weight = new LabelSupplement(supplement, false, false, true);
                    node_supplement.add(new SupplementLabel(label_weight, true));
                }
                Label text = new LabelSupplement(supplement, recallBipper, later, false);
                node_supplement.add(new SupplementLabel(text, false));
            } else {
                FlowPane paneSupplement = new FlowPane();
                int i = 0;
                // A '+' goes between labels, except after a weight label, so a weight sits right
                // beside its name, and never after the last label.
                for(SupplementLabel label:node_supplement) {
                    paneSupplement.getChildren().add(label.getLabelSupplement());
                    if(i < node_supplement.size()-1 && !label.isWeight())
                        paneSupplement.getChildren().add(new Text("+"));
                    i++;
                }
                final_supplement.add(paneSupplement);
                node_supplement.clear();
                // The new row starts with only this supplement's length.
                length_all_supplement=0;
                length_all_supplement = length_all_supplement + length_supplement;
                if(supplement.getNumberFlame() == 0 && supplement.getWeight() != null) {
                    LabelSupplement label_weight = new LabelSupplement(supplement, false, false, true);
                    node_supplement.add(new SupplementLabel(label_weight, true));
                }
                Label text = new LabelSupplement(supplement, recallBipper, later, false);
                node_supplement.add(new SupplementLabel(text, false));
            }
        }
        // Flushes the last partial row. An empty input list returns an empty list.
        if(node_supplement.size() > 0) {
            FlowPane paneSupplement = new FlowPane();
            int i = 0;
            for(SupplementLabel label:node_supplement) {
                paneSupplement.getChildren().add(label.getLabelSupplement());
                if(i < node_supplement.size()-1 && !label.isWeight())
                    paneSupplement.getChildren().add(new Text("+"));
                i++;
            }
            final_supplement.add(paneSupplement);
        }
        return  final_supplement;
    }

    /**
     * function which return the image of the supplement located in the given path
     * @param path path of the supplement image
     * @return image
     */
    public Image getImageSupplement(String path){
      // refOptions is passed as the cache map, with the 'supplements' folder and the address from
      // appConfig.getAddressIpCaisse().
      return  ImagesUtils.getImage(path, refOptions, "supplements", appConfig.getAddressIpCaisse());
    }

    /**
     * function which return the image of the product located in the given path
     * @param path path of the product image
     * @return image
     */
    public Image getImageProducts(String path){
        return ImagesUtils.getImage(path, refProducts, "products", appConfig.getAddressIpCaisse());
    }

    /**
     * Get the working screens by kitchen
     */
    public void getScreen() {
        // Replaces the shared Utils.screens_numbers with a new list. It holds, in ascending order,
        // each number from 1 to 8 whose screen is enabled in the configuration.
        Utils.screens_numbers = new ArrayList<>();
        if(appConfig.isScreen_1()) {
            Utils.screens_numbers.add(1);
        }
        if(appConfig.isScreen_2()) {
            Utils.screens_numbers.add(2);
        }
        if(appConfig.isScreen_3()) {
            Utils.screens_numbers.add(3);
        }
        if(appConfig.isScreen_4()) {
            Utils.screens_numbers.add(4);
        }
        if(appConfig.isScreen_5()) {
            Utils.screens_numbers.add(5);
        }
        if(appConfig.isScreen_6()) {
            Utils.screens_numbers.add(6);
        }
        if(appConfig.isScreen_7()) {
            Utils.screens_numbers.add(7);
        }
        if(appConfig.isScreen_8()) {
            Utils.screens_numbers.add(8);
        }
    }

    /**
     * Load types orders to display
     */
    protected void loadTypesOrder(){
        types_order = new ArrayList<>();
        if(appConfig.isShowAtSpot()){
            types_order.add(AT_SPOT);
        }
        if(appConfig.isShowTakeAway()){
            types_order.add(TAKE_AWAY);
        }
        if(appConfig.isShowDelivery()){
            types_order.add(DELIVERY);
        }
        if(appConfig.isShowUberEat()){
            types_order.add(UBER_EAT);
        }
        if(appConfig.isShowDelivero()){
            types_order.add(DELIVERO);
        }
        if(appConfig.isShowJustEat()){
            types_order.add(JUST_EAT);
        }
        if(appConfig.isShowDrive()){
            types_order.add(DRIVE);
        }
        if(appConfig.isShowSmood()){
            types_order.add(SMOOD);
        }
    }

    public Stage getStage(){
        return this.stage;
    }

    /**
     * Function to load orders
     */
    public void loadOrders(){

    }

    /**
     * Connect to the server where the notification are sent after any changes in the order
     */
    @Override
    public void connectToNotificationServer() {
        // The listener is registered before connect, so this controller is already listening when
        // the connection opens.
        mNotificationClientService = NotificationClientService.getInstance(appConfig);
        mNotificationClientService.addPropertyChangeListener(this);
        mNotificationClientService.connect();
    }

    /**
     * Shows each order's age in whole minutes on its label in nodesTime, which is keyed by order
     * id; orders without a label are skipped. A closed order with a closing date is measured up to
     * that date, so its time stops growing. With change_color, one class is chosen: under 8 min, 8
     * to 11, 12 to 29, or 30 and over. For example, 10 min gets bg_f9ca24.
     */
    protected void reloadTimes(List<OrderInfo> orders, LinkedHashMap<Integer, Label> nodesTime, boolean change_color) {
        if(orders != null) {
            for(OrderInfo order: orders) {
                if(nodesTime != null && nodesTime.get(order.getId()) != null) {
                    Label label_time_order = nodesTime.get(order.getId());
                    if(label_time_order != null) {
                        long time_order = order.getCreated().getTime();
                        Date date_now = null;
                        if(order.getStatus().equals("closed") && order.getClosedAt() != null){
                            date_now = order.getClosedAt();
                        } else {
                            date_now = new Date();
                        }
                        int time_elapsed = Utils.getTimeElapsed(time_order, date_now);
                        label_time_order.setText(time_elapsed+"min");

                        if(change_color) {
                            // All four classes are removed first, so exactly one applies after
                            // each refresh.
                            label_time_order.getStyleClass().remove("bg_6ab04c");
                            label_time_order.getStyleClass().remove("bg_f9ca24");
                            label_time_order.getStyleClass().remove("bg_f0932b");
                            label_time_order.getStyleClass().remove("bg_eb4d4b");
                            if(time_elapsed < 8) {
                                label_time_order.getStyleClass().add("bg_6ab04c");
                            }
                            if (time_elapsed >= 8 && time_elapsed < 12) {
                                label_time_order.getStyleClass().add("bg_f9ca24");
                            }
                            if (time_elapsed >= 12 && time_elapsed < 30) {
                                label_time_order.getStyleClass().add("bg_f0932b");
                            }
                            if (time_elapsed >= 30) {
                                label_time_order.getStyleClass().add("bg_eb4d4b");
                            }
                        }
                    }
                }
            }
        }


    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        // The new value must be an Object array holding the elapsed seconds and then a state
        // string; anything else fails these casts.
        Object[] result = (Object[]) evt.getNewValue();
        int delay = 0;

        String state_order = (String) result[1];
        int diff_time = (int) result[0];

        System.out.println("++++++++++ state_order : "+state_order);
        System.out.println("+++++++++++ diff_time : "+diff_time);
        System.out.println("+++++++++ diff_time min : "+diff_time/60);
        // For a new order, or a null state, the reload waits for the excess of diff_time over the
        // preparation time, which is converted from minutes to seconds. Example: a preparation
        // time of 10 gives 600 s; diff_time 720 gives a delay of 120 s, which becomes 130 s with
        // the margin below.
        if(state_order == null || state_order.equals("new order")) {
            int time_preparation = 60 * appConfig.getPreparationTime();
            if(diff_time > time_preparation) {
                delay = diff_time - time_preparation;
            }
        }
        if(delay != 0) {
            delay = delay + 10; // add 10 s to the delay
            System.out.println("++++++++ delay min : "+delay/60 + " date : "+new Date());
            // Each delayed notification creates its own single-thread scheduler, which is shut
            // down after its one run. In that case loadOrders runs on the scheduler thread, not
            // the JavaFX thread.
            final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

            scheduler.schedule(new Runnable(){

                @Override
                public void run(){
                    System.out.println("+++++++++++ load orders scheduler ++++++++++"+new Date());
                    Utils.TIME_NOTIFICATION_ORDERS = new Date();
                    loadOrders();
                    scheduler.shutdown();
                }
            }, delay, TimeUnit.SECONDS);
        } else {
            // Stamping the time here makes the polling timer skip its check for the next 15
            // seconds.
            Utils.TIME_NOTIFICATION_ORDERS = new Date();
            loadOrders();
        }
    }

    protected void initTimerOrders() {
        // Each tick, every Utils.TIME_RELOAD milliseconds, moves to the JavaFX thread. When at
        // least 15 seconds have passed since the last stamp, it restamps and calls loadOrders only
        // if the service's last update is non-null and newer than lastUpdated, or lastUpdated is
        // null. Stamping now delays the first check by 15 seconds.
        Utils.TIME_NOTIFICATION_ORDERS = new Date();
        lastUpdated = orderService.lastUpdateAt();
        m_timer_orders = new Timer();
        m_timer_orders.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(new Runnable() {
                    @Override public void run() {
                        boolean refresh_time_order = false;
                        if(Utils.TIME_NOTIFICATION_ORDERS == null ||
                                (Utils.getTimeElapsedSec(Utils.TIME_NOTIFICATION_ORDERS.getTime(), new Date()) >= 15)){
                            Utils.TIME_NOTIFICATION_ORDERS = new Date();
                            refresh_time_order = true;
                        }
                        if(refresh_time_order) {
                            System.out.println("++++++++++++++++++++++ refresh time : " + new Date());
                            final Date nLastUpdate = orderService.lastUpdateAt();
                            System.out.println("++++++++++++++++++++++ nLastUpdate time : " + nLastUpdate);
                            System.out.println("++++++++++++++ lastUpdated : " + lastUpdated);
                            // A null update time from the service never triggers a reload.
                            if (nLastUpdate != null && (lastUpdated == null || nLastUpdate.after(lastUpdated))) {
                                System.out.println("++++++++++++++++++++++ load orders time : " + new Date());
                                loadOrders();
                            }
                        }

                    }
                });
            }
        }, 0, Utils.TIME_RELOAD);
    }

    public void forceGarbageCollector(){
        // Both calls only ask the JVM to collect garbage and run finalization; the JVM may ignore
        // them.
        System.gc();
        System.runFinalization();
    }

}
