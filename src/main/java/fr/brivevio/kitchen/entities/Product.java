/*
 * Collects LineOrder and Item objects into one in-memory record with its own name, quantity,
 * ingredients and state, starting from a single line or item. Validity and the pending and
 * non-pending quantities are computed from whatever the lines and items lists hold, and callers
 * can extend those lists through the getters. The class is not a persistence entity, and clone
 * copies every field by reference.
 */
package fr.brivevio.kitchen.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Product implements Cloneable
{
    private int id;
    private String name;
    private double quantity;
    private String image_path;
    private int id_product;
    private boolean has_different_ingredient;
    private List<Supplement> ingredients;
    private List<LineOrder> lines;
    private List<Item> items;
    private String FINISHED = "finished";
    private boolean valid;
    private String state;
    private Date updatedAt;
    private boolean top_product;
    private String size_product;
    private String alias;

    /**
     * Records exactly one source. line is used when it is non-null; otherwise item is used and
     * must then be non-null. updatedAt is copied from that source. Both lists start as fresh
     * ArrayLists, while the ingredients list is stored as passed.
     */
    public Product(int id, LineOrder line, Item item, String name, double quantity, String image_path, int id_product, boolean has_different_ingredient, List<Supplement> ingredients, String state, String size_product, String alias, boolean top_product)
    {
        this.id = id;
        lines = new ArrayList<>();
        items = new ArrayList<>();
        this.name = name;
        this.quantity = quantity;
        this.image_path = image_path;
        this.id_product = id_product;
        this.has_different_ingredient = has_different_ingredient;
        this.ingredients = ingredients;

        if (line != null) {
            lines.add(line);
            updatedAt = line.getUpdatedAt();
        }
        else {
            items.add(item);
            updatedAt = item.getUpdatedAt();
        }

        this.state = state;
        this.top_product = top_product;
        this.size_product = size_product;
        this.alias = alias;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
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

    public boolean isHas_different_ingredient() {
        return has_different_ingredient;
    }

    public void setHas_different_ingredient(boolean has_different_ingredient) {
        this.has_different_ingredient = has_different_ingredient;
    }

    public List<Supplement> getIngredients() {
        return ingredients;
    }

    public void setIngredients(List<Supplement> ingredients) {
        this.ingredients = ingredients;
    }

    public List<LineOrder> getLines() {
        return lines;
    }

    public void setLines(List<LineOrder> lines) {
        this.lines = lines;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * Sets valid to true only when every line and item reports isValid, and leaves it true when
     * both lists are empty. isValid just returns the stored flag, so this must run again after the
     * lists or their members change.
     */
    public void checkIfValid() {
        boolean valid_product = true;

        for (LineOrder line: lines) {
            if(!line.isValid())
                valid_product = false;
        }

        for (Item item: items)
        {
            if(!item.isValid())
                valid_product = false;
        }

        this.valid = valid_product;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isTop_product() {
        return top_product;
    }

    public void setTop_product(boolean top_product) {
        this.top_product = top_product;
    }

    /**
     * Shallow copy: the clone shares the lines, items and ingredients lists with the original, so
     * adding a line through one adds it to both.
     */
    @Override
    public Object clone() {
        try
        {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Joins ingredient names with "+", without weight text. The ingredients list must be non-null,
     * and an empty list gives an empty string. The text is also printed to standard output.
     */
    public String getTextSupplements(){
        String[] tab_supplement = new String[getIngredients().size()];

        int i = 0;
        for (Supplement supplement : getIngredients()) {
            tab_supplement[i] = supplement.getName();
            i++;
        }
        String text_supplement = String.join("+", tab_supplement);
        System.out.println("++++++++++ text_supplement : " + text_supplement);
        return text_supplement;
    }

    /**
     * Sums the quantities of lines and items whose status is anything other than exactly
     * "pending". getQuantityNoValid sums the rest, so the two together give the total. For
     * example, a pending line of 2 and an item with another status of 1.5 give 1.5 here and 2
     * there. Every status must be non-null.
     */
    public double getQuantityValid() {
        double quantityValid = 0.0;
        for (LineOrder line: this.lines) {
            if (!line.getStatus().equals("pending"))
                quantityValid += line.getQuantity();
        }

        for (Item item: this.items) {
            if(!item.getStatus().equals("pending"))
                quantityValid += item.getQuantity();
        }

        return quantityValid;
    }

    /**
     * The match is case-sensitive, so a status of "Pending" is counted by getQuantityValid
     * instead.
     */
    public double getQuantityNoValid() {
        double quantityNoValid = 0.0;
        for (LineOrder line: this.lines) {
            if (line.getStatus().equals("pending"))
                quantityNoValid += line.getQuantity();
        }

        for (Item item: this.items) {
            if(item.getStatus().equals("pending"))
                quantityNoValid += item.getQuantity();
        }

        return quantityNoValid;
    }

    public String getSize_product() {
        return size_product;
    }

    public void setSize_product(String size_product) {
        this.size_product = size_product;
    }

    /**
     * Unlike LineOrder.printName, there is no flag to hide the size: a non-empty size_product is
     * always appended after " - ".
     */
    public String printName(boolean showAlias) {
        StringBuilder nameProduct = new StringBuilder();

        nameProduct.append(showAlias && alias != null && !alias.isEmpty() ? alias : name);

        if (this.size_product != null && !this.size_product.isEmpty()) {
            nameProduct.append(" - ");
            nameProduct.append(this.size_product);
        }
        return nameProduct.toString();
    }
}
