/*
 * Groups the Supplement rows of an order that stand for the same POS supplement, so they can be
 * shown once. It is built from the first Supplement, copying its values at construction time.
 * Further supplements go into the list returned by getSupplements, which is the internal list
 * itself. After that, checkIfValid recomputes the validity of the whole group.
 */
package fr.brivevio.kitchen.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * The followed supplements of an order that share one supplement of the POS, shown as one
 */
public class SupplementInfo implements Cloneable {

    private int id;
    private int id_supplement;
    private String name;
    private double quantity;
    private String image_path;
    private String color;
    private boolean ingredient;
    private boolean ingredientIncluded;
    private boolean valid;
    private List<Supplement> supplements;

    /**
     * Every copied field is taken once here; later changes to the Supplement are not reflected,
     * except by checkIfValid for the valid flag.
     */
    public SupplementInfo(int id, Supplement supplement, boolean show_alias) {
        this.id = id;
        this.id_supplement = supplement.getId_supplement();
        this.name = supplement.printNameAlias(show_alias);
        this.quantity = supplement.getQuantity();
        this.image_path = supplement.getImage_path();
        this.color = supplement.getColorSupplement();
        this.ingredient = supplement.getIsIngredient();
        this.ingredientIncluded = supplement.getIngredientIncluded();
        // Until checkIfValid runs, valid reflects the first supplement only.
        this.valid = supplement.isValid();
        supplements = new ArrayList<>();
        supplements.add(supplement);
    }

    public int getId() {
        return id;
    }

    public int getId_supplement() {
        return id_supplement;
    }

    public String getName() {
        return name;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public String getImage_path() {
        return image_path;
    }

    public String getColor() {
        return color;
    }

    public boolean isIngredient() {
        return ingredient;
    }

    public boolean isIngredientIncluded() {
        return ingredientIncluded;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public List<Supplement> getSupplements() {
        return supplements;
    }

    /**
     * valid when every supplement it groups is valid
     */
    public void checkIfValid() {
        // An empty list would give true, but the constructor always puts one supplement in it.
        valid = supplements.stream().allMatch(Supplement::isValid);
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
}
