/*
 * Maps one row of the SUPPLEMENTS table to a JPA entity that also serves as an XML root element.
 * Each supplement belongs to one order line and may point to an item. Beyond plain getters and
 * setters, it builds display text. printName and printNameAlias choose between the alias and the
 * name, and printName adds a formatted quantity in front when the quantity exceeds one.
 * getTextWeight turns the weight code into a label. Equality and hashing rest only on the
 * generated id, and clone returns a shallow copy that shares the related line and item objects.
 */
package fr.brivevio.kitchen.entities;

import fr.brivevio.kitchen.utils.Formats;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "SUPPLEMENTS")
@XmlRootElement
@NamedQueries({
    // Each named query filters on one mapped field through a named parameter, except findAll,
    // which applies no filter and returns every row.
    @NamedQuery(name = "Supplement.findAll", query = "SELECT s FROM Supplement s"),
    @NamedQuery(name = "Supplement.findById", query = "SELECT s FROM Supplement s WHERE s.id = :id"),
    @NamedQuery(name = "Supplement.findByName", query = "SELECT s FROM Supplement s WHERE s.name = :name"),
    @NamedQuery(name = "Supplement.findByQuantity", query = "SELECT s FROM Supplement s WHERE s.quantity = :quantity"),
    @NamedQuery(name = "Supplement.findByIsIngredient", query = "SELECT s FROM Supplement s WHERE s.isIngredient = :isIngredient"),
    @NamedQuery(name = "Supplement.findBySource", query = "SELECT s FROM Supplement s WHERE s.source = :source")})
