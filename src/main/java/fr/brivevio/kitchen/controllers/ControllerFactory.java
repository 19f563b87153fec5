/*
 * Maps each screen type to its fxml file and loads it. It wraps the root in a scene sized by
 * Utils.getSize(), loads the app fonts, adds the stylesheet, and returns the fxml's controller
 * with its stage and scene already set. Several screen types share one fxml and screenMode is not
 * passed on, so the returned controller cannot tell those types apart.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.utils.KitchenConstants;
import fr.brivevio.kitchen.utils.Utils;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.text.Font;
import javafx.stage.Stage;

/**
 * Initialisation and loading of the fxml file
 */
public class ControllerFactory {

    /**
     * Unlisted types fall back to fabrication.fxml. Any loading error is thrown to the caller.
     */
    public static IController create(Stage stage, KitchenConstants.SCREEN_TYPE screenMode) throws Exception {
        switch (screenMode) {
            case SETTINGS:
                return loadController(stage, "/fxml/start.fxml");
            case PRODUCTION:
                return loadController(stage, "/fxml/fabrication.fxml");
            case PRODUCTION_LINE:
                return loadController(stage, "/fxml/fabrication_line.fxml");
            case DRESSAGE:
                return loadController(stage, "/fxml/dressage.fxml");
            case OUTPUT:
                return loadController(stage, "/fxml/sortie.fxml");
            case GROUPED_SPECIAL_OUTPUT:
                return loadController(stage, "/fxml/sortie.fxml");
            case SPECIAL_OUTPUT_GROUPED_BY_NAME:
                return loadController(stage, "/fxml/sortie.fxml");
            case CLICKABLE_PRODUCTION:
                return loadController(stage, "/fxml/fabrication_grouped.fxml");
            case NO_CLICKABLE_PRODUCTION:
                return loadController(stage, "/fxml/fabrication_grouped.fxml");
            case PRODUCTION_LINE_V2:
                return loadController(stage, "/fxml/fabrication_line_v2.fxml");
            default:
                return loadController(stage, "/fxml/fabrication.fxml");
        }
    }

    private static IController loadController(Stage stage, String name) throws IOException {

        // Names start with a slash, so they resolve from the classpath root.
        FXMLLoader loader = new FXMLLoader(ControllerFactory.class.getResource(name));
        Parent rootNode = loader.load();

        Scene mainScene = new Scene(rootNode, Utils.getSize().getWidth(), Utils.getSize().getHeight());
        // load the application fonts
        Font.loadFont(ControllerFactory.class.getResourceAsStream("/fonts/big_noodle_titling.ttf"), 20);
        Font.loadFont(ControllerFactory.class.getResourceAsStream("/fonts/Bukhari Script.ttf"), 20);
        mainScene.getStylesheets().add("/styles/Styles.css");

        // This is the controller declared in the fxml; the assignment fails with a
        // ClassCastException if it is not an IController.
        IController controller = loader.getController();

        // Only the settings fxml gets a new stage owned by the given one. It opens as a separate
        // window over the main stage instead of replacing that stage's scene.
        if (name.contains("start")) {
            Stage settingStage = new Stage();
            settingStage.initOwner(stage);
            controller.setStage(settingStage);
        } else {
            controller.setStage(stage);
        }

        controller.setScene(mainScene);
        return controller;
    }
}
