/*
 * Renders one product as a GridPane tile whose layout depends on whether the product has
 * ingredients. With ingredients, a top row of image, quantity and name sits above a two-column
 * ingredient grid. Without them, a full-width name sits above a quantity pane and the image.
 * Callers set size, product, config, image map and flags through the fluent setters, then call
 * build. Unless screen_bine is set, the background follows the product state. With screen_bine,
 * the tile shows valid and not-yet-valid quantities and stores its button in its node properties
 * under "buttonValidProduct".
 */
package fr.brivevio.kitchen.components;

import fr.brivevio.kitchen.entities.Product;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.ImagesUtils;
import fr.brivevio.kitchen.utils.Utils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;

public class PaneProduct extends GridPane {

    private Product product;
    private double height ;
    private double width;
    private AppConfig appConfig;
    /**
     * String-keyed map of SoftReference values, handed to ImagesUtils.getImage together with the
     * image path.
     */
    private HashMap<String, SoftReference> refProducts;
    private HashMap<String, SoftReference> refOptions;
    private int ROW_INGREDIENTS ;
    /**
     * Column count of the ingredient grid, assigned 2 in build. The placement loop wraps after
     * column COLUMN_INGREDIENT-1.
     */
    private int COLUMN_INGREDIENT ;
    private Image image_star;
    private Image image_ingredient_selected;
    /**
     * When true, state colouring is skipped and the no-ingredient layout shows valid and
     * not-yet-valid quantities instead of the plain quantity.
     */
    private boolean screen_bine = false;
    /**
     * Selects larger text classes for the name (without ingredients) and for the quantity.
     */
    private boolean top_product;

    public PaneProduct width(double width){
        this.width =  width;
        return this;
    }
    public PaneProduct height(double height){
        this.height =  height;
        return this;
    }

    public PaneProduct product(Product product){
        this.product = product;
        return this;
    }

    public PaneProduct appConfig(AppConfig appConfig){
        this.appConfig = appConfig;
        return this;
    }

    public PaneProduct refProducts(HashMap<String, SoftReference> refProducts) {
        this.refProducts = refProducts;
        return this;
    }

    public PaneProduct refOptions(HashMap<String, SoftReference> refOptions) {
        this.refOptions = refOptions;
        return this;
    }

    public PaneProduct image_star(Image image_star){
        this.image_star = image_star;
        return this;
    }

    public PaneProduct image_ingredient_selected(Image image_ingredient_selected) {
        this.image_ingredient_selected = image_ingredient_selected;
        return this;
    }

    public PaneProduct screen_bine(boolean screen_bine){
        this.screen_bine = screen_bine;
        return this;
    }

    public PaneProduct top_product(boolean top_product){
        this.top_product = top_product;
        return this;
    }

