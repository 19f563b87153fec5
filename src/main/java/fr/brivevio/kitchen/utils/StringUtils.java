package fr.brivevio.kitchen.utils;

import java.util.UUID;

public class StringUtils {

    /**
     * @return a new token that tells this screen's changes from the others'
     */
    public static String getToken() {
        return UUID.randomUUID().toString();
    }

    public static boolean isNumber(String value) {
        return value != null && value.matches("\\d+");
    }
}
