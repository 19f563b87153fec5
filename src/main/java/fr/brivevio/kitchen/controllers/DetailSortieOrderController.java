/*
 * Shows an already built PaneDetailOrder in its own window, and closes that window when the panel
 * area is clicked or exit is called. One of the RootController init overloads stores the stage and
 * the panel. Then initializer places the panel in cell 0,0 of the FXML grid, copies its preferred
 * height and installs the click handler. The remaining helpers compute card sizes and supplement
 * rows in the same way as DetailOrderController.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.components.LabelSupplement;
import fr.brivevio.kitchen.components.PaneDetailOrder;
import fr.brivevio.kitchen.components.RootController;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class DetailSortieOrderController implements RootController{
    @FXML
    GridPane pane_Order;
    @FXML
    Button btn_exit;

    private Stage stage;
    private PaneDetailOrder	mPaneDetailOrder;
    private double	height_element = 30;
    private double height_bloc_order = 0;
    private int max_length_product = 30;
    private int max_length_supplement = 40;
    private AppConfig appConfig;

    /**
     * Needs stage and mPaneDetailOrder set first, because addOrderToPane reads the panel and the
     * handler closes the stage.
     */
    public void initializer(){
        addOrderToPane();
        pane_Order.setOnMouseClicked(mEventHandlerExit);
    }
    private void addOrderToPane(){
        // The grid takes the panel's preferred height so the window fits the card.
        pane_Order.setPrefHeight(mPaneDetailOrder.getPrefHeight());
        pane_Order.add(mPaneDetailOrder, 0, 0);
    }

    /**
     * Uses the same card sizes as DetailOrderController: 73.6% of the screen height and 30% of its
     * width.
     */
    private double getHeightBloc(){
        return (Utils.getSize().getHeight()*0.80)*0.92;
    }

    private double getWidthBloc(){
        return ((Utils.getSize().getWidth())*0.30);
    }

    /**
     * Joins names with '+'; for example, ["A", "B"] gives "A+B".
     */
    private String getStringList(List<String> supplements){
        String[] tabSupplement = new String[supplements.size()];
        tabSupplement = supplements.toArray(tabSupplement);
        return String.join("+",tabSupplement);
    }
    private int lengthList(List<String> supplements){
        int length = 0;
        for(String supplement : supplements){
            length += supplement.length();
        }
        return length;
    }

    public void exit(){
        stage.close();
    }

    /**
     * Splits the names whose bold flag matches into '+'-joined strings of at most
     * max_length_supplement summed characters, starting a new string when the next name would
     * exceed it.
     */
    private List<String> getTextSupplement(List<Supplement>	supplementCollection,boolean bold){
        List<String> text_supplement = new ArrayList<>();
        List<String> supplements = new ArrayList<>();
        for(Supplement supplement : supplementCollection){
            if(supplement.getBold() == bold){
                if((lengthList(text_supplement)+supplement.getName().length()) <= max_length_supplement){
                    text_supplement.add(supplement.getName());
                }else{
                    supplements.add(getStringList(text_supplement));
                    text_supplement.clear();
                    text_supplement.add(supplement.getName());
                }
            }
        }
        if(text_supplement.size() > 0){
            supplements.add(getStringList(text_supplement));
        }

        return supplements;
    }

    /**
     * Returns a copy of the date one hour earlier; the argument is left unchanged.
     */
    private Date getDateClosed(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.HOUR, -1);
        return cal.getTime();
    }

    /**
     * Packs rows the same way as DetailOrderController: a flame supplement counts 4 characters per
     * flame, any other supplement counts its name length, and a new FlowPane starts when the
     * running total would pass 40.
     */
    private List<FlowPane> getListTextSupplements(List<Supplement> list_supplements){

        List<Label>	node_supplement = new ArrayList<>();
        List<FlowPane>	final_supplement = new ArrayList<>();
        int length_all_supplement = 0;
        for(Supplement supplement : list_supplements){
            int length_supplement;
            if(supplement.getNumberFlame() > 0) {
                length_supplement =  supplement.getNumberFlame() * 4;
            }else{
                length_supplement = supplement.getName().length();
            }
            // Example: lengths 30 then 15 total 45, which is over 40, so the 30-character label is
            // flushed as one row and the 15 starts the next count.
            if ((length_all_supplement + length_supplement) <= max_length_supplement) {
                length_all_supplement += length_supplement;
                LabelSupplement text = new LabelSupplement(supplement,false,false,false);
                node_supplement.add(text);
            } else {
                FlowPane	paneSupplement = new FlowPane();
                int i = 0;
                for (Label text : node_supplement) {
                    paneSupplement.getChildren().add(text);
                    if (i < node_supplement.size() - 1)
                        paneSupplement.getChildren().add(new Text("+"));
                    i++;
                }
                System.out.println("node_supplement size : " + node_supplement.size());
                final_supplement.add(paneSupplement);
                node_supplement.clear();
                length_all_supplement = 0;
                length_all_supplement += length_supplement;
                LabelSupplement text = new LabelSupplement(supplement,false,false,false);
                node_supplement.add(text);
            }
        }
        if(node_supplement.size() > 0){
            FlowPane	paneSupplement = new FlowPane();
            int i = 0;
            for(Label text : node_supplement){
                paneSupplement.getChildren().add(text);
                if(i < node_supplement.size()-1)
                    paneSupplement.getChildren().add(new Text("+"));
                i++;
            }
            System.out.println("node_supplement size last : "+node_supplement.size());
            final_supplement.add(paneSupplement);
        }
        return  final_supplement;
    }

    /**
     * Sets only the stage; mPaneDetailOrder keeps whatever value it already holds.
     */
    @Override
    public void init(Stage mStage) {
        stage = mStage;
        initializer();
    }

    /**
     * The object must be a PaneDetailOrder, or the cast throws ClassCastException.
     */
    @Override
    public void init(Stage mStage, Object object) {
        stage = mStage;
        mPaneDetailOrder = (PaneDetailOrder) object;
        initializer();
    }

    /**
     * Reads only the first argument, which must be a PaneDetailOrder; an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public void init(Stage mStage, Object... objects) {
        stage = mStage;
        mPaneDetailOrder = (PaneDetailOrder) objects[0];
        initializer();
    }

    /**
     * Installed on pane_Order, so a click anywhere on the shown order closes the window.
     */
    private EventHandler<MouseEvent> mEventHandlerExit = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            stage.close();
        }
    };
}
