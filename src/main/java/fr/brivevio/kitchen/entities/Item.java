/*
 * Maps one row of ITEMS: a product placed on an order line, linked to its LineOrder through
 * ID_LINE, with its supplements and its per-screen rows on the inverse side of their relations.
 * Besides plain accessors, it derives two views of the supplements. getExcludedIngredients filters
 * the ingredient supplements marked as not included, and getTextIngredients joins their names into
 * one label string. The valid flag is what OrderInfo.isValid checks for lines that carry items.
 * Identity for equals and hashCode is the database id alone.
 */
package fr.brivevio.kitchen.entities;

import fr.brivevio.kitchen.utils.Utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A product of a menu line
 */
@Entity
@Table(name = "ITEMS")
@XmlRootElement
public class Item implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Generated by the database on insert (IDENTITY), so it stays null until the item is
     * persisted; equals and hashCode depend on it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "ID")
    private Integer id;
    @Basic(optional = false)
    @Column(name = "NAME")
    private String name;
    @Basic(optional = false)
    @Column(name = "QUANTITY")
    private double quantity;
    @Column(name = "STATUS")
    private String status;
    /**
     * Owning side of the link to the order line: the ID_LINE column stores it, and optional =
     * false means an item cannot be saved without a line.
     */
    @JoinColumn(name = "ID_LINE", referencedColumnName = "ID")
    @ManyToOne(optional = false)
    private LineOrder idLine;
    /**
     * Inverse side: Supplement.idItem holds the foreign key, so adding a supplement to this list
     * alone writes nothing to the database.
     */
    @OneToMany(mappedBy = "idItem")
    private List<Supplement> supplementCollection;
    @OneToMany(mappedBy = "idItem")
    private Collection<ScreenItemNew> screenItemCollection;

    @Column(name = "IMAGE_PATH")
    private String image_path;

    /**
     * Required column that defaults to 0 in the generated schema; being a primitive int, it also
     * reads 0 when never set in memory.
     */
    @Basic(optional = false)
    @Column(name = "id_product", columnDefinition = "int default '0'")
    private int id_product;

    @Column(name = "UPDATED_AT")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedAt;

    /**
     * OrderInfo.isValid requires this flag on every item of a line that has items.
     */
    @Basic(optional = false)
    @Column(name = "VALID", columnDefinition = "boolean default false", nullable = false)
    private boolean valid;

    @Basic(optional = false)
    @Column(name = "TOP_PRODUCT", columnDefinition = "boolean default false", nullable = false)
    private boolean top_product;

    @Column(name = "VALIDATION_COLOR")
    private String validationColor;

    @Transient
    private Date created;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public LineOrder getIdLine() {
        return idLine;
    }

    public void setIdLine(LineOrder idLine) {
        this.idLine = idLine;
    }

    @XmlTransient
    public List<Supplement> getSupplementCollection() {
        return supplementCollection;
    }

    public void setSupplementCollection(List<Supplement> supplementCollection) {
        this.supplementCollection = supplementCollection;
    }

    @XmlTransient
    public Collection<ScreenItemNew> getScreenItemCollection() {
        return screenItemCollection;
    }

    public void setScreenItemCollection(Collection<ScreenItemNew> screenItemCollection) {
        this.screenItemCollection = screenItemCollection;
    }

    public String getImage_path() {
        return image_path;
    }

    public void setImage_path(String image_path) {
        this.image_path = image_path;
    }

    public int getId_product() {
        return id_product;
    }

    public void setId_product(int id_product) {
        this.id_product = id_product;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isTop_product() {
        return top_product;
    }

    public void setTop_product(boolean top_product) {
        this.top_product = top_product;
    }

    public String getValidationColor() {
        return validationColor;
    }

    public void setValidationColor(String validationColor) {
        this.validationColor = validationColor;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String printQuantity() {
        return Utils.printIntValue(quantity);
    }

    /**
     * Keeps the supplements that are ingredients and are flagged as not included. The list must be
     * loaded, because a null supplementCollection makes stream() throw NullPointerException.
     */
    public List<Supplement> getExcludedIngredients() {
        return supplementCollection.stream()
                .filter(ingredient -> ingredient.getIsIngredient() && !ingredient.getIngredientIncluded())
                .collect(Collectors.toList());
    }

    /**
     * Joins the names from getExcludedIngredients with "+": excluded Onion and Tomato give
     * "Onion+Tomato", and no excluded ingredient gives an empty string.
     */
    public String getTextIngredients() {
        return getExcludedIngredients().stream().map(Supplement::getName).collect(Collectors.joining("+"));
    }

    /**
     * Hash comes from the id only, so an unsaved item hashes to 0 and its hash changes once the
     * database assigns an id.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Equality is by id alone: two items with the same id are equal whatever their other fields,
     * and two unsaved items with null ids also compare equal.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Item)) {
            return false;
        }
        Item other = (Item) object;
        return this.id == null ? other.id == null : this.id.equals(other.id);
    }
}
