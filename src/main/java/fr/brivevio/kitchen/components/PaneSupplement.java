/*
 * Wraps a given FlowPane of supplements in a fixed-size row: an empty spacer label takes the left
 * 12%, and a transparent label that shows the FlowPane as its graphic takes the other 88%.
 */
package fr.brivevio.kitchen.components;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.TextAlignment;

public class PaneSupplement extends GridPane {

    public PaneSupplement(FlowPane flowPanesupplement, double width, double height) {
        Label label_left = new Label();
        this.setPrefWidth(width);
        this.setPrefHeight(height);
        // The children size from getPrefWidth and getPrefHeight, so the two setters above must run
        // first.
        label_left.setPrefHeight(this.getPrefHeight());
        label_left.setPrefWidth(this.getPrefWidth() * 0.12);
        Label supplement_label = new Label();
        supplement_label.setGraphic(flowPanesupplement);
        supplement_label.getStyleClass().add("bg_transparent");
        supplement_label.setAlignment(Pos.CENTER_LEFT);
        supplement_label.setTextAlignment(TextAlignment.LEFT);
        supplement_label.setPrefHeight(this.getPrefHeight());
        supplement_label.setPrefWidth(this.getPrefWidth() * 0.88);
        this.add(label_left, 0, 0);
        this.add(supplement_label, 1, 0);
    }
}
