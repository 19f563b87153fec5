/*
 * Prints kitchen labels by calling GenPDF.generateLabelPdf once per unit of quantity, always with
 * status PAYEE and the current date and time. The three overloads differ in source and text. The
 * first takes a LineOrder and prints numbered labels with its supplements and items. The second
 * takes a LineOrder and prints its ingredients without numbers. The third takes a single Item and
 * prints its ingredients with no comment. In each, only the last label is flagged for a cut, and a
 * failure on one label is logged while the loop continues.
 */
package fr.brivevio.kitchen.utils;

import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.sentry.LogToFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrinterUtils {


    /**
     * One formatter is shared by all instances and formats as day/month/year - hours:minutes.
     */
    public static final SimpleDateFormat dateFormatterFull = new SimpleDateFormat("dd/MM/yyyy - HH:mm");




    /**
     * Labels are numbered from the line's getNumLine onward, out of size. A line numbered 3 with
     * quantity 2 and size 5 prints 3/5 and 4/5. A quantity of zero or less prints nothing.
     */
    public void printLabelKitchen(LineOrder line, int size, int val_bipper, String typeOrder, String num_order) throws IOException, FileNotFoundException {

        String status="PAYEE";
        int numProducts=size;
        System.out.println("+++++++++++++++ numProducts : " + numProducts);
        int j=line.getNumLine();
        GenPDF genPDF=new GenPDF();
        for(int z=0;z<line.getQuantity();z++){

            String numLabel=j+"/"+numProducts;
            String ingredientNames=line.getTextSupplements();
            System.out.println("+++++++++++++++ ingredientNames : " + ingredientNames);
            String date=dateFormatterFull.format(new Date());

            String productItems="";

            // Each item adds " + name", so supplements text SALT with items A and B gives options
            // "SALT + A + B".
            for(Item item : line.getItemCollection()) {
                productItems+=" + "+item.getName();
            }


            String options=ingredientNames+productItems;

            String bipper="";
            // A bipper value of 0 means none and leaves the field empty, while 7 gives "BIP 7".
            if(val_bipper!=0){
                bipper="BIP "+val_bipper;
            }

            try {

                boolean doCut=false;

                // doCut is true only when z equals quantity minus one, so only the final label of
                // the batch is flagged for a cut.
                if(z==line.getQuantity()-1){
                    doCut=true;
                }

                String dateAndBipperOrPlusTard=date;

                // " - size" is added only when the size is non-null and non-empty, giving for
                // example BURGER - XL.
                String name_product=line.getName()+((line.getSizeProduct()!=null && !line.getSizeProduct().isEmpty())?" - "+line.getSizeProduct():"");
                System.out.println("++++++++++++ line.getComment(): "+line.getComment());
                genPDF.generateLabelPdf(num_order, name_product, numLabel, typeOrder, options, dateAndBipperOrPlusTard, status,   doCut,bipper,line.getComment());

            } catch (Exception ex) {
                LogToFile.log("severe", ex.getMessage(), ex);
            }
            j=j+1;
        }

    }

    /**
     * This runs the same loop as above, but the label has no number and the options come from
     * getTextIngredients only, without the line's items.
     */
    public void printLabelKitchen(LineOrder line, int val_bipper, String typeOrder, String num_order) throws IOException, FileNotFoundException {

        String status="PAYEE";
        GenPDF genPDF=new GenPDF();
        for(int z=0;z<line.getQuantity();z++){

            String ingredientNames=line.getTextIngredients();
            System.out.println("+++++++++++++++ ingredientNames : " + ingredientNames);
            String date=dateFormatterFull.format(new Date());

            String options=ingredientNames;

            String bipper="";
            if(val_bipper!=0){
                bipper="BIP "+val_bipper;
            }

            try {

                boolean doCut=false;

                if(z==line.getQuantity()-1){
                    doCut=true;
                }
                String dateAndBipperOrPlusTard=date;

                genPDF.generateLabelPdf(num_order,line.getName(),"",typeOrder, options, dateAndBipperOrPlusTard, status,   doCut,bipper,line.getComment());

            } catch (Exception ex) {
                LogToFile.log("severe", ex.getMessage(), ex);
            }
        }

    }

    /**
     * Prints quantity labels for a single Item. No comment is passed, so generateLabelPdf receives
     * null for it.
     */
    public void printLabelKitchen(Item item, int val_bipper, String typeOrder, String num_order) throws IOException, FileNotFoundException {

        String status="PAYEE";
        GenPDF genPDF=new GenPDF();
        for(int z=0;z<item.getQuantity();z++){

            String ingredientNames= item.getTextIngredients();
            System.out.println("+++++++++++++++ ingredientNames : " + ingredientNames);
            String date=dateFormatterFull.format(new Date());

            String options=ingredientNames;

            String bipper="";
            if(val_bipper!=0){
                bipper="BIP "+val_bipper;
            }

            try {

                boolean doCut=false;

                if(z==item.getQuantity()-1){
                    doCut=true;
                }
                String dateAndBipperOrPlusTard=date;

                genPDF.generateLabelPdf(num_order, item.getName(),"",typeOrder, options, dateAndBipperOrPlusTard, status,   doCut,bipper,null);

            } catch (Exception ex) {
                LogToFile.log("severe", ex.getMessage(), ex);
            }
        }

    }


}