    /**
     * Needs width, height, product and appConfig set beforehand. The preferred size is applied
     * first because every later size is a fraction of getPrefWidth and getPrefHeight.
     */
    public PaneProduct build(){
        setPrefWidth(width);
        setPrefHeight(height);
        if(screen_bine == false){
            // States other than the three listed add no background class. A null state makes the
            // String switch throw NullPointerException.
            switch (product.getState()){
                //if product is pending
                case "pending" :
                    getStyleClass().add("bg_white") ;
                    break;
                //if product is in preparation
                case "in preparation" :
                    getStyleClass().add("bg_yellow") ;
                    break;

                //if product is finished
                case "finished" :
                    getStyleClass().add("bg_green") ;
                    break;
            }
        }

        /**
         * préparation  données
         */
        //recuperation de l'image du produit
        Image image = appConfig.isShowImages() ? ImagesUtils.getImage(product.getImage_path(),refProducts,"products",appConfig.getAddressIpCaisse()) : null ;

        //recuperation des ingredients du produit
        List<Supplement> ingredients = product.getIngredients() ;
        // With ingredients, the image is 30% × 30% and the name 50% wide. Without them, the image
        // is 70% × 70% and the name full width. For a 400 × 300 tile that gives 120 × 90 and 200
        // wide, or 280 × 210 and 400 wide. The name height is 30% in both cases.
        double width_image = ingredients.isEmpty() ? getPrefWidth()*0.7 : getPrefWidth()*0.3;
        double height_image = ingredients.isEmpty() ? getPrefHeight()*0.7 : getPrefHeight()*0.3;
        double width_name_product = ingredients.isEmpty() ? getPrefWidth() : getPrefWidth()*0.5;
        double height_name_product = ingredients.isEmpty() ?  getPrefHeight()*0.3 : getPrefHeight()*0.3;
        String size_text_name_product = ingredients.isEmpty() ? (top_product ? "text_size_30" : "text_size_20" ) : "text_size_14";
        String size_text_quantity = top_product ?  "text_size_50" : "text_size_32";

        // image is null whenever appConfig disables images.
        LabelImage labelImage = new LabelImage(image,null,product.getName(),width_image,height_image,false,true);

        //initialise probleme de text
        Label nameProduct = new Label(product.printName(appConfig.isShowAlias())) ;
        nameProduct.setPrefWidth(width_name_product);
        nameProduct.setPrefHeight(height_name_product);
        nameProduct.setWrapText(true);
        nameProduct.setAlignment(Pos.CENTER);
        nameProduct.getStyleClass().add(size_text_name_product);
        nameProduct.getStyleClass().add("big-noodle-titling-font");

        // The ingredient layout uses a top row split 30% image, 20% quantity, 50% name, over an
        // ingredient grid 70% of the tile high.
        if(!ingredients.isEmpty()){
           int nb_ingredient = ingredients.size();
           COLUMN_INGREDIENT = 2 ;
           ROW_INGREDIENTS = 3 ;

            double height_pane_ingredients = getPrefHeight() * 0.7;
            GridPane pane_ingredients = new GridPane();
            pane_ingredients.setAlignment(Pos.CENTER);
            pane_ingredients.setPrefHeight(height_pane_ingredients);
            pane_ingredients.setPrefWidth(getPrefWidth());

            // Each ingredient cell is half the grid width and 33% of its height, so three rows use
            // 99% of the grid. A seventh ingredient opens a fourth row beyond it.
            double width_name_ingredient = pane_ingredients.getPrefWidth() * 0.5;
            double height_name_ingredient = pane_ingredients.getPrefHeight() * 0.33  ;

            double width_quantity = getPrefWidth() * 0.2;
            double height_quantity = getPrefHeight() * 0.3  ;

            Label quantityProduct = new Label(Utils.printIntValue(product.getQuantity()));
            quantityProduct.setPrefWidth(width_quantity);
            quantityProduct.setPrefHeight(height_quantity);
            quantityProduct.setAlignment(Pos.CENTER_RIGHT);
            quantityProduct.getStyleClass().add("text_size_20");
            quantityProduct.getStyleClass().add("lucida-Sans-Unicode-font");

            int column = 0 ;
            int row = 0 ;
            double height_row = 0 ;
            int column_ingredient = 0 ;
            for(Supplement ingredient : ingredients){
                StackPane stack_pane_image_ingredient = null;
                GridPane pane_ingredient = new GridPane();
                pane_ingredient.setPrefWidth(pane_ingredients.getPrefWidth() * 0.5);
                pane_ingredient.setPrefHeight(height_name_ingredient);
                column_ingredient = 0 ;

                Label name_ingredient = new Label(ingredient.getName());
                name_ingredient.getStyleClass().add("text_size_14");
                name_ingredient.getStyleClass().add("big-noodle-titling-font");
                name_ingredient.setWrapText(true);
                name_ingredient.setAlignment(Pos.CENTER);
                name_ingredient.setTextAlignment(TextAlignment.CENTER);
                name_ingredient.setPrefWidth(width_name_ingredient);
                name_ingredient.setPrefHeight(height_name_ingredient);
                pane_ingredient.add(name_ingredient,column_ingredient,0);

                if(height_row < pane_ingredient.getPrefHeight() ){
                    height_row = pane_ingredient.getPrefHeight() ;
                }

                pane_ingredients.add(pane_ingredient,column,row);

                // Cells fill left to right and then wrap, e.g. ingredients 0–4 land at (0,0),
                // (1,0), (0,1), (1,1), (0,2).
                if(column == COLUMN_INGREDIENT-1){
                    row++;
                    column = 0 ;
                    height_row = 0 ;
                }
                else{
                    column++;
                }
            }

            // The top row occupies columns 0–2, and the ingredient grid spans all three columns on
            // row 1.
            add(labelImage,0,0,1,1);
            add(quantityProduct,1,0,1,1);
            add(nameProduct,2,0,1,1);
            add(pane_ingredients,0,1,3,1);

            labelImage.getStyleClass().add("bg_orange");
            quantityProduct.getStyleClass().add("bg_orange");
            nameProduct.getStyleClass().add("bg_orange");

        }else{
            // The quantity pane is 30% wide and 70% high. Beside the 70%-wide image it fills the
            // tile's width under the name row.
            GridPane paneQuantity = new GridPane();
            paneQuantity.setPrefHeight(getPrefHeight()*0.7);
            paneQuantity.setPrefWidth(getPrefWidth()*0.3);
            if(screen_bine == false){
                //initialise probleme de text
                Label quantityProduct = new Label(Utils.printIntValue(product.getQuantity()));
                quantityProduct.setPrefWidth(paneQuantity.getPrefWidth());
                quantityProduct.setPrefHeight(paneQuantity.getPrefHeight());
                quantityProduct.setAlignment(Pos.CENTER);
                quantityProduct.getStyleClass().add(size_text_quantity);
                quantityProduct.getStyleClass().add("lucida-Sans-Unicode-font");

                paneQuantity.add(quantityProduct,0,0);
            }else{
                // Top half shows the valid quantity. The button in the bottom half shows the
                // quantity not yet validated.
                Label quantityValidProduct = new Label(Utils.printIntValue(product.getQuantityValid()));
                quantityValidProduct.setPrefWidth(paneQuantity.getPrefWidth());
                quantityValidProduct.setPrefHeight(paneQuantity.getPrefHeight()*0.5);
                quantityValidProduct.setAlignment(Pos.CENTER);
                quantityValidProduct.getStyleClass().add("text_size_32");
                quantityValidProduct.getStyleClass().add("lucida-Sans-Unicode-font");

                Button buttonValidProduct = new Button(Utils.printIntValue(product.getQuantityNoValid()));
                buttonValidProduct.setPrefWidth(paneQuantity.getPrefWidth());
                buttonValidProduct.setPrefHeight(paneQuantity.getPrefHeight()*0.5);
                buttonValidProduct.setAlignment(Pos.CENTER);
                buttonValidProduct.getStyleClass().add("text_size_32");
                buttonValidProduct.getStyleClass().add("lucida-Sans-Unicode-font");

                paneQuantity.add(quantityValidProduct,0,0);
                paneQuantity.add(buttonValidProduct,0,1);

                // These entries let code holding the button reach the valid-quantity label, and
                // code holding the tile reach the button.
                buttonValidProduct.getProperties().put("quantityValidProduct",quantityValidProduct);
                this.getProperties().put("buttonValidProduct",buttonValidProduct);

                quantityValidProduct.getStyleClass().add("bg_yellow");
                getStyleClass().add("bg_white");
                buttonValidProduct.getStyleClass().add("bg_transparent");

            }

            // The name spans both columns of row 0, and row 1 holds the quantity pane in column 0
            // and the image in column 1.
            add(nameProduct,0,0,2,1);
            add(paneQuantity,0,1,1,1);
            add(labelImage,1,1,1,1);
        }

        return this;
    }

    public Product getProduct(){
        return product;
    }
}
