package fr.brivevio.kitchen.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Calcule la date limite de livraison : maintenant plus le temps de préparation
     * @return
     */
    public static Date getDatePreparation() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, Utils.PREPARATION_TIME);
        return calendar.getTime();
    }
}
