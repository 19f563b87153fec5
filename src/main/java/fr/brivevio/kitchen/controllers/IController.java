/*
 * Contract for screen controllers: setup, display, stage, scene and config wiring, shutdown,
 * old-order cleanup and notification-server connection.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.utils.AppConfig;

import javafx.scene.Scene;
import javafx.stage.Stage;

public interface IController {
    void init();
    void exit();
    void setFirstView(boolean firstView);
    void show();
    void setStage(Stage stage);
    void setScene(Scene scene);
    void setAppConfig(AppConfig appConfig);

    void deleteOldOrders();
    void connectToNotificationServer();
}
