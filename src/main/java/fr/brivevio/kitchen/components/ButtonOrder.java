/*
 * A Button that carries the OrderInfo it stands for, with a fixed preferred size and wrapped text.
 * Note that height comes before width in the constructor, and a null text leaves the button
 * unlabelled.
 */
package fr.brivevio.kitchen.components;

import fr.brivevio.kitchen.entities.OrderInfo;

import javafx.scene.control.Button;

public class ButtonOrder extends Button {

    private OrderInfo order;

    public ButtonOrder(OrderInfo order, double height, double width, String text) {
        this.order = order;
        this.setPrefHeight(height);
        this.setPrefWidth(width);
        this.setWrapText(true);
        if (text != null) {
            this.setText(text);
        }
    }

    public OrderInfo getOrder() {
        return order;
    }

    public void setOrder(OrderInfo order) {
        this.order = order;
    }

}
