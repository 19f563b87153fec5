/*
 * Builds the read-only detail card for one kitchen order inside the FXML grid pane_Order, and
 * closes its stage on exit. init stores the stage, order and config, then addOrderToPane lays out
 * the card from top to bottom. First comes a top bar with the order number and the minutes since
 * creation. Then come one row per order line, rows for the line-level supplements, and each item
 * with its own supplement rows. A banner for the order type closes the card. Supplement rows come
 * from getListTextSupplements, which packs supplement labels into FlowPanes under a character
 * budget, and the card size is a fixed fraction of the size returned by Utils.getSize.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.components.LabelSupplement;
import fr.brivevio.kitchen.components.PaneSupplement;
import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

public class DetailOrderController {
    @FXML
    GridPane pane_Order;
    @FXML
    Button btn_exit;

    private Stage stage;
    private OrderInfo order;
    /**
     * Height in pixels of one standard row; long product names get two of these.
     */
    private double	height_element = 30;
    /**
     * Running total of the row heights added by addOrderToPane, starting from zero.
     */
    private double height_bloc_order = 0;
    /**
     * Product names longer than this many characters get a double-height row so the wrapped text
     * fits.
     */
    private int max_length_product = 30;
    /**
     * Character budget for one supplement row, used by getListTextSupplements and
     * getTextSupplement.
     */
    private int max_length_supplement = 40;
    private AppConfig appConfig;

    /**
     * Call once after the FXML is loaded; the fields are stored before addOrderToPane because that
     * method reads order and appConfig directly.
     */
    public void init(Stage stage,OrderInfo order,AppConfig appConfig){
        this.stage = stage;
        this.order = order;
        this.appConfig = appConfig;
        addOrderToPane();
    }
    private void addOrderToPane(){

        GridPane pane_order = new GridPane();

        // Leaves 40 pixels of the card height for the order-type banner that is added below this
        // pane.
        pane_order.setPrefHeight(getHeightBloc()-40);
        pane_order.setPrefWidth(getWidthBloc());
        pane_order.getStyleClass().add("bg_transparent");
        long time_order = order.getCreated().getTime();
        Date date_now = null;
        // For a closed order with a close time, elapsed minutes run from creation to the close
        // time moved back one hour by getDateClosed; otherwise they run to the current time.
        if(order.getStatus().equals("closed") && order.getClosedAt() != null){
            date_now = getDateClosed(order.getClosedAt());
        }else{
            date_now = new Date();
        }

        int time_elapsed = Utils.getTimeElapsed(time_order,date_now);

        GridPane pane_top = new GridPane();
        pane_top.setPrefHeight(height_element);
        pane_top.setPrefWidth(getWidthBloc());
        String num_order = order.getNumOrder(appConfig.isAddHourToNumberOrder());
        Label label_num = new Label("#"+num_order);
        Label label_time = new Label(time_elapsed+"min");
        GridPane	pane_top_right = new GridPane();
        pane_top_right.setAlignment(Pos.CENTER_RIGHT);
        label_num.getStyleClass().add("text_size_20");
        label_num.setPrefHeight(pane_top.getPrefHeight());
        pane_top_right.setPrefHeight(pane_top.getPrefHeight());
        // The number label and the right-hand pane each take half the bar; the time label then
        // takes 60% of that half, which is 30% of the card width.
        label_num.setPrefWidth(pane_top.getPrefWidth()*0.5);
        pane_top_right.setPrefWidth(pane_top.getPrefWidth()*0.5);
        label_time.setPrefWidth(pane_top_right.getPrefWidth()*0.60);
        label_time.setPrefHeight(pane_top_right.getPrefHeight());
        label_time.setAlignment(Pos.CENTER);
        // Picks one background style class by elapsed minutes: below 8, 8 to 11, 12 to 29, or 30
        // and above; the ranges do not overlap, so exactly one applies.
        if(time_elapsed < 8){
            label_time.getStyleClass().add("bg_6ab04c");
        }
        if(time_elapsed >= 8 && time_elapsed < 12){
            label_time.getStyleClass().add("bg_f9ca24");
        }
        if(time_elapsed >= 12 && time_elapsed < 30){
            label_time.getStyleClass().add("bg_f0932b");
        }
        if(time_elapsed >= 30){
            label_time.getStyleClass().add("bg_eb4d4b");
        }

        pane_top_right.add(label_time,0,0);
        pane_top.add(label_num, 0, 0);
        pane_top.add(pane_top_right, 1, 0);
        pane_order.add(pane_top, 0, 0);
        // Grid row index inside pane_order; row 0 holds the top bar, and each added row increments
        // it.
        int i = 1;
        height_bloc_order += height_element;

        for(LineOrder line : order.getLineOrderCollection()){
            GridPane pane_line = new GridPane();
            pane_line.setPrefWidth(getWidthBloc());
            // Example: a 35-character name is over the 30 limit and gets a 60-pixel row instead of
            // 30.
            if(line.getName().length() > max_length_product){
                pane_line.setPrefHeight(height_element*2);
            }else{
                pane_line.setPrefHeight(height_element);
            }
            Label quantity = new Label(line.printQuantity());
            quantity.setAlignment(Pos.CENTER);
            quantity.setTextAlignment(TextAlignment.CENTER);
            Label name_product = new Label();
            name_product.setWrapText(true);
            Label label_text = new Label(line.getName().toUpperCase());
            label_text.setWrapText(true);
            // The line's color is applied inline only when sending color is enabled and the color
            // string is non-null and non-empty.
            if(line.getSendColor() && line.getColor() != null &&  !line.getColor().isEmpty())
                label_text.setStyle("-fx-background-color: "+line.getColor()+" !important ;" );

            name_product.setGraphic(label_text);
            // Quantity and name split the row 15% and 85%.
            quantity.setPrefWidth(pane_line.getPrefWidth()*0.15);
            name_product.setPrefWidth(pane_line.getPrefWidth()*0.85);
            quantity.setPrefHeight(pane_line.getPrefHeight());
            name_product.setPrefHeight(pane_line.getPrefHeight());

            label_text.getStyleClass().add("text_size_14");
            quantity.getStyleClass().add("text_size_14");
            pane_line.add(quantity, 0, 0);
            pane_line.add(name_product, 1, 0);
            pane_order.add(pane_line,0,i);
            height_bloc_order += pane_line.getPrefHeight();
            i++;
            //order supplements

            List<Supplement> line_supplements = new ArrayList<>();

            // Supplements with no item reference belong to the line itself and are shown directly
            // under it.
            for(Supplement supplement : line.getSupplementCollection()){
                if(supplement.getIdItem() == null){
                    line_supplements.add(supplement);
                }
            }

            List<FlowPane> list_pane_supplement = getListTextSupplements(line_supplements);

            for(FlowPane supplement : list_pane_supplement){

                GridPane paneSupplement = new PaneSupplement(supplement,getWidthBloc(),height_element);
                pane_order.add(paneSupplement,0,i);
                height_bloc_order += paneSupplement.getPrefHeight();
                i++;
            }

            for(Item item : line.getItemCollection()){
                Label name_item = new Label();
                name_item.setText(item.getName().toUpperCase());
                name_item.setPadding(new Insets(0,0,0,10));
                name_item.getStyleClass().add("text_size_13");
                name_item.setPrefWidth(getWidthBloc());
                name_item.setPrefHeight(height_element);
                height_bloc_order += height_element;
                pane_order.add(name_item, 0, i);
                i++;
                List<Supplement> item_supplements = new ArrayList<>();

                // Each item shows only the line's supplements whose item id equals its own id;
                // Objects.equals keeps a null id from throwing.
                for(Supplement supplement : line.getSupplementCollection()){
                    if(supplement.getIdItem() != null && Objects.equals(supplement.getIdItem().getId(), item.getId())){
                        item_supplements.add(supplement);
                    }
                }

                List<FlowPane> list_pane_item_supplement = getListTextSupplements(item_supplements);

                for(FlowPane supplement : list_pane_item_supplement){

                    GridPane paneSupplement = new PaneSupplement(supplement,getWidthBloc(),height_element);
                    pane_order.add(paneSupplement,0,i);
                    height_bloc_order += paneSupplement.getPrefHeight();
                    i++;
                }
            }
        }


        Label type_order = new Label(order.getType());
        type_order.setAlignment(Pos.CENTER);
        type_order.setPrefHeight(40);
        type_order.setPrefWidth(getWidthBloc());
        type_order.getStyleClass().add("text_white");

        // An exact, case-sensitive match on the type string chooses between the two banner style
        // classes.
        if("Sur Place".equals(order.getType())){
            type_order.getStyleClass().add("bg_e056fd");
        }else{
            type_order.getStyleClass().add("bg_9b59b6");
        }
        GridPane pane_all_order = new GridPane();
        pane_all_order.setPrefHeight(getHeightBloc());
        pane_all_order.setPrefWidth(getWidthBloc());
        pane_all_order.getStyleClass().add("bg_transparent");
        pane_all_order.add(pane_order,0,0);
        pane_all_order.add(type_order,0,1);
        height_bloc_order += 40;
        pane_all_order.getStyleClass().add("bg_white");

        // The whole card goes into cell 0,0 of the FXML grid.
        pane_Order.add(pane_all_order,0,0);
    }

    private double getHeightBloc(){
        // Card height is 73.6% of the screen height; for example, 1080 pixels gives 794.88.
        return (Utils.getSize().getHeight()*0.80)*0.92;
    }
    private double getWidthBloc(){
        // Card width is 30% of the screen width; for example, 1920 pixels gives 576.
        return ((Utils.getSize().getWidth())*0.30);
    }
    private String getStringList(List<String> supplements){
        // Joins names with '+' and no spaces; for example, ["CHEESE", "BACON"] gives
        // "CHEESE+BACON".
        String[] tabSupplement = new String[supplements.size()];
        tabSupplement = supplements.toArray(tabSupplement);
        return String.join("+",tabSupplement);
    }
    /**
     * Sums the characters of all names; the '+' separators are not counted.
     */
    private int lengthList(List<String> supplements){
        int length = 0;
        for(String supplement : supplements){
            length += supplement.length();
        }
        return length;
    }

    public void exit(){
        stage.close();
    }

    /**
     * Groups the names of supplements whose bold flag equals the argument into '+'-joined strings
     * whose summed name length stays within max_length_supplement. For example, lengths 20, 15 and
     * 10 give one string for 20 and 15 (35) and a second for 10, since 45 would exceed 40.
     */
    private List<String> getTextSupplement(List<Supplement>	supplementCollection,boolean bold){
        List<String> text_supplement = new ArrayList<>();
        List<String> supplements = new ArrayList<>();
        for(Supplement supplement : supplementCollection){
            if(supplement.getBold() == bold){
                if((lengthList(text_supplement)+supplement.getName().length()) <= max_length_supplement){
                    text_supplement.add(supplement.getName());
                }else{
                    supplements.add(getStringList(text_supplement));
                    text_supplement.clear();
                    text_supplement.add(supplement.getName());
                }
            }
        }
        if(text_supplement.size() > 0){
            supplements.add(getStringList(text_supplement));
        }

        return supplements;
    }

    /**
     * Returns a copy of the date moved back one hour with Calendar arithmetic; the argument itself
     * is not changed.
     */
    private Date getDateClosed(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.HOUR, -1);
        return cal.getTime();
    }

    /**
     * Packs supplement labels into FlowPanes, one pane per display row, with '+' text nodes
     * between them. A flame supplement counts 4 characters per flame instead of its name length.
     * Example: lengths 15, 20 and 10 give one row with the first two (35 of 40) and a second row
     * with the third.
     */
    private List<FlowPane> getListTextSupplements(List<Supplement> list_supplements){

        List<Label> node_supplement = new ArrayList<>();
        List<FlowPane> final_supplement = new ArrayList<>();
        int length_all_supplement = 0;
        for(Supplement supplement : list_supplements){
            int length_supplement;
            if(supplement.getNumberFlame() > 0){
                length_supplement =  supplement.getNumberFlame() * 4;
            }else{
                length_supplement = supplement.getName().length();
            }
            // The isEmpty check lets a supplement longer than the budget open a row on its own, so
            // no empty pane is produced.
            if(node_supplement.isEmpty() || (length_all_supplement + length_supplement ) <= max_length_supplement){
                length_all_supplement += length_supplement;
                LabelSupplement text = new LabelSupplement(supplement,false,false,false);
                node_supplement.add(text);
            }else{
                // The row is full, so the collected labels are flushed into a pane and the count
                // restarts with the current supplement.
                FlowPane paneSupplement = new FlowPane();
                int i = 0;
                for(Label text : node_supplement){
                    paneSupplement.getChildren().add(text);
                    // Adds a '+' between labels but not after the last one.
                    if(i < node_supplement.size()-1)
                        paneSupplement.getChildren().add(new Text("+"));
                    i++;
                }
                System.out.println("node_supplement size : "+node_supplement.size());
                final_supplement.add(paneSupplement);
                node_supplement.clear();
                length_all_supplement = 0;
                length_all_supplement += length_supplement;
                LabelSupplement text = new LabelSupplement(supplement,false,false,false);
                node_supplement.add(text);
            }
        }
        // Flushes the final partial row; an empty input list yields an empty result.
        if(node_supplement.size() > 0){
            FlowPane paneSupplement = new FlowPane();
            int i = 0;
            for(Label text : node_supplement){
                paneSupplement.getChildren().add(text);
                if(i < node_supplement.size()-1)
                    paneSupplement.getChildren().add(new Text("+"));
                i++;
            }
            System.out.println("node_supplement size last : "+node_supplement.size());
            final_supplement.add(paneSupplement);
        }

        return  final_supplement;
    }

}
