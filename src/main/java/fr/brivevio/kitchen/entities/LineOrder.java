/*
 * Maps one row of the LINES_ORDER table to a persistence entity that belongs to an OrderInfo and
 * owns Supplement, Item and ScreenLineNew rows, each linked back through its idLine field. Besides
 * accessors, it builds display text. printName chooses the alias or the name and can append the
 * size, printQuantity drops the fraction of a whole number, and the supplement text methods join
 * names with "+". getTextIngredients depends on getExcludedIngredients to filter the supplements
 * first. clone copies the screen and supplement lists element by element, while other references
 * stay shared.
 */
package fr.brivevio.kitchen.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * Six named JPQL queries select lines from the whole table or by id, name, status, quantity or
 * size, and each query parameter has the name of the field it filters.
 */
@Entity
@Table(name = "LINES_ORDER")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "LineOrder.findAll", query = "SELECT l FROM LineOrder l")
    , @NamedQuery(name = "LineOrder.findById", query = "SELECT l FROM LineOrder l WHERE l.id = :id")
    , @NamedQuery(name = "LineOrder.findByName", query = "SELECT l FROM LineOrder l WHERE l.name = :name")
    , @NamedQuery(name = "LineOrder.findByStatus", query = "SELECT l FROM LineOrder l WHERE l.status = :status")
    , @NamedQuery(name = "LineOrder.findByQuantity", query = "SELECT l FROM LineOrder l WHERE l.quantity = :quantity")
    , @NamedQuery(name = "LineOrder.findBySizeProduct", query = "SELECT l FROM LineOrder l WHERE l.sizeProduct = :sizeProduct")
    })
