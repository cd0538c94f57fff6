/*
 * Drives the two reading buttons through Gui on a temporary copy of input/, answering each file
 * chooser with the chosen file, then checks the messages, the output folder and the buttons'
 * state. Each test makes its own Gui, and the @AfterEach method closes it. Messages and gui.images
 * fill in step, one entry per message dialog, so an index found in the messages also gives the
 * image size shown with that message. Tests that need an unusual transaction build it with
 * NIST_library calls and write it into the temporary input folder before clicking.
 */
package jalverix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Cursor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Read Single Field and Read and Export: the jobs that open a file that the user picks. */
class ReadingJobsTest {

    /**
     * Takes the width and height from a record's message; since . matches no newline, the VLL line
     * must directly follow the HLL line. "...(HLL) = 1000\n" then a line ending "(VLL) = 500\n"
     * gives groups 1000 and 500.
     */
    private static final Pattern SIZE = Pattern.compile("\\(HLL\\) = (\\d+)\\n.*\\(VLL\\) = (\\d+)\\n");

    private Gui gui;

    @AfterEach
    void close() throws Exception {
        gui.close();
    }

    private File sample() {
        return gui.dir.resolve("input/sample.nist").toFile();
    }

    /**
     * Index of the first message that starts with start, used to look up the same index in
     * gui.images; a missing message fails the test with the prefix named instead of giving -1.
     */
    private static int at(List<String> messages, String start) {
        for (int i = 0; i < messages.size(); i++)
            if (messages.get(i).startsWith(start))
                return i;
        throw new AssertionError("no message starts with " + start);
    }

