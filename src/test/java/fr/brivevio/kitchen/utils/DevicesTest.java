package fr.brivevio.kitchen.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.Supplement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The label printer and the bipper, with their stand-ins: the label PDF and a socat pty pair
 */
class DevicesTest {

    @Test
    void aLineGetsOneLabelAPieceWithEveryValue(@TempDir Path home) throws Exception {
        // user.home is set JVM-wide, so the label PDF lands under the temp dir and every later
        // test in this JVM sees the same home.
        System.setProperty("user.home", home.toString());
        LineOrder line = new LineOrder(1, "Burger Classic", "pending", 2, "XL");
        line.setNumLine(1);
        line.setComment("Bien cuit");
        Supplement cheddar = new Supplement(1, "Cheddar", 1, false, "caisse");
        Supplement sauce = new Supplement(2, "Sauce BBQ", 1, false, "caisse");
        sauce.setWeight("heavy");
        line.setSupplementCollection(List.of(cheddar, sauce));
        Item fries = new Item();
        fries.setName("Frites");
        line.setItemCollection(List.of(fries));

        // The expected text shows 3 as the total after the slash and 12 as the BIP number, with
        // "101" the order number on each label.
        new PrinterUtils().printLabelKitchen(line, 3, 12, "Sur Place", "101");

        File[] labels = home.resolve("procaisse-properties/labels").toFile().listFiles();
        assertEquals(1, labels.length);
        try (PDDocument pdf = PDDocument.load(labels[0])) {
            // Quantity 2 on the line gives two pages, one label a piece, numbered 1/3 and 2/3.
            assertEquals(2, pdf.getNumberOfPages());
            String text = new PDFTextStripper().getText(pdf);
            // Values are split where the stripper breaks the PDF text, so "Sauce BBQ" spans two
            // entries and weight "heavy" prints as "(Beaucoup)".
            for (String value : new String[]{"#101  1/3", "#101  2/3", "Burger Classic - XL", "Cheddar+Sauce", "BBQ(Beaucoup) +", "Frites", "Sur Place", "Bien cuit", "BIP 12", "PAYEE"}) {
                assertTrue(text.contains(value), value + " in " + text);
            }
        }
    }

    /**
     * the bipper's stand-in: a pty pair whose port is dir/ttyBIP and whose other end is dir/ttyBIP.peer
     */
    private static Process startBipper(Path dir) throws Exception {
        Process socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + dir.resolve("ttyBIP"),
                "pty,raw,echo=0,link=" + dir.resolve("ttyBIP.peer")).redirectErrorStream(true).start();
        BufferedReader log = new BufferedReader(new InputStreamReader(socat.getInputStream()));
        // Reading socat's -d -d log up to the data loop waits until both links exist; a null line,
        // socat having exited, ends the wait too.
        for (String line = log.readLine(); line != null && !line.contains("starting data transfer loop"); line = log.readLine()) {
        }
        return socat;
    }

    /**
     * The bipper called in a JVM of its own, whose ioctl calls strace holds back: jSerialComm flushes the port
     * as it closes it right after the write, and on a pty pair the flush drops the bytes the kernel has not yet
     * handed to the other end
     */
    public static void main(String[] args) {
        new BipperService(args[0]).initAndCallBipper(Integer.parseInt(args[1]));
    }

    @Test
    void theBipperIsCalledOverItsSerialPort(@TempDir Path dir) throws Exception {
        Process socat = startBipper(dir);
        try (InputStream in = new FileInputStream(dir.resolve("ttyBIP.peer").toFile())) {
            // strace delays each ioctl of the child JVM and its threads by 20000 µs, 20 ms, so the
            // bytes reach the peer before the closing flush; the trace itself goes to /dev/null.
            Process call = new ProcessBuilder("strace", "-f", "-qq", "-o", "/dev/null", "-e", "trace=ioctl",
                    "-e", "inject=ioctl:delay_enter=20000", Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), DevicesTest.class.getName(), dir.resolve("ttyBIP").toString(), "12")
                    .inheritIO().start();
            // Exit code 0 means main returned without throwing.
            assertEquals(0, call.waitFor());
            // All six bytes must already be waiting once the child has exited; one available()
            // read takes whatever is there.
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            // start of text, the number on four digits as the device reads it, end of text
            assertArrayEquals(new byte[]{0x01, '0', '1', '2', 0, 0x03}, bytes, Arrays.toString(bytes));
        } finally {
            socat.destroy();
        }
    }
}
