package fr.brivevio.kitchen.components;

import javafx.stage.Stage;

/**
 * Controller root interface used by the popup components.
 */
public interface RootController {

    /**
     * Each overload hands the popup controller the stage it belongs to.
     */
    void init(Stage root);
    void init(Stage root, Object ... nodes );
    void init(Stage root, Object order );

}