    private Set<String> output() throws Exception {
        try (var files = Files.list(gui.dir.resolve("output"))) {
            return files.map(f -> f.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    @Test
    void readSingleFieldShowsEveryRecordAndItsImage() throws Exception {
        gui = new Gui(true);
        List<String> messages = gui.click("ReadSingleFieldButton", sample());

        // Gui records the chooser's selected filter first, so this checks which filter is
        // preselected; the three single-extension filters need only be offered.
        assertEquals("All NIST files (*.nist, *.eft, *.an2)", gui.filters.get(0));
        assertTrue(gui.filters.containsAll(List.of("NIST files (*.nist)", "EFT files (*.eft)", "AN2 files (*.an2)")));
        // 43 fits two Type-1 messages, a record count for each of the nine other types present,
        // and one message for each of the 32 other records, as messages 2 to 5 show for Type-2.
        assertEquals(43, messages.size());
        assertTrue(gui.allEnabled());
        assertTrue(messages.get(0).contains("Type-1 record Logical record length (LEN) = 381\n"));
        assertTrue(messages.get(0).contains("Type-1 record Type of transaction (TOT) = IMG\n"));
        assertTrue(messages.get(0).contains("Type-1 record Greenwich mean time (GMT) = 20081031152345Z\n"));
        assertTrue(messages.get(1).startsWith("Type-1 record field values were read using field names"));
        assertTrue(messages.get(1).contains("Type-1 record Type of transaction (TOT) = IMG\n"));
        assertTrue(messages.get(1).contains("Type-1 record Originating agency identifier (ORI) = Local Police Station\n"));
        assertEquals("Type-2 number of records = 3", messages.get(2));
        assertTrue(messages.get(4).contains("Type-2 record User-defined field #31 = Watson\n"));
        assertTrue(messages.get(at(messages, "Type-4 (3) ")).contains("(FGP1) = 10\n"));
        assertTrue(messages.get(at(messages, "Type-10 (25) ")).contains("(CGA) = JP2\n"));
        // at finds the record's message, and images holds the label's icon size while that message
        // was up, or "" if there was no icon.
        assertEquals("1000x500", gui.images.get(at(messages, "Type-8 (21) ")));
        assertEquals("240x300", gui.images.get(at(messages, "Type-10 (25) ")));
        // Each image that a record's message announces is shown at its own size as that message comes up.
        int shown = 0;
        for (int i = 0; i < messages.size(); i++) {
            Matcher size = SIZE.matcher(messages.get(i));
            if (size.find()) {
                assertEquals(size.group(1) + "x" + size.group(2), gui.images.get(i), messages.get(i));
                shown++;
            }
        }
        // 29 is the 32 records less the three Type-2 ones.
        assertEquals(29, shown);
    }

    @Test
    void readAndExportWritesEveryRecord() throws Exception {
        gui = new Gui(true);
        List<String> messages = gui.click("ReadAndExportButton", sample());

        assertTrue(gui.allEnabled());
        // types and counts pair by index in file order, and IDCs run on across types, so idc
        // counts through all of them: t = 1, i = 0 is the first Type-4 record, IDC 3, giving
        // type4_3.txt and type4_3.wsq; the Type-16 record ends the run at 31.
        int[] types = {2, 4, 7, 8, 10, 13, 14, 15, 16}, counts = {3, 14, 4, 2, 3, 1, 1, 3, 1};
        // null for Type-2, which has no data file, and for Type-10, whose three differently named
        // files are listed on the next line.
        String[] images = {null, "wsq", "jpg", "bin", null, "wsq", "wsq", "wsq", "wsq"};
        Set<String> expected = new TreeSet<>(List.of("type1.txt", "type10_23.jpg", "type10_24.png", "type10_25.jp2"));
        for (int t = 0, idc = 0; t < types.length; t++)
            for (int i = 0; i < counts[t]; i++, idc++) {
                expected.add("type" + types[t] + "_" + idc + ".txt");
                if (images[t] != null)
                    expected.add("type" + types[t] + "_" + idc + "." + images[t]);
            }
        assertEquals(expected, output());
        assertArrayEquals(Gui.bytes("type4_01.wsq"), Files.readAllBytes(gui.output("type4_3.wsq")));
        assertArrayEquals(Gui.bytes("type7_01.jpg"), Files.readAllBytes(gui.output("type7_17.jpg")));
        assertArrayEquals(Gui.bytes("type8_01.bin"), Files.readAllBytes(gui.output("type8_21.bin")));
        assertArrayEquals(Gui.bytes("type10_02.png"), Files.readAllBytes(gui.output("type10_24.png")));
        assertArrayEquals(Gui.bytes("type10_03.jp2"), Files.readAllBytes(gui.output("type10_25.jp2")));
        assertArrayEquals(Gui.bytes("type16_01.wsq"), Files.readAllBytes(gui.output("type16_31.wsq")));
        String type1 = Files.readString(gui.output("type1.txt"));
        assertTrue(type1.startsWith("1.001:381\n1.002:0400\n1.003:1\u001F32\u001E2\u001F00\u001E"), type1);
        assertTrue(type1.contains("\n1.004:IMG\n"));
        assertEquals("2.001:65\n2.002:01\n2.030:John Smith\n2.031:Watson\n2.032:London, UK\n",
            Files.readString(gui.output("type2_1.txt")));
        assertTrue(Files.readString(gui.output("type4_3.txt")).contains("\n4.004:10 255 255 255 255 255\n4.005:1\n"));
        assertEquals("1000x500", gui.images.get(at(messages, "Type-8 record text field was exported to file ./output/type8_21")));
        assertEquals("240x300", gui.images.get(at(messages, "Type-10 record text field was exported to file ./output/type10_25")));
    }

    @Test
    void aFileThatIsNoTransactionShowsAndWritesNothing() throws Exception {
        gui = new Gui(false);
        for (String button : new String[] {"ReadSingleFieldButton", "ReadAndExportButton"}) {
            assertEquals(List.of(), gui.click(button, gui.dir.resolve("input/type7_01.jpg").toFile()));
            assertTrue(gui.allEnabled());
        }
        // output() must still find the folder, so the jobs created it even though they wrote
        // nothing into it.
        assertEquals(Set.of(), output());
        assertNull(Gui.find(gui.dialog, JLabel.class, "jLabel1").getIcon());
    }

    /**
     * Whatever the messages say, each button must leave every button enabled and the dialog's
     * cursor back at the default.
     */
    @Test
    void aRecordWhoseImageCantBeDecodedLeavesTheButtonsUsable() throws Exception {
        gui = new Gui(false);
        Path own = gui.dir.resolve("input/user-defined.nist");
        NIST_library.CreateNewNISTFile();
        NIST_library.InsertRecordTxtField(1, -1, -1, "TOT", "IMG");
        // raw data with no HLL and VLL: there is no image size to decode it by
        NIST_library.InsertRecordBinaryFieldFromFile(7, -1, gui.dir.resolve("input/type8_01.bin").toString());
        NIST_library.WriteNISTToFile(own.toString());
        for (String button : new String[] {"ReadSingleFieldButton", "ReadAndExportButton"}) {
            gui.click(button, own.toFile());
            assertTrue(gui.allEnabled(), button);
            assertEquals(Cursor.DEFAULT_CURSOR, gui.dialog.getCursor().getType(), button);
        }
    }

    @Test
    void readSingleFieldDrawsTheMinutiaeOfAType9Record() throws Exception {
        gui = new Gui(false);
        Path own = gui.dir.resolve("input/minutiae.eft");
        NIST_library.CreateNewNISTFile();
        NIST_library.InsertRecordTxtField(1, -1, -1, "TOT", "MIN");
        int idc = NIST_library.InsertRecordTxtField(9, -1, -1, "IMP", "0");
        NIST_library.InsertRecordTxtField(9, idc, -1, "FMT", "S");
        NIST_library.InsertRecordTxtField(9, idc, -1, "MRC", "1\u001F010002000090\u001E2\u001F030004000180");
        NIST_library.WriteNISTToFile(own.toString());
        List<String> messages = gui.click("ReadSingleFieldButton", own.toFile());

        assertEquals(4, messages.size());
        assertTrue(gui.allEnabled());
        assertTrue(messages.get(3).contains("(MRC) = 1\u001F010002000090\u001E2\u001F030004000180"));
        BufferedImage image = (BufferedImage) ((ImageIcon) Gui.find(gui.dialog, JLabel.class, "jLabel1").getIcon()).getImage();
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                colours.add(image.getRGB(x, y) & 0xFFFFFF);
        assertTrue(colours.contains(0xFFFFFF) && colours.size() > 1, "white with marks");
        // 0.01 mm at 500 pixels an inch: the second minutia lies at 59, 78
        assertTrue(image.getWidth() > 59 && image.getHeight() > 78);
    }
}
