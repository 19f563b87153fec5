/*
 * Shows short toast messages in JavaFX. createPopup builds a fixed-size centered label, colored
 * through inline CSS, inside a popup that hides itself on outside clicks or Escape.
 * showPopupMessage shows that popup over a stage, centers it once it is displayed, and hides it
 * after three seconds.
 */
package fr.brivevio.notify;

import javafx.animation.PauseTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.text.TextAlignment;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class NotifyPopUp {
	
	/**
	 * Hex background colors meant for the color argument. They are inserted verbatim into
	 * -fx-background-color, so any other value must also be valid CSS.
	 */
	public static final String DEFAULT_NOTIFICATION = "#7f8c8d";
	public static final String SUCCESS_NOTIFICATION = "#2ecc71";
	public static final String ERROR_NOTIFICATION = "#c0392b";
	public static final String WARNING_NOTIFICATION = "#f39c12";

	public static Popup createPopup(final String message, String color) {
        final Popup popup = new Popup();
        // Auto-fix keeps the popup inside the screen bounds. Auto-hide lets a click elsewhere
        // close it before the timer does.
        popup.setAutoFix(true);
        popup.setAutoHide(true);
        popup.setHideOnEscape(true);

        Label label = new Label(message);
        label.setPrefWidth(360);
		label.setPrefHeight(80);
        label.setAlignment(Pos.CENTER);
        label.setTextAlignment(TextAlignment.CENTER);
		label.getStylesheets().add("/styles/Styles.css");

		label.setStyle("-fx-background-color: " + color + ";");
		label.getStyleClass().add("text_size_13");
		label.getStyleClass().add("text_white");
		popup.getContent().add(label);

        return popup;
    }
    
    public static void showPopupMessage(final String message, final Stage stage, String color) {
        final Popup popup = createPopup(message, color);

        // Centering runs on the shown event, when the popup's measured size is available. For
        // example, a stage at x 0 and 1000 wide with a 360-wide popup gives x = 320.
        popup.setOnShown(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent e) {
                popup.setX(stage.getX() + stage.getWidth()/2 - popup.getWidth()/2);
                popup.setY(stage.getY() + stage.getHeight()/2 - popup.getHeight()/2);
            }
        });
        // The timer starts only after show(), so the three seconds count from display.
        PauseTransition delay = new PauseTransition(Duration.seconds(3));
        delay.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                popup.hide();
            }
        });
        popup.show(stage);
        delay.play();
    }
}
