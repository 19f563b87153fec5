/*
 * Shows an FXML-defined scene as an owned window, building it from mUrlFileXml at mDimension size
 * on each load call. Constructors store the path, size, optional hide callback and position, and
 * create a Stage. Its owner is the parent scene's window or the parent stage, and its modality
 * defaults to APPLICATION_MODAL. Both initStageProperties and the stage-owner constructor always
 * apply StageStyle.TRANSPARENT, whatever mStageStyle holds. load builds the scene and controller
 * through AppLoaderComponent, hands the stage and arguments to the controller's init, adds the
 * stylesheet, shows the stage and registers an on-hidden handler. When the window is hidden, a
 * registered EventHiddenModal receives the loader. Without one, the modal clears its loader and
 * stage, as destroyEvents also does.
 */
package fr.brivevio.kitchen.components;

import java.awt.Dimension;
import java.io.IOException;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class LazyModal implements Serializable{

    private static final long serialVersionUID = 1L;
    private Stage modalStage;
    private String mUrlFileXml;
    private Dimension mDimension;
    private EventHiddenModal mEventHiddenModal;
    private AppLoaderBuilder mLoader;
    private Scene mParentScene;
    private StageStyle mStageStyle = StageStyle.UTILITY;
    private Modality mModality = Modality.APPLICATION_MODAL;
    private boolean isDestroyed = false;
    private double xModal;
    private double yModal;

    private Stage mParentStage;

    /**
     * Shared by the scene-based public constructors. They assign mModality or mStageStyle after
     * this call and only then run initStageProperties, so the modality they pass is the one
     * applied.
     */
    private LazyModal(Scene mParentScene, String mUrlFileXml, Dimension mDimension, EventHiddenModal mEventHiddenModal, double xModal, double yModal) {
        this.mParentScene = mParentScene;
        this.mUrlFileXml = mUrlFileXml;
        this.mDimension = mDimension;
        this.mEventHiddenModal = mEventHiddenModal;
        this.xModal = xModal;
        this.yModal = yModal;
        modalStage = new Stage();
    }

    public LazyModal(StageStyle mStageStyle, Scene mParentScene, String mUrlFileXml, Dimension mDimension, EventHiddenModal mEventHiddenModal) {
        this(mParentScene, mUrlFileXml, mDimension, mEventHiddenModal, 0, 0);
        this.mStageStyle = mStageStyle;
        initStageProperties();
    }

    public LazyModal(StageStyle mStageStyle, Scene mParentScene, String mUrlFileXml, Dimension mDimension, double xModal, double yModal) {
        this(mParentScene, mUrlFileXml, mDimension, null, xModal, yModal);
        this.mStageStyle = mStageStyle;
        initStageProperties();
    }

    public LazyModal(Modality mModality, Scene mParentScene, String mUrlFileXml, Dimension mDimension, EventHiddenModal mEventHiddenModal) {
        this(mParentScene, mUrlFileXml, mDimension, mEventHiddenModal, 0, 0);
        this.mModality = mModality;
        initStageProperties();
    }

    public LazyModal(Modality mModality, Scene mParentScene, String mUrlFileXml, Dimension mDimension) {
        this(mParentScene, mUrlFileXml, mDimension, null, 0, 0);
        this.mModality = mModality;
        initStageProperties();
    }

    /**
     * Sets owner, modality and style directly instead of through initStageProperties; mParentScene
     * stays null, so later stages built by load are owned by mParentStage.
     */
    public LazyModal(StageStyle mStageStyle, Stage mParentStage, String mUrlFileXml, Dimension mDimension) {
        this.mUrlFileXml = mUrlFileXml;
        this.mDimension = mDimension;
        this.mEventHiddenModal = null;
        this.xModal = 0;
        this.yModal = 0;
        this.mStageStyle = mStageStyle;
        this.mParentStage = mParentStage;

        modalStage = new Stage();
        modalStage.initOwner(mParentStage);
        modalStage.initModality(this.mModality);
        modalStage.initStyle(StageStyle.TRANSPARENT);
    }

    public LazyModal(Modality mModality, StageStyle mStageStyle, Scene mParentScene, String mUrlFileXml, Dimension mDimension, EventHiddenModal mEventHiddenModal) {
        this(mParentScene, mUrlFileXml, mDimension, mEventHiddenModal, 0, 0);
        this.mModality = mModality;
        this.mStageStyle = mStageStyle;
        initStageProperties();
    }

    public void setEventHiddenModal(EventHiddenModal mEventHiddenModal) {
        this.mEventHiddenModal = mEventHiddenModal;
    }

    public AppLoaderBuilder getLoader() {
        return mLoader;
    }

    public Stage getModalStage() {
        return modalStage;
    }

    /**
     * JavaFX lets owner, modality and style be set only before a stage is first shown, which is
     * why this runs on freshly created stages only.
     */
    private void initStageProperties() {
        if (this.mParentScene != null) {
            modalStage.initOwner(this.mParentScene.getWindow());
        } else {
            modalStage.initOwner(this.mParentStage);
        }

        modalStage.initModality(this.mModality);
        modalStage.initStyle(StageStyle.TRANSPARENT);

    }

    public void load(Object... args) {

        // A new Stage is built unless one exists and the modal was destroyed earlier. On a first
        // load, isDestroyed is false, so the constructor's stage is replaced. After destroyEvents,
        // isDestroyed stays true, so the stage created by the next load is reused by later loads.
        if (modalStage == null || !isDestroyed) {
            modalStage = new Stage();
            initStageProperties();
        }

        try {
            // mDimension must be non-null, and the path is resolved as a class resource. Only
            // IOException is caught and logged; other exceptions from loading or init propagate to
            // the caller.
            mLoader = AppLoaderComponent.build(getClass().getResource(mUrlFileXml), mDimension.getWidth(), mDimension.getHeight());
            if (mLoader != null) {
                modalStage.setResizable(false);
                
                mLoader.getScene().setFill(Color.TRANSPARENT);
                modalStage.setScene(mLoader.getScene());
                modalStage.setAlwaysOnTop(false);
                // The position is applied only when a coordinate is non-zero, so (0, 0) leaves
                // placement to JavaFX.
                if (xModal != 0 || yModal != 0) {
                    modalStage.setX(xModal);
                    modalStage.setY(yModal);
                }
                // The controller's init sees the stage before the stylesheet is added and before
                // it is shown.
                mLoader.getController().init(modalStage, args);
                mLoader.getScene().getStylesheets().add("/styles/Styles.css");
                show();

                // The handler is attached to the stage just shown, replacing any earlier on-hidden
                // handler on that stage.
                onHideAction();
            }

        } catch (IOException ex) {
            Logger.getLogger(LazyModal.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Does nothing once the stage reference has been cleared by hiding without a callback or by
     * destroyEvents; hide behaves the same way.
     */
    public void show() {
        if (modalStage != null) {
            modalStage.show();
        }
    }

    public void hide() {

        if (modalStage != null) {
            modalStage.hide();
        }

    }

    private void onHideAction() {
        if (modalStage != null) {
            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {

                    // With a callback, the loader and stage stay referenced and the callback
                    // decides what to do. Without one, the references are dropped so the next load
                    // starts afresh.
                    if (mEventHiddenModal != null) {
                        mEventHiddenModal.onHidden(mLoader);
                    } else {
                        mLoader = null;
                        modalStage = null;
                        isDestroyed = true;
                    }
                }
            });
        }
    }

    /**
     * Clears the builder's references as well as its own; the stage is not hidden here, only
     * forgotten.
     */
    public void destroyEvents() {
        if (mLoader != null) {
            mLoader.reset();
        }
        mLoader = null;
        modalStage = null;
        isDestroyed = true;
    }

    /**
     * @return the mDimension
     */
    public Dimension getmDimension() {
        return mDimension;
    }

    /**
     * @param mDimension the mDimension to set
     */
    public void setmDimension(Dimension mDimension) {
        // New dimensions and coordinates take effect on the next load, not on a window already
        // shown.
        this.mDimension = mDimension;
    }

    /**
     * @param xModal the xModal to set
     */
    public void setxModal(double xModal) {
        this.xModal = xModal;
    }

    /**
     * @param yModal the yModal to set
     */
    public void setyModal(double yModal) {
        this.yModal = yModal;
    }

}
