package fr.brivevio.kitchen.utils;

import java.util.Properties;

public class PropertyFactory {

    /**
     * Builds Hibernate connection settings. A null config gives null. Only the "mysql" vendor, in
     * any case, is supported; any other vendor throws, and a null vendor fails on the comparison.
     */
    public static Properties createProperties(AppConfig appConfig) throws Exception {


        if (appConfig == null) {
            return null;
        }
        Properties properties = new Properties();
        String dbVendor = appConfig.getDbVendor();

        if (dbVendor.equalsIgnoreCase(KitchenConstants.MYSQL)) {

            String url = "jdbc:mysql://" + appConfig.getDbHostName() + ":" + appConfig.getDbPort() + "/" + appConfig.getDbName() + "?serverTimezone=UTC&allowPublicKeyRetrieval=true&useSSL=false";

            properties.setProperty("hibernate.connection.url", url);
            properties.setProperty("hibernate.connection.username", appConfig.getDbUsernName());
            properties.setProperty("hibernate.connection.password", appConfig.getDbPassword());

            return properties;

        }

        throw new Exception("Unknown vendor then unable to create properties object for Hibernate connection ");

    }
}
