package com.evtator.client.support.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TextUtil {

    /**
     * Returns the given text string with its line separators converted to those of the respective platform.
     * @param text
     * @return the converted text, or the given text if reading it fails
     */
    public static String convertLineBreaksToNative(String text) {
        //some functions are using only \n as line separator. This function makes sure the text uses the
        //corresponding platform's line separator.
        try {
            // readLine accepts \n, \r and \r\n, and println writes the platform separator, so
            // every line, the last included, ends with a native break.
            BufferedReader in = new BufferedReader(new StringReader(text));
            StringWriter buf = new StringWriter();
            PrintWriter out = new PrintWriter(buf);
            String line;
           
            while ((line = in.readLine())!=null) {
               out.println(line);
            }

            out.close();
            in.close();
            
            return buf.toString();
        } catch (IOException e) {
           Logger.getLogger(TextUtil.class.getName()).log(Level.SEVERE, e.getMessage(), e);
        }
        // Reached only if reading fails, which a StringReader makes unlikely.
        return text;
    }
}
