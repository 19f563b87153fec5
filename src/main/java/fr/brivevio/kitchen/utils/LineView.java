/*
 * Holds one order line as the kitchen screens show it: product name, quantity, order type and
 * number, supplements, elapsed-time label and bipper. It can also link to the source LineOrder,
 * its Item and a JavaFX GridPane built for the supplements. The constructor upper-cases text and
 * derives the elapsed-time label once, so that label does not refresh as time passes. Later
 * changes go through plain setters, which store values as given. clone returns a field-by-field
 * copy that shares the referenced objects.
 */
package fr.brivevio.kitchen.utils;

import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.scene.layout.GridPane;

public class LineView implements Cloneable {

    private int id;

    private String name;

    private String quantity;

    private int id_order;

    private String type_order;

    private String status;

    private int num_order;

    private String source_order;

    private String supplements;

    /**
     * num_order_source, type_label, num_label, color_line and recall_bipper are not set by the
     * constructor and stay null or false until their setters run.
     */
    private String num_order_source;

    private Date date_order;

    private String hour_order;

    private int bipper;

    private int id_item;

    private boolean canceled;

    /**
     * Each instance creates its own HH:mm formatter, and a clone shares it with the copy.
     */
    private final SimpleDateFormat dateFormattertime = new SimpleDateFormat("HH:mm");

    private String type_label;

    private String num_label;

    private String color_line;

    private String timeServed;

    private boolean recall_bipper;

    /**
     * This field holds a UI node built elsewhere. The setter and getter names differ
     * (setTextFlowSupplements and getmTextFlowSupplements), which matters when searching for
     * usages.
     */
    private GridPane mTextFlowSupplements;

    private LineOrder line;

    private Item item;

    private int number_products;


    public LineView(int id, String name, String quantity, int id_order, String type_order, String status, int num_order, String source_order, String supplements, Date date_order, int bipper, int id_item, boolean canceled,String later,int number_products) {
        this.id = id;
        // name, type_order and supplements are upper-cased here, so each must be non-null or the
        // constructor throws NullPointerException. date_order must be non-null too. Values passed
        // to the setters are not upper-cased.
        this.name = name.toUpperCase();
        this.quantity = quantity;
        this.id_order = id_order;
        this.type_order = type_order.toUpperCase();
        this.status = status;
        this.num_order = num_order;
        this.source_order = source_order;
        this.supplements = supplements.toUpperCase();
        this.date_order = date_order;
        // hour_order is the result of Utils.getTimeElapsed on the order timestamp plus "min", so a
        // result of 12 gives "12min". It is computed only here, so a later setDate_order does not
        // update it.
        this.hour_order = Utils.getTimeElapsed(date_order.getTime()) + "min";

        // Only the exact value "later", matched with case, adds the " Au SIGNAL" suffix, turning
        // "12min" into "12min Au SIGNAL". Null or any other value leaves the label unchanged.
        if(later!=null && later.equals("later")) {
            this.hour_order += " Au SIGNAL";
        }

        // timeServed keeps the raw later argument, which may be null, rather than the suffixed
        // label.
        this.timeServed=later;
        this.bipper = bipper;
        this.id_item = id_item;
        this.canceled = canceled;
        this.number_products=number_products;

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public int getId_order() {
        return id_order;
    }

    public void setId_order(int id_order) {
        this.id_order = id_order;
    }

    public String getType_order() {
        return type_order;
    }

    public void setType_order(String type_order) {
        this.type_order = type_order;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getNum_order() {
        return num_order;
    }

    public void setNum_order(int num_order) {
        this.num_order = num_order;
    }

    public String getSource_order() {
        return source_order;
    }

    public void setSource_order(String source_order) {
        this.source_order = source_order;
    }

    public String getSupplements() {
        return supplements;
    }

    public void setSupplements(String supplements) {
        this.supplements = supplements;
    }

    public String getNum_order_source() {
        return num_order_source;
    }

    public void setNum_order_source(String num_order_source) {
        this.num_order_source = num_order_source;
    }

    public Date getDate_order() {
        return date_order;
    }

    public void setDate_order(Date date_order) {
        this.date_order = date_order;
    }

    public String getHour_order() {
        return hour_order;
    }

    public void setHour_order(String hour_order) {
        this.hour_order = hour_order;
    }

    public int getBipper() {
        return bipper;
    }

    public void setBipper(int bipper) {
        this.bipper = bipper;
    }

    public int getId_item() {
        return id_item;
    }

    public void setId_item(int id_item) {
        this.id_item = id_item;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }


    public String getType_label() {
        return type_label;
    }

    public void setType_label(String type_label) {
        this.type_label = type_label;
    }

    public String getNum_label() {
        return num_label;
    }

    public void setNum_label(String num_label) {
        this.num_label = num_label;
    }

    public String getColor_line() {
        return color_line;
    }

    public void setColor_line(String color_line) {
        this.color_line = color_line;
    }

    public String getTimeServed() {
        return timeServed;
    }

    public void setTimeServed(String timeServed) {
        this.timeServed = timeServed;
    }

    public boolean isRecall_bipper() {
        return recall_bipper;
    }

    public void setRecall_bipper(boolean recall_bipper) {
        this.recall_bipper = recall_bipper;
    }

    /**
     * This lists most fields for logging but leaves out the supplements GridPane, line, item and
     * number_products.
     */
    @Override
    public String toString() {
        return "LineView{" +
                "id=" + id +
                ", name=" + name +
                ", quantity=" + quantity +
                ", id_order=" + id_order +
                ", type_order=" + type_order +
                ", status=" + status +
                ", num_order=" + num_order +
                ", source_order=" + source_order +
                ", supplements=" + supplements +
                ", num_order_source=" + num_order_source +
                ", date_order=" + date_order +
                ", hour_order=" + hour_order +
                ", bipper=" + bipper +
                ", id_item=" + id_item +
                ", canceled=" + canceled +
                ", dateFormattertime=" + dateFormattertime +
                ", type_label=" + type_label +
                ", num_label=" + num_label +
                ", color_line=" + color_line +
                ", timeServed=" + timeServed +
                ", recall_bipper=" + recall_bipper +
                '}';
    }

    public void setTextFlowSupplements(GridPane mTextFlow) {
        this.mTextFlowSupplements = mTextFlow;
    }

    public GridPane getmTextFlowSupplements() {
        return mTextFlowSupplements;
    }


    public LineOrder getLine() {
        return line;
    }

    public void setLine(LineOrder line) {
        this.line = line;
    }

    /**
     * Object.clone copies each field, so the copy shares the Date, GridPane, LineOrder, Item and
     * formatter with the original, and changing one of those objects affects both. Implementing
     * Cloneable keeps super.clone from throwing CloneNotSupportedException.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public int getNumber_products() {
        return number_products;
    }

    public void setNumber_products(int number_products) {
        this.number_products = number_products;
    }
}
