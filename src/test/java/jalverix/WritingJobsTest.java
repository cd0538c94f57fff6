/*
 * Clicks each writing button, then loads the file the job wrote with NIST_library.ReadNISTFromFile
 * and checks it through NIST_library's read calls. Those calls answer from whichever transaction
 * was loaded last, so each check must follow the load of the file it is about; readAndModify loads
 * the input sample first to take its records, then loads the output. Create and Insert needs no
 * input file, while Read and Modify and Delete Single Field read input/sample.nist and, without
 * it, report the missing file and write nothing.
 */
package jalverix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Create and Insert, Read and Modify, Delete Single Field: the jobs that write a transaction. */
class WritingJobsTest {

    private Gui gui;

    /**
     * Runs after failed assertions too, closing this test's dialog and waiting for Main.main so
     * that the next Gui finds only its own dialog.
     */
    @AfterEach
    void close() throws Exception {
        gui.close();
    }

    /** Each record of the transaction in memory, in file order, as "type/IDC" to its text fields and image data. */
    private static Map<String, String> records() {
        // Keys are compared as strings, so "10/23" sorts before "2/0". Each value joins the
        // exported text fields with the data decoded as ISO-8859-1, one char per byte, so a change
        // in any image byte gives a different value. ReadIDCofRecord counts from 1 within each
        // type.
        Map<String, String> records = new TreeMap<>();
        for (int type : new int[] {1, 2, 4, 7, 8, 9, 10, 13, 14, 15, 16})
            for (int i = 1; i <= NIST_library.ReadNumberOfRecords(type); i++) {
                int idc = NIST_library.ReadIDCofRecord(type, i);
                records.put(type + "/" + idc, NIST_library.ReadRecordExportedTxtFields(type, idc)
                    + new String(NIST_library.ReadRecordBinaryField(type, idc), java.nio.charset.StandardCharsets.ISO_8859_1));
            }
        return records;
    }

