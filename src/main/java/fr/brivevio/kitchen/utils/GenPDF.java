/*
 * Lays out kitchen labels with PDFBox, one call per label, gathering pages in a document field
 * kept across calls on the same instance. Each call wraps its non-empty texts into lines that fit
 * the label width, sizes a page to hold them, and draws them from the top down. A call with do_cut
 * set ends the batch: the document is saved and printed, then closed and cleared even if that
 * fails, so the next call starts a fresh document. Pages from calls without a later cut stay open
 * in memory.
 */
package fr.brivevio.kitchen.utils;

import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
    /**
     * Sizes are in PDF points of 1/72 inch; the usable text width is 170 − 2 × 6 = 158 points.
     */
    private static final float LABEL_WIDTH = 170, MARGIN = 6, FONT_SIZE = 9, LINE_HEIGHT = 14;
    private static final PDType1Font FONT = PDType1Font.HELVETICA;
    private PDDocument document;

    public void generateLabelPdf(String num_order, String name_product, String num_label, String type_order, String options,
                                 String date, String status, boolean do_cut, String bipper, String comment) throws IOException {
        if (document == null) {
            document = new PDDocument();
        }
        List<String> lines = new ArrayList<>();
        // The order of this array is the top-to-bottom order on the label; null or empty texts are
        // skipped, so a missing comment or bipper leaves no blank line.
        for (String text : new String[]{"#" + num_order + "  " + num_label, name_product, options, type_order, comment, bipper, date, status}) {
            if (text != null && !text.isEmpty()) {
                // Keeps only printable ASCII and characters from A0 to FF and turns the rest into
                // "?", so showText with the standard Helvetica font does not fail on a glyph it
                // cannot encode.
                lines.addAll(wrap(text.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?")));
            }
        }
        // The page is at least square: 5 lines need 12 + 14 × 5 = 82, so the height stays 170,
        // while 13 lines need 12 + 182 = 194.
        PDPage page = new PDPage(new PDRectangle(LABEL_WIDTH, Math.max(LABEL_WIDTH, 12 + LINE_HEIGHT * lines.size())));
        document.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
            float y = page.getMediaBox().getHeight() - 16;
            for (String line : lines) {
                content.beginText();
                content.setFont(FONT, FONT_SIZE);
                content.newLineAtOffset(MARGIN, y);
                content.showText(line);
                content.endText();
                y -= LINE_HEIGHT;
            }
        }
        if (do_cut) {
            File folder = new File(ConfigurationManager.getPropertyFile().getParentFile(), LABELS_FOLDER);
            folder.mkdirs();
            // Characters other than letters, digits and underscore in the order number become "_"
            // ("A-12" gives "A_12"), and the millisecond time keeps file names apart.
            File file = new File(folder, "label_" + num_order.replaceAll("\\W", "_") + "_" + System.currentTimeMillis() + ".pdf");
            try {
                document.save(file);
                PrintService printer = PrintServiceLookup.lookupDefaultPrintService();
                if (printer != null) {
                    PrinterJob job = PrinterJob.getPrinterJob();
                    job.setPrintService(printer);
                    // The printed document holds every page added since the last cut, not only
                    // this label.
                    job.setPageable(new PDFPageable(document));
                    job.print();
                }
            } catch (Exception ex) {
                // Any failure, printing errors included, reaches the caller as an IOException that
                // wraps the cause.
                throw new IOException(ex);
            } finally {
                document.close();
                document = null;
            }
        }
    }

    /**
     * cuts a text into lines that fit the width of the label
     */
    private static List<String> wrap(String text) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Fills lines greedily: a word joins the current line while its width, font units / 1000 ×
        // 9, stays within 158 points. A single word wider than that is not split and overflows its
        // own line.
        for (String word : text.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && FONT.getStringWidth(candidate) / 1000 * FONT_SIZE > LABEL_WIDTH - 2 * MARGIN) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        lines.add(line.toString());
        return lines;
    }
}
