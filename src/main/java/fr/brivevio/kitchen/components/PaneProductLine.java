/*
 * Builds the JavaFX row that shows one order line, or one item of a mixed line: a quantity and
 * name block, chips for excluded ingredients, a supplement grid, a size badge, an elapsed-time
 * label with a printer button, a validation colour strip and a comment bar. Callers set the fields
 * through the chained setters and then call buildLine, which reads all of them. For a mixed line,
 * buildLine creates one child PaneProductLine per item, with mixed_product set to true. A child
 * only wraps its product block and has no time pane or strip. Most child sizes are fractions of
 * width and height.
 */
package fr.brivevio.kitchen.components;

import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.Utils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

public class PaneProductLine extends GridPane {

    /**
     * Base sizes read by buildLine; most nodes take a fraction of them, e.g. the product block
     * takes 83% of width.
     */
    private double height;
    private double width;
    private LineOrder line;
    private Item item;
    private Image image_printer;
    List<Supplement> allSupplements;

    private AppConfig appConfig;

    private Button buttonValid;

    /**
     * Fixed heights: height_ingredient is the height of one excluded-ingredient chip,
     * height_supplement is the height of the comment bar.
     */
    private double height_ingredient = 50;
    private double height_supplement = 60;
    /**
     * Sets how many chips of minimum width fit on one row; paneIngredients divides the inner width
     * by it.
     */
    private int NUMBER_COLUMN_INGREDIENTS = 4;

    /**
     * Handed unchanged to PaneSupplementLine and to each child pane of a mixed line.
     */
    private HashMap<String, SoftReference> refOptions;

    /**
     * Sum of the preferred heights of the ingredient and supplement panes; buildLine compares it
     * with height to pick the row height.
     */
    private double height_pane_supplements;

    private double padding_ingredients = 5;

    /**
     * True only on the child panes that buildLine makes for the items of a mixed line.
     */
    private boolean mixed_product;

    private Label labelValidProduct;

    private String validationColor;

    private Label labelTime;

    public PaneProductLine() {
    }

    public PaneProductLine height(double height) {
        this.height = height;
        return this;
    }

    public PaneProductLine width(double width) {
        this.width = width;
        return this;
    }

    public PaneProductLine line(LineOrder line) {
        this.line = line;
        return this;
    }

    public PaneProductLine item(Item item) {
        this.item = item;
        return this;
    }

    public PaneProductLine image_printer(Image image_printer) {
        this.image_printer = image_printer;
        return this;
    }

    public PaneProductLine supplements(List<Supplement> supplements) {
        this.allSupplements = supplements;
        return this;
    }

