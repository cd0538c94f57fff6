/*
 * Declares the Java entry points of a native NIST file library, covering reading files from disk
 * or memory, looking up records by type and index, reading and inserting text and binary fields,
 * deleting records and writing the result back. Every operation is a static native method, and
 * many read calls come paired with a ReadSizeOf call that returns an int. The native code is
 * linked only once an instance has been constructed, so construction must come before any call.
 */
package jalverix;

public class NIST_library {

    /**
     * Only the constructor loads the native library, so a static call made before any instance
     * exists fails with UnsatisfiedLinkError.
     */
    public NIST_library() {
        // The JVM maps the base name to the platform's library file name and searches
        // java.library.path for it; if it is not found, the constructor throws
        // UnsatisfiedLinkError.
        System.loadLibrary("NIST_library_jniexport64");
    }

    public static native int RegisterNIST();
    
    public static native int CreateNewNISTFile();
    
    public static native int WriteNISTToFile(String filePath);

    public static native byte[] ReadNISTByteArray();

	public static native int ReadSizeOfNISTByteArray();
    
	public static native int ReadNISTFromFile(String filePath);

	public static native int ReadNISTFromMemory(byte nistFileByteArray[], int nistFileByteArrayLen);

	public static native int CheckIfRecordTypeExists(int recType);

	public static native int ReadNumberOfRecords(int recType);

	public static native int ReadIDCofRecord(int recType, int recIndex);

	public static native String ReadRecordTxtField(int recType, int recIndex, int txtFieldIndex, String charset);

	public static native int ReadSizeOfRecordTxtField(int recType, int recIndex, int txtFieldIndex, String charset);

	public static native String ReadRecordTxtFieldName(int recType, int recIndex, int txtFieldIndex);

	public static native int ReadSizeOfRecordTxtFieldName(int recType, int recIndex, int txtFieldIndex, String charset);

	public static native String ReadRecordTxtFieldDescription(int recType, int recIndex, int txtFieldIndex, String charset);

	public static native int ReadSizeOfRecordTxtFieldDescription(int recType, int recIndex, int txtFieldIndex, String charset);

	public static native String ReadRecordExportedTxtFields(int recType, int recIndex);

	public static native int ReadSizeOfRecordExportedTxtFields(int recType, int recIndex);

	public static native byte[] ReadRecordBinaryField(int recType, int recIndex);

	public static native int ReadSizeOfRecordBinaryField(int recType, int recIndex);

	public static native int[] CreateImageFromRecordBinaryField(int pixels[], int recType, int recIndex);

	public static native int InsertRecordBinaryFieldFromFile(int recType, int recIndex, String filePath);

	public static native int InsertRecordBinaryFieldFromMemory(int recType, int recIndex, byte image[], int imageLen, String DateTimeStr, int width, int height, int bitsPerPixel);

	public static native int InsertRecordTxtField(int recType, int recIndex, int txtFieldIndex, String description, String oldTxt);

	public static native int DeleteRecord(int recType, int recIndex);

	/**
	 * The mode is passed through as a plain int; the matching message is read back with
	 * ReadNISTLibLastErrorMessage.
	 */
	public static native int SetNISTLibErrorReportMode(int mode);

	public static native String ReadNISTLibLastErrorMessage();
}
