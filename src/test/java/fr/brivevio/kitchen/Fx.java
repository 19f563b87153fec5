package fr.brivevio.kitchen;

import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.ConfigurationManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Drives the screens as a user would: starts the program on a settings file, finds nodes by their text, clicks them
 */
public class Fx {

    static {
        // Platform.startup may run only once per JVM, hence the static block. Without
        // setImplicitExit(false), closing every window in one test would stop the FX thread and
        // the next runLater would never run.
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    /**
     * Runs the action on the FX thread and waits up to 30 s. Failures come back wrapped in an
     * ExecutionException. Calling this from the FX thread itself would wait on itself until the
     * timeout.
     */
    public static <T> T on(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    public static void run(Runnable action) throws Exception {
        on(() -> {
            action.run();
            return null;
        });
    }

    /**
     * The condition is checked on the FX thread every 100 ms, 300 times, so about 30 s plus the
     * time of the checks.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (on(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("waited for " + what);
    }

    /**
     * Writes the settings in a new home and starts the program on them, as MainApp does
     */
    public static Stage start(Path home, AppConfig config) throws Exception {
        // user.home is set before save and refresh so both use this home's file. With a null
        // config nothing is written, and the program finds whatever file the home already holds.
        System.setProperty("user.home", home.toString());
        if (config != null) {
            ConfigurationManager.INSTANCE.save(config);
        }
        ConfigurationManager.INSTANCE.refresh();
        // The Stage has to be made on the FX thread.
        Stage stage = on(Stage::new);
        // start is not awaited. An exception in it reaches the FX thread, not the test, which
        // notices only through a waitFor timeout.
        Platform.runLater(() -> {
            try {
                new MainApp().start(stage);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        return stage;
    }

    public static List<Node> all(Parent root, Predicate<Node> test) {
        List<Node> found = new ArrayList<>();
        for (Node child : root.getChildrenUnmodifiable()) {
            if (test.test(child)) {
                found.add(child);
            }
            // A graphic that is not among the Labeled's children is searched on its own. The
            // contains check keeps it from being counted twice.
            if (child instanceof Labeled labeled && labeled.getGraphic() instanceof Parent graphic && !labeled.getChildrenUnmodifiable().contains(graphic)) {
                found.addAll(all(graphic, test));
            }
            if (child instanceof Parent parent) {
                found.addAll(all(parent, test));
            }
        }
        return found;
    }

    /**
     * the nodes of the showing windows that pass the test
     */
    public static List<Node> showing(Predicate<Node> test) {
        List<Node> found = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.getScene() != null) {
                found.addAll(all(window.getScene().getRoot(), test));
            }
        }
        return found;
    }

    /**
     * the nodes of the showing windows whose text is the given one
     */
    public static List<Node> withText(String text) {
        return showing(node -> node instanceof Labeled labeled && text.equals(labeled.getText()));
    }

    public static Node lookup(String selector) {
        for (Window window : Window.getWindows()) {
            // Returns the match from the first showing window that has one, or null.
            if (window.isShowing() && window.getScene() != null && window.getScene().lookup(selector) != null) {
                return window.getScene().lookup(selector);
            }
        }
        return null;
    }

    public static void click(Node node, int clickCount) {
        // A synthetic primary-button click at 0,0 with stillSincePress false. clickCount tells
        // single from double clicks.
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, clickCount,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /**
     * the nearest node of the given type that holds the node
     */
    public static <T> T holder(Node node, Class<T> type) {
        Node current = node;
        // Gives null when no ancestor is of the type.
        while (current != null && !type.isInstance(current)) {
            current = current.getParent();
        }
        return type.cast(current);
    }

    /**
     * starts a screen on the sample orders, all of kitchen screen 1, and waits for the given text
     */
    public static Stage startScreen(Path home, AppConfig config, String showing) throws Exception {
        KitchenDatabase.init();
        Stage stage = start(home, config);
        waitFor(showing, () -> !withText(showing).isEmpty());
        return stage;
    }

    public static int count(String sql) throws Exception {
        try (java.sql.Connection connection = KitchenDatabase.connect();
             java.sql.ResultSet rows = connection.createStatement().executeQuery(sql)) {
            // Reads the first column of the first row. A query returning no rows makes getInt
            // throw.
            rows.next();
            return rows.getInt(1);
        }
    }

    /**
     * whether the count the query gives is the expected one
     */
    public static boolean holds(String sql, int expected) {
        // Any failure, a query without rows included, counts as not yet, so waitFor keeps polling.
        try {
            return count(sql) == expected;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * waits for the end of the worker threads that the screen started for its clicks
     */
    public static void waitForWorkers() throws Exception {
        // Relies on the "pool-" names of the default Executors thread factory. Any such thread in
        // the JVM, whoever started it, also holds this wait.
        waitFor("the workers' end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("pool-")));
    }

    public static void closeAll() throws Exception {
        // The copy keeps the loop off the window list, which hiding changes.
        run(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }
}
