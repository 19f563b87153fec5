/*
 * Keeps one socket.io client that links this program to a notification server on the database
 * host, and relays events in both directions. Outgoing, sendNotificationMysql emits a fixed
 * order-updated message. Incoming, connect registers listeners, and the notification handler turns
 * the JSON payload into a two-element array fired to PropertyChangeListeners as load_orders. The
 * socket exists only when the first getInstance call carries a configuration, and connect must be
 * called before incoming events can arrive.
 */
package fr.brivevio.kitchen.services;

import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.Utils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NotificationClientService {
    private static NotificationClientService m_instance = null;
    public Socket socket;
    private final String EVENT_NOTIFICATION_UPDATE = "notification_order_update";
    private final String STR_STATE_ORDER = "state_order";
    private PropertyChangeSupport support;
    
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        support.addPropertyChangeListener(pcl);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        support.removePropertyChangeListener(pcl);
    }

    /**
     * Builds the URL from the configured host, port 6677 and the current token as userId. With a
     * null config, or a malformed URI that is only logged, socket stays null and connect,
     * sendNotificationMysql and close do nothing.
     */
    private NotificationClientService(AppConfig appConfig) {
        try {
            support = new PropertyChangeSupport(this);
            if (appConfig != null) {
                String url_socket = "http://"+appConfig.getDbHostName()+":6677?userId=" + Utils.token;
                socket = IO.socket(url_socket);
            }
        } catch (URISyntaxException ex) {
            Logger.getLogger(NotificationClientService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Only the first call's argument matters; later calls return the existing instance and ignore
     * appConfig.
     */
    public static NotificationClientService getInstance(AppConfig appConfig) {
        if (m_instance == null) {
            m_instance = new NotificationClientService(appConfig);
        }
        return m_instance;
    }

    public void connect() {
        if (socket != null){
            socket.on("CONNECTION", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    System.out.println("+++++++++++ server connect+++++++++++++++++++++++++");
                    // Casts the first argument to String, so a non-string payload on this event
                    // throws ClassCastException inside the listener.
                    String message = (String) args[0];
                    System.out.println(message);
                }
            }); 
            socket.on(Utils.EVENT_NOTIFICATION, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        System.out.println("+++++++++++ args : " + args[0]);
                        sendNotificationToController((String) args[0]);
                        
                    }
                }); 
            // Both listeners are registered before this call, so they are in place when the
            // connection opens.
            socket.connect();
        }
    }

    public void sendNotificationMysql() {
        System.out.println("+++++++++++ socket : " + socket);
        if (socket != null) {
            JSONObject jsonData = new JSONObject();
            jsonData.put(STR_STATE_ORDER, "order updated");
            System.out.println("++++++++ jsonData:" + jsonData);
            socket.emit(EVENT_NOTIFICATION_UPDATE, jsonData.toString());
        }
    }
    
    public void sendNotificationToController(String data) {
        JSONObject jsonData = new JSONObject(data);
        // A missing or null diff_time_in_second becomes 0, and a missing or null state_order
        // becomes "new order"; for example {"state_order":"x"} yields [0, "x"].
        Object data_order[] = { jsonData.isNull("diff_time_in_second") ? 0 : jsonData.getInt("diff_time_in_second"), 
            jsonData.isNull(STR_STATE_ORDER) ? "new order" : jsonData.getString(STR_STATE_ORDER)};
        // The old value is null and the new array is not, so PropertyChangeSupport always delivers
        // this event to listeners.
        support.firePropertyChange("load_orders", null, data_order);
    } 
    
    public void close() {
        if (socket != null){
            socket.close();
        }
    }
}
