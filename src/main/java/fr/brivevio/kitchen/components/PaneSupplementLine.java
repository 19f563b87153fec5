/*
 * Lays out order content as a wrapped grid of JavaFX tiles. The fluent setters store lines,
 * products and supplements, along with sizing and image settings. build() then turns each source
 * into a tile, in a fixed order, and packs the tiles into row panes no wider than the configured
 * width. Rows are added to this grid, one per grid row, or, when globalSupplement is set,
 * collected for getPanesSupplements instead. The tile builders share the mutable fields
 * height_image, percent_image and percent_text, so each tile's image and overlay sizes come from
 * whatever the latest builder wrote. Badge tiles register overlay panes that callers read through
 * three getters after build.
 */
package fr.brivevio.kitchen.components;

import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.Product;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.entities.SupplementInfo;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.ImagesUtils;
import fr.brivevio.kitchen.utils.Utils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;

/**
 * The pane itself is the outer grid: outside global mode, every finished row becomes column 0 of a
 * new grid row.
 */
public class PaneSupplementLine extends GridPane {

    /**
     * Map handed to ImagesUtils.getImage when loading supplement and ingredient images;
     * refProducts plays the same role for order lines, items and products.
     */
    private HashMap<String, SoftReference> refOptions;
    private HashMap<String, SoftReference> refProducts;
    /**
     * Supplement infos are rendered last in build; when special_screen is set they use the badge
     * tile, unlike supplement_line entries, which always use the plain tile.
     */
    private List<SupplementInfo> supplements;
    private AppConfig appConfig;
    /**
     * Tile height and its image/text split are rewritten by every buildItem and buildSpecialItem
     * call, so later reads in buildImage and paneImageIngredients see the values of the tile just
     * built.
     */
    private double height_image;
    private Image image_ingredient_selected;
    private double width;
    private boolean globalSupplement;
    private LineOrder lineWithImage;
    private List<LineOrder> lines;
    /**
     * Divisor for the base tile width, width / numberItemByLine; since this is a double division,
     * 0 gives an infinite or NaN width rather than an exception.
     */
    private int numberItemByLine;
    private Image image_supplement_suivi;
    private int index_node;
    private int size_item;
    private double percent_image;
    private double percent_text;
    /**
     * Each initial beyond max_letter_item widens a text-only image frame by width_letter pixels.
     */
    private int max_letter_item;
    private int width_letter;
    /**
     * Finished row panes, collected only in global mode; the list is created once in the
     * constructor and never cleared, so each build call appends to it.
     */
    private List<GridPane> panesSupplements;
    private List<Product> products;
    private Image image_star;
    /**
     * Maps the overlay pane of each badge tile for a product with differing ingredients to that
     * product; it is created on first use, so it stays null when no such tile was built.
     */
    private HashMap<GridPane, Product> detailProducts;
    /**
     * Overlay panes of badge tiles without a star, split by whether a product or a supplement info
     * backs them; both lists are created lazily and stay null until a matching tile exists.
     */
    private List<GridPane> buttonsValidProduct;
    private List<GridPane> buttonsValidSupplement;
    private List<Supplement> supplement_line;
    /**
     * Names longer than this get a taller plain tile, or a different font size on a badge tile.
     */
    private int MAX_LENGTH_NAME = 20;
    private boolean special_screen;
    private boolean show_quantity;
    private boolean click_valid_product;
    /**
     * Alignment applied to every row pane in build.
     */
    private Pos posPaneSupplement = Pos.TOP_LEFT;

    /**
     * Folder names passed to ImagesUtils.getImage for ingredient and supplement images; product
     * images use a literal folder name instead.
     */
    private String FOLDER_INGREDIENTS = "ingredients";
    private String FOLDER_SUPPLEMENTS = "supplements";

    /**
     * The defaults match the short-name plain tile: 100 tall, with 70% image and 30% text; each
     * text initial beyond three adds 5 pixels.
     */
    public PaneSupplementLine() {
        this.height_image = 100;
        this.percent_image = 0.7;
        this.percent_text = 0.3;
        this.max_letter_item = 3;
        this.width_letter = 5;
        setAlignment(Pos.CENTER);
        panesSupplements = new ArrayList<>();
    }


