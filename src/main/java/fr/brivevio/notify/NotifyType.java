/*
 * Each kind decodes its NotifyPopUp colour string once, when the enum loads. A string that
 * Color.decode cannot parse throws NumberFormatException and makes the enum fail to initialize.
 */
package fr.brivevio.notify;

import java.awt.Color;

/**
 * Kinds of notification, with their colours as NotifyPopUp has them
 */
public enum NotifyType {

    DEFAULT_NOTIFICATION(NotifyPopUp.DEFAULT_NOTIFICATION),
    SUCCESS_NOTIFICATION(NotifyPopUp.SUCCESS_NOTIFICATION),
    ERROR_NOTIFICATION(NotifyPopUp.ERROR_NOTIFICATION),
    WARNING_NOTIFICATION(NotifyPopUp.WARNING_NOTIFICATION);

    private final Color color;

    NotifyType(String color) {
        this.color = Color.decode(color);
    }

    public Color getColor() {
        return color;
    }
}
