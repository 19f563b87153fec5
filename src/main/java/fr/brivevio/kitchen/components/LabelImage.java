/*
 * Label showing either an image or, when there is no usable image, the uppercase initials of a
 * name in an optional text colour. With fix_size the image is forced into the given box, with no
 * aspect ratio kept. Otherwise only one side is fixed, and the label takes the image's scaled
 * bounds. For initials, the label gets a bold style and a text size class chosen by letter count.
 * It also grows wider for each letter beyond a threshold.
 */
package fr.brivevio.kitchen.components;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class LabelImage extends Label {

    /**
     * Initials beyond max_letter_item letters each add width_letter pixels to the label's
     * preferred width.
     */
    int max_letter_item = 3;
    int width_letter = 5;

    public LabelImage(Image image, String color, String name, double width, double height, boolean fix_width, boolean fix_size) {
        buildImage(image, color, name, width, height, fix_width, fix_size);
    }

    private Label buildImage(Image image, String color, String name, double width, double height, boolean fix_width, boolean fix_size) {
        this.setAlignment(Pos.CENTER);
        // An image that failed to load reports a non-null exception, so it falls back to initials
        // just like a null image.
        if (image != null && image.getException() == null) {
            ImageView imageView = new ImageView(image);

            if (fix_size) {

                // A square image is fitted to a square of the smaller box side, e.g. width 80 and
                // height 60 gives 60x60, while the label keeps its 80x60 preferred size.
                if (image.getWidth() == image.getHeight()) {
                    if (width > height) {
                        imageView.setFitWidth(height);
                        imageView.setFitHeight(height);
                    } else {
                        imageView.setFitWidth(width);
                        imageView.setFitHeight(width);
                    }
                } else {
                    // A non-square image is stretched to exactly width by height, since aspect
                    // ratio preservation is turned off below.
                    imageView.setFitWidth(width);
                    imageView.setFitHeight(height);
                }

                imageView.setPreserveRatio(false);
                imageView.setSmooth(false);
                imageView.setCache(false);

                this.setPrefWidth(width);
                this.setPrefHeight(height);
            } else {

                // Only one fit dimension is set and the ratio is kept, so the other side follows
                // the image's proportions; the label then copies the resulting bounds.
                if (fix_width) {
                    imageView.setFitWidth(width);
                } else {
                    imageView.setFitHeight(height);
                }

                imageView.setPreserveRatio(true);
                imageView.setSmooth(true);
                imageView.setCache(true);

                this.setPrefWidth(imageView.getBoundsInLocal().getWidth());
                this.setPrefHeight(imageView.getBoundsInLocal().getHeight());
            }

            this.setGraphic(imageView);
        } else {

            if (color != null) {
                this.setStyle("-fx-text-fill: " + color + ";");
            }

            StringBuilder nameSupplement = new StringBuilder();

            // initials of each word of the name
            String[] name_texts = name.replace(" ", ",").replace("'", ",").split(",");
            // The name must not be null here. Spaces and apostrophes both act as separators, and
            // the empty pieces left by repeated separators are skipped, e.g. "Crème d'or" gives
            // "CDO".
            for (String name_text : name_texts) {
                if (name_text != null) {
                    if (!name_text.isEmpty()) {
                        String first_Char = name_text.substring(0, 1).toUpperCase();
                        nameSupplement.append(first_Char);
                    }
                }
            }

            this.setAlignment(Pos.CENTER);
            this.setText(nameSupplement.toString());
            // Three or more initials use the smaller text size class, one or two use the larger.
            if (nameSupplement.length() > 2) {
                this.getStyleClass().add("text_size_14");
            } else {
                this.getStyleClass().add("text_size_20");
            }
            this.getStyleClass().add("font_bold");
            this.setPrefWidth(width);
            this.setPrefHeight(height);
            // Example: five initials with width 40 gives 40 + 5 * (5 - 3) = 50.
            if (nameSupplement.length() > max_letter_item) {
                this.setPrefWidth(this.getPrefWidth() + (width_letter * (nameSupplement.length() - max_letter_item)));
            }
        }
        return this;
    }
}
