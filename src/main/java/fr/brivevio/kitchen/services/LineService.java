/*
 * Applies kitchen status and validation changes to order lines, items and supplements through
 * their DAOs, and some methods also set the status on the entity objects passed in. Many changes
 * end in setOrderUpdateDate, which stamps the parent order and then asks the shared notification
 * client to broadcast an update. Each service instance creates its own DAOs, while the order and
 * notification services are singletons fetched in the constructor.
 */
package fr.brivevio.kitchen.services;

import fr.brivevio.kitchen.dao.ItemDao;
import fr.brivevio.kitchen.dao.LineOrderDao;
import fr.brivevio.kitchen.dao.OrderDao;
import fr.brivevio.kitchen.dao.SupplementDao;
import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.Supplement;

import java.util.Date;
import java.util.List;

public class LineService {

    private LineOrderDao lineOrderDao;
    private SupplementDao supplementDao;
    private ItemDao itemDao;
    private OrderDao orderDao;
    private OrderService mOrderService;
    private NotificationClientService mNotificationClientService;
    
    public LineService() {
        
        lineOrderDao = new LineOrderDao();
        supplementDao = new SupplementDao();
        itemDao = new ItemDao();
        orderDao = new OrderDao();
        mOrderService = OrderService.getInstance();
        // Passing null only returns an instance that already exists. If none exists yet, this call
        // creates one without a socket, and every later notification from any caller is silently
        // skipped. The notification service must therefore be created with a configuration before
        // the first LineService.
        mNotificationClientService = NotificationClientService.getInstance(null);
    }

    /**
     * Marks the line finished with the current time, updates its screen status, validates its
     * supplements and items, increments the print counter, then touches the parent order. The line
     * must have an order, or the last step throws NullPointerException.
     */
    public void validLine(LineOrder line) {
        System.out.println("valid line");
        Date updatedAt = new Date();
        lineOrderDao.changeStatusLine(line.getId(), "finished", updatedAt);
        lineOrderDao.changeStatusScreenLine(line.getId(), "finished");
        supplementDao.validSupplement(line.getId());
        itemDao.validItems(line.getId());

        // Add line printed + 1
        setNbPrint(line.getId());

        setOrderUpdateDate(line.getIdOrder().getId());
    }

    public void setPrintWarning(LineOrder line) {
        System.out.println("error print line id : " + line.getId());
        lineOrderDao.setPrintWarning(line.getId());
        setOrderUpdateDate(line.getIdOrder().getId());
    }

    /**
     * Writes the order's update date, then emits one socket notification; the emit is skipped when
     * the notification client has no socket.
     */
    public void setOrderUpdateDate(Integer id) {
        System.out.println("setOrderUpdateDate :" + id);
        orderDao.setOrderUpdateDate(id);
        mNotificationClientService.sendNotificationMysql();
    }

    public void setNbPrint(int idLine) {
        lineOrderDao.setNbPrint(idLine);
    }

    /**
     * Unlike validLine, this also marks the print valid, sets the status on the passed object and
     * uses the by-screen status update. The validation color is written only when it is non-null,
     * and the order is touched only when setUpdateDate is true.
     */
    public void changeStatusLine(LineOrder line, String state, String validationColor, boolean setUpdateDate) {
        Date updatedAt = new Date();
        System.out.println("change status line id :" + line.getId());
        lineOrderDao.setPrintValid(line.getId());
        line.setStatus(state);
        lineOrderDao.changeStatusLine(line.getId(), state, updatedAt);
        lineOrderDao.changeStatusScreenLineByScreen(line.getId(), state);
        setNbPrint(line.getId());
        if (validationColor != null) {
            lineOrderDao.setValidationColor(line.getId(), validationColor);
        }
        if (setUpdateDate) {
            setOrderUpdateDate(line.getIdOrder().getId());
        }
    }

