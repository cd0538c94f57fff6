/*
 * Stand-in for the native NIST library (NIST_library_jniexport64), which another maker ships and
 * which can't be had here. NIST_library_jniexport64.c forwards each native method of
 * jalverix.NIST_library to the static method of the same name below. It keeps one ANSI/NIST-ITL
 * transaction in memory, reads and writes it in the traditional encoding and decodes its images:
 * WSQ through jnbis, JPEG and PNG through javax.imageio, JPEG 2000 through jai-imageio-jpeg2000.
 * Only RegisterNIST is a plain stand-in: there is no registration service here.
 */
package nist;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;

public final class NistStandIn {

    private static final byte FS = 0x1C, GS = 0x1D, RS = 0x1E, US = 0x1F;

    /** Field mnemonics by field number; Types 3, 5 and 6 share Type-4's, other types have LEN and IDC. */
    private static final Map<Integer, String> NAMES = Map.of(
        1, "1:LEN 2:VER 3:CNT 4:TOT 5:DAT 6:PRY 7:DAI 8:ORI 9:TCN 10:TCR 11:NSR 12:NTR 13:DOM 14:GMT 15:DCS",
        4, "1:LEN 2:IDC 3:IMP 4:FGP 5:ISR 6:HLL 7:VLL 8:GCA",
        7, "1:LEN 2:IDC 3:IMT 4:IMD 5:PCN 6:IMR 7:HLL 8:VLL 9:GCA",
        8, "1:LEN 2:IDC 3:SIG 4:SRT 5:ISR 6:HLL 7:VLL",
        9, "1:LEN 2:IDC 3:IMP 4:FMT 5:OFR 6:FGP 7:FPC 8:CRP 9:DLT 10:MIN 11:RDG 12:MRC",
        10, "1:LEN 2:IDC 3:IMT 4:SRC 5:PHD 6:HLL 7:VLL 8:SLC 9:HPS 10:VPS 11:CGA 12:CSP 13:SAP 16:SHPS 17:SVPS"
            + " 20:POS 21:POA 22:PXS 23:PAS 24:SQS 25:SPA 26:SXS 27:SEC 28:SHC 29:FFP 30:DMM 40:SMT 41:SMS"
            + " 42:SMD 43:COL",
        13, "1:LEN 2:IDC 3:IMP 4:SRC 5:LCD 6:HLL 7:VLL 8:SLC 9:HPS 10:VPS 11:CGA 12:BPX 13:FGP 14:SPD 15:PPC"
            + " 16:SHPS 17:SVPS 20:COM",
        14, "1:LEN 2:IDC 3:IMP 4:SRC 5:TCD 6:HLL 7:VLL 8:SLC 9:HPS 10:VPS 11:CGA 12:BPX 13:FGP 14:PPD 15:PPC"
            + " 16:SHPS 17:SVPS 18:AMP 20:COM 21:SEG 22:NQM 23:SQM 24:FQM 25:ASEG 30:DMM",
        15, "1:LEN 2:IDC 3:IMP 4:SRC 5:PCD 6:HLL 7:VLL 8:SLC 9:HPS 10:VPS 11:CGA 12:BPX 13:PLP 16:SHPS"
            + " 17:SVPS 20:COM 24:PQM 30:DMM",
        16, "1:LEN 2:IDC 3:UDI 4:SRC 5:UTD 6:HLL 7:VLL 8:SLC 9:HPS 10:VPS 11:CGA 12:BPX 13:CSP 16:SHPS"
            + " 17:SVPS 20:COM 24:UQS 30:DMM");

    private static final String[] DESCRIPTIONS = {"", "Logical record length", "Version number", "File content",
        "Type of transaction", "Date", "Priority", "Destination agency identifier", "Originating agency identifier",
        "Transaction control number", "Transaction control reference", "Native scanning resolution",
        "Nominal transmitting resolution", "Domain name", "Greenwich mean time", "Directory of character sets"};

    /** Compression codes by image format (raw, WSQ, JPEG, JPEG 2000, PNG) for binary and tagged records. */
    private static final String[] GCA = {"0", "1", "2", "4", "6"}, CGA = {"NONE", "WSQ20", "JPEGB", "JP2", "PNG"};