    public PaneProductLine appConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
        return this;
    }

    public PaneProductLine refOptions(HashMap<String, SoftReference> refOptions) {
        this.refOptions = refOptions;
        return this;
    }

    public PaneProductLine mixed_product(boolean mixed_product) {
        this.mixed_product = mixed_product;
        return this;
    }

    /**
     * Lays out the product block first, then sets the row height, then picks one of three layouts:
     * mixed line, child of a mixed line, or a plain line or item. When line is null, item must be
     * set, and appConfig is needed whenever line is set.
     */
    public PaneProductLine buildLine() {
        setPrefWidth(this.width);
        GridPane paneProduct = new GridPane();
        paneProduct.setAlignment(Pos.CENTER);
        paneProduct.setPrefWidth(this.width * 0.83);
        if (this.line != null && this.line.isMixedProduct()) {
            // Mixed lines also hold the item panes, so their product block is a little narrower.
            paneProduct.setPrefWidth(this.width * 0.815);
        }
        /**
         * GridPane where is displayed product's quantity and name
         */
        GridPane paneNameQuantityProduct = new GridPane();
        paneNameQuantityProduct.setAlignment(Pos.CENTER);
        /**
         * GridPane where is displayed product's name
         */
        GridPane paneNameProduct = new GridPane();
        paneNameProduct.setPadding(new Insets(5, 5, 5, 5));
        paneNameProduct.setAlignment(Pos.CENTER);
        paneProduct.add(paneNameProduct, 0, 0);

        /**
         * Label to display product's name
         */
        Label labelNameProduct = new Label();
        labelNameProduct.setAlignment(Pos.CENTER);
        labelNameProduct.setTextAlignment(TextAlignment.CENTER);
        paneNameProduct.add(paneNameQuantityProduct, 0, 0);
        // The name comes from the line when there is one, otherwise from the item.
        String nameProduct = (line != null) ? this.line.printName(appConfig.isShowAlias(), false) : item.getName();

        labelNameProduct.setText(nameProduct);
        labelNameProduct.setWrapText(true);
        labelNameProduct.getStyleClass().add("big-noodle-titling-font");
        labelNameProduct.getStyleClass().add("text_size_20");
        labelNameProduct.setPadding(new Insets(0, 0, 0, 0));
        labelNameProduct.setPrefHeight(this.height * 0.7);
        paneNameQuantityProduct.setPrefHeight(this.height * 0.7);
        paneNameQuantityProduct.setHgap(5);
        int column_name_product = 0;
        // The quantity badge appears only for a quantity above 1. It takes column 0 and pushes the
        // name to column 1.
        if ((line != null && line.getQuantity() > 1) || (item != null && item.getQuantity() > 1)) {
            GridPane paneQuantity = new GridPane();
            paneQuantity.setAlignment(Pos.CENTER);
            paneQuantity.setPrefHeight(this.height * 0.7);
            Label labelQuantity = new Label();
            labelQuantity.setAlignment(Pos.CENTER);
            labelQuantity.setText(line != null ? line.printQuantity() : item.printQuantity());
            labelQuantity.getStyleClass().add("bg_00b894");
            labelQuantity.getStyleClass().add("text_white");
            labelQuantity.getStyleClass().add("text_size_14");
            labelQuantity.setPrefWidth(40);
            paneQuantity.add(labelQuantity, 0, 0);
            paneNameQuantityProduct.add(paneQuantity, column_name_product++, 0);
        }
        paneNameQuantityProduct.add(labelNameProduct, column_name_product, 0);
        /**
         * split supplements into excluded ingredients and other supplements,
         * each shown in its own pane
         */

        if (allSupplements != null && !allSupplements.isEmpty()) {
            GridPane paneAllSupplements = new GridPane();
            paneAllSupplements.setAlignment(Pos.CENTER);
            paneAllSupplements.setPrefWidth(this.width * 0.6);
            /**
             * excluded ingredients
             */
            List<Supplement> ingredients = getExcludedIngredients(allSupplements);
            /**
             * remaining supplements
             */
            List<Supplement> supplements = getSupplements(allSupplements);
            int row_pane_supplements = 0;
            if (ingredients != null && !ingredients.isEmpty()) {

                // Ingredients and supplements share 60% of the width and are stacked in rows of
                // paneAllSupplements.
                FlowPane paneIngredients = paneIngredients(ingredients, this.width * 0.6);
                paneAllSupplements.add(paneIngredients, 0, row_pane_supplements++);
                this.height_pane_supplements += paneIngredients.getPrefHeight();

            }
            if (supplements != null && !supplements.isEmpty()) {
                PaneSupplementLine paneSupplements = new PaneSupplementLine()
                        .supplement_line(supplements)
                        .refOptions(this.refOptions)
                        .appConfig(this.appConfig)
                        .width(this.width * 0.6)
                        .numberItemByLine(4)
                        .posPaneSupplement(Pos.CENTER)
                        .build();

                paneAllSupplements.add(paneSupplements, 0, row_pane_supplements++);
                this.height_pane_supplements += paneSupplements.getPrefHeight();
            }
            // The supplement area is at least height tall, and taller when its content needs it.
            if (this.height_pane_supplements > this.height) {
                paneAllSupplements.setPrefHeight(this.height_pane_supplements);
            } else {
                paneAllSupplements.setPrefHeight(this.height);
            }
            // When supplements are shown the name area narrows to 25% of the width; without them
            // it takes 75%.
            paneNameProduct.setPrefWidth(this.width * 0.25);
            paneProduct.add(paneAllSupplements, 1, 0);
            paneNameQuantityProduct.setPrefWidth(paneNameProduct.getPrefWidth());
            labelNameProduct.setPrefWidth(paneNameProduct.getPrefWidth() * 0.6);
        } else {
            paneNameProduct.setPrefWidth(this.width * 0.75);
            paneNameQuantityProduct.setPrefWidth(paneNameProduct.getPrefWidth());
        }
        // Row height is the larger of height and height_pane_supplements. Example: height 100 with
        // a 70 ingredient pane and a 60 supplement pane gives 130. This must run before
        // getPaneTime and setLabelValidProduct, which size themselves from getPrefHeight.
        if (this.height_pane_supplements > this.height) {
            this.setPrefHeight(this.height_pane_supplements);
            paneNameProduct.setPrefHeight(this.height_pane_supplements);
            paneProduct.setPrefHeight(this.height_pane_supplements);
        } else {
            paneNameProduct.setPrefHeight(this.height);
            paneProduct.setPrefHeight(this.height);
            this.setPrefHeight(this.height);
        }
        // The size badge goes in row 1 of the name area, under the name and quantity.
        if (this.line != null && line.getSizeProduct() != null
                && !line.getSizeProduct().isEmpty()) {
            GridPane paneSizeProduct = new GridPane();
            paneSizeProduct.setAlignment(Pos.CENTER);
            paneSizeProduct.setPrefHeight(this.height * 0.2);
            paneSizeProduct.setPrefWidth(paneNameProduct.getPrefWidth() * 0.8);
            Label labelSize = new Label(line.getSizeProduct().toUpperCase());
            labelSize.setPrefWidth(this.width * 0.16);
            labelSize.getStyleClass().add("bg_00b894");
            labelSize.getStyleClass().add("text_white");
            labelSize.getStyleClass().add("text_size_14");
            labelSize.setPrefHeight(this.height * 0.2);
            labelSize.setAlignment(Pos.CENTER);
            paneSizeProduct.add(labelSize, 0, 0);
            paneNameProduct.add(paneSizeProduct, 0, 1);
        }
        //for mixed items
        if (this.line != null && this.line.isMixedProduct()) {

            GridPane paneLine = new GridPane();
            paneLine.getStyleClass().add("bg_white");
            paneLine.setPrefWidth(this.width * 0.975);
            paneLine.setPrefHeight(this.getPrefHeight());
            //pane time and button printer
            GridPane paneTime = this.getPaneTime();
            paneLine.add(paneProduct, 0, 0);
            paneLine.add(paneTime, 1, 0);
            /**
             * add a pane for each item of the mixed product with its supplements
             */
            int index_products = 0;
            // The stack height starts at the header height, and each child pane adds its own
            // height.
            double height_products = paneLine.getPrefHeight();
            GridPane paneLineItems = new GridPane();
            paneLineItems.setVgap(1);
            paneLineItems.getStyleClass().add("bg_transparent");
            paneLineItems.add(paneLine, 0, index_products++);
            for (Item item_product : line.getItemCollection()) {
                List<Supplement> supplements_item = new ArrayList<>();
                // A supplement belongs to an item when its item id equals the item's id. Each
                // match is cloned before it goes to the child.
                for (Supplement supplement : this.line.getSupplementCollection()) {
                    if (supplement.getIdItem() != null
                            && Objects.equals(supplement.getIdItem().getId(), item_product.getId())) {
                        supplements_item.add((Supplement) supplement.clone());
                    }
                }
                // In this branch the line is always mixed, so each item pane gets 85% of the
                // width.
                double width_item = this.line.isMixedProduct() ? this.width * 0.85 : this.width;
                // The child is built with line left null and mixed_product true, so its buildLine
                // takes the mixed_product branch below.
                PaneProductLine paneItem = new PaneProductLine()
                        .height(100)
                        .width(width_item)
                        .item(item_product)
                        .image_printer(this.image_printer)
                        .refOptions(this.refOptions)
                        .supplements(supplements_item)
                        .appConfig(this.appConfig)
                        .mixed_product(line.isMixedProduct())
                        .buildLine();
                height_products += paneItem.getPrefHeight();
                paneLineItems.add(paneItem, 0, index_products++);

            }
            // This is set before setLabelValidProduct, so the strip spans the header and all the
            // item panes.
            this.setPrefHeight(height_products);
            this.setLabelValidProduct();
            this.add(paneLineItems, 0, 0, 1, 1);
            this.add(labelValidProduct, 1, 0, 1, 1);
            if (this.line.getComment() != null
                    && !this.line.getComment().isEmpty()) {
                GridPane paneComment = this.getPaneComment();
                // The comment bar spans both columns, the stack and the strip.
                this.add(paneComment, 0, 1, 2, 1);
            }
            this.setAlignment(Pos.CENTER_RIGHT);
        } else if (this.mixed_product) {
            this.setAlignment(Pos.CENTER_RIGHT);
            GridPane paneItem = new GridPane();
            paneItem.setPrefWidth(this.width);
            paneItem.add(paneProduct, 0, 0);
            paneItem.getStyleClass().add("bg_white");
            this.getStyleClass().add("bg_transparent");
            this.add(paneItem, 0, 0);
        } else {
            // A plain line or item row has three columns: product block, time and button, then the
            // strip.
            this.setLabelValidProduct();
            GridPane paneTime = this.getPaneTime();
            this.add(paneProduct, 0, 0, 1, 1);
            this.add(paneTime, 1, 0, 1, 1);
            this.add(labelValidProduct, 2, 0, 1, 1);
            if (this.line != null && this.line.getComment() != null
                    && !this.line.getComment().isEmpty()) {
                GridPane paneComment = this.getPaneComment();
                // The comment bar spans all three columns; it is shown only for a line, never for
                // a lone item.
                this.add(paneComment, 0, 1, 3, 1);
            }
            this.getStyleClass().add("bg_white");
        }
        return this;
    }

    /**
     * The time label takes 40% of height, and the button fills the rest of the row. Example: row
     * 130 and height 100 give a 40 label and a 90 button. Each call replaces labelTime and
     * buttonValid.
     */
    private GridPane getPaneTime() {
        GridPane paneTime = new GridPane();
        paneTime.setAlignment(Pos.CENTER);
        paneTime.setPrefHeight(this.getPrefHeight());
        paneTime.setPrefWidth(this.width * 0.15);
        labelTime = new Label();
        labelTime.setPrefHeight(this.height * 0.4);
        labelTime.setPrefWidth(this.width * 0.15);
        labelTime.getStyleClass().add("bg_black");
        labelTime.getStyleClass().add("text_white");
        labelTime.getStyleClass().add("text_size_14");
        buttonValid = new Button();
        buttonValid.setPrefHeight(this.getPrefHeight() - labelTime.getPrefHeight());
        buttonValid.setPrefWidth(this.width * 0.15);
        labelTime.setAlignment(Pos.CENTER);
        buttonValid.getStyleClass().add("bg_transparent");
        // A lone item takes its creation time from itself and its update date from its parent
        // line.
        long created_time = (this.line != null) ? this.line.getCreated().getTime() : this.item.getCreated().getTime();
        Date updateAt = (this.line != null) ? this.line.getUpdatedAt() : this.item.getIdLine().getUpdatedAt();
        // The label shows the whole minutes that Utils.getTimeElapsed returns for these two
        // values, followed by "min".
        int minutes = Utils.getTimeElapsed(created_time, updateAt);
        StringBuilder str_time = new StringBuilder();
        str_time.append(String.valueOf(minutes));
        str_time.append(" min");
        labelTime.setText(str_time.toString());
        ImageView imageView = new ImageView(image_printer);
        imageView.setFitHeight(this.height * 0.5);
        imageView.setSmooth(true);
        imageView.setPreserveRatio(true);
        buttonValid.setGraphic(imageView);
        paneTime.add(this.labelTime, 0, 0);
        paneTime.add(this.buttonValid, 0, 1);
        return paneTime;
    }

    /**
     * Set only when the time pane is built, so it is null until buildLine runs, and always null on
     * a child pane.
     */
    public Button getButtonValid() {
        return buttonValid;
    }

    /**
     * A FlowPane wraps its chips by itself. This method estimates the number of rows the same way
     * so it can give the pane a preferred height that the caller adds to height_pane_supplements.
     */
    private FlowPane paneIngredients(List<Supplement> ingredients, double width) {
        FlowPane paneIngredients = new FlowPane();
        paneIngredients.setAlignment(Pos.CENTER);
        paneIngredients.setVgap(5);
        paneIngredients.setHgap(5);
        paneIngredients.setPadding(new Insets(5, 5, 5, 5));
        // Minimum chip width. Example: width 600 gives (600 - 10) / 4 = 147.5.
        double width_ingredient = (width - padding_ingredients * 2) / NUMBER_COLUMN_INGREDIENTS;
        double height_pane_ingredients = height_ingredient;
        double widthLabelIngredients = 0;
        for (Supplement ingredient : ingredients) {
            Text textIngredient = new Text(ingredient.getName().toUpperCase());
            // The text is measured in this font, and a chip widens to fit text wider than the
            // minimum.
            Font font = Font.font("Segoe UI", 18);
            textIngredient.setFont(font);
            double widthTextIngredient = textIngredient.getLayoutBounds().getWidth();
            Label labelIngredients = new Label();
            labelIngredients.setAlignment(Pos.CENTER);
            labelIngredients.setPrefHeight(this.height_ingredient);
            labelIngredients.getStyleClass().add("bg_orange");
            if (widthTextIngredient > width_ingredient) {
                labelIngredients.setPrefWidth(widthTextIngredient);
            } else {
                labelIngredients.setPrefWidth(width_ingredient);
            }
            labelIngredients.setGraphic(textIngredient);
            // Running row width, with padding after each chip. When it passes width, a row of 50 +
            // 5 is added and the running width restarts at this chip. Example: with 147.5 chips in
            // a width of 600, the fourth chip brings the total to 610, so a second row starts.
            widthLabelIngredients += (labelIngredients.getPrefWidth() + this.padding_ingredients);
            if (widthLabelIngredients > width) {
                height_pane_ingredients += (this.height_ingredient + this.padding_ingredients);
                widthLabelIngredients = labelIngredients.getPrefWidth();
            }
            paneIngredients.getChildren().add(labelIngredients);
        }
        // Adds the top and bottom padding. In the example, five chips give 50 + 55 + 10 = 115.
        paneIngredients.setPrefHeight(height_pane_ingredients + this.padding_ingredients * 2);
        paneIngredients.setPrefWidth(width);
        return paneIngredients;
    }

    /**
     * Keeps supplements that are ingredients and are not included, i.e. ingredients removed from
     * the product; they become orange chips.
     */
    public List<Supplement> getExcludedIngredients(List<Supplement> supplements) {
        List<Supplement> ingredients = new ArrayList<>();
        supplements.stream().filter(ingredient -> ingredient.getIsIngredient() && !ingredient.getIngredientIncluded()).forEachOrdered(ingredient -> {
            ingredients.add(ingredient);
        });
        return ingredients;
    }

    /**
     * Keeps everything getExcludedIngredients drops: non-ingredients and included ingredients. The
     * two lists together hold each input entry exactly once.
     */
    public List<Supplement> getSupplements(List<Supplement> allSupplements) {
        List<Supplement> supplements = new ArrayList<>();
        allSupplements.stream().filter(supplement -> !supplement.getIsIngredient() || supplement.getIngredientIncluded()).forEachOrdered(supplement -> {
            supplements.add(supplement);
        });
        return supplements;
    }

    /**
     * Colour priority is the item's colour, then the line's colour, then the default; a null or
     * empty colour is skipped. The height comes from getPrefHeight, so this runs after buildLine
     * has set the row height.
     */
    private void setLabelValidProduct() {
        this.labelValidProduct = new Label();
        this.labelValidProduct.setPrefWidth(15);
        this.labelValidProduct.setPrefHeight(this.getPrefHeight());
        validationColor = "#34495e";
        if (line != null && line.getValidationColor() != null && !line.getValidationColor().isEmpty()) {
            validationColor = line.getValidationColor();
        }
        if (this.item != null && this.item.getValidationColor() != null && !this.item.getValidationColor().isEmpty()) {
            validationColor = this.item.getValidationColor();
        }
        this.labelValidProduct.setStyle("-fx-background-color : " + this.validationColor);
    }

    public Label getLabelValidProduct() {
        return labelValidProduct;
    }

    /**
     * Reads line's comment, so this is called only when line is set and has a non-empty comment.
     */
    private GridPane getPaneComment() {
        GridPane paneComment = new GridPane();
        paneComment.setPrefHeight(height_supplement);
        paneComment.setPrefWidth(this.width);
        Label labelComment = new Label();
        labelComment.setAlignment(Pos.CENTER);
        labelComment.setPrefHeight(this.height_supplement);
        labelComment.setPrefWidth(this.width * 0.975);
        labelComment.setText(this.line.getComment());
        labelComment.getStyleClass().add("bg_red");
        labelComment.getStyleClass().add("text_white");
        labelComment.getStyleClass().add("text_size_13");
        paneComment.setAlignment(Pos.CENTER_LEFT);
        paneComment.getStyleClass().add("bg_34495e");
        paneComment.add(labelComment, 0, 0);
        return paneComment;
    }

    /**
     * Null until the time pane is built, as for getButtonValid.
     */
    public Label getLabelTime() {
        return labelTime;
    }

}
