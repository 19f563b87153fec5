package fr.brivevio.kitchen.utils;

import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * Kitchen labels: one page a label; on the cut, the labels of the line are written as a PDF in
 * user.home/procaisse-properties/labels and sent to the default printer when there is one
 */
public class GenPDF {

    public static final String LABELS_FOLDER = "labels";
    private static final PDRectangle LABEL_SIZE = new PDRectangle(170, 170);
    private PDDocument document;

    public void generateLabelPdf(String num_order, String name_product, String num_label, String type_order, String options,
                                 String date, String status, boolean do_cut, String bipper, String comment) throws IOException {
        if (document == null) {
            document = new PDDocument();
        }
        PDPage page = new PDPage(LABEL_SIZE);
        document.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
            float y = LABEL_SIZE.getHeight() - 16;
            for (String text : new String[]{"#" + num_order + "  " + num_label, name_product, options, type_order, comment, bipper, date, status}) {
                if (text == null || text.isEmpty()) {
                    continue;
                }
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 9);
                content.newLineAtOffset(6, y);
                content.showText(text.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?"));
                content.endText();
                y -= 14;
            }
        }
        if (do_cut) {
            File folder = new File(System.getProperty(KitchenConstants.HOME_VAR_DIR) + File.separator + KitchenConstants.child, LABELS_FOLDER);
            folder.mkdirs();
            File file = new File(folder, "label_" + num_order.replaceAll("\\W", "_") + "_" + System.currentTimeMillis() + ".pdf");
            try {
                document.save(file);
                PrintService printer = PrintServiceLookup.lookupDefaultPrintService();
                if (printer != null) {
                    PrinterJob job = PrinterJob.getPrinterJob();
                    job.setPrintService(printer);
                    job.setPageable(new PDFPageable(document));
                    job.print();
                }
            } catch (Exception ex) {
                throw new IOException(ex);
            } finally {
                document.close();
                document = null;
            }
        }
    }
}
