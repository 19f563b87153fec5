/*
 * Screen controller for entering a password on a numeric keypad. Digit buttons append their text
 * to a password of at most 7 characters, while the label shows one asterisk per digit. The delete
 * button removes the last character from both, which keeps them in step. Login compares the entry
 * with Utils.generatorDailyCode().
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.utils.Utils;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Displays the authentication form.
 */
public class AuthenticationController extends AbstractController  {

    @FXML Label labelPassword;
    @FXML Button btn_back, btn_exit;

    private String password = "";


    @Override
    public void init() {
        Image image_exit = new Image(getClass().getResourceAsStream("/images/exit.png"));
        btn_exit.setGraphic(new ImageView(image_exit));

        Image image = new Image(getClass().getResourceAsStream("/images/go_back.png"));
        btn_back.setGraphic(new ImageView(image));
    }


    @FXML
    private void writeNumber(ActionEvent actionEvent) {
        // Presses after the seventh digit are ignored.
        if(password.length() < 7 ) {
            labelPassword.setText(labelPassword.getText() + "*");
            password = password + ((Button) actionEvent.getSource()).getText();
        }
    }

    @FXML
    private void login(ActionEvent actionEvent) {
        if(labelPassword.getText().length() >= 0 ) {
            if (Utils.generatorDailyCode().equals(password)){
            }

        }
    }


    @FXML
    private void deleteNumber(ActionEvent actionEvent) {
        // The label and the password shrink together, so an empty label means an empty password.
        if(labelPassword.getText().length() > 0 ) {
            labelPassword.setText(labelPassword.getText().substring(0, labelPassword.getText().length() - 1));
            password = password.substring(0, password.length() - 1);
        }
    }

    @Override
    public void exit() {
        // Stops the JVM directly, without closing the notification client as the base exit does.
        System.exit(0);
    }

    @Override
    public void loadOrders() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
