/*
 * Renders each kitchen order on an output screen as a stack of JavaFX rows. Each visible line gets
 * a header row, then one row per item, its option rows and its comment, and when options are
 * assembled a grouped block of follow-up options closes the order. buildLinesOrder drives the pass
 * and hands every node to the inherited addElementOfPaneOrder with the order id and a height, so
 * each helper sets a preferred height before adding. Buttons carry their model objects in their
 * properties map (line, supplement, idOrder, order) next to inherited event handlers. The
 * appConfig assemble-options flag picks the follow-up path: off draws them inline under their line
 * or item, on draws only the inherited listSupplementsSuivi at the end.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.components.PaneSupplementLine;
import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.entities.SupplementInfo;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.ImagesUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class ScreenSortie  extends ScreenSortieFactory {

    public ScreenSortie(AppConfig appConfig, List<OrderInfo> orders, Stage stage, String type_orders, boolean assembleOption) {
        super(appConfig,orders, stage,type_orders,assembleOption);
        // Unlike ScreenSortieBine, this screen leaves change_state_order false and does not set
        // show_hidden_lines.
        this.change_state_order = false;
    }

    @Override
    protected void buildLinesOrder(OrderInfo order) {
        for (LineOrder line : order.getLineOrderCollection()) {
            //Affichage uniquement si pas closed_later
            if (!order.getStatus().equals("closed_later") && order.getRecallBipper() == false || line.getTimeServed() != null && line.getTimeServed().equals("later")) {
                addPaneLine(order, line);

                // Item rows are added right after their line header, so they sit below it in the
                // same order stack.
                for (Item item : line.getItemCollection()) {
                    addPaneItem(order, line, item);
                }

                if (line.getComment() != null && !line.getComment().isEmpty()) {
                    addPaneComment(line.getComment(), order);
                }
            }
        }
        // The grouped follow-up block needs assembled options, a non-null order type and at least
        // one entry; it comes after every line, so it is the last part of the order.
        if (appConfig.isAssembleOptions() && order.getType() != null && !listSupplementsSuivi.isEmpty()) {
            for (SupplementInfo supplement : listSupplementsSuivi) {
                // checkIfValid is called on every entry before the builder runs, so the panes are
                // made from the state left by that call.
                supplement.checkIfValid();
            }

            PaneSupplementLine mPaneSupplementLine = new PaneSupplementLine()
                    .supplements(listSupplementsSuivi)
                    .refOptions(refOptions)
                    .refProducts(refProducts)
                    .appConfig(appConfig)
                    .globalSupplement(true)
                    .width(width_node)
                    .numberItemByLine(4)
                    .image_supplement_suivi(image_supplement_suivi)
                    .show_quantity(true)
                    .special_screen(true)
                    .build();
            List<GridPane> panesSupplement = mPaneSupplementLine.getPanesSupplements();
            for (GridPane paneSupplement : panesSupplement) {
                addElementOfPaneOrder(paneSupplement, order.getId(), paneSupplement.getPrefHeight());
            }

            List<GridPane> buttonsValidSupplements = mPaneSupplementLine.getButtonsValidSupplement();
            // The validate panes get the order and the click handler here; without this call they
            // would react to nothing.
            addActionValidSupplement(buttonsValidSupplements, order);
        }
    }

    // [--------- OUTILS SPECIAL ---------------]
    private void addPaneLine(OrderInfo order, LineOrder line) {
        // Builds the header row for one order line: an optional one-time later banner, the
        // quantity and name as a clickable button with an optional product image, then the line's
        // own options; item rows are added separately by the caller.
        double height_line=0D;
        GridPane paneLine= new GridPane();
        double widthLine = width_node ;
        paneLine.setPrefWidth(widthLine);

        List<Supplement> supplements_suivi = null;
        // With assembled options off, line-level follow-up options (no item id, flagged suivi) are
        // gathered to be drawn inline after the standard ones; with it on the list stays null and
        // no follow-up row is drawn for this line.
        if (!appConfig.isAssembleOptions()) {
            supplements_suivi = new ArrayList<>();
            for (Supplement supplement : line.getSupplementCollection()) {
                if (supplement.getIdItem() == null && supplement.getSupplementSuivi()) {
                    supplements_suivi.add(supplement);
                }
            }
        }

        //Attendre service
        if (!add_later && line.getTimeServed() != null && line.getTimeServed().equalsIgnoreCase("later")) {
            Label label_later = new Label(" **********Au SIGNAL******** ");
            label_later.getStyleClass().add("text_size_15");
            label_later.setPrefWidth(widthLine);
            label_later.setPrefHeight(height_element);
            addElementOfPaneOrder(label_later, order.getId(), label_later.getPrefHeight());
            // add_later is only set, never cleared, in this class, so the banner appears above the
            // first later line and not again for the following ones.
            add_later = true;
        }

        //Ligne de commande principal----------------------------------------------------------------------
        //Nom du produit
        GridPane pane_name = new GridPane();
        pane_name.setPrefWidth(widthLine * 0.8);

        Button name_product_line = new Button();
        Label label_text = new Label();
        name_product_line.setWrapText(true);
        label_text.setWrapText(true);
        label_text.setAlignment(Pos.CENTER_LEFT);
        String name_product = line.printName(appConfig.isShowAlias());
        label_text.setText(line.printQuantity() + " X " + name_product.toUpperCase());
        label_text.getStyleClass().add(size_text);
        // Style classes stack: a cancelled order gets red strike-through text, and a validated
        // line also gets a green background with white text.
        if (order.getCanceled()) {
            label_text.getStyleClass().add("text_line_through");
            label_text.getStyleClass().add("text_red");
        }
        if (line.isValid()) {
            label_text.getStyleClass().add("bg_green");
            label_text.getStyleClass().add("text_white");
        }
        name_product_line.setGraphic(label_text);
        // Keeping the label in the button's properties lets code that holds the button reach the
        // label without walking the graphic.
        name_product_line.getProperties().put("label_text", label_text);


        name_product_line.setAlignment(Pos.CENTER_LEFT);
        name_product_line.getStyleClass().add("bg_transparent");
        name_product_line.setPadding(new Insets(0, 0, 0, 5));

        int index_pane_name = 0;
        double height_image_product = 0D;
        double width_name = pane_name.getPrefWidth();
        // max_length_product is a field reset from length_product on every call, so the
        // three-character cut for an image below does not pile up across lines.
        max_length_product = length_product;


        Label label_image = new Label();
        boolean show_image = false;
        Image image_product = appConfig.isShowImages() ? ImagesUtils.getImage(line.getImage_path(), refProducts, "products",appConfig.getAddressIpCaisse()) : null;
        // getException() is non-null when loading failed, so a broken image is treated like no
        // image and the name keeps the full width.
        if (image_product != null && image_product.getException() == null) {
            show_image = true;
            max_length_product -= 3;
            ImageView imageViewProduct = new ImageView(image_product);
            imageViewProduct.setFitWidth(40);
            imageViewProduct.setPreserveRatio(true);
            imageViewProduct.setSmooth(true);
            imageViewProduct.setCache(true);
            // With preserveRatio and a fit width of 40, the bounds give the scaled height, e.g. a
            // 200 by 100 source gives 20.
            height_image_product = imageViewProduct.getBoundsInLocal().getHeight();
            label_image.setGraphic(imageViewProduct);
            label_image.setPrefWidth(40);
            pane_name.add(label_image, index_pane_name++, 0);
            width_name -= 40;
        }

        name_product_line.setPrefWidth(width_name);
        // Names longer than the limit get two rows of height_element: with length_product 30 and
        // an image shown the limit is 27, so a 28-character name is doubled, while without an
        // image it stays on one row.
        if (name_product.length() > max_length_product) {
            name_product_line.setPrefHeight(height_element * 2);
        } else {
            name_product_line.setPrefHeight(height_element);
        }

        // The button is never shorter than the image, e.g. height_element 30 and an image 45 high
        // give 45.
        if (name_product_line.getPrefHeight() < height_image_product) {
            name_product_line.setPrefHeight(height_image_product);
        }
        name_product_line.getProperties().put("line", line);
        // The line travels in the button's properties under the key line, next to the shared line
        // handler.
        name_product_line.setOnAction(mEventHandlerValidLineAction);

        height_line = name_product_line.getPrefHeight();
        label_image.setPrefHeight(name_product_line.getPrefHeight());
        pane_name.setPrefHeight(height_line);

        pane_name.add(name_product_line, index_pane_name, 0);
        paneLine.add(pane_name, 0, 0);
        paneLine.setPrefHeight(height_line);
        // The row is registered with the pane-name height, which equals height_line set above.
        addElementOfPaneOrder(paneLine, order.getId(), pane_name.getPrefHeight());

        //Options du produit standardes------------------------------------------------------------------------------------------
        List<Supplement> supplements_line = new ArrayList<>();
        // Standard line options are those with no item id and not marked follow-up; item-bound
        // ones are drawn by addPaneItem.
        for (Supplement supplement : line.getSupplementCollection()) {
            if (supplement.getIdItem() == null && !supplement.getSupplementSuivi()) {
                supplements_line.add(supplement);
            }
        }
        // show_image tells addPaneSupplement whether this header carries an image.
        addPaneSupplement(supplements_line, order.getId(), show_image);

        //Options suivi produit------------------------------------------------------------------------------------------
        if (!appConfig.isAssembleOptions() && (supplements_suivi != null) && !supplements_suivi.isEmpty()) {
            addPaneSupplementSuivi(order.getId(), supplements_suivi);
        }
    }

    /**
     * Adds rows for one item under its line: the item name with an arrow prefix, then the options
     * bound to this item, standard first and, with assembled options off, follow-up second. An
     * option belongs to the item when the supplement's item id equals item.getId(); Objects.equals
     * compares the two ids without throwing when either is null.
     */
    private GridPane addPaneItem(OrderInfo order, LineOrder line, Item item) {
        double height_item=0D;
        GridPane paneItem = new GridPane();
        double widthLine = width_node;
        paneItem.setPrefWidth(widthLine);

        //Ligne des items
        GridPane paneInfoItem = new GridPane();
        GridPane paneSupplementItem  = null;

        List<Supplement> supplements_item_suivi = null;
        if (!appConfig.isAssembleOptions()) {
            supplements_item_suivi = new ArrayList<>();
            for (Supplement supplement : line.getSupplementCollection()) {
                if (supplement.getIdItem() != null) {
                    if (Objects.equals(supplement.getIdItem().getId(), item.getId())) {
                        if (supplement.getSupplementSuivi()) {
                            supplements_item_suivi.add(supplement);
                        }
                    }
                }
            }
        }

        double width_infoItem = (paneSupplementItem == null) ? paneItem.getPrefWidth() : paneItem.getPrefWidth() * 0.5;
        paneInfoItem.setPrefWidth(width_infoItem);
        Label name_item = new Label("->"+item.getName().toUpperCase());
        name_item.getStyleClass().add("text_size_13");
        name_item.setPrefHeight(height_element);
        height_item+=height_element;
        // The name label goes straight into the order's stack with height_element as its height.
        addElementOfPaneOrder(name_item, order.getId(), name_item.getPrefHeight());

        //Options item------------------------------------------------------------------
        List<Supplement> supplements_item = new ArrayList<>();
        for (Supplement supplement : line.getSupplementCollection()) {
            if (supplement.getIdItem() != null) {
                if (Objects.equals(supplement.getIdItem().getId(), item.getId())) {
                    if (!supplement.getSupplementSuivi()) {
                        supplements_item.add(supplement);
                    }
                }
            }
        }
        // false is passed as show_image for item options whatever the item has.
        addPaneSupplement(supplements_item, order.getId(), false);

        if (!appConfig.isAssembleOptions() && (supplements_item_suivi != null) && !supplements_item_suivi.isEmpty()) {
            addPaneSupplementSuivi(order.getId(), supplements_item_suivi);
        }


        double height_paneItem = (paneSupplementItem!=null) && (paneSupplementItem.getPrefHeight() > paneInfoItem.getPrefHeight()) ? paneSupplementItem.getPrefHeight() : paneInfoItem.getPrefHeight();
        paneItem.setPrefHeight(height_paneItem);
        if(paneSupplementItem != null) {
            paneItem.add(paneSupplementItem, 1, 0);
        }
        return paneItem;
    }

    /**
     * Draws follow-up options one row each, sorted in place by shift_option ascending;
     * Collections.sort is stable, so equal shifts keep their input order, e.g. shifts 2, 0, 1 come
     * out 0, 1, 2. Every row spans width_node.
     */
    private void addPaneSupplementSuivi(int order_id, List<Supplement> supplements) {
        Collections.sort(supplements, (s1, s2) -> (s1.getShift_option() > s2.getShift_option()) ? 1 : ((s1.getShift_option() < s2.getShift_option()) ? -1 : 0));

        for (Supplement supplement : supplements) {
            GridPane pane_item = buildItem(width_node, supplement, order_id);
            addElementOfPaneOrder(pane_item, order_id, pane_item.getPrefHeight());
        }
    }

    /**
     * Builds one option row in columns: indent spaces, image or initials, optional quantity, then
     * the name button that carries the supplement, order id and text label in its properties
     * beside mEventHandlerValidSupplementAction.
     */
    private GridPane buildItem(double width, Supplement supplement, int idOrder) {
        String name = supplement.printNameAlias(appConfig.isShowAlias());
        String space = "";
        //espace
        for (int i = 0; i < supplement.getShift_option(); i++) {
            space += "  ";
        }
        // Quantity is shown only above one, so a single option shows just its name.
        String quantity = (supplement.getQuantity() > 1) ? supplement.printQuantity() : "";
        int max_length_supplement_local = length_product - 3;
        Image image = appConfig.isShowImages() ? ImagesUtils.getImage(supplement.getImage_path(), refOptions, "supplements",appConfig.getAddressIpCaisse()) : null;

        GridPane paneSupplement = new GridPane();
        paneSupplement.setAlignment(Pos.CENTER_LEFT);
        paneSupplement.setPrefWidth(width);

        //Nom de l'option
        GridPane pane_name_supplement = new GridPane();
        pane_name_supplement.setPrefWidth(paneSupplement.getPrefWidth() * 0.8);

        Label text_option = new Label();
        Button name_option_label = new Button();
        name_option_label.getStyleClass().add("bg_white");
        if (supplement.isValid()) {
            text_option.getStyleClass().add("bg_green");
            text_option.getStyleClass().add("text_white");
        }
        Label label_quantity = new Label();
        if (!quantity.isEmpty()) {
            label_quantity.setText(quantity + " ");
            label_quantity.getStyleClass().add(size_text);
            label_quantity.getStyleClass().add("font_bold");
        }
        // Text plus quantity longer than max_length_supplement takes two rows of height_element,
        // otherwise one.
        if (name.length() + quantity.length() > max_length_supplement) {
            name_option_label.setPrefHeight(height_element * 2);
        } else {
            name_option_label.setPrefHeight(height_element);
        }
        text_option.setText(name.trim().toUpperCase());
        text_option.setWrapText(true);
        name_option_label.setWrapText(true);
        name_option_label.setGraphic(text_option);
        name_option_label.getProperties().put("supplement", supplement);
        name_option_label.getProperties().put("idOrder", idOrder);
        name_option_label.getProperties().put("text_option", text_option);
        name_option_label.setOnAction(mEventHandlerValidSupplementAction);

        //Image
        Label label_image = new Label();
        label_image.setAlignment(Pos.CENTER);
        label_image.setPrefHeight(name_option_label.getPrefHeight());
        label_image.setPrefWidth(50);
        if (image != null && image.getException() == null) {
            ImageView imageViewProduct = new ImageView(image);
            imageViewProduct.setFitWidth(40);
            imageViewProduct.setPreserveRatio(true);
            imageViewProduct.setSmooth(true);
            imageViewProduct.setCache(true);
            label_image.setGraphic(imageViewProduct);
            label_image.setPrefHeight(imageViewProduct.getBoundsInLocal().getHeight());
        } else {
            // Without an image, show the initials of the option name
            if (supplement.getColorSupplement() != null) {
                label_image.setStyle("-fx-text-fill: " + supplement.getColorSupplement() + ";");
            }
            StringBuilder nameSupplement = new StringBuilder();
            // Spaces and commas both split words and empty pieces are skipped, so "Sauce,  Poivre"
            // gives SP.
            String[] name_texts = name.replace(" ", ",").split(",");
            for (String name_text : name_texts) {
                if (name_text != null && !name_text.isEmpty()) {
                    String first_Char = name_text.substring(0, 1).toUpperCase();
                    nameSupplement.append(first_Char);
                }
            }
            label_image.getStyleClass().add("text_size_11");
            label_image.getStyleClass().add("font_bold");
            label_image.setText(nameSupplement.toString() + " ");
        }

        // The button grows to the image height, then every cell takes the button's height so the
        // columns line up; e.g. height_element 30 and an image 45 high give 45 for all of them.
        if(name_option_label.getPrefHeight() < label_image.getPrefHeight()){
            name_option_label.setPrefHeight(label_image.getPrefHeight());
        }
        Label label_empty = new Label("");
        label_empty.setText(space);
        label_image.setPrefHeight(name_option_label.getPrefHeight());
        label_empty.setPrefHeight(name_option_label.getPrefHeight());
        label_quantity.setPrefHeight(name_option_label.getPrefHeight());
        int column_index = 0;
        pane_name_supplement.add(label_empty, column_index++, 0);
        pane_name_supplement.add(label_image, column_index++, 0);
        if (!quantity.isEmpty()) {
            pane_name_supplement.add(label_quantity, column_index++, 0);
        }
        pane_name_supplement.add(name_option_label, column_index, 0);
        pane_name_supplement.setPrefHeight(name_option_label.getPrefHeight());

        name_option_label.getStyleClass().add(size_text);
        name_option_label.setPadding(new Insets(0, 0, 0, 0));

        paneSupplement.setPrefHeight(name_option_label.getPrefHeight());
        paneSupplement.add(pane_name_supplement, 0, 0);

        return paneSupplement;
    }

    private void addActionValidSupplement(List<GridPane> buttonsValidSupplements, OrderInfo order) {
        if(buttonsValidSupplements != null){
            for (GridPane buttonValidSupplement : buttonsValidSupplements) {
                // Each validate pane gets the order under the key order and the shared handler; a
                // null list wires nothing.
                buttonValidSupplement.getProperties().put("order", order);
                buttonValidSupplement.setOnMouseClicked(mEventHandlerValidSupplement);
            }
        }
    }
}
