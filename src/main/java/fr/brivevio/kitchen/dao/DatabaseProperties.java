package fr.brivevio.kitchen.dao;

import java.util.Properties;

/**
 * Hibernate connection properties made from the settings by DBPropertyFactory
 */
public class DatabaseProperties extends Properties {
}
