/*
 * Groups supplement names under a status string and renders them as one line of text.
 */
package fr.brivevio.kitchen.utils;

import java.util.ArrayList;
import java.util.List;

public class SupplementSource {

    private List<String> supplements;

    private String status;

    public SupplementSource(String status,List<String> supplements) {
        this.supplements = supplements;
        this.status=status;
    }

    /**
     * This constructor starts with an empty ArrayList, unlike the other one, which keeps whatever
     * list it is given.
     */
    public SupplementSource(String status) {
        supplements=new ArrayList<>();
        this.status=status;
    }


    public List<String> getSupplements() {
        return supplements;
    }

    public void setSupplements(List<String> supplements) {
        this.supplements = supplements;
    }

    /**
     * Names are joined with "+" and no spaces, so ["BACON","CHEESE"] gives "BACON+CHEESE". An
     * empty list gives an empty string, and a null list throws NullPointerException.
     */
    public String getText_supplements() {

        String [] tabSupplement=new String[supplements.size()];

        tabSupplement= supplements.toArray(tabSupplement);

        return String.join("+", tabSupplement);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
