/*
 * Maps one row of ORDERS with the header data of an order and its lines, which are reached through
 * lineOrderCollection. Callers fill the transient products and supplements lists to hold a grouped
 * view of the order. setValidProduct and setValidSupplement change validation flags in that view,
 * and isValid reads the lines, their items and the grouped supplements to decide whether the whole
 * order is validated. getNumOrder builds the display number, preferring an online order number
 * when one exists and optionally prefixing the creation hour. clone gives a shallow copy, and
 * equality is by database id.
 */
package fr.brivevio.kitchen.entities;

import fr.brivevio.kitchen.utils.Utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An order written by the POS
 */
@Entity
@Table(name = "ORDERS")
@XmlRootElement
public class OrderInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    /**
     * Assigned by the database on insert (IDENTITY), so it is null for an order not yet saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "ID")
    private Integer id;
    /**
     * Required int columns default to 0 in the schema; numberOrder is what getNumOrder falls back
     * to when there is no online number.
     */
    @Basic(optional = false)
    @Column(name = "NUMBER_ORDER", columnDefinition = "int default '0'")
    private int numberOrder;
    @Basic(optional = false)
    @Column(name = "ID_TICKET", columnDefinition = "int default '0'")
    private int idTicket;
    @Column(name = "STATUS")
    private String status;
    @Column(name = "TYPE")
    private String type;
    @Column(name = "SOURCE")
    private String source;
    @Basic(optional = false)
    @Column(name = "BIPPER", columnDefinition = "int default '0'")
    private int bipper;
    @Column(name = "COMMENT")
    private String comment;
    @Column(name = "NAME_CUSTOMER")
    private String name_customer;
    @Column(name = "PHONE_CUSTOMER")
    private String phone_customer;
    @Column(name = "NUMERO_ONLINE_ORDER")
    private String numero_online_order;
    @Basic(optional = false)
    @Column(name = "NUM_ORDER_KITCHEN", columnDefinition = "int default '0'")
    private int numOrderKitchen;
    /**
     * Starts true in Java to match the column default, so an order built in memory counts as paid
     * until it is set otherwise.
     */
    @Basic(optional = false)
    @Column(name = "PAID", columnDefinition = "boolean default true", nullable = false)
    private boolean paid = true;
    @Basic(optional = false)
    @Column(name = "DELETED")
    private boolean deleted;
    @Basic(optional = false)
    @Column(name = "CANCELED")
    private boolean canceled;
    @Column(name = "SOURCE_CANCEL")
    private String sourceCancel;
    @Basic(optional = false)
    @Column(name = "RECALL_BIPPER")
    private boolean recallBipper;
    @Basic(optional = false)
    @Column(name = "DRESSAGE_COOKING")
    private boolean dressageCooking;
    /**
     * getNumOrder puts the formatted hour of this time before the number when asked, and leaves
     * the hour out while it is null.
     */
    @Column(name = "CREATED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date created;
    @Column(name = "DELIVERY_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date delivery_date;
    @Column(name = "READY_AT")
    @Temporal(TemporalType.TIMESTAMP)
    private Date readyAt;
    @Column(name = "CLOSED_AT")
    @Temporal(TemporalType.TIMESTAMP)
    private Date closedAt;
    @Column(name = "UPDATED_AT")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedAt;
    @Column(name = "TOKEN_SCREEN")
    private String tokenScreen;
    @OneToMany(mappedBy = "idOrder")
    private Collection<LineOrder> lineOrderCollection;

    @Transient
    private int number_products;
    @Transient
    private boolean prepared;
    @Transient
    private List<Product> products;
    @Transient
    private List<SupplementInfo> supplements;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getNumberOrder() {
        return numberOrder;
    }

    public void setNumberOrder(int numberOrder) {
        this.numberOrder = numberOrder;
    }

    public int getIdTicket() {
        return idTicket;
    }

    public void setIdTicket(int idTicket) {
        this.idTicket = idTicket;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getBipper() {
        return bipper;
    }

    public void setBipper(int bipper) {
        this.bipper = bipper;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getName_customer() {
        return name_customer;
    }

    public void setName_customer(String name_customer) {
        this.name_customer = name_customer;
    }

    public String getPhone_customer() {
        return phone_customer;
    }

    public void setPhone_customer(String phone_customer) {
        this.phone_customer = phone_customer;
    }

    public String getNumero_online_order() {
        return numero_online_order;
    }

    public void setNumero_online_order(String numero_online_order) {
        this.numero_online_order = numero_online_order;
    }

    public int getNumOrderKitchen() {
        return numOrderKitchen;
    }

    public void setNumOrderKitchen(int numOrderKitchen) {
        this.numOrderKitchen = numOrderKitchen;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean getCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public String getSourceCancel() {
        return sourceCancel;
    }

    public void setSourceCancel(String sourceCancel) {
        this.sourceCancel = sourceCancel;
    }

    public boolean getRecallBipper() {
        return recallBipper;
    }

    public void setRecallBipper(boolean recallBipper) {
        this.recallBipper = recallBipper;
    }

    public boolean getDressageCooking() {
        return dressageCooking;
    }

    public void setDressageCooking(boolean dressageCooking) {
        this.dressageCooking = dressageCooking;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getDelivery_date() {
        return delivery_date;
    }

    public void setDelivery_date(Date delivery_date) {
        this.delivery_date = delivery_date;
    }

    public Date getReadyAt() {
        return readyAt;
    }

    public void setReadyAt(Date readyAt) {
        this.readyAt = readyAt;
    }

    public Date getClosedAt() {
        return closedAt;
    }

    public void setClosedAt(Date closedAt) {
        this.closedAt = closedAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getTokenScreen() {
        return tokenScreen;
    }

    public void setTokenScreen(String tokenScreen) {
        this.tokenScreen = tokenScreen;
    }

    @XmlTransient
    public Collection<LineOrder> getLineOrderCollection() {
        return lineOrderCollection;
    }

    public void setLineOrderCollection(Collection<LineOrder> lineOrderCollection) {
        this.lineOrderCollection = lineOrderCollection;
    }

    public int getNumber_products() {
        return number_products;
    }

    public void setNumber_products(int number_products) {
        this.number_products = number_products;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public List<SupplementInfo> getSupplements() {
        return supplements;
    }

    public void setSupplements(List<SupplementInfo> supplements) {
        this.supplements = supplements;
    }

    /**
     * Order number shown on the screens and the labels, after its hour when add_hour is set
     */
    public String getNumOrder(boolean add_hour) {
        // Same as getNumOrder(add_hour, true): an online order number wins over the POS number
        // when present.
        return getNumOrder(add_hour, true);
    }

    /**
     * @param online_number the number of an online order in place of the POS number, when it has one
     */
    public String getNumOrder(boolean add_hour, boolean online_number) {
        // An online number is used only if requested, non-null and non-empty. For example,
        // numero_online_order "A12" with numberOrder 7 gives "A12", while "" or null falls back to
        // "7".
        String number = online_number && numero_online_order != null && !numero_online_order.isEmpty()
                ? numero_online_order : String.valueOf(numberOrder);
        // With add_hour and a known created time, the result is the time formatted by
        // Utils.timeFormatter, a space, then the number; otherwise it is the number alone.
        return add_hour && created != null ? Utils.timeFormatter.format(created) + " " + number : number;
    }

    /**
     * Does nothing while products is null. The loop does not stop at the first match, so every
     * product with this id is updated.
     */
    public void setValidProduct(int id_product, boolean valid) {
        if (products != null) {
            for (Product product : products) {
                if (product.getId() == id_product) {
                    product.setValid(valid);
                    // The same flag is copied down to each line and item the product lists, not
                    // only to the product itself.
                    product.getLines().forEach(line -> line.setValid(valid));
                    product.getItems().forEach(item -> item.setValid(valid));
                }
            }
        }
    }

    /**
     * Sets only the flag of the grouped SupplementInfo entries with this id; the Supplement
     * objects they group are left untouched, and checkIfValid would recompute the flag from those.
     */
    public void setValidSupplement(int id_supplement, boolean valid) {
        if (supplements != null) {
            for (SupplementInfo supplement : supplements) {
                if (supplement.getId() == id_supplement) {
                    supplement.setValid(valid);
                }
            }
        }
    }

    /**
     * An order is valid when its shown lines without items, its items and its grouped supplements are valid
     */
    public boolean isValid() {
        // A null line collection counts as having no lines, so only the supplements decide the
        // result.
        if (lineOrderCollection != null) {
            for (LineOrder line : lineOrderCollection) {
                // A line with no items, whether null or empty, is judged by its own flag, and a
                // hidden line of that kind is skipped entirely.
                if (line.getItemCollection() == null || line.getItemCollection().isEmpty()) {
                    if (!line.getHidden() && !line.isValid()) {
                        return false;
                    }
                } else if (!line.getItemCollection().stream().allMatch(Item::isValid)) {
                    return false;
                }
            }
        }
        // A null or empty supplement list passes, because allMatch on an empty stream returns
        // true.
        return supplements == null || supplements.stream().allMatch(SupplementInfo::isValid);
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof OrderInfo)) {
            return false;
        }
        OrderInfo other = (OrderInfo) object;
        return this.id == null ? other.id == null : this.id.equals(other.id);
    }
}
