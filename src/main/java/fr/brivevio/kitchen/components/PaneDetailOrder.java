/*
 * Builds a vertical GridPane card for one kitchen order (build) or one product (buildItem). It
 * stacks every row in column 0 and adds each row's preferred height to height_bloc_order, so the
 * card's own preferred height matches its content. Callers set data with the fluent setters, order
 * and appConfig for build or product and appConfig for buildItem, then call one build method.
 * Supplements are packed into FlowPane lines by getListTextSupplements, and each line becomes one
 * PaneSupplement row. buildItem also appends a green "Prêt" pane whose inner GridPane is returned
 * by getButtonReady.
 */
package fr.brivevio.kitchen.components;

import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.Product;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

public class PaneDetailOrder extends GridPane {

    private OrderInfo order;
    private AppConfig appConfig;
    /**
     * Base row height in pixels, used for the header, single-line product rows, item rows and each
     * supplement row.
     */
    private double height_element = 30;
    /**
     * Running sum of the preferred heights of added rows. It is never reset, so a second build
     * call on the same instance starts from the previous total.
     */
    private double height_bloc_order = 0;
    /**
     * Names longer than this many characters get a double-height row, e.g. a 31-character name
     * gives 60 instead of 30.
     */
    private int max_length_product = 30;
    /**
     * Character budget per supplement line in getListTextSupplements.
     */
    private int max_length_supplement = 40;
    private double height_button_ready = 50;
    private Product product;
    /**
     * Assigned only in buildItem, so it stays null after build alone.
     */
    private GridPane buttonReady;

    public PaneDetailOrder order(OrderInfo order) {
        this.order = order;
        return this;
    }

