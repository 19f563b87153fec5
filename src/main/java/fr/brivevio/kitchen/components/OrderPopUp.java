/*
 * Wraps a JavaFX Popup that hides itself when focus is lost, when Escape is pressed, or when its
 * content is clicked. createPopup swaps in a new grid as the sole content, and showPopupMessage
 * places the popup at the given screen position over the owning stage. Auto-fix keeps it inside
 * the screen.
 */
package fr.brivevio.kitchen.components;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Popup;
import javafx.stage.Stage;

public class OrderPopUp {

    private Popup mPopup;

    public OrderPopUp() {
        mPopup = new Popup();
        mPopup.setAutoFix(true);
        mPopup.setAutoHide(true);
        mPopup.setHideOnEscape(true);
    }

    public void createPopup(GridPane paneMain) {
        System.out.println("+++++++++++ here we are 1++++++++++++");
        // paneMain must not be null, since the click handler is set on it unconditionally below;
        // the earlier content is removed first, so only one grid is shown.
        mPopup.getContent().clear();
        mPopup.getContent().add(paneMain);
        if (paneMain != null) {
            paneMain.getStyleClass().add("border_89d3d6");
        }
        paneMain.setOnMouseClicked(mEventHandlerExit);
    }

    /**
     * This field initializer runs before the constructor body; the handler reads mPopup only when
     * a click occurs, by which point it exists.
     */
    private EventHandler mEventHandlerExit = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            mPopup.hide();
        }
    };

    public void showPopupMessage(Stage stage, double x_modal, double y_modal) {
        System.out.println("+++++++++++ here we are 2++++++++++++");
        System.out.println("++++++++ stage : " + stage);
        // A Popup's X and Y are screen coordinates, not coordinates within the stage.
        mPopup.setX(x_modal);
        mPopup.setY(y_modal);
        mPopup.show(stage);
    }

    public void hide() {
        mPopup.hide();
    }
}