    private static final class Record {
        final int type;
        final int idc;
        final TreeMap<Integer, String> fields = new TreeMap<>();
        byte[] data;

        Record(int type, int idc) {
            this.type = type;
            this.idc = idc;
            // A binary record's header always holds every field.
            for (int n = 3; binary(type) && n <= widths(type).length; n++)
                fields.put(n, widths(type)[n - 1] == 6 ? "255 255 255 255 255 255" : widths(type)[n - 1] == 10 ? "" : "0");
        }
    }

    private static final List<Record> records = new ArrayList<>();

    private static boolean binary(int type) {
        return type >= 3 && type <= 8;
    }

    /** Bytes of each header field of a binary record, in field order. */
    private static int[] widths(int type) {
        return type == 7 ? new int[] {4, 1, 1, 1, 10, 1, 2, 2, 1} : type == 8 ? new int[] {4, 1, 1, 1, 1, 2, 2}
            : new int[] {4, 1, 1, 6, 1, 2, 2, 1};
    }

    private static String[] names(int type) {
        return NAMES.getOrDefault(binary(type) && type != 7 && type != 8 ? 4 : type, "1:LEN 2:IDC").split(" ");
    }

    private static int number(int type, int field, String name) {
        if (field > 0)
            return field;
        for (String pair : names(type))
            if (pair.substring(pair.indexOf(':') + 1).equals(name))
                return Integer.parseInt(pair.substring(0, pair.indexOf(':')));
        return -1;
    }

    /** 1 to 6 for the finger positions FGP1 to FGP6 of Types 3 to 6, which live in field 4. */
    private static int fingerPosition(int type, int field, String name) {
        return field <= 0 && type >= 3 && type <= 6 && name.matches("FGP[1-6]") ? name.charAt(3) - '0' : 0;
    }

    /** LEN, the IDC and Type-1's CNT are computed, not stored. */
    private static boolean computed(int type, int n) {
        return n == 1 || n == (type == 1 ? 3 : 2);
    }

    private static Record find(int type, int idc) {
        for (Record r : records)
            if (r.type == type && (type == 1 || r.idc == idc))
                return r;
        return null;
    }

    private static Record add(int type) {
        int idc = -1;
        for (Record r : records)
            if (r.type != 1)
                idc = Math.max(idc, r.idc);
        Record r = new Record(type, idc + 1);
        if (type == 1)
            records.add(0, r);
        else
            records.add(r);
        return r;
    }

    private static String get(Record r, int n) {
        if (n == 1)
            return Integer.toString(bytes(r).length);
        if (n == 2 && r.type != 1)
            return binary(r.type) ? Integer.toString(r.idc) : String.format("%02d", r.idc);
        if (n == 3 && r.type == 1)
            return contents();
        return r.fields.getOrDefault(n, "");
    }

    /** Type-1's CNT: the number of the other records, then the type and IDC of each in file order. */
    private static String contents() {
        StringBuilder cnt = new StringBuilder("1" + (char) US + (records.size() - (find(1, 0) == null ? 0 : 1)));
        for (Record r : records)
            if (r.type != 1)
                cnt.append((char) RS).append(r.type).append((char) US).append(String.format("%02d", r.idc));
        return cnt.toString();
    }

    private static byte[] bytes(Record r) {
        byte[] data = r.data == null ? new byte[0] : r.data;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (binary(r.type)) {
            int[] widths = widths(r.type);
            int length = Arrays.stream(widths).sum() + data.length;
            for (int n = 1; n <= widths.length; n++) {
                String value = n == 1 ? Integer.toString(length) : n == 2 ? Integer.toString(r.idc) : r.fields.get(n);
                if (widths[n - 1] == 10)
                    out.writeBytes(String.format("%-10.10s", value).getBytes(ISO_8859_1));
                else if (widths[n - 1] == 6)
                    for (String position : value.split(" "))
                        out.write(Integer.parseInt(position));
                else
                    for (int i = widths[n - 1] - 1; i >= 0; i--)
                        out.write((int) (Long.parseLong(value) >> (8 * i)));
            }
            out.writeBytes(data);
            return out.toByteArray();
        }
        TreeMap<Integer, byte[]> fields = new TreeMap<>();
        r.fields.forEach((n, value) -> fields.put(n, value.getBytes(UTF_8)));
        fields.put(r.type == 1 ? 3 : 2, get(r, r.type == 1 ? 3 : 2).getBytes(UTF_8));
        if (r.data != null)
            fields.put(999, r.data);
        fields.forEach((n, value) -> {
            out.write(GS);
            out.writeBytes(String.format("%d.%03d:", r.type, n).getBytes(ISO_8859_1));
            out.writeBytes(value);
        });
        out.write(FS);
        String tag = r.type + ".001:";
        int length = tag.length() + out.size();
        int digits = 1;
        while (Integer.toString(length + digits).length() != digits)
            digits++;
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes((tag + (length + digits)).getBytes(ISO_8859_1));
        record.writeBytes(out.toByteArray());
        return record.toByteArray();
    }

