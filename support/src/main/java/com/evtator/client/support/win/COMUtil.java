/*
 * Exposes COM runtime calls that are implemented in native code: per-thread initialization, server
 * registration, creating or looking up objects by CLSID or ProgID, and registering objects as
 * active. Each lookup wrapper allocates an empty Dispatch and hands it to the native overload of
 * the same name to fill in. registerActiveObject returns a handle that must later be passed to
 * revokeActiveObject together with the same Dispatch.
 */
package com.evtator.client.support.win;

public class COMUtil {
    /**
     * Flag bits passed to coInitialize; they can be OR-ed together, e.g. COINIT_APARTMENTTHREADED
     * | COINIT_DISABLE_OLE1DDE gives 0x6.
     */
    public static final int COINIT_MULTITHREADED = 0x0;
    public static final int COINIT_APARTMENTTHREADED = 0x2;
    public static final int COINIT_DISABLE_OLE1DDE = 0x4;
    public static final int COINIT_SPEED_OVER_MEMORY = 0x8;

    public static native void registerServer();
    public static native void unregisterServer();

    public static native void coInitialize(int flags);
    public static native void coUninitialize();
    /**
     * Swallows every Throwable, including errors such as an unloaded native library, so teardown
     * code can call it unconditionally.
     */
    public static void coUninitializeNoEx() {
        try {
            coUninitialize();
        } catch (Throwable e) {
        }
    }
    public static Dispatch createInstanceByCLSID(String clsid) {
        Dispatch d = new Dispatch();
        createInstanceByCLSID(d, clsid);
        return d;
    }
    public static native void createInstanceByCLSID(Dispatch dispatch, String clsid);
    public static Dispatch createInstanceByProgID(String progid) {
        Dispatch d = new Dispatch();
        createInstanceByProgID(d, progid);
        return d;
    }
    public static native void createInstanceByProgID(Dispatch dispatch, String progid);
    public static native long registerActiveObject(Dispatch dispatch);
    public static native void revokeActiveObject(Dispatch dispatch, long handle);
    public static Dispatch getActiveObjectByProgID(String progid) {
        Dispatch d = new Dispatch();
        getActiveObjectByProgID(d, progid);
        return d;
    }
    public static native void getActiveObjectByProgID(Dispatch dispatch, String progid);
    public static Dispatch getActiveObjectByCLSID(String clsid) {
        Dispatch d = new Dispatch();
        getActiveObjectByCLSID(d, clsid);
        return d;
    }
    public static native void getActiveObjectByCLSID(Dispatch dispatch, String clsid);
    public static native void helloWorld(String message);

}
