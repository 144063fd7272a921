/*
 * Restricts a document to decimal number text. Inserted characters must be digits, '.' or '-', and
 * the resulting content must parse as a double, apart from the partial inputs "", "-", "." and
 * "-.". Prefix and value checks both end in checkPrecision, which applies the limits set by
 * setPrecision; until it is called, no limits hold.
 */
package com.evtator.client.uisupport.xmleditor2.validation;

import javax.swing.text.AbstractDocument;

/**
 * Document validator for swing documents to allow numbers only.
 */
public class NumberDocumentValidator extends DocumentValidator {


    /**
     * Exclusive bounds and the largest allowed count of decimals; null and -1 mean unlimited until
     * setPrecision sets them.
     */
    private Double higherLimit = null; 
    private Double lowerLimit = null;
    private int scale = -1;

    public NumberDocumentValidator(AbstractDocument document) {
        this(document, null);
    }

    public NumberDocumentValidator(AbstractDocument document, ValidationCallback validationCallback) {
        super(document, validationCallback);
    }

    @Override
    protected boolean isValidPrefix(String text) {
        // Lets a number be typed from its first character, since none of these four strings parses
        // as a double.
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
    protected String acceptInsert(AbstractDocument doc, int offset, int length, String text) {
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
        // precision counts all digits, so the integer part gets precision minus scale:
        // setPrecision(5, 2) gives bounds of 1000 and -1000 and at most two decimals.
        precision -= scale;
        this.higherLimit = Math.pow(10, precision);
        this.lowerLimit = -higherLimit;
        this.scale = scale;
    }

    private boolean checkPrecision(double value, String valueString) {
        // Bounds are exclusive: with bounds of 1000, "999.99" passes while "1000" and "-1000"
        // fail.
        if (higherLimit!=null && value >= higherLimit) {
            return false;
        }
        if (lowerLimit!=null && value <= lowerLimit) {
            return false;
        }
        if (scale >= 0) {
            // Decimals are counted in the text, not the double: with scale 2, "1.234" has 3 and
            // fails, while "1." counts 0 and passes.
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