    /**
     * Needs the item's line and that line's order to be set; it refreshes that order's update date
     * and sends a notification.
     */
    public void changeStatusItem(Item item, String status, int screen) {
        setOrderUpdateDate(item.getIdLine().getIdOrder().getId());
    }

    public void validOrderLines(int idOrder, String timeServed) {
        lineOrderDao.validOrderLines(idOrder, timeServed);
    }

    public void changeStatusSupplement(Supplement supplement, boolean valid, int idOrder) {
        supplementDao.changeStatusSupplement(supplement.getId(), valid);
        setOrderUpdateDate(idOrder);
    }

    /**
     * Works on ids only, so no entity object changes in memory; the color and order update follow
     * the same optional rules as changeStatusLine.
     */
    public void validItem(int idItem, int idOrder, String status, String validationColor, boolean setUpdateDate) {
        Date updatedAt = new Date();
        System.out.println("valid item");
        itemDao.changeStateItem(idItem, status, updatedAt);
        if (validationColor != null) {
            itemDao.setValidationColor(idItem, validationColor);
        }
        if (setUpdateDate) {
            setOrderUpdateDate(idOrder);
        }
    }

    /*
        * Valide les produits envoyés et les lignes associés
        *
        * @param lines
        * @param items
        * @param state
        * @param updatedAt
     */
    public void validProducts(List<LineOrder> lines, List<Item> items, String state, Date updatedAt) {
        // A null timestamp becomes the current time, and the same value is written to every item
        // and line in this call.
        if (updatedAt == null) {
            updatedAt = new Date();
        }
        for (Item item : items) {
            item.setStatus(state);
            itemDao.changeStateItem(item.getId(), state, updatedAt);
        }
        // Lines get both their status and their per-screen status; neither loop touches the
        // order's update date or sends a notification.
        for (LineOrder line : lines) {
            line.setStatus(state);
            lineOrderDao.changeStatusLine(line.getId(), state, updatedAt);
            lineOrderDao.changeStatusScreenLineByScreen(line.getId(), state);
        }
    }
    /*
        * Valide les suppléments envoyés
        *
        * @param supplements
        * @param order
        * @param valid
     */

    public void validSupplements(List<Supplement> supplements, OrderInfo order, boolean valid) {
        // Writes each supplement's flag by id, without refreshing the order's update date or
        // sending a notification.
        for (Supplement supplement : supplements) {
            supplementDao.changeStatusSupplement(supplement.getId(), valid);
        }
    }
    /*
        * Valide les produits envoyés et les lignes associés
        *
        * @param lines
        * @param items
        * @param order
        * @param valid
        * @param valid_hidden_lines
     */

    public void validProducts(List<LineOrder> lines, List<Item> items, OrderInfo order, boolean valid,
            boolean valid_hidden_lines) {
        // Valid hidden lines
        if (order != null) {
            // A hidden line of the order that has items and is not yet valid is validated only
            // when valid_hidden_lines is true; all other lines of the order are left to the
            // explicit lines list.
            for (LineOrder line : order.getLineOrderCollection()) {
                if (!line.getItemCollection().isEmpty() && !line.isValid() && line.getHidden()) {
                    if (valid_hidden_lines) {
                        lineOrderDao.validLine(line.getId(), valid);
                    }
                }
            }
        }
        // Null lists are skipped, so a caller can pass only items, only lines or neither.
        if (items != null) {
            for (Item item : items) {
                itemDao.validItem(item.getId(), valid);
            }
        }
        if (lines != null) {
            for (LineOrder line : lines) {
                lineOrderDao.validLine(line.getId(), valid);
            }
        }

        // Only a non-null order gets its update date refreshed and a notification sent.
        if (order != null) {
            setOrderUpdateDate(order.getId());
        }
    }

    public void validLine(LineOrder line, boolean valid) {
        lineOrderDao.validLine(line.getId(), valid);
        // A line without an order is updated with no notification.
        if (line.getIdOrder() != null) {
            setOrderUpdateDate(line.getIdOrder().getId());
        }
    }

}
