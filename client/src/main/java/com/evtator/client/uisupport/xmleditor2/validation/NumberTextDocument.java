/*
 * Limits a ValidatingTextDocument to decimal number text. Inserted characters must be digits, '.'
 * or '-', and the resulting content must parse as a double, except for the partial inputs "", "-",
 * "." and "-.". Every parsed value goes through checkPrecision, which enforces the bounds and
 * decimal count from setPrecision; before that call nothing is limited.
 */
package com.evtator.client.uisupport.xmleditor2.validation;

import javax.swing.text.AbstractDocument;

/**
 * Swing document to allow limited numeric strings only.
 */
public class NumberTextDocument extends ValidatingTextDocument {

    /**
     * Exclusive bounds and decimal limit; null and -1 stand for no limit until setPrecision is
     * called.
     */
    private Double higherLimit = null; 
    private Double lowerLimit = null;
    private int scale = -1;

    public NumberTextDocument() {
        super();
    }

    public NumberTextDocument(DocumentValidator.ValidationCallback validationCallback) {
        super(validationCallback);
    }

    @Override
    protected boolean isValidPrefix(String text) {
        // Lets typing start with a sign or a point, since none of these four strings parses as a
        // double.
        if (text.length() == 0 || text.equals("-") || text.equals(".") || text.equals("-.")) {
            return true;
        }
        try {
            double d = Double.parseDouble(text);
            return checkPrecision(d, text);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected boolean isValidValue(String text) {
        if (text.length() == 0) {
            return true;
        }
        try {
            double d = Double.parseDouble(text);
            return checkPrecision(d, text);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected String acceptInsert(AbstractDocument.Content content, int offset, int length, String text) {
        char c;
        for (int i = 0; i < text.length(); i++) {
            c = text.charAt(i);
            if (!(Character.isDigit(c) || c == '.' || c == '-')) {
                return null;
            }
        }
        return text;
    }

    /**
     * Limit number precision
     * 
     * @param precision >0
     * @param scale >= 0
     */
    public void setPrecision(int precision, int scale) {
        if (precision <= 0) throw new IllegalArgumentException("precision must be > 0: "+precision);
        if (scale < 0) throw new IllegalArgumentException("scale must be >= 0: "+scale);
        if (precision <= scale) throw new IllegalArgumentException("precision ("+precision+") must be > scale ("+scale+")");
        // The integer part gets precision minus scale digits: setPrecision(4, 1) gives bounds of
        // 1000 and -1000 and one decimal.
        precision -= scale;
        this.higherLimit = Math.pow(10, precision);
        this.lowerLimit = -higherLimit;
        this.scale = scale;
    }

    private boolean checkPrecision(double value, String valueString) {
        // Bounds are exclusive: with a bound of 1000, "999.9" passes and "1000" fails.
        if (higherLimit!=null && value >= higherLimit) {
            return false;
        }
        if (lowerLimit!=null && value <= lowerLimit) {
            return false;
        }
        if (scale >= 0) {
            // The decimal count comes from the text: with scale 1, "2.50" counts 2 and fails, "2."
            // counts 0 and passes.
            int ii = valueString.indexOf('.');
            if (ii!=-1) {
                int cntDecimals = valueString.length()-ii-1;
                if (cntDecimals > scale) {
                    return false;
                }
            }
        }
        return true;
    }

}