public class LineOrder implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    // Primary key filled by the database identity column on insert, so it stays null on a new
    // instance until it is persisted; equals and hashCode depend on it alone.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "ID")
    private Integer id;
    @Basic(optional = false)
    @Column(name = "NAME")
    private String name;
    @Basic(optional = false)
    @Column(name = "STATUS")
    private String status;
    // Held as a double so fractional quantities such as 0.5 survive a round trip; printQuantity
    // formats it for display.
    @Basic(optional = false)
    @Column(name = "QUANTITY")
    private double quantity;
    @Basic(optional = false)
    @Column(name = "SIZE_PRODUCT")
    private String sizeProduct;
    @Basic(optional = false)
    @Column(name = "NUM_LINE")
    private int numLine;
    // Loaded eagerly together with the line. Every persistence operation cascades to the
    // supplements, and a supplement taken out of this list is deleted as an orphan.
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL, mappedBy = "idLine", fetch = FetchType.EAGER)
    private List<Supplement> supplementCollection;
    // Loaded lazily, so under Hibernate reading it after the persistence context has closed can
    // throw; cascading and orphan removal work as they do for supplements.
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL, mappedBy = "idLine", fetch = FetchType.LAZY)
        
    private Collection<Item> itemCollection;
    // Required owning order, joined on ID_ORDER against the order's ID column.
    @JoinColumn(name = "ID_ORDER", referencedColumnName = "ID")
    @ManyToOne(optional = false)
    private OrderInfo idOrder;
    @Column(name = "TYPE_ORDER")
    private String typeOrder;
    @Column(name = "TIME_SERVED")
    private String timeServed;
    @Column(name = "COMMENT")
    private String comment;
    // Only removal cascades through JPA, so saving a line does not save new screen entries. The
    // Hibernate OnDelete setting also puts a cascading delete on the foreign key in generated
    // schemas, so the database drops screen rows with their line.
    @OneToMany(orphanRemoval = true, cascade = CascadeType.REMOVE, mappedBy = "idLine")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Collection<ScreenLineNew> screenLineCollection;
    @Basic(optional = false)
    @Column(name = "PRINT_WARNING")
    private boolean printWarning;
    
    @Basic(optional = false)
    @Column(name = "NB_PRINT")
    private int nbPrint;
    
    @Column(name = "COLOR")
    private String color; 
    
    @Basic(optional = false)
    @Column(name = "LINE_SUIVI")
    private boolean lineSuivi;
    
    @Basic(optional = false)
    @Column(name = "HIDDEN")
    private boolean hidden;
    
    @Basic(optional = false)
    @Column(name = "SEND_COLOR")
    private boolean sendColor;
    
    @Column(name = "ALIAS")
    private String alias;

    @Column(name = "IMAGE_PATH")
    private String image_path;

    // The columnDefinition defaults here and on the following flags only shape generated DDL; in
    // Java these fields start as false or 0 anyway.
    @Basic(optional = false)
    @Column(name = "DISPLAY_IMAGE", columnDefinition = "boolean default false", nullable = false)
    private boolean display_image;

    @Basic(optional = false)
    @Column(name = "id_product", columnDefinition = "int default '0'")
    private int id_product;

    // Copied into Product.updatedAt when a Product is built from this line.
    @Column(name = "UPDATED_AT")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedAt;

    // Read by Product.checkIfValid, where one false line makes the whole product invalid.
    @Basic(optional = false)
    @Column(name = "VALID", columnDefinition = "boolean default false", nullable = false)
    private boolean valid;

    @Basic(optional = false)
    @Column(name = "TOP_PRODUCT", columnDefinition = "boolean default false", nullable = false)
    private boolean top_product;

    @Basic(optional = false)
    @Column(name = "MIXED_PRODUCT", columnDefinition = "boolean default false", nullable = false)
    private boolean mixedProduct;

    @Column(name = "VALIDATION_COLOR")
    private String validationColor;

    // The three transient fields live only in memory and are never written to or read from the
    // table.
    @Transient
    private Date created;

    @Transient
    private int number_products;

    @Transient
    private int number_screens;
    
    public LineOrder() 
    {
    }

    public LineOrder(Integer id) {
        this.id = id;
    }

    // Sets only five core columns. Every other field keeps its Java default (null, 0 or false),
    // and all collections stay null until they are set.
    public LineOrder(Integer id, String name, String status, double quantity, String sizeProduct) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.quantity = quantity;
        this.sizeProduct = sizeProduct;
    }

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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public String getSizeProduct() {
        return sizeProduct;
    }

    public void setSizeProduct(String sizeProduct) {
        this.sizeProduct = sizeProduct;
    }

    @XmlTransient
    public List<Supplement> getSupplementCollection() {
        return supplementCollection;
    }

    public void setSupplementCollection(List<Supplement> supplementCollection) {
        this.supplementCollection = supplementCollection;
    }

    @XmlTransient
    public Collection<Item> getItemCollection() {
        return itemCollection;
    }

    public void setItemCollection(Collection<Item> itemCollection) {
        this.itemCollection = itemCollection;
    }

    public OrderInfo getIdOrder() {
        return idOrder;
    }

    public void setIdOrder(OrderInfo idOrder) {
        this.idOrder = idOrder;
    }

    // Derived from id alone to stay consistent with equals. A line with a null id hashes to 0, and
    // its hash changes once the database assigns an id.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    // Compares ids only, ignoring every other field. Two lines with null ids are equal, and any
    // LineOrder instance with the same non-null id is equal, subclasses included.
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof LineOrder)) {
            return false;
        }
        LineOrder other = (LineOrder) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.brivevio.procaisse.kitchen.entities.LineOrder[ id=" + id + " ]";
    }
    
    // Compares the value with its rounded form to detect a whole number. For 3.0 the test passes
    // and the int cast gives "3"; for 2.5 it fails and String.valueOf gives "2.5".
    public String printQuantity() 
    {
        if (this.quantity == Math.round(quantity))
        {
            int newQuantity = (int) this.quantity;
            return String.valueOf(newQuantity);
        }
        else
            return String.valueOf(this.quantity);
    }
    
    public int getNumLine() 
    {
        return numLine;
    }

    public void setNumLine(int numLine) 
    {
        this.numLine = numLine;
    }
    
    // Each entry is a supplement name directly followed by its weight text, and entries are joined
    // by "+", giving name1weight1+name2weight2. An empty list gives an empty string, and the
    // collection must be non-null. The result is also printed to standard output.
    public String getTextSupplements()
    {
        String[] tab_supplement = new String[getSupplementCollection().size()];
        
        int i = 0;
        for (Supplement supplement : getSupplementCollection()) {
            tab_supplement[i] = supplement.getName() + supplement.getTextWeight();
            i++;
        }
        String text_supplement = String.join("+", tab_supplement);
        System.out.println("++++++++++ text_supplement : " + text_supplement);
        return text_supplement;
    }

    public String getTypeOrder() {
        return typeOrder;
    }

    public void setTypeOrder(String typeOrder) {
        this.typeOrder = typeOrder;
    }

    public String getTimeServed() {
        return timeServed;
    }

    public void setTimeServed(String timeServed) {
        this.timeServed = timeServed;
    }  

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @XmlTransient
    public Collection<ScreenLineNew> getScreenLineCollection() {
        return screenLineCollection;
    }

    public void setScreenLineCollection(Collection<ScreenLineNew> screenLineCollection) {
        this.screenLineCollection = screenLineCollection;
    }

    public boolean getPrintWarning() {
        return printWarning;
    }

    public void setPrintWarning(boolean printWarning) {
        this.printWarning = printWarning;
    }

    public String getColor() 
    {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
    
    public int getNbPrint() {
        return nbPrint;
    }

    public void setNbPrint(int nbPrint) 
    {
        this.nbPrint = nbPrint;
    }

    public boolean getLineSuivi() {
        return lineSuivi;
    }

    public void setLineSuivi(boolean lineSuivi) 
    {
        this.lineSuivi = lineSuivi;
    }
    
    // Object.clone first copies every field by reference. The screen and supplement lists are then
    // replaced with new ArrayLists of cloned elements, so editing the copy's lists leaves the
    // original's lists untouched. itemCollection, idOrder, the dates and the id stay shared, so
    // the copy equals the original. If cloning is refused, it prints the stack trace and returns
    // null.
    @Override
    public Object clone()
    {
        try
        {
            LineOrder l = (LineOrder)super.clone();
            
            // Testing the copy's field is the same as testing this one's, because super.clone
            // copied the reference; the loop then reads the original list.
            if (l.getScreenLineCollection() != null)
            {
                List<ScreenLineNew> screens = new ArrayList<>();
                
                for (ScreenLineNew screen : this.screenLineCollection)
                {
                    screens.add((ScreenLineNew)screen.clone());
                }

                l.setScreenLineCollection(screens);
            }

            if (l.getSupplementCollection() != null)
            {
                List<Supplement> supplements = new ArrayList<>();
                
                for (Supplement supplement : this.supplementCollection)
                {
                    supplements.add((Supplement)supplement.clone());
                }
                
                l.setSupplementCollection(supplements);
            }
            return l;
        }
        catch (CloneNotSupportedException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public boolean getSendColor() {
        return sendColor;
    }

    public void setSendColor(boolean sendColor) {
        this.sendColor = sendColor;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    // Shows both the alias, when present, and the size.
    public String printName(){
        return printName(true,true);
    }

    // Uses the alias instead of the name only when showAlias is true and the alias is non-null and
    // non-empty. The size follows after " - " only when requested and non-empty. For example, name
    // "Pizza", no alias and size "Large" give "Pizza - Large", and with show_size_product false
    // just "Pizza".
    public String printName(boolean showAlias, boolean show_size_product) {
        StringBuilder nameProduct = new StringBuilder();

        nameProduct.append(showAlias && alias != null && !alias.isEmpty() ? alias : name);

        if (show_size_product)
            if (this.sizeProduct != null && !this.sizeProduct.isEmpty()) {
                nameProduct.append(" - ");
                nameProduct.append(this.sizeProduct);
            }

        return nameProduct.toString();
    }

    public String getImage_path() {
        return image_path;
    }

    public void setImage_path(String image_path) {
        this.image_path = image_path;
    }

    public boolean isDisplay_image() {
        return display_image;
    }

    public void setDisplay_image(boolean display_image) {
        this.display_image = display_image;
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

    // Keeps, in list order, supplements for which getIsIngredient is true, getIngredientIncluded
    // is false and getIdItem is null. It streams supplementCollection directly, so that list must
    // be non-null.
    public List<Supplement> getExcludedIngredients(){
        List<Supplement> ingredients = new ArrayList<>();
        supplementCollection.stream()
                .filter(ingredient -> (ingredient.getIsIngredient() && !ingredient.getIngredientIncluded() && ingredient.getIdItem() == null))
                .forEachOrdered(ingredient -> {
                    ingredients.add(ingredient);
                });
        return ingredients;
    }

    // Calls getExcludedIngredients twice, once to size the array and once to fill it, so both
    // passes must see the same supplements. Names are joined by "+" without weight text, and the
    // joined text is also printed to standard output.
    public String getTextIngredients(){
        String[] tab_supplement = new String[getExcludedIngredients().size()];

        int i = 0;
        for (Supplement supplement : getExcludedIngredients()) {
            tab_supplement[i] = supplement.getName();
            i++;
        }
        String text_supplement = String.join("+", tab_supplement);
        System.out.println("++++++++++ text_supplement : " + text_supplement);
        return text_supplement;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    // Always includes the size; only the alias choice is left to the caller.
    public String printName(boolean showAlias) {
        return printName(showAlias, true);
    }

    public boolean isMixedProduct() {
        return mixedProduct;
    }

    public void setMixedProduct(boolean mixedProduct) {
        this.mixedProduct = mixedProduct;
    }

    public String getValidationColor() {
        return validationColor;
    }

    public void setValidationColor(String validationColor) {
        this.validationColor = validationColor;
    }

    public int getNumber_products() {
        return number_products;
    }

    public void setNumber_products(int number_products) {
        this.number_products = number_products;
    }

    public int getNumber_screens() {
        return number_screens;
    }

    public void setNumber_screens(int number_screens) {
        this.number_screens = number_screens;
    }
}
