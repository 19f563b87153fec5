/*
 * Static helpers around JavaFX FXMLLoader, each building a fresh loader from the given URL through
 * createFxmlLoader. They differ in what they return: nothing, when the FXML is loaded into an
 * existing object; the FXML's controller; the root node; or an AppLoaderBuilder holding the
 * controller and a new Scene of the requested size.
 */
package fr.brivevio.kitchen.components;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;

public class AppLoaderComponent {

    public static FXMLLoader createFxmlLoader(URL uriFxmlFile) {
        return new FXMLLoader(uriFxmlFile);
    }

    /**
     * The passed object serves as both controller and root, so the loaded nodes attach to it
     * instead of a new root being created.
     */
    public static void loadFxml(URL fxmlFile, Object rootController) throws IOException {
        FXMLLoader loader = createFxmlLoader(fxmlFile);
        loader.setController(rootController);
        loader.setRoot(rootController);
        loader.load();
    }

    /**
     * The return type is inferred from the call site, so a caller expecting the wrong controller
     * type gets a ClassCastException at runtime.
     */
    public static <T> T loadFxml(URL fxmlFile) throws IOException {

        FXMLLoader loader = createFxmlLoader(fxmlFile);
        loader.load();
        return loader.getController();
    }

    public static Node load(URL fxmlFile) throws IOException {
        FXMLLoader loader = createFxmlLoader(fxmlFile);
        return loader.load();
    }

    /**
     * The FXML's controller must be a RootController, because it is assigned to one before it is
     * wrapped with the scene.
     */
    public static AppLoaderBuilder build(URL fxmlFile, double width, double height) throws IOException {
        FXMLLoader loader = createFxmlLoader(fxmlFile);
        Parent rootNode = loader.load();
        RootController controller = loader.getController();
        Scene mScene = new Scene(rootNode, width, height);
        return new AppLoaderBuilder(controller, mScene);
    }

}
