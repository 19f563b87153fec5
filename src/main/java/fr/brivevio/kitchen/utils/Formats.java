/*
 * Turns a number into text, either rounded to a whole number or with up to two decimals: 2.50
 * gives "2.5".
 */
package fr.brivevio.kitchen.utils;

import java.text.DecimalFormat;

public class Formats {

    public static String formatValueInt(double value) {
        return String.valueOf((int) Math.round(value));
    }

    public static String formatValueDouble(double value) {
        return new DecimalFormat("0.##").format(value);
    }
}
