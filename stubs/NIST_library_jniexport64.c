/*
 * Stand-in for the native NIST library (NIST_library_jniexport64), which another maker ships and
 * which can't be had here. Each native method of jalverix.NIST_library that the program calls is
 * forwarded, with its arguments, to the static Java method of the same name and signature in
 * nist.NistStandIn, which does the work; its result is handed back unchanged.
 */
#include <jni.h>

#define FWD(RET, KIND, NAME, SIG, PARAMS, ...)                                                    \
    JNIEXPORT RET JNICALL Java_jalverix_NIST_1library_##NAME PARAMS {                            \
        jclass k = (*env)->FindClass(env, "nist/NistStandIn");                                    \
        if (k == NULL) return 0;                                                                  \
        jmethodID m = (*env)->GetStaticMethodID(env, k, #NAME, SIG);                              \
        if (m == NULL) return 0;                                                                  \
        return (RET) (*env)->CallStatic##KIND##Method(env, k, m, ##__VA_ARGS__);                  \
    }

FWD(jint, Int, RegisterNIST, "()I", (JNIEnv *env, jclass c))
FWD(jint, Int, CreateNewNISTFile, "()I", (JNIEnv *env, jclass c))
FWD(jint, Int, WriteNISTToFile, "(Ljava/lang/String;)I", (JNIEnv *env, jclass c, jstring path), path)
FWD(jbyteArray, Object, ReadNISTByteArray, "()[B", (JNIEnv *env, jclass c))
FWD(jint, Int, ReadSizeOfNISTByteArray, "()I", (JNIEnv *env, jclass c))
FWD(jint, Int, ReadNISTFromFile, "(Ljava/lang/String;)I", (JNIEnv *env, jclass c, jstring path), path)
FWD(jint, Int, ReadNISTFromMemory, "([BI)I", (JNIEnv *env, jclass c, jbyteArray bytes, jint len), bytes, len)
FWD(jint, Int, CheckIfRecordTypeExists, "(I)I", (JNIEnv *env, jclass c, jint type), type)
FWD(jint, Int, ReadNumberOfRecords, "(I)I", (JNIEnv *env, jclass c, jint type), type)
FWD(jint, Int, ReadIDCofRecord, "(II)I", (JNIEnv *env, jclass c, jint type, jint n), type, n)
FWD(jstring, Object, ReadRecordTxtField, "(IIILjava/lang/String;)Ljava/lang/String;",
    (JNIEnv *env, jclass c, jint type, jint idc, jint field, jstring name), type, idc, field, name)
FWD(jstring, Object, ReadRecordTxtFieldName, "(III)Ljava/lang/String;",
    (JNIEnv *env, jclass c, jint type, jint idc, jint field), type, idc, field)
FWD(jstring, Object, ReadRecordTxtFieldDescription, "(IIILjava/lang/String;)Ljava/lang/String;",
    (JNIEnv *env, jclass c, jint type, jint idc, jint field, jstring name), type, idc, field, name)
FWD(jstring, Object, ReadRecordExportedTxtFields, "(II)Ljava/lang/String;",
    (JNIEnv *env, jclass c, jint type, jint idc), type, idc)
FWD(jint, Int, ReadSizeOfRecordExportedTxtFields, "(II)I", (JNIEnv *env, jclass c, jint type, jint idc), type, idc)
FWD(jbyteArray, Object, ReadRecordBinaryField, "(II)[B", (JNIEnv *env, jclass c, jint type, jint idc), type, idc)
FWD(jint, Int, ReadSizeOfRecordBinaryField, "(II)I", (JNIEnv *env, jclass c, jint type, jint idc), type, idc)
FWD(jintArray, Object, CreateImageFromRecordBinaryField, "([III)[I",
    (JNIEnv *env, jclass c, jintArray dimension, jint type, jint idc), dimension, type, idc)
FWD(jint, Int, InsertRecordBinaryFieldFromFile, "(IILjava/lang/String;)I",
    (JNIEnv *env, jclass c, jint type, jint idc, jstring path), type, idc, path)
FWD(jint, Int, InsertRecordTxtField, "(IIILjava/lang/String;Ljava/lang/String;)I",
    (JNIEnv *env, jclass c, jint type, jint idc, jint field, jstring name, jstring value),
    type, idc, field, name, value)
FWD(jint, Int, DeleteRecord, "(II)I", (JNIEnv *env, jclass c, jint type, jint idc), type, idc)
