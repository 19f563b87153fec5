/*
 * Renders each order on a screen that shows a line's items as product tiles instead of text rows.
 * buildLinesOrder writes a header row per visible line, turns the line's items into Product
 * objects drawn three per row by PaneSupplementLine, adds the comment, and after all lines draws
 * the inherited listSupplementsSuivi four per row. Clones of those products and supplements are
 * appended to the order's own lists, which are created on first use. Validate and detail tiles get
 * the order and the inherited handlers, and the constructor turns on show_hidden_lines and
 * change_state_order.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.components.PaneSupplementLine;
import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.Product;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.entities.SupplementInfo;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.ImagesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class ScreenSortieBine extends ScreenSortieFactory {

    /**
     * Reused for every line: cleared before each line's items are converted, so it holds only the
     * current line's products.
     */
    private List<Product> listProducts = new ArrayList<>();

    public ScreenSortieBine(AppConfig appConfig, List<OrderInfo> orders, Stage stage, String type_orders, boolean assembleOption) {
        super(appConfig, orders, stage, type_orders, assembleOption);
        this.show_hidden_lines = true;
        this.change_state_order = true;
    }

    @Override
    protected void buildLinesOrder(OrderInfo order) {
        // Product ids count up across all lines of this order and restart at 0 on each call, e.g.
        // a line of two items then one of three gives ids 0 to 4.
        int id_product = 0;
        for (LineOrder line : order.getLineOrderCollection()) {
            //Affichage uniquement si pas closed_later
            if (!order.getStatus().equals("closed_later") && order.getRecallBipper() == false || line.getTimeServed() != null && line.getTimeServed().equals("later")) {
                addPaneLine(order, line);

                listProducts.clear();
                for (Item item : line.getItemCollection()) {
                    // Quantity is the item quantity times the line quantity, e.g. 2 per menu on a
                    // line of 3 menus gives 6; the excluded flag is true when any excluded
                    // ingredient is listed.
                    Product product = new Product(id_product++, null, item, item.getName()
                            , item.getQuantity()*line.getQuantity(), item.getImage_path()
                            , item.getId_product(), !item.getExcludedIngredients().isEmpty()
                            , item.getExcludedIngredients(), item.getStatus(), null, null, false);
                    product.setValid(item.isValid());
                    listProducts.add(product);
                }
                if (!listProducts.isEmpty()) {
                    for (Product product : listProducts) {
                        if(order.getProducts() == null){
                            order.setProducts(new ArrayList<>());
                        }
                        // The order keeps clones, while the tiles are built from listProducts
                        // itself.
                        order.getProducts().add((Product) product.clone());
                    }
                    PaneSupplementLine mPaneSupplementLine = new PaneSupplementLine()
                            .products(listProducts)
                            .refProducts(refProducts)
                            .appConfig(appConfig)
                            .image_star(image_star)
                            .special_screen(true)
                            .globalSupplement(true)
                            .width(width_node)
                            .numberItemByLine(3)
                            .build();

                    List<GridPane> panesItems = mPaneSupplementLine.getPanesSupplements();
                    for (GridPane paneItems : panesItems) {
                        addElementOfPaneOrder(paneItems, order.getId(), paneItems.getPrefHeight());
                    }

                    // Detail tiles are wired only when the builder returned a map.
                    HashMap<GridPane, Product> detailProducts = mPaneSupplementLine.getDetailProducts();
                    if (detailProducts != null) {
                        addActionDetailProduct(detailProducts, order);
                    }

                    List<GridPane> buttonsValidProduct = mPaneSupplementLine.getButtonsValidProduct();
                    addActionValidItems(buttonsValidProduct, order);
                }

                // The comment comes after the tiles, closing the line's block.
                if (line.getComment() != null && !line.getComment().isEmpty()) {
                    addPaneComment(line.getComment(), order);
                }
            }
        }

        // Unlike ScreenSortie, this block needs neither the assembled-options flag nor an order
        // type, only a non-empty list.
        if (!listSupplementsSuivi.isEmpty()) {
            for (SupplementInfo supplement : listSupplementsSuivi) {
                supplement.checkIfValid();
                if(order.getSupplements() == null){
                    order.setSupplements(new ArrayList<>());
                }
                // As with products, clones go into the order's supplement list, created on first
                // need.
                order.getSupplements().add((SupplementInfo) supplement.clone());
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
            addActionValidSupplement(buttonsValidSupplements, order);
        }
    }

    // [--------- OUTILS SPECIAL ---------------]

    private void addActionValidItems(List<GridPane> buttonsValidProduct, OrderInfo order) {
        // Each product tile gets the order under the key order and mEventHandlerValidProduct; a
        // null list is skipped.
        if(buttonsValidProduct != null){
            for (GridPane buttonValidProduct : buttonsValidProduct) {
                buttonValidProduct.getProperties().put("order", order);
                buttonValidProduct.setOnMouseClicked(mEventHandlerValidProduct);
            }
        }
    }

    /**
     * Header row for one line, built as in ScreenSortie but with no follow-up options; those
     * appear only in the order-wide block drawn by buildLinesOrder.
     */
    private void addPaneLine(OrderInfo order, LineOrder line) {
        double height_line = 0D;
        GridPane paneLine = new GridPane();
        double widthLine = width_node;
        paneLine.setPrefWidth(widthLine);

        List<Supplement> supplements_suivi = null;

        //Attendre service
        if (!add_later && line.getTimeServed() != null && line.getTimeServed().equalsIgnoreCase("later")) {
            Label label_later = new Label(" **********Au SIGNAL******** ");
            label_later.getStyleClass().add("text_size_15");
            label_later.setPrefWidth(widthLine);
            label_later.setPrefHeight(height_element);
            addElementOfPaneOrder(label_later, order.getId(), label_later.getPrefHeight());
            // add_later is only set, never cleared, in this class, so only the first later line
            // gets the banner.
            add_later = true;
        }

        //Ligne de commande principal----------------------------------------------------------------------
        //Nom du produit
        GridPane pane_name = new GridPane();
        pane_name.setPrefWidth(widthLine * 0.8);

        Button name_product_line = new Button();
        Label label_text= new Label();
        name_product_line.setWrapText(true);
        label_text.setWrapText(true);
        label_text.setAlignment(Pos.CENTER_LEFT);
        String name_product = line.printName(appConfig.isShowAlias());
        label_text.setText(line.printQuantity() + " X " + name_product.toUpperCase());
        label_text.getStyleClass().add(size_text);
        if(order.getCanceled()){
            label_text.getStyleClass().add("text_line_through");
            label_text.getStyleClass().add("text_red");
        }
        if(line.isValid()){
            label_text.getStyleClass().add("bg_green");
            label_text.getStyleClass().add("text_white");
        }
        name_product_line.getStyleClass().add("bg_transparent");
        name_product_line.getProperties().put("label_text", label_text);
        name_product_line.setGraphic(label_text);
        name_product_line.setAlignment(Pos.CENTER_LEFT);
        name_product_line.setPadding(new Insets(0, 0, 0, 5));

        int index_pane_name = 0;
        double height_image_product = 0D;
        double width_name = pane_name.getPrefWidth();
        // Reset from length_product on each call, so the three-character cut for an image does not
        // build up across lines.
        max_length_product = length_product;


        Label label_image = new Label();

        boolean show_image = false;
        Image image_product = appConfig.isShowImages() ? ImagesUtils.getImage(line.getImage_path(), refProducts, "products",appConfig.getAddressIpCaisse()) : null;
        if (image_product != null && image_product.getException() == null) {
            show_image = true;
            max_length_product -= 3;
            ImageView imageViewProduct = new ImageView(image_product);
            imageViewProduct.setFitWidth(40);
            imageViewProduct.setPreserveRatio(true);
            imageViewProduct.setSmooth(true);
            imageViewProduct.setCache(true);
            height_image_product = imageViewProduct.getBoundsInLocal().getHeight();
            label_image.setGraphic(imageViewProduct);
            label_image.setPrefWidth(40);
            pane_name.add(label_image, index_pane_name++, 0);
            width_name -= 40;
        }
        name_product_line.setPrefWidth(width_name);
        // With length_product 30 and an image the limit is 27, so a 28-character name gets two
        // rows of height_element.
        if (name_product.length() > max_length_product) {
            name_product_line.setPrefHeight(height_element * 2);
        } else {
            name_product_line.setPrefHeight(height_element);
        }

        if (name_product_line.getPrefHeight() < height_image_product) {
            name_product_line.setPrefHeight(height_image_product);
        }
        name_product_line.getProperties().put("line", line);
        name_product_line.setOnAction(mEventHandlerValidLineAction);

        height_line = name_product_line.getPrefHeight();
        label_image.setPrefHeight(name_product_line.getPrefHeight());
        pane_name.setPrefHeight(height_line);

        pane_name.add(name_product_line, index_pane_name, 0);
        paneLine.add(pane_name, 0, 0);
        paneLine.setPrefHeight(height_line);
        addElementOfPaneOrder(paneLine, order.getId(), pane_name.getPrefHeight());

        //Options du produit standardes------------------------------------------------------------------------------------------
        List<Supplement> supplements_line = new ArrayList<>();
        for (Supplement supplement : line.getSupplementCollection()) {
            // Only line-level options that are not follow-up are drawn here; item options appear
            // inside the product tiles or not at all.
            if (supplement.getIdItem() == null && !supplement.getSupplementSuivi()) {
                supplements_line.add(supplement);
            }
        }
        addPaneSupplement(supplements_line, order.getId(), show_image);
    }

    private void addActionValidSupplement(List<GridPane> buttonsValidSupplements, OrderInfo order) {
        // Same wiring as in ScreenSortie: the order goes under the key order and a null list is
        // ignored.
        if(buttonsValidSupplements != null){
            for (GridPane buttonValidSupplement : buttonsValidSupplements) {
                buttonValidSupplement.getProperties().put("order", order);
                buttonValidSupplement.setOnMouseClicked(mEventHandlerValidSupplement);
            }
        }
    }
}