    /** Reads the record that starts at position p into r and returns the position after it. */
    private static int parse(byte[] b, int p, Record r) {
        if (binary(r.type)) {
            int[] widths = widths(r.type);
            int q = p + widths[0] + widths[1];
            for (int n = 3; n <= widths.length; q += widths[n - 1], n++) {
                StringBuilder value = new StringBuilder();
                if (widths[n - 1] == 10)
                    value.append(new String(b, q, 10, ISO_8859_1).trim());
                else if (widths[n - 1] == 6)
                    for (int i = 0; i < 6; i++)
                        value.append(i == 0 ? "" : " ").append(b[q + i] & 0xFF);
                else
                    value.append(unsigned(b, q, widths[n - 1]));
                r.fields.put(n, value.toString());
            }
            r.data = Arrays.copyOfRange(b, q, p + (int) unsigned(b, p, 4));
            return p + (int) unsigned(b, p, 4);
        }
        int end = b.length;
        for (int q = p; ; ) {
            int colon = q;
            while (b[colon] != ':')
                colon++;
            String tag = new String(b, q, colon - q, ISO_8859_1);
            if (!tag.startsWith(r.type + "."))
                throw new IllegalArgumentException("not a Type-" + r.type + " field: " + tag);
            int n = Integer.parseInt(tag.substring(tag.indexOf('.') + 1));
            if (n == 999) {
                r.data = Arrays.copyOfRange(b, colon + 1, end - 1);
                return end;
            }
            int stop = colon + 1;
            while (b[stop] != GS && b[stop] != FS)
                stop++;
            String value = new String(b, colon + 1, stop - colon - 1, UTF_8);
            if (n == 1)
                end = p + Integer.parseInt(value);
            else if (n != 2 || r.type == 1)
                r.fields.put(n, value);
            if (b[stop] == FS)
                return stop + 1;
            q = stop + 1;
        }
    }

    private static long unsigned(byte[] b, int p, int width) {
        long value = 0;
        for (int i = 0; i < width; i++)
            value = (value << 8) | (b[p + i] & 0xFF);
        return value;
    }

    private static int format(byte[] d) {
        int[][] signatures = {{0xFF, 0xA0}, {0xFF, 0xD8}, {0, 0, 0, 0x0C, 0x6A, 0x50, 0x20, 0x20}, {0x89, 0x50, 0x4E, 0x47},
            {0xFF, 0x4F}};
        int[] formats = {1, 2, 3, 4, 3};
        for (int s = 0; s < signatures.length; s++) {
            boolean match = d.length >= signatures[s].length;
            for (int i = 0; match && i < signatures[s].length; i++)
                match = (d[i] & 0xFF) == signatures[s][i];
            if (match)
                return formats[s];
        }
        return 0;
    }

