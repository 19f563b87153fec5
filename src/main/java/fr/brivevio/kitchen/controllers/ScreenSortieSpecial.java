/*
 * Turns one order into grouped dishes for the kitchen exit screen and renders them with the
 * followed supplements through PaneSupplementLine. buildLinesOrder refills the shared
 * listProducts, using getProduct to find an existing entry to merge into, then appends copies of
 * products and supplements to the order. It then adds the built panes and wires their detail and
 * validation buttons, with addActionValidItems tagging each button with its order for the shared
 * click handlers.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.components.PaneSupplementLine;
import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.Product;
import fr.brivevio.kitchen.entities.SupplementInfo;
import fr.brivevio.kitchen.utils.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class ScreenSortieSpecial extends ScreenSortieFactory {

    /**
     * Reused across calls and cleared at the start of each build, so it only ever holds the most
     * recent order's products; the pane builder receives this same list.
     */
    private List<Product> listProducts = new ArrayList<>();

    public ScreenSortieSpecial(AppConfig appConfig, List<OrderInfo> orders, Stage stage, String type_orders, boolean assembleOption) {
        super(appConfig, orders, stage, type_orders, assembleOption);
        this.show_hidden_lines = false;
    }

    @Override
    protected void buildLinesOrder(OrderInfo order) {
        listProducts.clear();
        Product oldProduct;
        // Local sequence number for each new Product, restarting at 0 per order; unrelated to the
        // catalogue id compared in getProduct.
        int id_product = 0;
        for (LineOrder line : order.getLineOrderCollection()) {
            // A line is kept when the order is neither "closed_later" nor recalled by bipper, or
            // when the line itself is served "later"; a closed_later order therefore shows only
            // its later lines.
            if ((!order.getStatus().equals("closed_later") && !order.getRecallBipper())
                    || (line.getTimeServed() != null && line.getTimeServed().equals("later"))) {

                // Lines without items become products themselves; lines with items contribute only
                // their items through the loop below.
                if (line.getItemCollection().isEmpty()) {
                    oldProduct = getProduct(line.getId_product(), listProducts, line.getSizeProduct());
                    // Lines with excluded ingredients always get their own Product, flagged as
                    // having different ingredients, which getProduct never matches, so customised
                    // dishes stay separate.
                    if (oldProduct != null && line.getExcludedIngredients().isEmpty()) {
                        oldProduct.setQuantity(oldProduct.getQuantity() + line.getQuantity());
                        oldProduct.getLines().add(line);
                    } else {
                        listProducts.add(new Product(id_product++, line, null,line.getName(), line.getQuantity(), line.getImage_path(), line.getId_product(),
                                !line.getExcludedIngredients().isEmpty(), line.getExcludedIngredients(), line.getStatus(), line.getSizeProduct(), line.getAlias(), false));
                    }
                }

                for (Item item : line.getItemCollection()) {
                    // Items are looked up with no size, so they only merge into products whose
                    // size is null.
                    oldProduct = getProduct(item.getId_product(), listProducts, null);
                    if (oldProduct != null && item.getExcludedIngredients().isEmpty() && oldProduct.getIngredients().isEmpty()) {
                        // Item quantity is scaled by the line quantity: two menus each holding one
                        // portion add 2.
                        oldProduct.setQuantity((item.getQuantity() * line.getQuantity()) + oldProduct.getQuantity());
                        oldProduct.getItems().add(item);
                    } else {
                        listProducts.add(new Product(id_product++,null,item, item.getName(),
                                (item.getQuantity() * line.getQuantity()),
                                item.getImage_path(), item.getId_product(), !item.getExcludedIngredients().isEmpty(), item.getExcludedIngredients(), item.getStatus(), null, null, false));
                    }
                }

            }
        }

        // Each product is validated before a clone is appended to the order, creating the order's
        // list on first use.
        for(Product product : listProducts) {
            product.checkIfValid();
            if (order.getProducts() == null)
                order.setProducts(new ArrayList<>());
            order.getProducts().add((Product) product.clone());
        }

        // Supplements follow the same validate-then-clone path as products.
        for(SupplementInfo supplement : listSupplementsSuivi) {
            supplement.checkIfValid();
            if (order.getSupplements() == null)
                order.setSupplements(new ArrayList<>());
            order.getSupplements().add((SupplementInfo) supplement.clone());
        }

        // Nothing is drawn for an order with neither products nor supplements.
        if (!listSupplementsSuivi.isEmpty() || !listProducts.isEmpty()) {
            PaneSupplementLine mPaneSupplementLine = new PaneSupplementLine()
                    .products(listProducts)
                    .supplements(listSupplementsSuivi)
                    .refOptions(refOptions)
                    .refProducts(refProducts)
                    .appConfig(appConfig)
                    .image_star(image_star)
                    .special_screen(true)
                    .globalSupplement(true)
                    .width(width_node)
                    .numberItemByLine(3)
                    .image_supplement_suivi(image_supplement_suivi)
                    .build();
            List<GridPane> panesItems = mPaneSupplementLine.getPanesSupplements();
            for (GridPane paneItems : panesItems)
                addElementOfPaneOrder(paneItems, order.getId(), paneItems.getPrefHeight());
            HashMap<GridPane, Product> detailProducts = mPaneSupplementLine.getDetailProducts();
            if (detailProducts != null)
                addActionDetailProduct(detailProducts, order);
            List<GridPane> buttonsValidProduct = mPaneSupplementLine.getButtonsValidProduct();
            List<GridPane> buttonsValidSupplements = mPaneSupplementLine.getButtonsValidSupplement();
            addActionValidItems(buttonsValidProduct, buttonsValidSupplements, order);
        }
    }

    /**
     * Returns the first reusable product or null: id 0 and customised products never match, and
     * sizes must both be null or equal ignoring case, so "L" matches "l".
     */
    private Product getProduct(int id_product, List<Product>productsTmp, String size_product){
        for(Product oldProduct : productsTmp) {
            if(oldProduct.getId_product() != 0
                    && oldProduct.getId_product() == id_product
                    && !oldProduct.isHas_different_ingredient()
                    && ((size_product == null && oldProduct.getSize_product() == null)
                            || (size_product != null && oldProduct.getSize_product() != null && size_product.equalsIgnoreCase(oldProduct.getSize_product())))) {
                return oldProduct;
            }
        }
        return null;
    }


    /**
     * Stores the order under "order" in each button's properties so the shared handlers can tell
     * which order a click belongs to; a null list is skipped.
     */
    private void addActionValidItems(List<GridPane> buttonsValidProduct, List<GridPane> buttonsValidSupplements, OrderInfo order) {
        if (buttonsValidSupplements != null) {
            for (GridPane buttonValidSupplement : buttonsValidSupplements) {
                buttonValidSupplement.getProperties().put("order", order);
                buttonValidSupplement.setOnMouseClicked(mEventHandlerValidSupplement);
            }
        }
        if (buttonsValidProduct != null) {
            for (GridPane buttonValidProduct : buttonsValidProduct) {
                buttonValidProduct.getProperties().put("order", order);
                buttonValidProduct.setOnMouseClicked(mEventHandlerValidProduct);
            }
        }
    }

}
