package com.evtator.client.support.importexport;

public enum ExportOPI {
    NONE, LOW_RES, HIGH_RES;

    /**
     * Converts the given string to an ExportOPI value which was created by this enum's
     * toString() method. "low-res" is converted to ExportOPI.LOW_RES, "high-res" to ExportOPI.HIGH_RES and all others to
     * ExportOPI.NONE.
     */
    public static ExportOPI fromString(String value) {
        // Unknown strings and null both fall through to NONE, so parsing never fails;
        // equalsIgnoreCase accepts null.
        ExportOPI opi = NONE;
        if ("low-res".equalsIgnoreCase(value)) {
            opi = LOW_RES;
        } else if ("high-res".equalsIgnoreCase(value)) {
            opi = HIGH_RES;
        }
        return opi;
    }

    /**
     * Returns a string which is transformed into an ExportOPI value by the fromString method.
     */
    @Override
    public String toString() {
        String result;
        switch (this) {
            case LOW_RES:
                result = "low-res";
                break;
            case HIGH_RES:
                result = "high-res";
                break;
            default:
                // NONE maps to the empty string, which fromString turns back into NONE, so the
                // round trip holds for every value.
                result = "";
                break;
        }

        return result;
    }
}
