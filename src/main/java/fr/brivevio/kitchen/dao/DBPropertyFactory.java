/*
 * Builds Hibernate connection properties from AppConfig: a JDBC URL when host, port and database
 * name are all set, a dialect chosen from the vendor, and the user name and password when present.
 */
package fr.brivevio.kitchen.dao;

import fr.brivevio.kitchen.utils.AppConfig;

public class DBPropertyFactory {

	/**
	 * Each vendor pairs the lower-case token used in the JDBC URL and dialect switch with the
	 * label matched against the configured vendor.
	 */
	public enum DB_VENDOR {

		DERBY("derby", "Derby"),

		MYSQL("mysql", "MySQL"),

		OTHER("other", "Autre");

		private final String name;

		private final String label;

		DB_VENDOR(String name, String label) {
			this.name = name;
			this.label = label;
		}

		public String getName() {
			return name;
		}

		public String getLabel() {
			return label;
		}
	}

	private static final String VENDOR_DERBY = "derby";
	private static final String VENDOR_MYSQL = "mysql";

	public static DatabaseProperties create(AppConfig appConfig) {

		DatabaseProperties databaseProperties = new DatabaseProperties();

		if (appConfig.getDbHostName() != null && appConfig.getDbName() != null && appConfig.getDbPort() != null) {
			String vendorName = getVendorName(appConfig.getDbVendor());
			String url = "jdbc:" + vendorName + "://" + appConfig.getDbHostName() + ":" + appConfig.getDbPort() + "/"
					+ appConfig.getDbName();
			if (VENDOR_MYSQL.equalsIgnoreCase(vendorName)) {
				url += "?serverTimezone=UTC&allowPublicKeyRetrieval=true&useSSL=false";
			}
			databaseProperties.setProperty("hibernate.connection.url", url);
		}

		// Switches on the configured label lowercased, which equals the token for "Derby" and
		// "MySQL"; any other label, "Autre" included, gets the generic dialect, and a null vendor
		// makes toLowerCase throw.
		switch (appConfig.getDbVendor().toLowerCase()) {
			case VENDOR_MYSQL -> databaseProperties.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL57Dialect");
			case VENDOR_DERBY -> databaseProperties.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect");
			default -> databaseProperties.setProperty("hibernate.dialect", "org.hibernate.dialect.Dialect");
		}

		if (appConfig.getDbUsernName() != null) {
			databaseProperties.setProperty("hibernate.connection.username", appConfig.getDbUsernName());
		}

		if (appConfig.getDbPassword() != null) {
			databaseProperties.setProperty("hibernate.connection.password", appConfig.getDbPassword());
		}
		return databaseProperties;
	}

	/**
	 * Case-insensitive label match; null or an unknown label yields "other".
	 */
	public static String getVendorName(String property) {
		if (DB_VENDOR.DERBY.label.equalsIgnoreCase(property)) {
			return DB_VENDOR.DERBY.name;
		}
		if (DB_VENDOR.MYSQL.label.equalsIgnoreCase(property)) {
			return DB_VENDOR.MYSQL.name;
		}
		return DB_VENDOR.OTHER.name;
	}
}
