/*
 * Pairs the controller and scene produced by one FXML load; reset drops both references, after
 * which the getters return null.
 */
package fr.brivevio.kitchen.components;

import javafx.scene.Scene;

public class AppLoaderBuilder {

    RootController mController;
    Scene mScene;

    public AppLoaderBuilder(RootController mController, Scene mScene) {
        this.mController = mController;
        this.mScene = mScene;
    }

    public RootController getController() {
        return mController;
    }

    public Scene getScene() {
        return mScene;
    }

    public void reset() {
        mController = null;
        mScene = null;

    }
}