    @Test
    void createAndInsertWritesTheNewTransaction() throws Exception {
        gui = new Gui(false);
        List<String> messages = gui.click("CreateAndInsertButton", null);

        assertEquals(10, messages.size());
        assertTrue(messages.get(9).startsWith("New NIST file was created"));
        assertTrue(gui.allEnabled());
        // 0 is the success code; the reads below see the new file only because it is loaded here.
        assertEquals(0, NIST_library.ReadNISTFromFile(gui.output("sample_new.nist").toString()));
        int[] types = {2, 4, 7, 8, 10, 13, 14, 15, 16};
        int[] counts = {3, 14, 4, 2, 3, 1, 1, 3, 1};
        List<Integer> idcs = new ArrayList<>();
        for (int t = 0; t < types.length; t++) {
            assertEquals(counts[t], NIST_library.ReadNumberOfRecords(types[t]), "Type-" + types[t]);
            for (int i = 1; i <= counts[t]; i++)
                idcs.add(NIST_library.ReadIDCofRecord(types[t], i));
        }
        // idcs holds the IDCs in file order, so idcs.get(i) == i means they count up from 0 across
        // all types with no gap or repeat: the 18th record, the first Type-7, has IDC 17.
        for (int i = 0; i < 32; i++)
            assertEquals(i, idcs.get(i));
        assertEquals("IMG", NIST_library.ReadRecordTxtField(1, -1, -1, "TOT"));
        // With a field number and an empty name, the field is picked by number: here field 2 of
        // Type-1, and field 14 on the next line.
        assertEquals("0400", NIST_library.ReadRecordTxtField(1, -1, 2, ""));
        assertEquals("20081031152345Z", NIST_library.ReadRecordTxtField(1, -1, 14, ""));
        assertEquals("Al Capone", NIST_library.ReadRecordTxtField(2, 2, 31, ""));

        assertArrayEquals(Gui.bytes("type4_01.wsq"), NIST_library.ReadRecordBinaryField(4, 3));
        assertEquals("10", NIST_library.ReadRecordTxtField(4, 3, -1, "FGP1"));
        // FGP returns all six finger positions, here those of the last Type-4 record, IDC 16,
        // while FGP1 returns only the first.
        assertEquals("11 255 255 255 255 255", NIST_library.ReadRecordTxtField(4, 16, -1, "FGP"));
        assertEquals("1", NIST_library.ReadRecordTxtField(4, 3, -1, "GCA"));
        assertEquals("200", NIST_library.ReadRecordTxtField(4, 3, -1, "HLL"));
        assertEquals("240", NIST_library.ReadRecordTxtField(4, 3, -1, "VLL"));
        assertArrayEquals(Gui.bytes("type7_04.jpg"), NIST_library.ReadRecordBinaryField(7, 20));
        assertEquals("2", NIST_library.ReadRecordTxtField(7, 20, -1, "GCA"));
        assertEquals("22", NIST_library.ReadRecordTxtField(7, 20, -1, "IMD"));
        assertArrayEquals(Gui.bytes("type8_02.bin"), NIST_library.ReadRecordBinaryField(8, 22));
        assertEquals("1", NIST_library.ReadRecordTxtField(8, 22, -1, "SIG"));
        assertEquals("1000", NIST_library.ReadRecordTxtField(8, 22, -1, "HLL"));
        assertEquals("500", NIST_library.ReadRecordTxtField(8, 22, -1, "VLL"));
        // The three arrays pair by index with IDCs 23 to 25: i = 1 checks IDC 24 against
        // type10_02.png, CGA PNG and POS R.
        String[] type10 = {"type10_01.jpg", "type10_02.png", "type10_03.jp2"};
        String[] cga = {"JPEGB", "PNG", "JP2"};
        String[] pos = {"F", "R", "A"};
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(Gui.bytes(type10[i]), NIST_library.ReadRecordBinaryField(10, 23 + i));
            assertEquals(cga[i], NIST_library.ReadRecordTxtField(10, 23 + i, -1, "CGA"));
            assertEquals(pos[i], NIST_library.ReadRecordTxtField(10, 23 + i, -1, "POS"));
            assertFalse(NIST_library.ReadRecordTxtField(10, 23 + i, -1, "HLL").isEmpty());
        }
        assertArrayEquals(Gui.bytes("type13_01.wsq"), NIST_library.ReadRecordBinaryField(13, 26));
        assertEquals("WSQ20", NIST_library.ReadRecordTxtField(13, 26, -1, "CGA"));
        assertEquals("19990707", NIST_library.ReadRecordTxtField(13, 26, -1, "LCD"));
        assertArrayEquals(Gui.bytes("type14_01.wsq"), NIST_library.ReadRecordBinaryField(14, 27));
        assertEquals("19990707", NIST_library.ReadRecordTxtField(14, 27, -1, "TCD"));
        // Type-15 records take IDCs 28 to 30, so IDC 30 is the third and holds type15_03.wsq.
        assertArrayEquals(Gui.bytes("type15_03.wsq"), NIST_library.ReadRecordBinaryField(15, 30));
        assertEquals("WSQ", NIST_library.ReadRecordTxtField(15, 30, -1, "CGA"));
        assertEquals("27", NIST_library.ReadRecordTxtField(15, 30, -1, "PLP"));
        assertArrayEquals(Gui.bytes("type16_01.wsq"), NIST_library.ReadRecordBinaryField(16, 31));
        assertEquals("A01", NIST_library.ReadRecordTxtField(16, 31, -1, "CSP"));
        assertEquals("8", NIST_library.ReadRecordTxtField(16, 31, -1, "BPX"));
    }

    @Test
    void readAndModifyReplacesTheChosenRecordsOnly() throws Exception {
        // The job writes output/sample_modified.nist; before is read from the input copy after the
        // click, so the comparison also needs the job to leave that copy unchanged.
        gui = new Gui(true);
        List<String> messages = gui.click("ReadAndModifyButton", null);

        assertEquals(1, messages.size());
        assertTrue(gui.allEnabled());
        NIST_library.ReadNISTFromFile(gui.dir.resolve("input/sample.nist").toString());
        Map<String, String> before = records();
        assertEquals(0, NIST_library.ReadNISTFromFile(gui.output("sample_modified.nist").toString()));
        Map<String, String> after = records();
        // The same keys on both sides mean no record was added or removed.
        assertEquals(before.keySet(), after.keySet());
        List<String> changed = new ArrayList<>();
        before.forEach((record, content) -> {
            if (!content.equals(after.get(record)))
                changed.add(record);
        });
        // Listed in the map's string order; every other record must match in both its text fields
        // and its data.
        assertEquals(List.of("1/0", "10/23", "10/24", "14/27", "2/0", "4/12", "4/7"), changed);
        assertEquals("wsq", NIST_library.ReadRecordTxtField(1, -1, -1, "TOT"));
        assertEquals("20080931170316Z", NIST_library.ReadRecordTxtField(1, -1, -1, "GMT"));
        assertEquals("William Thompson", NIST_library.ReadRecordTxtField(2, 0, 30, ""));
        assertEquals("Kelvin", NIST_library.ReadRecordTxtField(2, 0, 31, ""));
        assertEquals("Berlin, Germany", NIST_library.ReadRecordTxtField(2, 0, 32, ""));
        assertArrayEquals(Gui.bytes("type4_left_thumb.wsq"), NIST_library.ReadRecordBinaryField(4, 7));
        assertEquals("6", NIST_library.ReadRecordTxtField(4, 7, -1, "FGP1"));
        assertArrayEquals(Gui.bytes("type4_right_thumb.wsq"), NIST_library.ReadRecordBinaryField(4, 12));
        assertEquals("1", NIST_library.ReadRecordTxtField(4, 12, -1, "FGP1"));
        assertArrayEquals(Gui.bytes("type10_Charles_Luciano_frontal.jpg"), NIST_library.ReadRecordBinaryField(10, 23));
        assertEquals("SCAR", NIST_library.ReadRecordTxtField(10, 23, -1, "IMT"));
        assertArrayEquals(Gui.bytes("type10_Charles_Luciano_profile.jpg"), NIST_library.ReadRecordBinaryField(10, 24));
        assertEquals("JPEGB", NIST_library.ReadRecordTxtField(10, 24, -1, "CGA"));
        assertArrayEquals(Gui.bytes("type14_replace_01.wsq"), NIST_library.ReadRecordBinaryField(14, 27));
        assertEquals("0", NIST_library.ReadRecordTxtField(14, 27, -1, "IMP"));
        assertEquals("14", NIST_library.ReadRecordTxtField(14, 27, -1, "FGP"));
    }

    @Test
    void deleteSingleFieldLeavesTheType1RecordAlone() throws Exception {
        gui = new Gui(true);
        // Two Type-9 records added to the sample: their loop deletes by position 1, unlike the others.
        String sample = gui.dir.resolve("input/sample.nist").toString();
        // Loads the copy so the two records can be appended and written back to the same path that
        // the job then reads.
        NIST_library.ReadNISTFromFile(sample);
        for (int i = 0; i < 2; i++)
            NIST_library.InsertRecordTxtField(9, -1, 3, "", "0");
        NIST_library.WriteNISTToFile(sample);
        List<String> messages = gui.click("DeleteSingleFieldButton", null);

        assertEquals(1, messages.size());
        assertTrue(gui.allEnabled());
        assertEquals(0, NIST_library.ReadNISTFromFile(gui.output("sample_of_deletion.nist").toString()));
        assertEquals(List.of("1/0"), new ArrayList<>(records().keySet()));
        assertEquals("IMG", NIST_library.ReadRecordTxtField(1, -1, -1, "TOT"));
        // CNT's 1 followed by 0 other records, where the exported sample's CNT held 32.
        assertEquals("1\u001F0", NIST_library.ReadRecordTxtField(1, -1, -1, "CNT"));
    }

    @Test
    void missingSampleIsReportedAndNothingIsWritten() throws Exception {
        gui = new Gui(false);
        for (String button : new String[] {"ReadAndModifyButton", "DeleteSingleFieldButton"}) {
            assertEquals(List.of("Error: file ./input/sample.nist does not exist."), gui.click(button, null));
            assertTrue(gui.allEnabled());
        }
        // Neither job created the output folder.
        assertFalse(Files.exists(gui.dir.resolve("output")));
    }
}
