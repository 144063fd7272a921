package com.evtator.client.support.util;

import com.evtator.support.util.TypeConversion;

/**
 * A very simple version number representation.
 *
 * It just cares about the major.minor.subminor number.
 *
 * Two VersionNumbers are equal if they have the same string representation.
 */
public class VersionNumber
{
    /** Distinct instance used to represent an unknown version number. */
    public static final VersionNumber UNKNOWN = new VersionNumber();
    /** Version 1.0. */
    public static final VersionNumber VER1_0 = new VersionNumber(1, 0, 0);

    /** Version where the secure admin mode was introduced (major). */
    public static final int SECURE_ADMIN_MODE_START4_MAJOR = 4;
    /** Version where the secure admin mode was introduced (minor). */
    public static final int SECURE_ADMIN_MODE_START4_MINOR = 10;
    /** Version where the secure admin mode was introduced (subminor). */
    public static final int SECURE_ADMIN_MODE_START4_SUBMINOR = 17;
    /** Version where the secure admin mode was introduced (major). */
    public static final int SECURE_ADMIN_MODE_START5_MAJOR = 5;
    /** Version where the secure admin mode was introduced (minor). */
    public static final int SECURE_ADMIN_MODE_START5_MINOR = 4;

    /**
     * Version string representation.
     * <p>
     * It is also the internal representation used to compare two versions for equality.
     */
    public final String versionString;

    /** Major version number. */
    public final int major;
    /** Minor version number. */
    public final int minor;
    /** Subminor version number. */
    public final int subMinor;



    /** Unknown version. */
    private VersionNumber() {
        // Major -1 marks the version as unknown; isGreaterOrEqual returns false for any such
        // instance.
        versionString = "?";
        major = -1;
        minor = 0;
        subMinor = 0;
    }

    /** Create a new version number using the given parts. */
    public VersionNumber(int major, int minor, int subMinor)
    {
        versionString = major + "." + minor + "." + subMinor;
        this.major = major;
        this.minor = minor;
        this.subMinor = subMinor;
    }

    /**
     * Create a new version number from the given string.
     * <p>
     * The version numbers are parsed from the string clipped after the last dot followed by digits.
     * e.g. For version string "4.2.0 SP3" the numbers are taken from "4.2.0".
     * @param versionString Version string to be used. Note if null, then value <code>"?"</code> is set.
     */
    public VersionNumber(String versionString)
    {
        String fullVersionString = versionString;
        int majorApplicationVersion = -1;
        int minorApplicationVersion = 0;
        int subMinorApplicationVersion = 0;
        if (versionString != null) {
            // cut off unnecessary version information after numbers, e.g. 4.2.0 SP3
            int end;
            // Moves back to the last dot, then forward over the digits after it, so "4.2.0 SP3" is
            // cut to "4.2.0"; a string with no dot is cut at the first non-digit.
            for (end = versionString.length() - 1; end >= 0 && versionString.charAt(end) != '.'; end--) { }
            for (end++; end < versionString.length() && Character.isDigit(versionString.charAt(end)); end++) { }
            versionString = versionString.substring(0, end);

            end  = versionString.indexOf('.');
            if (end == -1) {
                end = versionString.length();
            }
            // A string starting with a dot leaves major at -1, making the version unknown.
            if (end > 0) {
                majorApplicationVersion = TypeConversion.toInteger(versionString.substring (0, end), -1);
                int minorEnd = versionString.indexOf('.', end + 1);
                if (minorEnd == -1) {
                    minorEnd = versionString.length();
                }
                // Missing or empty minor and subminor parts keep their default of 0, so "5" parses
                // as 5.0.0.
                if (end + 1 < minorEnd) {
                    minorApplicationVersion = TypeConversion.toInteger(versionString.substring (end + 1, minorEnd), 0);
                    int subMinorEnd = versionString.indexOf('.', minorEnd + 1);
                    if (subMinorEnd == -1) {
                        subMinorEnd = versionString.length();
                    }
                    if (minorEnd + 1 < subMinorEnd) {
                        subMinorApplicationVersion = TypeConversion.toInteger(versionString.substring (minorEnd + 1, subMinorEnd), 0);
                    }
                }
            }
        }
        // The full, uncut string is kept, so "4.2.0 SP3" and "4.2.0" parse to the same numbers but
        // are not equal.
        this.versionString = fullVersionString == null ? "?" : fullVersionString;
        this.major = majorApplicationVersion;
        this.minor = minorApplicationVersion;
        this.subMinor = subMinorApplicationVersion;
    }

    /**
     * Create a new version number from the given string.
     * @param version Version string. If null or if invalid string is specified, <code>null</code> is returned.
     * @return A valid version or null.
     * @see #VersionNumber(String)
     */
    public static VersionNumber fromStringNoEx(String version)
    {
        if (version == null) {
            return null;
        }
        try {
            return new VersionNumber(version);
        }
        catch (Exception e) {
            return null;
        }
    }


    // java.lang.Object


    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof VersionNumber)) {
            return false;
        }
        return versionString.equals(((VersionNumber) obj).versionString);
    }

    @Override
    public int hashCode() {
        return versionString.hashCode();
    }

    /**
     * Tests if this version number is greater or equal to the given version number.
     * @param v Version number to compare. Not null.
     * @return <code>true</code>=this is the same or newer, <code>false</code>=this is older or unknown.
     */
    public boolean isGreaterOrEqual(VersionNumber v)
    {
        // Packs the version as major*10^6 + minor*10^3 + subminor, so 4.10.17 becomes 4010017;
        // minor or subminor parts of 1000 or more overlap the next field.
        if (this.major < 0 || this.major < v.major) {
            return false;
        }
        int thisVersion = (this.major * 1000 + this.minor) * 1000 + this.subMinor;
        int thatVersion = (v.major * 1000 + v.minor) * 1000 + v.subMinor;
        return thisVersion >= thatVersion;
    }

    /**
     * Tests if this version number is greater or equal to the given version number.
     * @param major Major version.
     * @param minor Minor version.
     * @param subminor Subminor version.
     * @return <code>true</code>=this is the same or newer, <code>false</code>=this is older or unknown.
     */
    public boolean isGreaterOrEqual(int major, int minor, int subminor)
    {
        if (this.major < 0 || this.major < major) {
            return false;
        }
        int thisVersion = (this.major * 1000 + this.minor) * 1000 + this.subMinor;
        int thatVersion = (major * 1000 + minor) * 1000 + subminor;
        return thisVersion >= thatVersion;
    }

    /** Test if the version supports the secure admin mode. */
    public boolean isSecureAdminMode() {
        // Major 4 or below needs at least 4.10.17; major 5 needs minor 4 or above; any higher
        // major qualifies.
        if (major <= SECURE_ADMIN_MODE_START4_MAJOR) {
            return isGreaterOrEqual(SECURE_ADMIN_MODE_START4_MAJOR, SECURE_ADMIN_MODE_START4_MINOR, SECURE_ADMIN_MODE_START4_SUBMINOR);
        }
        else if (major == SECURE_ADMIN_MODE_START5_MAJOR) {
            if (minor >= SECURE_ADMIN_MODE_START5_MINOR) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }


    @Override
    public String toString()
    {
        return versionString;
    }
}