    /** The image that the data holds in the given format, or null where it can't be decoded. */
    private static BufferedImage decode(byte[] data, int format) {
        try {
            if (format != 1)
                return ImageIO.read(new ByteArrayInputStream(data));
            Bitmap bitmap = Jnbis.wsq().decode(data).asBitmap();
            return grey(bitmap.getPixels(), bitmap.getWidth(), bitmap.getHeight());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static BufferedImage grey(byte[] pixels, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < width * height; i++)
            image.setRGB(i % width, i / width, i < pixels.length ? (pixels[i] & 0xFF) * 0x010101 : 0);
        return image;
    }

    private static void put(Record r, String name, String value) {
        int n = number(r.type, -1, name);
        if (n > 0)
            r.fields.put(n, value);
    }

    /** A Type-9 record's minutiae from MRC, marked on a white image at 500 pixels an inch. */
    private static BufferedImage minutiae(String mrc) {
        List<int[]> points = new ArrayList<>();
        int width = 0, height = 0, margin = 10;
        for (String subfield : mrc.split(String.valueOf((char) RS))) {
            String[] items = subfield.split(String.valueOf((char) US));
            if (items.length < 2 || items[1].length() < 11)
                continue;
            String xyt = items[1];
            int x = Integer.parseInt(xyt.substring(0, 4)) * 500 / 2540, y = Integer.parseInt(xyt.substring(4, 8)) * 500 / 2540;
            points.add(new int[] {x, y, Integer.parseInt(xyt.substring(8, 11))});
            width = Math.max(width, x + 2 * margin + 1);
            height = Math.max(height, y + 2 * margin + 1);
        }
        if (points.isEmpty())
            return null;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(2));
        for (int[] m : points) {
            int x = m[0] + margin, y = m[1] + margin;
            g.drawOval(x - 3, y - 3, 6, 6);
            g.drawLine(x, y, x + (int) Math.round(margin * Math.cos(Math.toRadians(m[2]))),
                y - (int) Math.round(margin * Math.sin(Math.toRadians(m[2]))));
        }
        g.dispose();
        return image;
    }

    public static int RegisterNIST() {
        JOptionPane.showMessageDialog(null, "This stand-in of the NIST library can't be registered.", "NIST Library",
            JOptionPane.WARNING_MESSAGE);
        return -1;
    }

    public static int CreateNewNISTFile() {
        records.clear();
        add(1).fields.put(2, "0400");
        return 0;
    }

    public static int ReadNISTFromFile(String path) {
        try {
            byte[] b = Files.readAllBytes(Path.of(path));
            return ReadNISTFromMemory(b, b.length);
        } catch (IOException e) {
            records.clear();
            return -1;
        }
    }

    public static int ReadNISTFromMemory(byte[] bytes, int length) {
        records.clear();
        try {
            byte[] b = Arrays.copyOf(bytes, length);
            List<Record> read = new ArrayList<>(List.of(new Record(1, 0)));
            int p = parse(b, 0, read.get(0));
            String[] cnt = read.get(0).fields.remove(3).split(String.valueOf((char) RS));
            for (int i = 1; i < cnt.length; i++) {
                String[] item = cnt[i].split(String.valueOf((char) US));
                Record r = new Record(Integer.parseInt(item[0]), Integer.parseInt(item[1]));
                p = parse(b, p, r);
                read.add(r);
            }
            records.addAll(read);
            return 0;
        } catch (RuntimeException e) {
            return -2;
        }
    }

