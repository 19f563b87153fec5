/*
 * Backs a yes/no confirmation dialog. Callers set the title, message and button texts, the dialog
 * gets its stage through init, and the button the user picks records the answer and closes that
 * stage. getResult then returns true only if the confirm button was used; closing the dialog any
 * other way leaves the default false.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.components.RootController;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class ModalConfirmationController implements RootController {

    private Stage stage;
    private boolean isConfirmed = false;
    @FXML Label labelMessage;
    @FXML Label labelTitle;
    @FXML Button textCancel;
    @FXML Button textConfirm;

    private String m_textConfirm = "Oui";
    private String m_textCancel = "Non";
    private String title = "...";
    private String message = "Voulez vous vraiment faire cette opération ?";

    public String getMessage(){
        return message;
    }

    /**
     * Each setter stores its value and writes it to the control only once FXML has injected that
     * control; before that, the value is just stored.
     */
    public void setMessage(String message){
        this.message = message;
        if(labelMessage != null)
            labelMessage.setText(message);
    }

    public String getTitle(){
        return title;
    }

    public void setTitle(String title){
        this.title = title;
        if(labelTitle != null)
            labelTitle.setText(title);
    }

    public String getTextConfirm(){
        return m_textConfirm;
    }

    public String getTextCancel(){
        return m_textCancel;
    }

    public void setTextConfirm(String m_textConfirm){
        this.m_textConfirm = m_textConfirm;
        if(textConfirm != null)
            textConfirm.setText(m_textConfirm);
    }

    public void setTextCancel(String m_textCancel){
        this.m_textCancel = m_textCancel;
        if(textCancel != null)
            textCancel.setText(m_textCancel);
    }

    public void configureText(String mTitle){
        setTitle(mTitle);
    }

    public void configureText(String mTitle, String mMessage){
        setTitle(mTitle);
        setMessage(mMessage);
    }

    public void configureText(String mTitle, String mMessage, String mTextConfirm, String mTextCancel){
        setTitle(mTitle);
        setMessage(mMessage);
        setTextConfirm(mTextConfirm);
        setTextCancel(mTextCancel);
    }

    public void cancel(){
        isConfirmed = false;
        stage.close();
    }

    /**
     * Called from the confirm button. init must have stored the stage first, since both cancel and
     * valider close it.
     */
    public void valider(){
        isConfirmed = true;
        stage.close();
    }

    public boolean getResult(){
        return isConfirmed;
    }

    /**
     * Only the message is pushed into its label here; the title and button texts reach their
     * controls only through their setters.
     */
    private void initializer(){
        labelMessage.setText(this.message);

    }

    @Override
    public void init(Stage mStage) {
        this.stage = mStage;
        this.initializer();

    }

    @Override
    public void init(Stage mStage, Object object) {
        this.stage = mStage;
        if(object instanceof String)
            this.message = (String)object;
        this.initializer();
    }

    @Override
    public void init(Stage mStage, Object... objects) {
        this.stage = mStage;
        for (Object object : objects) {
            if(object instanceof String){
                this.message = (String)object;
            }
        }
        this.initializer();
    }
}
