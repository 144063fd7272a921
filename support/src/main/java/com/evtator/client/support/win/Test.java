/*
 * Exercises the native COM bridge by hand from main. main loads the native library, registers the
 * server, initializes COM, creates a Reporter-backed object, enables callbacks and registers it as
 * the active object. It then reaches that object by creation, by active-object lookup on this
 * thread and on a new thread, and sends XML commands to another application. Teardown undoes the
 * setup in reverse order.
 */
package com.evtator.client.support.win;

public class Test {

    /**
     * Subclass used as the Dispatch in main, the object on which callbacks are enabled; report
     * prints the string content of the Variant it receives.
     */
    public static class Reporter extends Dispatch {
        public void report(Variant var) {
            System.out.println("Reporter: " + var.getString());
        }
    }

    public static void test1() {
        // Builds an XML command document by concatenation, passes it as one string Variant to
        // executeXml, prints the string result and releases the object.
        Dispatch d = COMUtil.createInstanceByProgID("InDesign.Application");
        String sIn = "<?xml version=\"1\" encoding=\"UTF-8\" ?>"; //$NON-NLS-1$
        sIn += "<root>"; //$NON-NLS-1$
        sIn += "<commands>"; //$NON-NLS-1$
        sIn += "<command method=\"report\" uid=\"Df\" />"; //$NON-NLS-1$
        sIn += "</commands>"; //$NON-NLS-1$
        sIn += "</root>"; //$NON-NLS-1$
        Variant v = d.invoke("executeXml", new Variant(sIn));
        System.out.println("result: " + v.getString());
        d.release();
    }

    public static void test2() {
        Dispatch d = COMUtil.createInstanceByProgID("InternetExplorer.Application");
        d.putProperty("Visible", new Variant(true));
        d.invoke("Navigate", new Variant("http://www.apple.com"));
        d.release();
    }

    public static void test3a() {
        Dispatch d = COMUtil.createInstanceByProgID("InDesign.Application");
        String sIn = "<?xml version=\"1\" encoding=\"UTF-8\" ?>"; //$NON-NLS-1$
        sIn += "<root>"; //$NON-NLS-1$
        sIn += "<commands>"; //$NON-NLS-1$
        // Same round trip as test1 but with a register command; test3b sends the matching
        // unregister command after the wait in main.
        sIn += "<command method=\"register\" signature=\"xxxx\" />"; //$NON-NLS-1$
        sIn += "</commands>"; //$NON-NLS-1$
        sIn += "</root>"; //$NON-NLS-1$
        Variant v = d.invoke("executeXml", new Variant(sIn));
        System.out.println("result: " + v.getString());
        d.release();
    }

    public static void test3b() {
        Dispatch d = COMUtil.createInstanceByProgID("InDesign.Application");
        String sIn = "<?xml version=\"1\" encoding=\"UTF-8\" ?>"; //$NON-NLS-1$
        sIn += "<root>"; //$NON-NLS-1$
        sIn += "<commands>"; //$NON-NLS-1$
        sIn += "<command method=\"unregister\" signature=\"xxxx\" />"; //$NON-NLS-1$
        sIn += "</commands>"; //$NON-NLS-1$
        sIn += "</root>"; //$NON-NLS-1$
        Variant v = d.invoke("executeXml", new Variant(sIn));
        System.out.println("result: " + v.getString());
        d.release();
    }
    public static void test4a() {
        Dispatch d = COMUtil.createInstanceByProgID("EvtaTorWin.PluginReport");
        d.invoke("Report", new Variant("call through createInstanceByProgID"));
        d.release();
    }
    public static void test4b() {
        // The ProgID lookup finds this object only because main registered it with
        // registerActiveObject before calling this test.
        Dispatch d = COMUtil.getActiveObjectByProgID("EvtaTorWin.PluginReport");
        d.invoke("Report", new Variant("call through getActiveObjectByProgID"));
        d.release();
    }
    public static class Loop extends Thread {
        public Loop() {
            super("Loop");
        }
        public void run() {
            // COM must be initialized on every thread that uses it, so this thread makes its own
            // coInitialize and coUninitialize calls around its work.
            COMUtil.coInitialize(COMUtil.COINIT_MULTITHREADED);
            Dispatch d = COMUtil.getActiveObjectByProgID("EvtaTorWin.PluginReport");
            d.invoke("Report", new Variant("call through getActiveObjectByProgID, new thread"));
            d.release();
            COMUtil.coUninitialize();
        }
    }
    public static void test4c() {
        Loop l = new Loop();
        l.start();
        try {
            // Waits at most 5000 ms; on a timeout or an interrupt, main simply moves on.
            l.join(5000);
        } catch (InterruptedException ie) {}
    }

    public static void test6() {
        Dispatch d = COMUtil.createInstanceByProgID("Shell.Application");
        // The five arguments go as a Variant array in the order ShellExecute takes them: file,
        // arguments, directory, operation and show mode.
        d.invoke("ShellExecute",
            new Variant[] { new Variant("test.tif"), new Variant(""),
                new Variant("c:\\Work\\"), new Variant("open"), new Variant(1) });
        d.release();
    }

    public static void test7() {
        Dispatch d = COMUtil.getActiveObjectByProgID("EvtaTorWin.PluginReport");
        d.invoke("Report", new Variant("hello from here to there"));
        d.release();
    }

    public static void main(String[] args) {
        System.out.println("started");
        System.out.println(System.getProperty("java.library.path"));
        System.loadLibrary("evtator Win"); //$NON-NLS-1$
        COMUtil.registerServer();
        COMUtil.coInitialize(COMUtil.COINIT_MULTITHREADED);
        Dispatch d = new Reporter();
        COMUtil.createInstanceByProgID(d, "EvtaTorWin.PluginReport");
        d.registerForCallback();
        d.invoke("Report", new Variant("direct call"));
        // This handle is kept for revokeActiveObject at shutdown.
        long handle = COMUtil.registerActiveObject(d);
        test4a();
        test4b();
        test4c();
        test3a();
        // 30 iterations of 2000 ms keep the process alive for about 60 seconds between the
        // register and unregister commands.
        for (int i = 1; i <= 30; i++) {
            System.out.println("loop " + i);
            try {Thread.sleep(2000);} catch (Exception e) {}
        }
        test3b();
        // Teardown mirrors setup in reverse: revoke the active object, drop callbacks, release the
        // object, then uninitialize COM and unregister the server.
        COMUtil.revokeActiveObject(d, handle);
        d.unregisterForCallback();
        d.release();
        d = null;
        COMUtil.coUninitialize();
        COMUtil.unregisterServer();
        // Requests a collection so that finalizers of unreachable Variants can release their
        // native memory before exit; the JVM may ignore the request.
        System.gc();
        System.gc();
        System.out.println("bye!");
    }
}