    public static byte[] ReadNISTByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Record r : records)
            out.writeBytes(bytes(r));
        return out.toByteArray();
    }

    public static int ReadSizeOfNISTByteArray() {
        return ReadNISTByteArray().length;
    }

    public static int WriteNISTToFile(String path) {
        try {
            Files.write(Path.of(path), ReadNISTByteArray());
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int CheckIfRecordTypeExists(int type) {
        return ReadNumberOfRecords(type) > 0 ? 1 : 0;
    }

    public static int ReadNumberOfRecords(int type) {
        return (int) records.stream().filter(r -> r.type == type).count();
    }

    public static int ReadIDCofRecord(int type, int index) {
        return index < 1 ? -1 : records.stream().filter(r -> r.type == type).skip(index - 1).findFirst()
            .map(r -> r.idc).orElse(-1);
    }

    public static String ReadRecordTxtField(int type, int idc, int field, String name) {
        Record r = find(type, idc);
        if (r == null)
            return "";
        int position = fingerPosition(type, field, name);
        return position > 0 ? r.fields.get(4).split(" ")[position - 1] : get(r, number(type, field, name));
    }

    public static String ReadRecordTxtFieldName(int type, int idc, int field) {
        for (String pair : find(type, idc) == null ? new String[0] : names(type))
            if (pair.startsWith(field + ":"))
                return pair.substring(pair.indexOf(':') + 1);
        return "";
    }

    public static String ReadRecordTxtFieldDescription(int type, int idc, int field, String name) {
        int n = number(type, field, name);
        return type == 1 && find(1, idc) != null && n > 0 && n < DESCRIPTIONS.length ? DESCRIPTIONS[n] : "";
    }

    public static String ReadRecordExportedTxtFields(int type, int idc) {
        Record r = find(type, idc);
        if (r == null)
            return "";
        TreeSet<Integer> numbers = new TreeSet<>(r.fields.keySet());
        numbers.addAll(List.of(1, type == 1 ? 3 : 2));
        StringBuilder text = new StringBuilder();
        for (int n : numbers)
            text.append(String.format("%d.%03d:", type, n)).append(get(r, n)).append('\n');
        return text.toString();
    }

    public static int ReadSizeOfRecordExportedTxtFields(int type, int idc) {
        return ReadRecordExportedTxtFields(type, idc).length();
    }

    public static byte[] ReadRecordBinaryField(int type, int idc) {
        Record r = find(type, idc);
        return r == null || r.data == null ? new byte[0] : r.data;
    }

    public static int ReadSizeOfRecordBinaryField(int type, int idc) {
        return ReadRecordBinaryField(type, idc).length;
    }

    public static int[] CreateImageFromRecordBinaryField(int[] dimension, int type, int idc) {
        dimension[0] = 0;
        dimension[1] = 0;
        Record r = find(type, idc);
        BufferedImage image = null;
        try {
            if (r != null && type == 9)
                image = minutiae(get(r, 12));
            else if (r != null && r.data != null) {
                String code = get(r, number(type, -1, binary(type) ? "GCA" : "CGA"));
                if (code.equals("0") || code.equals("NONE") || (type == 8 && get(r, 4).equals("0")))
                    image = grey(r.data, Integer.parseInt(get(r, number(type, -1, "HLL"))),
                        Integer.parseInt(get(r, number(type, -1, "VLL"))));
                else
                    image = decode(r.data, format(r.data));
            }
        } catch (RuntimeException e) {
            image = null; // nothing decodable
        }
        if (image == null)
            return new int[0];
        dimension[0] = image.getWidth();
        dimension[1] = image.getHeight();
        int[] pixels = image.getRGB(0, 0, dimension[0], dimension[1], null, 0, dimension[0]);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] &= 0xFFFFFF;
        return pixels;
    }

    public static int InsertRecordTxtField(int type, int idc, int field, String name, String value) {
        int position = fingerPosition(type, field, name), n = number(type, field, name);
        if (position == 0 && n < 1)
            return -1;
        Record r = type == 1 ? (find(1, 0) == null ? add(1) : find(1, 0)) : idc == -1 ? add(type) : find(type, idc);
        if (r == null)
            return -2;
        if (position > 0) {
            String[] positions = r.fields.get(4).split(" ");
            positions[position - 1] = value;
            r.fields.put(4, String.join(" ", positions));
        } else if (!computed(type, n))
            r.fields.put(n, value);
        return r.idc;
    }

    public static int InsertRecordBinaryFieldFromFile(int type, int idc, String path) {
        byte[] data;
        try {
            data = Files.readAllBytes(Path.of(path));
        } catch (IOException e) {
            return -1;
        }
        Record r = idc == -1 ? add(type) : find(type, idc);
        if (r == null)
            return -2;
        r.data = data;
        int format = format(data);
        BufferedImage image = format == 0 ? null : decode(data, format);
        if (image != null) {
            put(r, "HLL", Integer.toString(image.getWidth()));
            put(r, "VLL", Integer.toString(image.getHeight()));
            put(r, "BPX", format == 1 || image.getColorModel().getNumColorComponents() < 3 ? "8" : "24");
        }
        put(r, "GCA", GCA[format]);
        put(r, "CGA", CGA[format]);
        return r.idc;
    }

    public static int DeleteRecord(int type, int idc) {
        return records.remove(find(type, idc)) ? 0 : -1;
    }
}
