/*
 * Holds a native COM VARIANT behind a Java object. The constructors store a boolean, int or string
 * through native set calls. getString reads the value back as a string, and release frees the
 * native side. The VT_ constants mirror the COM VARTYPE codes.
 */
package com.evtator.client.support.win;

public class Variant {
    static final int VT_EMPTY = 0;
    static final int VT_NULL = 1;
    static final int VT_I2 = 2;
    static final int VT_I4 = 3;
    static final int VT_R4 = 4;
    static final int VT_R8 = 5;
    static final int VT_CY = 6;
    static final int VT_DATE = 7;
    static final int VT_BSTR = 8;
    static final int VT_DISPATCH = 9;
    static final int VT_ERROR = 10;
    static final int VT_BOOL = 11;
    static final int VT_VARIANT = 12;
    static final int VT_UNKNOWN = 13;
    static final int VT_DECIMAL = 14;
    static final int VT_I1 = 16;
    static final int VT_UI1 = 17;
    static final int VT_UI2 = 18;
    static final int VT_UI4 = 19;
    static final int VT_I8 = 20;
    static final int VT_UI8 = 21;
    static final int VT_INT = 22;
    static final int VT_UINT = 23;
    static final int VT_VOID = 24;
    static final int VT_HRESULT = 25;
    static final int VT_PTR = 26;
    static final int VT_SAFEARRAY = 27;
    static final int VT_CARRAY = 28;
    static final int VT_USERDEFINED = 29;
    static final int VT_LPSTR = 30;
    static final int VT_LPWSTR = 31;
    static final int VT_RECORD = 36;
    static final int VT_INT_PTR = 37;
    static final int VT_UINT_PTR = 38;
    static final int VT_FILETIME = 64;
    static final int VT_BLOB = 65;
    static final int VT_STREAM = 66;
    static final int VT_STORAGE = 67;
    static final int VT_STREAMED_OBJECT = 68;
    static final int VT_STORED_OBJECT = 69;
    static final int VT_BLOB_OBJECT = 70;
    static final int VT_CF = 71;
    static final int VT_CLSID = 72;
    static final int VT_VERSIONED_STREAM = 73;
    static final int VT_BSTR_BLOB = 0xfff;
    /**
     * VT_VECTOR, VT_ARRAY and VT_BYREF are modifier bits OR-ed onto a base type, and VT_TYPEMASK
     * strips them: VT_ARRAY | VT_BSTR is 0x2008, and 0x2008 & 0xfff is 8, which is VT_BSTR.
     */
    static final int VT_VECTOR = 0x1000;
    static final int VT_ARRAY = 0x2000;
    static final int VT_BYREF = 0x4000;
    static final int VT_RESERVED = 0x8000;
    static final int VT_ILLEGAL = 0xffff;
    static final int VT_ILLEGALMASKED = 0xfff;
    static final int VT_TYPEMASK = 0xfff;

    /**
     * Zero means no native variant is held, which is the state after the no-argument constructor;
     * finalize checks this before calling release.
     */
    private long ptr = 0;

    /**
     * Leaves ptr at 0; Dispatch.newVariant uses this constructor to create an empty holder.
     */
    public Variant() {
    }
    public Variant(boolean b) {
        set(b);
    }
    public Variant(int i) {
        set(i);
    }
    public Variant(String s) {
        set(s);
    }
    public native void set(boolean b);
    public native void set(int i);
    public native void set(String s);
    public native String getString();
    public native void release();
    public void finalize() {
        // frees the native variant if one is still held
        if (ptr != 0) {
            release();
        }
    }
}
