package fr.brivevio.kitchen;

import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.HibernateTools;
import fr.brivevio.kitchen.utils.Utils;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import standin.PosStandIn;

/**
 * The test database (made by .ci/run) joined as the program joins it, with the sample orders of the stand-in POS
 */
public class KitchenDatabase {

    /**
     * The same database and account as config(), used for direct JDBC checks.
     */
    public static final String URL = "jdbc:mysql://127.0.0.1:3306/kitchen_test?allowPublicKeyRetrieval=true&useSSL=false";

    public static AppConfig config() {
        AppConfig config = new AppConfig();
        config.setDbVendor("MySQL");
        config.setDbHostName("127.0.0.1");
        config.setDbPort("3306");
        config.setDbName("kitchen_test");
        config.setDbUsernName("kitchen");
        config.setDbPassword("kitchenpw");
        config.setScreen_1(true);
        config.setShowAtSpot(true);
        config.setShowTakeAway(true);
        config.setPrinterIpAdress("127.0.0.1");
        config.setAddressIpCaisse("127.0.0.1");
        config.setScreenCallIp("127.0.0.1");
        config.setScreenCallPort("8085");
        config.setColorValidProduct("#ffffff");
        config.setMaxProduct(12);
        config.setPreparationTime(15);
        config.setNumberColumn(2);
        return config;
    }

    /**
     * Connects the data layer and loads the sample orders, all on kitchen screen 1
     */
    public static void init() throws Exception {
        // The data layer is set up once per JVM. The Utils values set here stay for every later
        // test and are set before init reads them.
        if (HibernateTools.sessionFactory == null) {
            Utils.token = "test-screen";
            Utils.PREPARATION_TIME = 15;
            Utils.screens_numbers = List.of(1);
            HibernateTools.init(config());
        }
        // Comment lines are removed before splitting on ";". A ";" inside a value in the script
        // would cut its statement in two. The sample orders are reloaded at every call.
        execute(Files.readString(Path.of("stubs/orders.sql")).replaceAll("(?m)^--.*$", "").split(";"));
    }

    /**
     * Starts the stand-in POS of stubs/ in this test's JVM, unless one started by hand already answers
     */
    public static void startStandIn() throws Exception {
        try {
            // The port matches the screen call port of config(). stubs/images is resolved from the
            // working directory.
            PosStandIn.main(new String[]{"8085", "stubs/images"});
        } catch (BindException running) {
            // the ports are the running stand-in's
        }
    }

    public static Connection connect() throws Exception {
        return DriverManager.getConnection(URL, "kitchen", "kitchenpw");
    }

    public static void execute(String... statements) throws Exception {
        try (Connection connection = connect();
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                // Skips the blank piece after the last ";".
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }
}
