/*
 * Drives a settings form for a kitchen screen: init copies values from the appConfig object into
 * the FXML controls, and valid reads them back into a fresh AppConfig, checks them and hands it to
 * ConfigurationManager to save. The peripheral tab is laid out by loadNodesPeripheral, which runs
 * once at the end of init and again whenever the send_sms check box fires an action, so the SMS
 * credentials pane shows only while that box is ticked. testType shows or hides the fabrication
 * screen name field for screen modes starting with "Fabrication", the same prefix valid uses to
 * require that name. deleteOrders and cancelOrders ask for confirmation, call OrderService and
 * report the outcome in a coloured popup on the stage. valid closes the window only after a
 * successful save; its failure paths show a popup and leave the window open.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.services.OrderService;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.ConfigurationManager;
import fr.brivevio.kitchen.utils.Utils;
import fr.brivevio.notify.NotifyPopUp;
import fr.brivevio.sentry.LogToFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

public class StartController extends AbstractController {
    @FXML
    TextField port;
    @FXML
    ComboBox types;
    @FXML
    PasswordField password;
    @FXML
    ComboBox bipperPort;

    /**
     * Set from OrderService.getInstance() each time deleteOrders or cancelOrders is confirmed, and
     * read only inside those two methods.
     */
    private OrderService orderService;
    public static String HOST_ADDRESS = "address.host";
    public static String DB_NAME = "db.name";
    public static String PORT = "port";
    public static String DB_USER_NAME = "db_username";
    public static String DB_PASSWORD = "db.password";
    public static String MODE_SCREEN = "mode.screen";
    public static String NAME_SCREEN = "name.screen";
    public static String ADDRESS_PRINTER = "address.printer";
    public static String MODEL_PRINTER = "model.printer";
    @FXML
    TextField dbHostIpAddress;
    @FXML
    TextField dbName;
    @FXML
    TextField screenName;
    @FXML
    Button buttonExit;
    @FXML
    TextField dbUserName;
    @FXML
    GridPane technicalSettingsPane;
    @FXML
    GridPane techSetMainPane;
    @FXML
    TabPane tabberPane;
    @FXML
    TextField ipPrinterAddress;
    @FXML
    ComboBox printerModel;
    @FXML
    Label label_name_screen;
    @FXML
    TextField screenFabricationName;
    @FXML
    CheckBox ingredient_included;
    @FXML
    ComboBox bddVendors;
    @FXML
    TextField screen_call_ip;
    @FXML
    TextField screen_call_port;
    @FXML
    TextField screen_call_id;
    @FXML
    CheckBox stats_online;
    @FXML
    CheckBox show_alias;
    @FXML
    CheckBox show_images;
    @FXML
    TextField number_column;
    @FXML
    CheckBox add_hour_to_number_order;
    @FXML
    CheckBox assembleOptions;
    @FXML
    TextField adresse_ip_master;
    @FXML
    CheckBox validWithoutPrint;
    @FXML
    CheckBox show_image_ingredient;
    @FXML
    CheckBox at_spot;
    @FXML
    CheckBox take_away;

    @FXML
    CheckBox delivery;
    @FXML
    CheckBox uber_eat;
    @FXML
    CheckBox delivero;
    @FXML
    CheckBox just_eat;
    @FXML
    CheckBox filter_by_valid;
    @FXML
    TextField max_product;
    @FXML
    ColorPicker color_valid_product;
    @FXML
    TextField preparation_time;
    @FXML
    CheckBox drive;
    @FXML
    CheckBox send_sms;
    @FXML
    GridPane pane_send_sms;
    @FXML
    GridPane pane_printer;
    @FXML
    GridPane pane_bipper;
    @FXML
    GridPane pane_sreen_call;
    @FXML
    TextField sms_api_key;
    @FXML
    TextField sms_api_secret;
    @FXML
    TextField restaurant_name;
    @FXML
    GridPane pane_peripheral;
    @FXML
    CheckBox smood;
    @FXML
    TextField screen_call_ip_2;
    @FXML
    CheckBox screen_1;
    @FXML
    CheckBox screen_2;
    @FXML
    CheckBox screen_3;
    @FXML
    CheckBox screen_4;
    @FXML
    CheckBox screen_5;
    @FXML
    CheckBox screen_6;
    @FXML
    CheckBox screen_7;
    @FXML
    CheckBox screen_8;

    @Override
    public void init() {
        // Puts the btn_off image from the classpath resources on the exit button as its graphic.
        Image image = new Image(getClass().getResourceAsStream("/images/btn_off.png"));
        buttonExit.setGraphic(new ImageView(image));
        // Fixed list of port names offered for the bipper: eight COM, four LPT and six /dev/ttys
        // entries, 18 in all, set as the combo box items before the stored port is selected below.
        List<String> ports = new ArrayList<>();
        ports.add("COM1");
        ports.add("COM2");
        ports.add("COM3");
        ports.add("COM4");
        ports.add("COM5");
        ports.add("COM6");
        ports.add("COM7");
        ports.add("COM8");
        ports.add("LPT1");
        ports.add("LPT2");
        ports.add("LPT3");
        ports.add("LPT4");
        ports.add("/dev/ttys0");
        ports.add("/dev/ttys1");
        ports.add("/dev/ttys2");
        ports.add("/dev/ttys3");
        ports.add("/dev/ttys4");
        ports.add("/dev/ttys5");
        final ObservableList<String> data = FXCollections.observableArrayList(ports);
        bipperPort.setItems(data);
        // When appConfig is null the controls keep their FXML defaults, but the SMS handler and
        // the peripheral layout below are still set up.
        if (appConfig != null) {
            dbHostIpAddress.setText(appConfig.getDbHostName());
            dbName.setText(appConfig.getDbName());
            port.setText(appConfig.getDbPort());
            dbUserName.setText(appConfig.getDbUsernName());
            password.setText(appConfig.getDbPassword());
            types.getSelectionModel().select(appConfig.getScreenMode());
            screenName.setText(appConfig.getScreenTitle());
            printerModel.getSelectionModel().select(appConfig.getPrinterModel());
            ipPrinterAddress.setText(appConfig.getPrinterIpAdress());
            screenFabricationName.setText(appConfig.getScreenName());
            bipperPort.getSelectionModel().select(appConfig.getBipperPort());
            ingredient_included.setSelected(appConfig.isIngredientIncluded());
            bddVendors.getSelectionModel().select(appConfig.getDbVendor());
            screen_call_ip.setText(appConfig.getScreenCallIp());
            screen_call_port.setText(appConfig.getScreenCallPort());
            screen_call_id.setText(appConfig.getScreenCallId());
            stats_online.setSelected(appConfig.isStats_online());
            show_alias.setSelected(appConfig.isShowAlias());
            show_images.setSelected(appConfig.isShowImages());
            // Integer settings are shown as text, e.g. a stored column count of 3 becomes "3", and
            // valid parses them back.
            number_column.setText(String.valueOf(appConfig.getNumberColumn()));
            add_hour_to_number_order.setSelected(appConfig.isAddHourToNumberOrder());
            assembleOptions.setSelected(appConfig.isAssembleOptions());
            adresse_ip_master.setText(appConfig.getAddressIpCaisse());
            validWithoutPrint.setSelected(appConfig.isValidWithoutPrint());
            show_image_ingredient.setSelected(appConfig.isShowImageIngredient());
            at_spot.setSelected(appConfig.isShowAtSpot());
            take_away.setSelected(appConfig.isShowTakeAway());
            delivery.setSelected(appConfig.isShowDelivery());
            uber_eat.setSelected(appConfig.isShowUberEat());
            delivero.setSelected(appConfig.isShowDelivero());
            just_eat.setSelected(appConfig.isShowJustEat());
            filter_by_valid.setSelected(appConfig.isFilterByValid());
            max_product.setText(String.valueOf(appConfig.getMaxProduct()));
            // Color.web parses the stored colour string, which valid writes in the "#rrggbb" form.
            Color color = Color.web(appConfig.getColorValidProduct());
            color_valid_product.setValue(color);
            preparation_time.setText(String.valueOf(appConfig.getPreparationTime()));
            drive.setSelected(appConfig.isShowDrive());
            send_sms.setSelected(appConfig.isSendSms());
            sms_api_key.setText(appConfig.getSmsApiKey());
            sms_api_secret.setText(appConfig.getSmsApiSecret());
            restaurant_name.setText(appConfig.getRestaurantName());
            smood.setSelected(appConfig.isShowSmood());
            screen_call_ip_2.setText(appConfig.getScreenCallIp2());
            screen_1.setSelected(appConfig.isScreen_1());
            screen_2.setSelected(appConfig.isScreen_2());
            screen_3.setSelected(appConfig.isScreen_3());
            screen_4.setSelected(appConfig.isScreen_4());
            screen_5.setSelected(appConfig.isScreen_5());
            screen_6.setSelected(appConfig.isScreen_6());
            screen_7.setSelected(appConfig.isScreen_7());
            screen_8.setSelected(appConfig.isScreen_8());
        }
        // The handler is attached after the setSelected calls above, and setSelected does not fire
        // an action event, so loading the stored value triggers no rebuild; the call below lays
        // out the pane once for the loaded state.
        send_sms.setOnAction(sendSmsHandle);
        loadNodesPeripheral();
    }

    /**
     * Builds a new AppConfig from the controls instead of editing appConfig, so each value saved
     * comes from this form or from a fixed value set below.
     */
    public void valid() {
        AppConfig config = new AppConfig();
        // An unselected combo box is stored as "" instead of null; the same pattern covers the
        // other combo boxes and the optional text fields.
        config.setPrinterModel(printerModel.getSelectionModel().getSelectedItem() == null ? "" : printerModel.getSelectionModel().getSelectedItem().toString());
        config.setPrinterIpAdress(ipPrinterAddress.getText());
        config.setDbHostName(dbHostIpAddress.getText());
        config.setDbName(dbName.getText());
        config.setDbUsernName(dbUserName.getText());
        config.setDbPassword(password.getText());
        config.setDbPort(port.getText());
        config.setScreenName(screenFabricationName.getText());
        config.setScreenMode(types.getSelectionModel().getSelectedItem() == null ? "" : types.getSelectionModel().getSelectedItem().toString());
        config.setScreenTitle(screenName.getText() == null ? "" : screenName.getText());
        config.setBipperPort(bipperPort.getSelectionModel().getSelectedItem() == null ? "" : bipperPort.getSelectionModel().getSelectedItem().toString());
        config.setDbVendor(bddVendors.getSelectionModel().getSelectedItem() == null ? "" : bddVendors.getSelectionModel().getSelectedItem().toString());
        config.setScreenCallId(screen_call_id.getText() == null ? "" : screen_call_id.getText());
        config.setScreenCallIp(screen_call_ip.getText() == null ? "" : screen_call_ip.getText());
        config.setScreenCallPort(screen_call_port.getText() == null ? "" : screen_call_port.getText());

        // Database fields are checked first; on failure the message comes from the config itself
        // and nothing is saved.
        if (!config.checkDbSetting()) {
            NotifyPopUp.showPopupMessage(config.getDbSettingErrorMessage(), stage, "#f39c12");
            return;
        }
        // Only modes starting with "Fabrication" need a screen name, matching the visibility rule
        // in testType; such a mode with a null or empty name is refused before anything else is
        // read.
        if (config.getScreenMode().startsWith("Fabrication") && (null == config.getScreenName() || config.getScreenName().isEmpty())) {
            NotifyPopUp.showPopupMessage("Merci de saisir le nom de l'ecran", stage, "#f39c12");
            return;
        }
        // All three numeric fields are checked before any parseInt below, so text such as "12a" is
        // reported in a popup instead of reaching the parse. The pattern [0-9]* also accepts the
        // empty string, which the parse calls replace with a default.
        for (TextField number : new TextField[]{number_column, max_product, preparation_time}) {
            if (number.getText() != null && !number.getText().matches("[0-9]*")) {
                NotifyPopUp.showPopupMessage("Merci de saisir un nombre", stage, "#f39c12");
                return;
            }
        }
        config.setIngredientIncluded(ingredient_included.isSelected());
        config.setStats_online(stats_online.isSelected());
        config.setShowAlias(show_alias.isSelected());
        config.setShowImages(show_images.isSelected());
        // An empty column count falls back to 2: "" is saved as 2 and "4" as 4.
        config.setNumberColumn(Integer.parseInt(number_column.getText().isEmpty() ? "2" : number_column.getText()));
        // Delay and urgent time have no control on this form and are saved as 10 and 8 on every
        // save.
        config.setDelayOrder(10);
        config.setUrgentTime(8);
        config.setAddHourToNumberOrder(add_hour_to_number_order.isSelected());
        config.setAssembleOptions(assembleOptions.isSelected());
        config.setAddressIpCaisse(adresse_ip_master.getText() == null ? "" : adresse_ip_master.getText());
        config.setValidWithoutPrint(validWithoutPrint.isSelected());
        config.setShowImageIngredient(show_image_ingredient.isSelected());
        config.setShowAtSpot(at_spot.isSelected());
        config.setShowTakeAway(take_away.isSelected());
        config.setShowDelivery(delivery.isSelected());
        config.setShowUberEat(uber_eat.isSelected());
        config.setShowDelivero(delivero.isSelected());
        config.setShowJustEat(just_eat.isSelected());
        config.setFilterByValid(filter_by_valid.isSelected());
        // An empty or null max product defaults to 12, and preparation time below defaults to 15
        // the same way.
        config.setMaxProduct(Integer.parseInt((max_product.getText() == null || max_product.getText().isEmpty()) ? "12" : max_product.getText()));
        // JavaFX Color.toString gives 0xrrggbbaa, so characters 2 to 7 are the RGB hex digits;
        // e.g. pure red "0xff0000ff" is stored as "#ff0000" and the alpha is dropped.
        config.setColorValidProduct("#" + color_valid_product.getValue().toString().substring(2, 8));
        config.setPreparationTime(Integer.parseInt((preparation_time.getText() == null || preparation_time.getText().isEmpty()) ? "15" : preparation_time.getText()));
        config.setShowDrive(drive.isSelected());
        config.setSendSms(send_sms.isSelected());
        config.setSmsApiKey(sms_api_key.getText());
        config.setSmsApiSecret(sms_api_secret.getText());
        config.setRestaurantName(restaurant_name.getText());
        config.setShowSmood(smood.isSelected());
        config.setScreenCallIp2(screen_call_ip_2.getText() == null ? "" : screen_call_ip_2.getText());
        config.setScreen_1(screen_1.isSelected());
        config.setScreen_2(screen_2.isSelected());
        config.setScreen_3(screen_3.isSelected());
        config.setScreen_4(screen_4.isSelected());
        config.setScreen_5(screen_5.isSelected());
        config.setScreen_6(screen_6.isSelected());
        config.setScreen_7(screen_7.isSelected());
        config.setScreen_8(screen_8.isSelected());
        // Saving comes before refresh and before closing; if save or refresh throws, the stage
        // stays open, the exception is logged and its message is shown in a red popup.
        try {
            ConfigurationManager.INSTANCE.save(config);
            ConfigurationManager.INSTANCE.refresh();
            stage.close();
            // Utils.CLOSE_APP decides whether a successful save also calls exit after this window
            // closes.
            if (Utils.CLOSE_APP) {
                exit();
            }
        } catch (Exception ex) {
            LogToFile.log("severe", ex.getMessage(), ex);
            NotifyPopUp.showPopupMessage("Erreur de connection due à l'erreur générique suivante : '" + ex.getMessage() + "'", stage, "#c0392b");
        }
    }

    /**
     * Acts only when the user presses OK in the confirmation dialog; an exception from the service
     * is logged and shown as a red popup, success as a green one, and the window stays open either
     * way.
     */
    public void deleteOrders() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirmation Dialog");
        alert.setHeaderText("Supprimer toute les commandes");
        alert.setContentText("êtes-vous sûr?");
        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.OK) {
            try {
                orderService = OrderService.getInstance();
                orderService.deleteAllOrders();
                NotifyPopUp.showPopupMessage("Toutes les commandes sont supprimé", stage, "#2ecc71");
            } catch (Exception ex) {
                LogToFile.log("severe", ex.getMessage(), ex);
                NotifyPopUp.showPopupMessage("Une erreur est servenu", stage, "#c0392b");
            }
        }
    }

    /**
     * Same confirmation and reporting flow as deleteOrders, but calls cancelAllOrders instead of
     * deleteAllOrders.
     */
    public void cancelOrders() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirmation Dialog");
        alert.setHeaderText("Annuler toute les commandes");
        alert.setContentText("êtes-vous sûr?");
        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.OK) {
            try {
                orderService = OrderService.getInstance();
                orderService.cancelAllOrders();
                NotifyPopUp.showPopupMessage("Toutes les commandes sont annulé", stage, "#2ecc71");
            } catch (Exception ex) {
                LogToFile.log("severe", ex.getMessage(), ex);
                NotifyPopUp.showPopupMessage("Une erreur est servenu", stage, "#c0392b");
            }
        }
    }

    /**
     * Closes the window without reading or saving any control, so edits made since init are
     * discarded.
     */
    public void cancel(ActionEvent actionEvent) {
        stage.close();
    }

    /**
     * Label and field are toggled together; no selection, or a mode without the "Fabrication"
     * prefix, hides both.
     */
    public void testType() {
        String type = (String) types.getSelectionModel().getSelectedItem();
        if (null != type && type.startsWith("Fabrication")) {
            label_name_screen.setVisible(true);
            screenFabricationName.setVisible(true);
        } else {
            label_name_screen.setVisible(false);
            screenFabricationName.setVisible(false);
        }
    }

    /**
     * Ignores events whose source is not a CheckBox; init attaches it only to send_sms.
     */
    private EventHandler sendSmsHandle = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            if (event.getSource() instanceof CheckBox) {
                loadNodesPeripheral();
            }
        }
    };

    /**
     * Children are cleared first because a GridPane rejects a node it already contains, so each
     * rebuild starts empty and re-adds the printer, bipper and screen call panes and the send_sms
     * box in rows 0 to 3.
     */
    private void loadNodesPeripheral() {
        pane_peripheral.getChildren().clear();
        pane_peripheral.add(pane_printer, 0, 0);
        pane_peripheral.add(pane_bipper, 0, 1);
        pane_peripheral.add(pane_sreen_call, 0, 2);
        pane_peripheral.add(send_sms, 0, 3);
        // The SMS credentials pane takes row 4 only while send_sms is ticked; unticking leaves it
        // out of the next rebuild.
        if (send_sms.isSelected()) {
            pane_peripheral.add(pane_send_sms, 0, 4);
        }
    }
}