    public PaneSupplementLine special_screen(boolean special_screen) {
        this.special_screen = special_screen;
        return this;
    }

    public PaneSupplementLine width_letter(int width_letter) {
        this.width_letter = width_letter;
        return this;
    }

    public PaneSupplementLine max_letter_item(int max_letter_item) {
        this.max_letter_item = max_letter_item;
        return this;
    }

    /**
     * Required before build whenever any item source is set, since every tile builder reads
     * isShowImages and the address from it.
     */
    public PaneSupplementLine appConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
        return this;

    }

    public PaneSupplementLine refOptions(HashMap<String, SoftReference> refOptions) {
        this.refOptions = refOptions;
        return this;
    }

    public PaneSupplementLine refProducts(HashMap<String, SoftReference> refProducts) {
        this.refProducts = refProducts;
        return this;
    }


    public PaneSupplementLine supplements(List<SupplementInfo> supplements) {
        this.supplements = supplements;
        return this;

    }

    public PaneSupplementLine image_ingredient_selected(Image image_ingredient_selected) {
        this.image_ingredient_selected = image_ingredient_selected;
        return this;

    }

    public PaneSupplementLine globalSupplement(boolean globalSupplement) {
        this.globalSupplement = globalSupplement;
        return this;
    }

    /**
     * Row width for build and the base for tile width, which is divided by numberItemByLine.
     */
    public PaneSupplementLine width(double width) {
        this.width = width;
        return this;

    }

    /**
     * Order line drawn as the very first tile, ahead of lines.
     */
    public PaneSupplementLine lineWithImage(LineOrder lineWithImage) {
        this.lineWithImage = lineWithImage;
        return this;
    }

    public PaneSupplementLine lines(List<LineOrder> lines) {
        this.lines = lines;
        return this;
    }

    public PaneSupplementLine numberItemByLine(int numberItemByLine) {
        this.numberItemByLine = numberItemByLine;
        return this;

    }

    public PaneSupplementLine image_supplement_suivi(Image image_supplement_suivi) {
        this.image_supplement_suivi = image_supplement_suivi;
        return this;
    }

    public PaneSupplementLine products(List<Product> products) {
        this.products = products;
        return this;
    }

    public PaneSupplementLine image_star(Image image_star) {
        this.image_star = image_star;
        return this;
    }

    public PaneSupplementLine supplement_line(List<Supplement> supplement_line) {
        this.supplement_line = supplement_line;
        return this;

    }

    /**
     * When true, plain tiles show the quantity label even for a quantity of one; badge tiles
     * always show it.
     */
    public PaneSupplementLine show_quantity(boolean show_quantity) {
        this.show_quantity = show_quantity;
        return this;
    }

    public PaneSupplementLine posPaneSupplement(Pos posPaneSupplement) {
        this.posPaneSupplement = posPaneSupplement;
        return this;
    }

    /**
     * Tiles are created in this order: lineWithImage, lines, products, supplement_line,
     * supplements; then they are packed left to right into rows. Rows from an earlier call are not
     * removed, so calling build again adds a second set.
     */
    public PaneSupplementLine build() {
        index_node = 0;
        int index_supplement = 0;
        double height_supplement = 0;
        GridPane pane_supplement = new GridPane();
        if (!globalSupplement) {
            pane_supplement.setAlignment(Pos.CENTER_LEFT);
            setAlignment(Pos.CENTER);
        }

        pane_supplement.setAlignment(posPaneSupplement);
        pane_supplement.setPrefWidth(width);
        pane_supplement.setVgap(5);
        pane_supplement.setHgap(5);
        pane_supplement.setPadding(new Insets(1, 1, 1, 1));
        setPrefWidth(width);
        int column_supplement = 0;
        List<Node> panes = new ArrayList<>();
        if (lineWithImage != null) {
            buildLine(lineWithImage, panes);
            index_node++;
        }
        if (lines != null) {
            for (LineOrder line : lines) {
                buildLine(line, panes);
                index_node++;
            }
        }
        if (products != null) {
            for (Product product : products) {
                buildProduct(product, panes);
                index_node++;
            }
        }
        if (supplement_line != null) {
            for (Supplement supplement : supplement_line) {
                double quantity = supplement.getQuantity();
                String name = supplement.getName();
                // Ingredients and supplements are fetched from different folders; the image is
                // null when images are turned off in the config, which makes buildImage fall back
                // to initials.
                String name_folder = supplement.getIsIngredient() ? FOLDER_INGREDIENTS : FOLDER_SUPPLEMENTS;
                Image image = appConfig.isShowImages() ? ImagesUtils.getImage(supplement.getImage_path(), refOptions, name_folder, appConfig.getAddressIpCaisse()) : null;
                System.out.println("++++++++++++++++ image option : " + image);
                String color = supplement.getColorSupplement();
                GridPane paneItem = new GridPane();
                buildItem(paneItem, quantity, name, image, color);
                // Only ingredients that are not included get the selected-ingredient mark; the
                // mark is sized from height_image as just set by buildItem for this tile.
                if (supplement.getIsIngredient() && !supplement.getIngredientIncluded()) {
                    StackPane stack_pane = paneImageIngredients(paneItem);
                    panes.add(stack_pane);
                } else {
                    panes.add(paneItem);
                }
                index_node++;
            }
        }
        if (supplements != null) {
            for (SupplementInfo supplement : supplements) {
                double quantity = supplement.getQuantity();
                String name = supplement.getName();
                String name_folder = supplement.isIngredient() ? FOLDER_INGREDIENTS : FOLDER_SUPPLEMENTS;
                Image image = appConfig.isShowImages() ? ImagesUtils.getImage(supplement.getImage_path(), refOptions, name_folder, appConfig.getAddressIpCaisse()) : null;
                String color = supplement.getColor();
                GridPane paneItem = new GridPane();
                // On the special screen, supplement infos become badge tiles with an overlay
                // registered in buttonsValidSupplement; otherwise the plain tile is used.
                if (special_screen) {
                    buildSpecialItem(paneItem, quantity, name, image, color, false, null, supplement);
                } else {
                    buildItem(paneItem, quantity, name, image, color);
                }
                if (supplement.isIngredient() && !supplement.isIngredientIncluded()) {
                    StackPane stack_pane = paneImageIngredients(paneItem);
                    panes.add(stack_pane);
                } else {
                    panes.add(paneItem);
                }
                index_node++;
            }
        }
        // This local width shadows the field: it tracks the width used in the current row, which
        // is why the new row below reads this.width.
        double width = 0;
        column_supplement = 0;
        // max_height is never reset, so each new row's preferred height is the tallest tile seen
        // so far across all rows.
        boolean first_iteration = true;
        double max_height = 0;
        for (Node pane : panes) {
            // Only Label, GridPane and StackPane tiles are expected here; any other node is cast
            // to StackPane.
            double width_pane = pane instanceof Label ? ((Label) pane).getPrefWidth() : pane instanceof GridPane ? ((GridPane) pane).getPrefWidth() : ((StackPane) pane).getPrefWidth();
            double height_pane = pane instanceof Label ? ((Label) pane).getPrefHeight() : pane instanceof GridPane ? ((GridPane) pane).getPrefHeight() : ((StackPane) pane).getPrefHeight();
            if (first_iteration) {
                max_height = height_pane;
                pane_supplement.setPrefHeight(max_height);
            }

            // Worked example: width 600 and four tiles of 150 give 150, 300, 450, 600; 600 is not
            // above 600, so all four fit, and a fifth makes 750 and starts a new row that begins
            // at 150.
            if (width + width_pane > pane_supplement.getPrefWidth()) {
                // On the first tile the empty initial row is not flushed but simply replaced,
                // which happens only when that tile alone is wider than the row.
                if (!first_iteration) {
                    setHeightPanes(pane_supplement);
                    if (globalSupplement) {
                        panesSupplements.add(pane_supplement);
                    } else {
                        add(pane_supplement, 0, index_supplement++);
                    }


                }
                pane_supplement = new GridPane();
                pane_supplement.setAlignment(posPaneSupplement);
                pane_supplement.setPrefWidth(this.width);
                pane_supplement.setPrefHeight(max_height);
                pane_supplement.setVgap(5);
                pane_supplement.setHgap(5);
                // Each break adds the running max height to the total, and the tail after the loop
                // adds it once more, so the total is that height times the number of breaks plus
                // one.
                height_supplement += max_height;
                width = width_pane;
                column_supplement = 0;
            } else {
                width += width_pane;
            }
            // Every tile sits in row 0 of its row pane, with columns advancing left to right.
            pane_supplement.add(pane, column_supplement++, 0);
            first_iteration = false;
            if (height_pane > max_height) {
                max_height = height_pane;
                pane_supplement.setPrefHeight(max_height);
            }
        }

        // Flushes the last, partly filled row; with no tiles at all nothing is added and the
        // preferred height stays 0.
        if (!pane_supplement.getChildren().isEmpty()) {
            height_supplement += max_height;
            setHeightPanes(pane_supplement);
            if (globalSupplement) {
                panesSupplements.add(pane_supplement);
            } else {
                add(pane_supplement, 0, index_supplement++);
            }

        }
        setPrefHeight(height_supplement);
        return this;
    }

    /**
     * Builds a plain tile in paneItem: an image row on top holding an optional quantity label and
     * the image frame, with the wrapped name below. It rewrites height_image and both percentages,
     * so buildImage and any overlay built afterwards use this tile's sizes. name must not be null.
     */
    public void buildItem(GridPane paneItem, double quantity, String name, Image image, String color) {
        int index_node_supplement = 0;
        double width_line = 0;
        paneItem.setAlignment(Pos.CENTER);
        Label name_supplement = new Label();
        name_supplement.setWrapText(true);
        name_supplement.setAlignment(Pos.CENTER);
        name_supplement.setTextAlignment(TextAlignment.CENTER);
        name_supplement.getStyleClass().add("text_size_10");
        // Example: a 25-character name gives a 130 tall tile, with 70.2 for the image row and 59.8
        // for the name; a short name gives 100, 70 and 30.
        if (name.length() > MAX_LENGTH_NAME) {
            height_image = 130;
            percent_image = 0.54;
            percent_text = 0.46;
        } else {
            height_image = 100;
            percent_image = 0.7;
            percent_text = 0.3;
        }
        GridPane pane_image = new GridPane();
        // The base width is an even share of the row; the frame may widen it later.
        paneItem.setPrefWidth(width / numberItemByLine);
        paneItem.setPrefHeight(height_image);
        Label labelImage_framed = buildImage(image, color, name, pane_image, paneItem.getPrefHeight(), paneItem.getPrefWidth());
        // The quantity column is 30 wide, so whenever it is shown the image row is the frame width
        // plus 30.
        double width_pane_image = labelImage_framed.getPrefWidth() + ((show_quantity || quantity > 1) ? 30 : 0);
        pane_image.setPrefWidth(width_pane_image);
        pane_image.setPrefHeight(height_image * percent_image);
        pane_image.setAlignment(Pos.CENTER);
        int column = 0;

        if ((show_quantity || quantity > 1)) {
            Label label_equal = new Label(Utils.printIntValue(quantity));
            label_equal.setPrefWidth(30);
            label_equal.setPrefHeight(height_image);
            label_equal.setAlignment(Pos.CENTER);
            label_equal.getStyleClass().add("text_size_20");
            label_equal.getStyleClass().add("font_bold");
            pane_image.add(label_equal, column++, 0);
        }

        pane_image.add(labelImage_framed, column, 0);
        GridPane first_pane = new GridPane();
        first_pane.setPrefWidth(paneItem.getPrefWidth());
        first_pane.setPrefHeight(height_image * percent_image);
        first_pane.setAlignment(Pos.CENTER);
        first_pane.add(pane_image, 0, 0);
        paneItem.add(first_pane, 0, index_node_supplement++);
        // The tile keeps its share width unless the image row is wider, in which case it grows to
        // fit; the name label then takes the final width. Example: a share of 150 and an image row
        // of 190 give a 190 wide tile.
        width_line += pane_image.getPrefWidth() > paneItem.getPrefWidth() ? pane_image.getPrefWidth() : paneItem.getPrefWidth();
        paneItem.setPrefWidth(width_line);
        name_supplement.setPrefWidth(paneItem.getPrefWidth());
        name_supplement.setPrefHeight(paneItem.getPrefHeight() * percent_text);
        name_supplement.setText(name);
        paneItem.add(name_supplement, 0, index_node_supplement);
    }

    /**
     * Plain tile for an order line, using its printed name, a product image and no color.
     */
    public GridPane buildLine(LineOrder line) {
        double quantity = line.getQuantity();
        String name = line.printName();
        Image image = appConfig.isShowImages() ? ImagesUtils.getImage(line.getImage_path(), refProducts, "products", appConfig.getAddressIpCaisse()) : null;
        GridPane paneItem = new GridPane();
        buildItem(paneItem, quantity, name, image, null);
        return paneItem;
    }

    private SupplementInfo getSupplementById(int id_supplement, List<SupplementInfo> supplements) {
        for (SupplementInfo supplement : supplements) {
            if (id_supplement == supplement.getId_supplement()) {
                return supplement;
            }
        }
        return null;
    }

    private void addPlus(List<Node> panes) {
        Label label_plus = new Label("+");
        label_plus.setPrefWidth(40);
        label_plus.setPrefHeight(height_image * percent_image);
        label_plus.setAlignment(Pos.CENTER);
        label_plus.getStyleClass().add("text_size_30");
        label_plus.getStyleClass().add("font_bold");
        panes.add(label_plus);
    }

    /**
     * Stretches each tile in a finished row to the row's preferred height and pins its content to
     * the top center; Label tiles are left as they are.
     */
    private void setHeightPanes(GridPane pane_supplement) {
        for (Node node : pane_supplement.getChildren()) {
            if (node instanceof GridPane) {
                ((GridPane) node).setPrefHeight(pane_supplement.getPrefHeight());
                ((GridPane) node).setAlignment(Pos.TOP_CENTER);
            }
            if (node instanceof StackPane) {
                ((StackPane) node).setPrefHeight(pane_supplement.getPrefHeight());
                ((StackPane) node).setAlignment(Pos.TOP_CENTER);
            }
        }
    }


    /**
     * Holds rows only in global mode; in the other mode rows are children of this grid and the
     * list stays empty.
     */
    public List<GridPane> getPanesSupplements() {
        return panesSupplements;
    }

    private void buildLine(LineOrder line, List<Node> panes) {
        GridPane paneItem = buildLine(line);
        panes.add(paneItem);
    }

    /**
     * Builds a single tile for an Item, sized like any plain tile from the width and
     * numberItemByLine already set.
     */
    public GridPane buildItem(Item item) {
        double quantity = item.getQuantity();
        String name = item.getName();
        Image image = appConfig.isShowImages() ? ImagesUtils.getImage(item.getImage_path(), refProducts, "products", appConfig.getAddressIpCaisse()) : null;
        GridPane paneItem = new GridPane();
        buildItem(paneItem, quantity, name, image, null);
        return paneItem;
    }

    /**
     * Products always use the badge tile, named via printName with the config's alias flag;
     * products with differing ingredients get a star overlay and register in detailProducts rather
     * than buttonsValidProduct.
     */
    private void buildProduct(Product product, List<Node> panes) {
        System.out.println("+++++++++ product name : " + product.getName() + " path : " + product.getImage_path());
        Image image = appConfig.isShowImages() ? ImagesUtils.getImage(product.getImage_path(), refProducts, "products", appConfig.getAddressIpCaisse()) : null;
        System.out.println("+++++++++++++ image : " + image);
        GridPane paneItem = new GridPane();
        buildSpecialItem(paneItem, product.getQuantity(), product.printName(appConfig.isShowAlias()), image, null, product.isHas_different_ingredient(), product, null);
        panes.add(paneItem);
    }

    /**
     * Returns the frame for a tile. If an image loaded, it is scaled to height_pane_item times
     * percent_image with its ratio kept. If there is no image or it failed to load, the frame
     * shows the capitals of the name's words, and its height uses height_image directly.
     */
    private Label buildImage(Image image, String color, String name, GridPane pane_image, double height_pane_item, double width_pane_item) {
        Label labelImage_framed = new Label();
        labelImage_framed.setAlignment(Pos.CENTER);
        if (image != null && image.getException() == null) {
            ImageView imageView = new ImageView(image);
            imageView.setFitHeight(height_pane_item * percent_image);
            imageView.setPreserveRatio(true);
            imageView.setSmooth(true);
            imageView.setCache(true);
            labelImage_framed.setPrefWidth(imageView.getBoundsInLocal().getWidth());
            labelImage_framed.setPrefHeight(imageView.getBoundsInLocal().getHeight());
            labelImage_framed.setGraphic(imageView);
        } else {
            // The color is set as a style on pane_image, the frame's parent, not on the frame
            // itself.
            if (color != null) {
                pane_image.setStyle("-fx-text-fill: " + color + ";");
            }
            StringBuilder nameSupplement = new StringBuilder();
            // Spaces, apostrophes and commas all separate words, and empty pieces are skipped.
            // Example: "pomme d'api" gives PDA, and "sauce, ketchup" gives SK.
            String[] name_texts = name.replace(" ", ",").replace("'", ",").split(",");
            for (String name_text : name_texts) {
                if (name_text != null && !name_text.isEmpty()) {
                    String first_Char = name_text.substring(0, 1).toUpperCase();
                    nameSupplement.append(first_Char);
                }
            }
            labelImage_framed.setAlignment(Pos.CENTER);
            labelImage_framed.setText(nameSupplement.toString());
            // Three or more initials use the smaller font.
            if (nameSupplement.length() > 2) {
                labelImage_framed.getStyleClass().add("text_size_14");
            } else {
                labelImage_framed.getStyleClass().add("text_size_20");
            }
            labelImage_framed.getStyleClass().add("font_bold");
            // Example with the defaults: a 150 wide tile at 0.7 gives 105; five initials exceed
            // three by two, adding 10, for 115.
            labelImage_framed.setPrefWidth(width_pane_item * percent_image);
            labelImage_framed.setPrefHeight(height_image * percent_image);
            if (nameSupplement.length() > max_letter_item) {
                labelImage_framed.setPrefWidth(labelImage_framed.getPrefWidth() + width_letter * (nameSupplement.length() - max_letter_item));
            }
        }
        return labelImage_framed;
    }

    /**
     * Builds a badge tile: the image frame and name sit on a rounded background, and a second pane
     * stacked on top carries the quantity badge in its top-left corner. That top pane is stored in
     * one of the overlay collections, with its backing object in its properties, so callers can
     * reach it after build. It fixes height_image at 110 with a 60/40 split, whatever the name
     * length.
     */
    public void buildSpecialItem(GridPane paneItem, double quantity, String name, Image image, String color, boolean has_different_ingredient, Product product, SupplementInfo supplement) {
        StackPane stackPane = new StackPane();
        double width_line = 0;
        paneItem.setAlignment(Pos.CENTER);
        Label name_supplement = new Label();
        name_supplement.setWrapText(true);
        name_supplement.setAlignment(Pos.CENTER);
        name_supplement.setTextAlignment(TextAlignment.CENTER);
        // Names over MAX_LENGTH_NAME get text_size_14 and others text_size_12; the tile height
        // does not depend on the name.
        if (name.length() > MAX_LENGTH_NAME) {
            name_supplement.getStyleClass().add("text_size_14");
        } else {
            name_supplement.getStyleClass().add("text_size_12");
        }
        height_image = 110;
        percent_image = 0.6;
        percent_text = 0.4;
        GridPane pane_image = new GridPane();
        pane_image.setAlignment(Pos.CENTER);
        paneItem.setPrefWidth(width / numberItemByLine);
        // The tile is 10% taller than height_image, so 121, leaving room around the 110 tall
        // background.
        paneItem.setPrefHeight(height_image * 1.1);
        Label labelImage_framed = buildImage(image, color, name, pane_image, height_image, paneItem.getPrefWidth());
        pane_image.setPrefWidth(labelImage_framed.getPrefWidth());
        pane_image.setPrefHeight(paneItem.getPrefHeight());
        pane_image.setAlignment(Pos.BOTTOM_CENTER);
        // As with the plain tile, the width grows only if the frame is wider than the share; the
        // frame, image pane and name are then all stretched to that width.
        width_line += pane_image.getPrefWidth() > paneItem.getPrefWidth() ? pane_image.getPrefWidth() : paneItem.getPrefWidth();
        paneItem.setPrefWidth(width_line);
        pane_image.setPrefWidth(paneItem.getPrefWidth());
        labelImage_framed.setPrefWidth(paneItem.getPrefWidth());
        name_supplement.setPrefWidth(paneItem.getPrefWidth());
        name_supplement.setPrefHeight(height_image * percent_text);
        name_supplement.setText(name);
        name_supplement.setAlignment(Pos.CENTER);
        name_supplement.getStyleClass().add("big-noodle-titling-font");
        GridPane paneBackGround = new GridPane();
        paneBackGround.setPrefWidth(pane_image.getPrefWidth());
        paneBackGround.setPrefHeight(height_image);
        // A green background marks a product or supplement info already flagged valid.
        if (((product != null && product.isValid()) || (supplement != null && supplement.isValid()))) {
            paneBackGround.getStyleClass().add("bg_green");
        }
        // For products with differing ingredients, the frame is wrapped with a star button whose
        // side is 30% of the frame width and whose star is 80% of that. Example: a 160 wide frame
        // gives a 48 button and a 38.4 star.
        if (has_different_ingredient) {
            StackPane stackPaneImage = new StackPane();
            stackPaneImage.setPrefHeight(labelImage_framed.getPrefHeight());
            stackPaneImage.setPrefWidth(labelImage_framed.getPrefWidth());
            stackPaneImage.getChildren().add(labelImage_framed);
            GridPane paneDetailProduct = new GridPane();
            paneDetailProduct.setPrefWidth(stackPaneImage.getPrefWidth());
            paneDetailProduct.setPrefHeight(stackPaneImage.getPrefHeight());
            paneDetailProduct.setAlignment(Pos.CENTER);
            Label button_detail_product = new Label();
            button_detail_product.setPrefWidth(paneDetailProduct.getPrefWidth() * 0.3);
            button_detail_product.setPrefHeight(paneDetailProduct.getPrefWidth() * 0.3);
            ImageView imageStar = new ImageView(image_star);
            imageStar.setFitHeight(button_detail_product.getPrefHeight() * 0.8);
            imageStar.setFitWidth(button_detail_product.getPrefHeight() * 0.8);
            button_detail_product.setGraphic(imageStar);
            button_detail_product.setAlignment(Pos.CENTER);
            paneDetailProduct.add(button_detail_product, 0, 0);
            stackPaneImage.getChildren().add(paneDetailProduct);
            paneBackGround.add(stackPaneImage, 0, 0);
        } else {
            paneBackGround.add(labelImage_framed, 0, 0);
        }
        paneBackGround.add(name_supplement, 0, 1);
        paneBackGround.getStyleClass().add("bg_radius_1");
        pane_image.add(paneBackGround, 0, 0);
        stackPane.setPrefHeight(paneItem.getPrefHeight());
        stackPane.setPrefWidth(paneItem.getPrefWidth());
        stackPane.getChildren().add(pane_image);
        GridPane secondPane = new GridPane();
        secondPane.setPrefHeight(paneItem.getPrefHeight());
        secondPane.setPrefWidth(paneItem.getPrefWidth());
        secondPane.setAlignment(Pos.TOP_LEFT);

        // The quantity badge is always shown, as a square of 30% of the tile width, for example 48
        // for a 160 wide tile.
        Label label_quantity = new Label(Utils.printIntValue(quantity));
        label_quantity.setPrefWidth(secondPane.getPrefWidth() * 0.3);
        label_quantity.setPrefHeight(secondPane.getPrefWidth() * 0.3);
        label_quantity.setAlignment(Pos.CENTER);
        label_quantity.getStyleClass().add("text_size_30");
        label_quantity.getStyleClass().add("lucida-Sans-Unicode-font");
        label_quantity.getStyleClass().add("font_bold");
        label_quantity.getStyleClass().add("border_black_2");
        label_quantity.getStyleClass().add("border_radius_1");
        label_quantity.getStyleClass().add("bg_radius_1");
        label_quantity.getStyleClass().add("padding_0");
        label_quantity.getStyleClass().add("bg_white");
        secondPane.add(label_quantity, 0, 0);
        // The background is kept under this key, so code holding only the overlay can reach it.
        secondPane.getProperties().put("paneBackGround", paneBackGround);
        // Registration rule: tiles with differing ingredients register in detailProducts only when
        // a product is given. Other tiles go to buttonsValidProduct if a product is given, or else
        // to buttonsValidSupplement under the supplement key, which may hold null.
        if (has_different_ingredient) {
            if (product != null) {
                secondPane.getProperties().put("paneItem", paneItem);
                if (detailProducts == null) {
                    detailProducts = new HashMap<>();
                }
                detailProducts.put(secondPane, product);
            }
        } else {
            if (product != null) {
                secondPane.getProperties().put("product", product);
                if (buttonsValidProduct == null) {
                    buttonsValidProduct = new ArrayList<>();
                }
                buttonsValidProduct.add(secondPane);
            } else {
                secondPane.getProperties().put("supplement", supplement);
                if (buttonsValidSupplement == null) {
                    buttonsValidSupplement = new ArrayList<>();
                }
                buttonsValidSupplement.add(secondPane);
            }
        }
        stackPane.getChildren().add(secondPane);
        paneItem.add(stackPane, 0, 0);
    }

    /**
     * Null until a tile with differing ingredients and a product has been built.
     */
    public HashMap<GridPane, Product> getDetailProducts() {
        return detailProducts;
    }

    public List<GridPane> getButtonsValidProduct() {
        return buttonsValidProduct;
    }

    public List<GridPane> getButtonsValidSupplement() {
        return buttonsValidSupplement;
    }

    /**
     * Wraps a plain tile in a stack with the selected-ingredient image on top, fitted to 80% of
     * height_image with its ratio kept, for example 80 for a short-name tile; the overlay pane
     * matches the tile's size.
     */
    private StackPane paneImageIngredients(GridPane paneItem) {
        StackPane stack_pane = new StackPane();
        GridPane paneImage = new GridPane();
        stack_pane.setPrefWidth(paneItem.getPrefWidth());
        paneImage.setPrefWidth(paneItem.getPrefWidth());
        stack_pane.setPrefHeight(paneItem.getPrefHeight());
        paneImage.setPrefHeight(paneItem.getPrefHeight());
        ImageView image_select_ingredient = new ImageView(image_ingredient_selected);
        image_select_ingredient.setFitHeight(height_image * 0.8);
        image_select_ingredient.setPreserveRatio(true);
        image_select_ingredient.setSmooth(true);
        image_select_ingredient.setCache(true);
        paneImage.setAlignment(Pos.TOP_CENTER);
        paneImage.add(image_select_ingredient, 0, 0);
        stack_pane.getChildren().add(paneItem);
        stack_pane.getChildren().add(paneImage);
        return stack_pane;
    }
}
