/*
 * Label for one order supplement, shown in one of three ways. A non-zero flame count shows that
 * many flame icons in a row. Otherwise, when weight is set, it shows an icon for a "light" or
 * "heavy" weight; any other weight leaves the label empty. Otherwise it shows the supplement's
 * uppercase printed name, with an optional background colour and a bold red style. That text is
 * italic and disabled when call_bipper is false and line_later is true.
 */
package fr.brivevio.kitchen.components;

import fr.brivevio.kitchen.entities.Supplement;

import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;

public class LabelSupplement extends Label {

    public LabelSupplement(Supplement supplement,
            boolean call_bipper,
            boolean line_later,
            boolean weight) {
        if (supplement.getNumberFlame() == 0) {
            if (weight) {
                Image img_weight = null;
                // A switch on a String throws NullPointerException when the weight is null.
                switch (supplement.getWeight()) {
                    case "light":
                        img_weight = new Image(getClass().getResourceAsStream("/images/light.png"));
                        break;
                    case "heavy":
                        img_weight = new Image(getClass().getResourceAsStream("/images/heavy.png"));
                        break;
                }

                if (img_weight != null) {
                    this.setPrefHeight(25);
                    this.setPrefWidth(25);
                    this.setGraphic(new ImageView(img_weight));
                }
            } else {
                this.setText(supplement.printName().toUpperCase());
                String style = "";
                // The background colour applies only when sending colour is enabled and the colour
                // is non-empty; the bold rule is appended, so both can combine in one style
                // string.
                if (supplement.getSendColor()
                        && supplement.getColorSupplement() != null
                        && !supplement.getColorSupplement().isEmpty()) {
                    style = "-fx-background-color: " + supplement.getColorSupplement() + " !important ;";
                }
                if (supplement.getBold()) {
                    style = style + "-fx-font-weight: bold; -fx-text-fill: red !important;";
                }
                if (!style.isEmpty()) {
                    this.setStyle(style);
                }

                // Both conditions must hold for the italic disabled look; every other combination
                // gets the regular 12 size class.
                if (!call_bipper && line_later) {
                    this.setFont(Font.font("Verdana", FontPosture.ITALIC, 12));

                    this.setDisable(true);
                } else {
                    this.getStyleClass().add("text_size_12");
                }
            }
        } else {
            //Flames
            FlowPane paneFlames = new FlowPane();
            // Each flame loads its own Image from the resource, and the pane is sized at 25 pixels
            // per flame, e.g. 3 flames give a width of 75.
            for (int i = 0; i < supplement.getNumberFlame(); i++) {
                Image img_flame = new Image(getClass().getResourceAsStream("/images/flame.png"));
                paneFlames.getChildren().add(new ImageView(img_flame));
            }
            paneFlames.setPrefHeight(30);
            paneFlames.setPrefWidth(25 * supplement.getNumberFlame());

            this.setGraphic(paneFlames);
        }
    }
}