public class Supplement implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    // The database assigns the key on insert through an identity column, so id stays null on a new
    // instance until it is persisted, unless a constructor or setId sets it.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "ID")
    private Integer id;
    @Basic(optional = false)
    @Column(name = "NAME")
    private String name;
    // Stored as a double so fractional amounts are possible; printQuantity formats whole and
    // fractional values differently.
    @Basic(optional = false)
    @Column(name = "QUANTITY")
    private double quantity;
    @Basic(optional = false)
    @Column(name = "IS_INGREDIENT")
    private boolean isIngredient;
    @Basic(optional = false)
    @Column(name = "SOURCE")
    private String source;
     @Column(name = "STATUS")
    private String status;
    // Every supplement must reference an order line (optional = false), while the item link below
    // may be left null.
    @JoinColumn(name = "ID_LINE", referencedColumnName = "ID")
    @ManyToOne(optional = false)
    private LineOrder idLine;
    @JoinColumn(name = "ID_ITEM", referencedColumnName = "ID")
    @ManyToOne
    private Item idItem;
    @Basic(optional = false)
    @Column(name = "BOLD")
    private boolean bold;
    @Column(name = "WEIGHT")
    private String weight;
    @Basic(optional = false)
    @Column(name = "SEND_COLOR")
    private boolean sendColor;
    @Basic(optional = false)
    @Column(name = "NUMBER_FLAME")
    private int numberFlame;
    @Basic(optional = false)
    @Column(name = "SUPPLEMENT_SUIVI")
    private boolean supplementSuivi;
    @Column(name = "COLOR_SUPPLEMENT")
    private String colorSupplement;
    @Basic(optional = false)
    @Column(name = "INGREDIENT_INCLUDED")
    private boolean ingredientIncluded;
    @Column(name = "IMAGE_PATH")
    private String image_path;
    @Column(name = "ALIAS")
    private String alias;
    // The column definition gives the database a default of 0, and the Java int field also starts
    // at 0.
    @Basic(optional = false)
    @Column(name = "SHIFT_OPTION", columnDefinition="int default '0'")
    private int shift_option;
    @Basic(optional = false)
    @Column(name = "VALID", columnDefinition="boolean default false", nullable = false)
    private boolean valid;
    // A plain int column, separate from the generated id above, which the schema defaults to 0.
    @Column(name = "ID_SUPPLEMENT", columnDefinition="int default '0'")
    private int id_supplement;

    public Supplement() {
    }

    public Supplement(Integer id) {
        this.id = id;
    }

    // Fills only the scalar columns marked non-optional; the booleans not listed here stay false,
    // and the line link, also required by its mapping, is left null.
    public Supplement(Integer id, String name, double quantity, boolean isIngredient, String source) {
        this.id = id;
        this.name = name;
        this.quantity = quantity;
        this.isIngredient = isIngredient;
        this.source = source;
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

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public boolean getIsIngredient() {
        return isIngredient;
    }

    public void setIsIngredient(boolean isIngredient) {
        this.isIngredient = isIngredient;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public LineOrder getIdLine() {
        return idLine;
    }

    public void setIdLine(LineOrder idLine) {
        this.idLine = idLine;
    }

    public Item getIdItem() {
        return idItem;
    }

    public void setIdItem(Item idItem) {
        this.idItem = idItem;
    }

    @Override
    public int hashCode() {
        // Depends only on id, matching equals: equal ids give equal hashes, and a null id hashes
        // to 0.
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Supplement)) {
            return false;
        }
        // A null argument or one of another type has already returned false, so this cast cannot
        // fail.
        Supplement other = (Supplement) object;
        // Returns false when exactly one id is null or when the ids differ; two instances whose
        // ids are both null therefore compare equal.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.brivevio.procaisse.kitchen.entities.Supplement[ id=" + id + " ]";
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    
    
    @Override
    public Object clone() {
        // Object.clone copies each field reference, so the copy shares idLine, idItem and the
        // strings with this instance; because the class implements Cloneable, the catch branch is
        // not reached in practice.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public boolean getSupplementSuivi() {
        return supplementSuivi;
    }

    public void setSupplementSuivi(boolean supplementSuivi) {
        this.supplementSuivi = supplementSuivi;
    }

    public String getColorSupplement() {
        return colorSupplement;
    }

    public void setColorSupplement(String colorSupplement) {
        this.colorSupplement = colorSupplement;
    }

    public boolean getBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean getSendColor() {
        return sendColor;
    }

    public void setSendColor(boolean sendColor) {
        this.sendColor = sendColor;
    }

    public int getNumberFlame() {
        return numberFlame;
    }

    public void setNumberFlame(int numberFlame) {
        this.numberFlame = numberFlame;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public boolean getIngredientIncluded() {
        return ingredientIncluded;
    }

    public void setIngredientIncluded(boolean ingredientIncluded) {
        this.ingredientIncluded = ingredientIncluded;
    }

    public String getImage_path() {
        return image_path;
    }

    public void setImage_path(String image_path) {
        this.image_path = image_path;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTextWeight() {
        // Starts empty, so a null weight, or any code other than light and heavy, yields an empty
        // string rather than null.
        String textWeight = "";
        if(weight != null) {
            switch (weight) {
                case "light":
                    textWeight += "(Leger)";
                    break;
                case "heavy":
                    textWeight += "(Beaucoup)";
                    break;
                default:
                    break;
            }
        }
        return textWeight;
    }
    
    // Uses the alias only when show_alias is true and the alias is non-null, non-empty and not
    // equal, ignoring case, to either of the two excluded strings; otherwise it falls back to
    // name. A quantity above one adds a prefix: with quantity 3.0 the result is printQuantity(), a
    // space and the chosen text, while quantity 1.0 or 0.5 returns the text alone.
    public String printName(boolean show_alias) {
        String name_supplement = (show_alias && alias != null && !alias.isEmpty() && !alias.equalsIgnoreCase("Sans ")
                && !alias.equalsIgnoreCase("Sans null")) ? alias : name;
        return quantity > 1 ? printQuantity() + " " + name_supplement : name_supplement;
    }
    
    // Shortcut that prefers the alias whenever it passes the alias checks.
    public String printName() {
        return this.printName(true);
    }

    public String printQuantity() {
        // A whole value such as 2.0 equals its rounded value and goes to formatValueInt; 2.5
        // rounds to 3, fails the test and goes to formatValueDouble.
        if (quantity == Math.round(quantity)) {
            return Formats.formatValueInt(quantity);
        } else {
            return Formats.formatValueDouble(quantity);
        }
    }
    
    public String printNameAlias() {
        return this.printNameAlias(true);
    }
    
    // Applies the same alias rule as printName but never adds the quantity prefix.
    public String printNameAlias(boolean show_alias) {
        return (show_alias && alias != null && !alias.isEmpty() && !alias.equalsIgnoreCase("Sans ")
                && !alias.equalsIgnoreCase("Sans null")) ? alias
                : name;
    }

    public int getShift_option() {
        return shift_option;
    }

    public void setShift_option(int shift_option) {
        this.shift_option = shift_option;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getId_supplement() {
        return id_supplement;
    }

    public void setId_supplement(int id_supplement) {
        this.id_supplement = id_supplement;
    }

}
