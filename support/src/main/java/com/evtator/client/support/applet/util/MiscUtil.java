package com.evtator.client.support.applet.util;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.HasUniqueKey;
import com.evtator.client.support.applet.misc.IdentifiableElement;
import com.evtator.client.support.applet.misc.ParseException;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class MiscUtil {

    private static final Logger logger = getLogger();
    
    
    public enum Direction {
        LEFT, RIGHT, UP, DOWN
    }
    
    
    public enum HAlign {
        LEFT, CENTER, RIGHT
    }
    
    
    public enum VAlign {
        TOP, CENTER, BASELINE, BOTTOM
    }

    
    public static final Level DEBUG_LOG_LEVEL = new Level("DEBUG", 10000) { 
        /* Keeps a single DEBUG level instance when the level is deserialized. */
        private Object readResolve() { return DEBUG_LOG_LEVEL; }};

    
    /**
     * Print info message to debug logger for debugging purposes.
     * 
     * This logging method is separate from the standard log methods to be aware while looking at the code, 
     * that the result is only meant to be read by a developer at run time (and not by a customer on production).
     * The message won't be of any help for the customer, it's mostly technical aspects of the running program (e.g. called methods). 
     */
    public static void debug(Logger logger, String msg, Object... args) {
        logger.log(DEBUG_LOG_LEVEL, msg, args);
    }


    /**
     * Debug-dump calling method (like debug method above).
     */
    public static void logCall() {
        logger.log(DEBUG_LOG_LEVEL, AppletUtil.getCallerMethodName());
        System.err.println("Called: " + AppletUtil.getCallerMethodName());
    }
    

    /** null-save equals comparison. */
    public static <T1, T2 extends T1> boolean isEqual(T1 o1, T2 o2) {
        if (o1 == null) { return o2 == null; }
        return o1.equals(o2);
    }
    
    
    /**
     * Check if two objects reference the same business element, i.e. same type/id.
     */
    public static <T1, T2 extends T1> boolean isSameElement(T1 o1, T2 o2) {
        if (o1 instanceof IdentifiableElement) return ((IdentifiableElement)o1).isSameElement(o2);
        if (o1 instanceof HasUniqueKey && o2 instanceof HasUniqueKey) {
            return isEqual(((HasUniqueKey)o1).uniqueKey(), ((HasUniqueKey)o2).uniqueKey());
        }
        return isEqual(o1, o2);
    }
    
    
    /**
     * null-save cast, avoids the unpretty null checks before the cast.
     */
    @SuppressWarnings("unchecked")
    public static <T> T uncheckedCast(Object o) {
        return (T)o;
    }
 

    /**
     * dflt(): return dflt if x is null, otherwise x.
     */
    public static <T1, T2 extends T1> T1 dflt(T1 x, T2 dflt) {
        if (x != null) return x;
        return dflt;
    }


    /**
     * dflt(): returns dflt if x is null, otherwise x.
     */
    public static int dflt(Integer x, int dflt) {
        if (x != null) return x;
        return dflt;
    }
    
    
    /**
     * dflt(): returns dflt if x is null, otherwise x.
     */
    public static long dflt(Long x, long dflt) {
        if (x != null) return x;
        return dflt;
    }
    
    
    /**
     * dflt(): returns dflt if x is null, otherwise x.
     */
    public static boolean dflt(Boolean x, boolean dflt) {
        if (x != null) return x;
        return dflt;
    }
    
    
    /**
     * dflt(): returns dflt if x is null, otherwise x.
     */
    public static float dflt(Float x, float dflt) {
        if (x != null) return x;
        return dflt;
    }

    
    /**
     * dflt(): returns dflt if x is null, otherwise x.
     */
    public static double dflt(Double x, double dflt) {
        if (x != null) return x;
        return dflt;
    }


    /**
     * Creates a logger with the class name of the caller.
     */
    public static Logger getLogger() {
        // Index 1 of the stack trace is the method that called getLogger(), so each class gets a
        // logger named after itself.
        StackTraceElement stackTraceElement = new Throwable().getStackTrace()[1];
        String className = stackTraceElement.getClassName();
        return Logger.getLogger(className);
    }
    
    
    /**
     * Returns the class name of the caller.
     */
    public static String getCallerClassName() {
        // Index 2 skips this method and its direct caller, returning the class of the caller's
        // caller.
        StackTraceElement stackTraceElement = new Throwable().getStackTrace()[2];
        return stackTraceElement.getClassName();
    }
 
    
    /**
     * Convenience getClass().getName().
     * Returns "Void" if obj is null.
     */
    public static String className(Object o) {
        if (o == null) return "Void";
        return o.getClass().getName();
    }
    
        
    /**
     * Copy stream
     */
    public static void copyStream(InputStream is, OutputStream os, int bufSize) throws IOException {
        copyStream(is, os, bufSize, -1, null);
    }


    /**
     * Copy stream.
     */
    public static void copyStream(InputStream is, OutputStream os, int bufSize, long length, Progress progress) throws IOException {
        long count = 0;
        try {
            try {
                byte[] buf = new byte[bufSize];
                int l;
                // Loop stops on a read of 0 or -1; both streams are closed in all cases, the
                // output first.
                while ((l = is.read(buf)) > 0) {
                    os.write(buf, 0, l);
                    count += l;
                    if (length > 0 && progress != null) {
                        // Progress is reported as a fraction, e.g. 512 of 2048 bytes gives 0.25;
                        // it is skipped when length is unknown (-1).
                        float progressValue = ((float)count / length);
                        progress.progress(progressValue);
                    }
                }
            } finally { os.close(); }
        } finally { is.close(); }
    }

    
    
    /**
     * Loads text (like a script) from an InputStream.
     * Note: the InputStream is closed by this method.
     */
    public static String loadText(InputStream inputStream, String encoding) throws UnsupportedEncodingException, IOException {
        StringBuilder sb = new StringBuilder();
        Reader reader = new InputStreamReader(inputStream, encoding);
        char[] buf = new char[32768];
        int l;
        // The reader is not closed if reading throws.
        while ((l = reader.read(buf)) > 0) {
            sb.append(buf, 0, l);
        }
        reader.close();
        return sb.toString();
    }

    
    public static byte[] loadBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[32768];
        int l;
        while ((l = inputStream.read(buf)) > 0) {
            os.write(buf, 0, l);
        }
        inputStream.close();
        return os.toByteArray();
    }

    
    public static void initSSLTrust() throws NoSuchAlgorithmException, KeyManagementException {
        // Install an SSL context using the platform's default trust managers
        SSLContext sc;
        sc = SSLContext.getInstance("SSL");
        sc.init(null, null, new java.security.SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    
    public static void dispose(Object o) {
        if (o instanceof Disposable) ((Disposable)o).dispose();
    }
    

    /**
     * Attempts to open URL in default browser.
     * @throws IOException If could not be openned
     */
    public static void openURL(String url) throws IOException {
        try {
            URI uri = new URI(url);
            Desktop.getDesktop().browse(uri);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unexpected error while opening URL, will fall back to command line", e);
            try {
                String[] cmd;
                if (AppEnvironment.isMacintosh()) {
                    cmd = new String[] { "/usr/bin/open", url };
                }
                else {
                    cmd = new String[] { "start", url };
                }
                Runtime.getRuntime().exec(cmd);
            } catch (Exception e1) {
                logger.log(Level.WARNING, "Unexected error while opening URL in comand line. Attempting the third option");
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();   
            }
        }
    }
    
    
    public static void openURL(URI uri) throws IOException {
        Desktop.getDesktop().browse(uri);
    }
    

    /**
     * Convenience-method.
     */
    public static int hashCode(Object... objects) {
        return Arrays.hashCode(objects);
    }

    
    /** Convenience method, allows for (class-independent) union of object list. */
    public static Object[] objs(Object... os) { return os; }

    
    /**
     * Adds an item to a sorted list.
     * @param l
     * @param item
     * @param comparator comparator to use to maintain order
     */
    public static <T> void addSorted(List<T> l, T item, Comparator<T> comparator) {
        int index = Collections.binarySearch(l, item, comparator);
        // binarySearch returns -(insertion point) - 1 when absent, e.g. -3 becomes index 2; equal
        // items are inserted at the found position.
        if (index < 0) index = -index - 1;
        l.add(index, item);
    }


    /** 3-way compare of integers. (see compareTo specs) */
    public static int compare(int n1, int n2) {
        if (n1 < n2) return -1;
        if (n1 > n2) return 1;
        return 0;
    }
    
    
    public static boolean isEmpty(Iterable<?> iterable) {
        return iterable == null || !iterable.iterator().hasNext();
    }

    
    /** Returns true at least one element is contained, false if empty. */
    public static boolean containsAny(Iterable<?> iterable) {
        return !isEmpty(iterable);
    }

    
    /** Returns true if exactly n elements are contained (a null iterable counts as empty). */
    public static boolean containsExactlyNEntries(Iterable<?> iterable, int n) {
        if (iterable == null) return n == 0;
        int count = 0;
        for (Object o : iterable) {
            // Stops counting as soon as n is exceeded, so long iterables are not walked
            // completely.
            if (++count > n) return false;
        }
        return count == n;
    }

    
    /** Returns number of items in iterable. */
    public static int count(Iterable<?> iterable) {
        if (iterable == null) return 0;
        int count = 0;
        for (Object o : iterable)  { ++count; }
        return count;
    }
    
    
    /**
     * Returns true, if locale matches the pattern matchLocale.
     */
    public static boolean matchLocale(Locale matchLocale, Locale locale) {
        if (matchLocale == null) return true;
        // A null locale matches only a pattern with an empty language.
        if (locale == null) { return matchLocale.getLanguage().length() == 0; }
        if (!matchLocalePart(matchLocale.getLanguage(), locale.getLanguage())) return false;
        if (!matchLocalePart(matchLocale.getCountry(), locale.getCountry())) return false;
        if (!matchLocalePart(matchLocale.getVariant(), locale.getVariant())) return false;
        return true;
    }
    
    
    private static boolean matchLocalePart(String matchLocalePart, String localePart) {
        // An empty or null pattern part matches anything, so "de" matches both de_DE and de_CH.
        return matchLocalePart == null || matchLocalePart.length() == 0 ||
            matchLocalePart.equals(localePart);
    }
     
      
    public static <T> T[] array(T... elems) { return elems; }
    
    
    public static <S,T> HashMap<S,T> newHashMap() { return new HashMap<S,T>(); }


    public static <S,T> WeakHashMap<S,T> newWeakHashMap() { return new WeakHashMap<S,T>(); }

    
    public static <T> ArrayList<T> newArrayList() { return new ArrayList<T>(); }


    public static <T> LinkedList<T> newLinkedList() { return new LinkedList<T>(); }


    public static <T> HashSet<T> newHashSet() { return new HashSet<T>(); }


    public static <T> WeakReference<T> newWeakReference(T obj) { return new WeakReference<T>(obj); }

    
    public static void checkNotNull(Object o, String msg, Object... args) {
        if (o == null) throw new RuntimeException(MessageFormat.format(msg, args));
    }
    

    public static String createHTML(String plainText) {
        if (plainText == null) return null;
        StringBuilder sb = new StringBuilder();
        int n = plainText.length();
        main: for (int i = 0; i < n; ++i) {
            char c = plainText.charAt(i);
            if (c == '&') { sb.append("&amp;"); continue main; }
            if (c == '<') { sb.append("&lt;"); continue main; }
            if (c == '>') { sb.append("&gt;"); continue main; }
            // Quotes are escaped so the result can also be placed inside HTML attribute values.
            if (c == '\'') { sb.append("&#39;"); continue main; }
            if (c == '"') { sb.append("&#34;"); continue main; }
            // Newlines become line breaks here, so the '\n' case in the control character branch
            // below is never reached.
            if (c == '\n') { sb.append("<br>"); continue main; }
            if (c < 32) {
                if (c == '\r' || c == '\n' || c == '\t') { sb.append("&#" + Integer.toString(c) + ";"); continue main; }
                // Other control characters below 32 are dropped.
                continue main;
            }
            sb.append(c);
        }
        return sb.toString();
    }
    
    
    public static <T> Handler<T> createNullHandler() {
        return new Handler<T>() { @Override
            public void handle(T object) {} };
    }
    

    public static <E extends Enum<E>> E getEnumConst(String strValue, Class<E> enumClass, E dflt) throws ParseException {
        if (strValue == null || strValue.length() == 0) {
            return dflt;
        }
        return getEnumConst(strValue, enumClass);
    }
    
    
    public static <E extends Enum<E>> E getEnumConst(String strValue, Class<E> enumClass) throws ParseException {
        if (strValue == null || strValue.length() == 0) {
            return null;
        }
        // Dashes become underscores and case is ignored, so "align-left" matches ALIGN_LEFT;
        // toEnumString() produces the reverse form.
        strValue = strValue.replace('-','_');
        for (E tryValue : enumClass.getEnumConstants()) {
            if (tryValue.name().equalsIgnoreCase(strValue)) {
                return tryValue;
            }
        }
        StringBuilder possibleValues = new StringBuilder();
        for (E possibleValue : enumClass.getEnumConstants()) {
            if (possibleValues.length() > 0) possibleValues.append(", ");
            possibleValues.append(possibleValue.toString().toLowerCase());
        }
        throw new ParseException("Invalid enum value '" + strValue + "', possible values: " + possibleValues);
    }


    /** Ensures proper usage by requiring enum as argument. */
    public static <E extends Enum<E>> String toString(E enumObject) {
        if (enumObject == null) return null;
        return toEnumString(enumObject);
    }

    
    /**
     * Ensures consistent result by enforcing lower case and replacing underscore by dash.
     */
    public static String toEnumString(Object enumObject) {
        return enumObject.toString().toLowerCase().replace('_', '-');
    }

    
    /**
     * Formats a message using a pattern, no exception (if pattern is wrong).
     * Uses {@link MessageFormat}.
     * @param messageFormat
     * @param args
     * @return
     */
    public static String formatNoEx(final String messageFormat, final Object... args) {
        try {
            return MessageFormat.format(messageFormat, args);
        } catch (IllegalArgumentException e) {
            logger.log(Level.SEVERE, "Message format not matching args: {0}", new Object() {
                @Override
                public String toString() { return messageFormat + "/" + Arrays.toString(args); }});
            // On a malformed pattern the unformatted pattern is returned instead of throwing.
            return messageFormat;
        }
    }
    
    
    /**
     * Returns toString() except of null, where null will be returned.
     * Convenience to avoid an "if != null then toString()".
     * @param o
     * @return o.toString() or null
     */
    public static String toStringOpt(Object o) {
        return o != null ? o.toString() : null;
    }
    
    
    /**
     * Method join(), similar to Perl join().
     * @param it
     * @param delimiter
     * @return
     */
    public static String join(Iterable<?> it, String delimiter) {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        // A null iterable throws; null elements are written as "null".
        for (Object o : it) {
            if (!isFirst) sb.append(delimiter);
            isFirst = false;
            sb.append(String.valueOf(o));
        }
        return sb.toString();
    }
    
    
    /**
     * Temporary method solely meant to identify not yet implemented things until implementation.
     */
    public static void notYetImplemented(String msg) {
        throw new IllegalStateException("Not yet implemented: " + msg);
    }
    
    
    /**
     * Added to UI text until localization.
     * @param msg
     * @return
     */
    public static String notYetLocalized(String msg) {
        return msg + " [localized]";
    }

}