    public PaneDetailOrder appConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
        return this;
    }

    public PaneDetailOrder product(Product product) {
        this.product = product;
        return this;
    }

    /**
     * Needs order and appConfig set beforehand, since both are dereferenced immediately.
     */
    public PaneDetailOrder build() {
        // Card width is screen width divided by the column count, e.g. 1920 / 4 = 480. Every child
        // width below derives from it.
        setPrefWidth(Utils.getSize().getWidth() / appConfig.getNumberColumn());
        getStyleClass().add("bg_transparent") ;
        //ajout du numéro de commande
        String num_order = order.getNumOrder(appConfig.isAddHourToNumberOrder());
        Label label_num = new Label("#"+num_order) ;
        label_num.setPrefWidth(getPrefWidth());
        label_num.setPrefHeight(height_element);
        label_num.setAlignment(Pos.CENTER);
        label_num.getStyleClass().add("text_size_14");

        add(label_num,0,0);
        // i is the next free grid row, so each added row is placed directly under the previous
        // one.
        int i = 1;
        height_bloc_order += height_element;
        for(LineOrder line : order.getLineOrderCollection()){
            GridPane pane_line = new GridPane() ;
            pane_line.setPrefWidth(getPrefWidth());
            // The length test uses the raw name, before the uppercase version is displayed.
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
            // A custom background is applied only when sendColor is true and the colour string is
            // non-null and non-empty. The string goes straight into the inline style.
            if(line.getSendColor() == true && line.getColor() != null && line.getColor().isEmpty() == false){
                label_text.setStyle("-fx-background-color: "+line.getColor()+" !important ;");
            }
            name_product.setGraphic(label_text);

            // The line is split 15% quantity / 85% name, e.g. 72 and 408 pixels for a 480-wide
            // card.
            quantity.setPrefWidth(pane_line.getPrefWidth()*0.15);
            name_product.setPrefWidth(pane_line.getPrefWidth()*0.85);

            quantity.setPrefHeight(pane_line.getPrefHeight());
            name_product.setPrefHeight(pane_line.getPrefHeight());

            label_text.getStyleClass().add("text_size_14");
            quantity.getStyleClass().add("text_size_14");

            pane_line.add(quantity,0,0);
            pane_line.add(name_product,1,0);

            add(pane_line,0,i);
            // The preferred height is accumulated here, not the rendered height, so wrapped text
            // taller than the preference is not counted.
            height_bloc_order += pane_line.getPrefHeight() ;
            i++;

            //ajouter les supplements
            List<Supplement> line_supplements = new ArrayList<>();
            // Supplements with no item attached belong to the line itself. Item-bound ones are
            // shown under their item further down.
            for(Supplement supplement : line.getSupplementCollection()){
                if(supplement.getIdItem() == null ){
                    line_supplements.add(supplement);
                }
            }
            List<FlowPane> list_pane_supplement = getListTextSupplements(line_supplements);
            for(FlowPane supplement : list_pane_supplement){
                // Each packed FlowPane gets its own row, sized with the card width and the base
                // row height.
                GridPane paneSupplement = new PaneSupplement(supplement,getPrefWidth(),height_element);
                add(paneSupplement,0,i);
                height_bloc_order += paneSupplement.getPrefHeight();
                i++;
            }

            //ajouter les items
            for(Item item : line.getItemCollection()){
               // Each item is an indented 10-pixel full-width row, followed by the supplements
               // bound to it.
               Label name_item = new Label();
               name_item.setText(item.getName().toUpperCase());
               name_item.setPadding(new Insets(0,0,0,10));
               name_item.getStyleClass().add("text_size_13");
               name_item.setPrefWidth(getPrefWidth());

               name_item.setPrefHeight(height_element);
               height_bloc_order += height_element;
               add(name_item,0,i);
               i++;

               //ajouter les supplement aux item
                List<Supplement> item_supplements = new ArrayList<>();
                for(Supplement supplement : line.getSupplementCollection()){
                    // Matching uses Objects.equals on the ids, so the supplement's item id and the
                    // item id both being null also counts as a match.
                    if(supplement.getIdItem() != null && Objects.equals(supplement.getIdItem().getId(), item.getId())){
                        item_supplements.add(supplement);
                    }
                }

                List<FlowPane> list_pane_item_supplement = getListTextSupplements(item_supplements);
                for(FlowPane supplement : list_pane_item_supplement){
                    GridPane paneSupplement = new PaneSupplement(supplement,getPrefWidth(),height_element);
                    add(paneSupplement,0,i);
                    height_bloc_order += paneSupplement.getPrefHeight();
                    i++;

                }
            }
        }

        // Applied only after every row has been added, so the card's height equals the sum traced
        // above.
        setPrefHeight(height_bloc_order);

        return this;
    }

    /**
     * Meaningful only after build or buildItem has set the preferred height.
     */
    public double getHeightDetailOrder(){
        return getPrefHeight();
    }

    /**
     * Greedily packs supplements into FlowPane lines in input order. A supplement counts as 4 per
     * flame when numberFlame > 0, otherwise as its name length. With a budget of 40 and lengths
     * 15, 20, 10, the first two share a line (35) and 10 would make 45, so it starts a second
     * line. Empty input returns an empty list.
     */
    private List<FlowPane> getListTextSupplements(List<Supplement> list_supplements){
        List<Label> node_supplement = new ArrayList<>();
        List<FlowPane> final_supplement = new ArrayList<>();
        int length_all_supplement = 0 ;
        for(Supplement supplement : list_supplements){
           int length_supplement = supplement.getNumberFlame() > 0 ? supplement.getNumberFlame()*4 : supplement.getName().length();
           // An empty line always accepts the supplement, so one longer than the budget still gets
           // a line of its own instead of being dropped.
           if(node_supplement.isEmpty() || length_all_supplement+length_supplement <= max_length_supplement) {
               length_all_supplement += length_supplement;
               Label text = new LabelSupplement(supplement,false,false,false);
               node_supplement.add(text);
           }
           else{
               // Flushes the current line, with a "+" Text between consecutive labels but none
               // after the last.
               FlowPane paneSupplement = new FlowPane();
               int i =0;
               for(Label text : node_supplement){
                   paneSupplement.getChildren().add(text);
                   if(i < node_supplement.size()-1){
                       paneSupplement.getChildren().add(new Text("+"));
                   }
                   i++;
               }
               System.out.println("node_supplement size : "+node_supplement.size());
               final_supplement.add(paneSupplement);
               node_supplement.clear();
               // The new line starts counting from the supplement that did not fit.
               length_all_supplement = 0 ;
               length_all_supplement += length_supplement;
               Label text = new LabelSupplement(supplement,false,false,false);
               node_supplement.add(text);
           }
        }

        // Flushes the last partly filled line, which the loop never reaches.
        if(node_supplement.size() > 0){
            FlowPane paneSupplement = new FlowPane();
            int i =0;
            for(Label text : node_supplement){
                paneSupplement.getChildren().add(text);
                if(i < node_supplement.size()-1){
                    paneSupplement.getChildren().add(new Text("+"));
                }
                i++;
            }
            System.out.println("node_supplement size last : "+node_supplement.size());
            final_supplement.add(paneSupplement);


        }

        return final_supplement;
    }

    /**
     * Needs product and appConfig set. Rows start at 0 because there is no order-number header,
     * and all product ingredients are shown as supplements without item filtering.
     */
    public PaneDetailOrder buildItem() {
        setPrefWidth(Utils.getSize().getWidth() / appConfig.getNumberColumn());
        int i = 0;

            GridPane pane_line = new GridPane() ;
            pane_line.setPrefWidth(getPrefWidth());
            if(product.getName().length() > max_length_product){
                pane_line.setPrefHeight(height_element*2);
            }else{
                pane_line.setPrefHeight(height_element);
            }

            Label quantity = new Label(Utils.printIntValue(product.getQuantity()));
            quantity.setAlignment(Pos.CENTER);
            quantity.setTextAlignment(TextAlignment.CENTER);
            Label name_product = new Label();
            name_product.setWrapText(true);
            Label label_text = new Label(product.getName().toUpperCase());
            label_text.setWrapText(true);
            name_product.setGraphic(label_text);

            quantity.setPrefWidth(pane_line.getPrefWidth()*0.15);
            name_product.setPrefWidth(pane_line.getPrefWidth()*0.85);

            quantity.setPrefHeight(pane_line.getPrefHeight());
            name_product.setPrefHeight(pane_line.getPrefHeight());

            label_text.getStyleClass().add("text_size_14");
            quantity.getStyleClass().add("text_size_14");

            pane_line.add(quantity,0,0);
            pane_line.add(name_product,1,0);

            add(pane_line,0,i);
            height_bloc_order += pane_line.getPrefHeight() ;
            i++;

            //ajouter les supplements
            List<Supplement> line_supplements = new ArrayList<>();
            for(Supplement supplement : product.getIngredients()){
                line_supplements.add(supplement);
            }
            List<FlowPane> list_pane_supplement = getListTextSupplements(line_supplements);
            for(FlowPane supplement : list_pane_supplement){
                GridPane paneSupplement = new PaneSupplement(supplement,getPrefWidth(),height_element);
                add(paneSupplement,0,i);
                height_bloc_order += paneSupplement.getPrefHeight();
                i++;
            }

        // The ready area is height_button_ready tall and card wide. The button inside takes 90% of
        // its height and 60% of its width, e.g. 45 × 288 on a 480-wide card.
        GridPane paneReady = new GridPane();
        paneReady.setPrefHeight(height_button_ready);

        paneReady.setPrefWidth(getPrefWidth());
        paneReady.setAlignment(Pos.CENTER);
        buttonReady = new GridPane();
        buttonReady.getStyleClass().add("text_size_12");
        buttonReady.getStyleClass().add("bg_green");
        buttonReady.setPrefHeight(paneReady.getPrefHeight()*0.9);
        buttonReady.setPrefWidth(paneReady.getPrefWidth()*0.6);
        Label labelReady = new Label("Prêt");
        labelReady.getStyleClass().add("text_size_12");
        labelReady.setAlignment(Pos.CENTER);
        labelReady.setPrefHeight(buttonReady.getPrefHeight());
        labelReady.setPrefWidth(buttonReady.getPrefWidth());
        buttonReady.add(labelReady,0,0);
        paneReady.add(buttonReady,0,0);

        // Placed in the row after the last supplement line, and its height is included before the
        // card height is set.
        add(paneReady,0,i);
        height_bloc_order += paneReady.getPrefHeight();

        setPrefHeight(height_bloc_order);
        getStyleClass().add("bg_white");
        getStyleClass().add("border_gray_c7ccd1");

        return this;
    }

    /**
     * Returns null unless buildItem has run.
     */
    public GridPane getButtonReady() {
        return buttonReady;
    }
}
