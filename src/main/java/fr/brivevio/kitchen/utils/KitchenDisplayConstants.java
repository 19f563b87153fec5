/*
 * Pairs three screen display labels with lowercase names for the same screens. The Suivi cuisine
 * label pairs with the name sortie.
 */
package fr.brivevio.kitchen.utils;

public class KitchenDisplayConstants {


    public static final String SCREEN_FABRICATION = "Fabrication";
    public static final String SCREEN_DRESSAGE = "Dressage";
    public static final String SCREEN_SUIVI = "Suivi cuisine";


    public static final String SCREEN_XML_FABRICATION = "fabrication";
    public static final String SCREEN_XML_DRESSAGE = "dressage";
    public static final String SCREEN_XML_SUIVI = "sortie";
}
