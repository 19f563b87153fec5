/*
 * Pairs a JavaFX Label for one supplement with a weight flag so both travel together. Both fields
 * can be replaced through plain setters.
 */
package fr.brivevio.kitchen.utils;

import javafx.scene.control.Label;

public class SupplementLabel {


    private Label labelSupplement;

    private boolean weight;

    public SupplementLabel(Label labelSupplement, boolean weight) {
        this.labelSupplement = labelSupplement;
        this.weight = weight;
    }

    public Label getLabelSupplement() {
        return labelSupplement;
    }

    public void setLabelSupplement(Label labelSupplement) {
        this.labelSupplement = labelSupplement;
    }

    public boolean isWeight() {
        return weight;
    }

    public void setWeight(boolean weight) {
        this.weight = weight;
    }
}
