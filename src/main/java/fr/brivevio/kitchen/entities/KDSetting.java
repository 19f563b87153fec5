/*
 * Declares a public class in the entities package with no fields or methods.
 */
package fr.brivevio.kitchen.entities;

public class KDSetting
{
   
}
