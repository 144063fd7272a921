/*
 * Holds the identity of one running layout application instance and the details needed to reach
 * it: a prog id, an app bundle ident with an optional short version prefix, or a SOAP URL. Static
 * factories build Windows or macOS instances or clone them. The SOAP variants also copy the URL
 * and 32-bit flag from a server-supplied description and register the new id with the autostart
 * manager. A non-null SOAP URL takes precedence over the other transports, and that choice drives
 * toShortString, toString and isEqual. setVersions fills in session and version data later,
 * replacing nulls with defaults.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.communication.LayoutAppAutostartManager;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.util.VersionNumber;

/**
 * Identifies a running instance of an application.
 */
public final class LayoutProcessId {

    /**
     * Kind of layout application; createDummy leaves it null, so getApplicationType can return
     * null.
     */
    public static enum Application {
        INDESIGN, 
        INDESIGN_SERVER, 
        INCOPY, 
        XPRESS, 
        FRAMEMAKER
    }

    private String id;
    private String name;
    private String sessionId = ""; // not null
    private VersionNumber appVersion = VersionNumber.UNKNOWN; // not null
    private VersionNumber interfaceVersion = VersionNumber.UNKNOWN; // not null

    /**
     * Starts as the constructor argument and is overwritten by setVersions whenever a known app
     * major version (not -1) arrives.
     */
    private int majorVersion;
    private final Application application;
    private String progId;
    private String appBundleIdent;
    private String shortVersionPrefix;
    /**
     * Volatile, so a value set through setPsn on one thread is visible to readers such as
     * toShortString on another; both string methods treat 0 as unset.
     */
    private volatile long psn;
    private String soapURL;
    /**
     * Boxed so it can stay null when unknown; it is filled only by the clone factories or a SOAP
     * description, and use32BitApp returns it as is.
     */
    private Boolean use32BitApp = null;
    /**
     * Null unless setForcedMessageEncoding was called.
     */
    private String messageEncoding;

    public LayoutProcessId(String id_, String name_, Application application_, int majorVersion_) {
        id = id_;
        name = name_;
        application = application_;
        majorVersion = majorVersion_;
    }

    /**
     * Returns true if this is identifies a SOAP process.
     */
    public boolean isSoap() {
        // A non-null URL makes this true whether or not progId or appBundleIdent are also set.
        return soapURL != null;
    }
    
    public boolean isAppleEvent() {
    	// A bundle ident alone is not enough: the SOAP clone from createForMac keeps the ident,
    	// but its URL turns this false.
    	return appBundleIdent != null && soapURL == null;
    }

    public boolean isDCOM() {
    	// Same rule as isAppleEvent: a prog id kept by the SOAP clone from createForWindows no
    	// longer counts once a URL is set.
    	return progId != null && soapURL == null;
    }
    
    public String getId() {
    	return id;
    }

    public String getName() {
    	return name;
    }

    public Application getApplicationType() {
    	return application;
    }

    public int getMajorVersion() {
    	return majorVersion;
    }

    public String getSessionId() {
    	return sessionId;
    }

    public VersionNumber getAppVersion() {
    	return appVersion;
    }

    public VersionNumber getInterfaceVersion() {
    	return interfaceVersion;
    }

    public String getProgId() {
    	return progId;
    }

    public String getSoapURL() {
    	return soapURL;
    }
    
    public String getAppBundleIdent() {
    	return appBundleIdent;
    }

    public String getShortVersionPrefix() {
    	return shortVersionPrefix;
    }

    public long getPsn() {
    	return psn;
    }
    
    public void setPsn(long psn) {
		this.psn = psn;
	}

	public Boolean use32BitApp() {
		return use32BitApp;
	}

    /**
     * Creates LayoutProcessId for Windows with dcom/progid.
     */
    static public LayoutProcessId createForWindows(String id_, String name_, Application application_, int majorVersion_, String progId_) {
        LayoutProcessId pi = new LayoutProcessId(id_, name_, application_, majorVersion_);
        pi.progId = progId_;
        return pi;
    }
    /**
     * Same as the five-argument factory, then replaces the UNKNOWN default app version with the
     * value passed.
     */
    static public LayoutProcessId createForWindows(String id_, String name_, Application application_, int majorVersion_, String progId_, VersionNumber appVersion_) {
    	LayoutProcessId layoutProcessId = createForWindows(id_, name_, application_, majorVersion_, progId_);
		layoutProcessId.appVersion = appVersion_;
        return layoutProcessId;
    }
    /**
     *  Clones a LayoutProcessId known to be for Windows.
     */
    static public LayoutProcessId createForWindows(LayoutProcessId p) {
        // Copies id, name, type, major version, prog id, app version and the 32-bit flag;
        // sessionId, interfaceVersion, psn, soapURL and the forced encoding keep their defaults.
        LayoutProcessId layoutProcessId = createForWindows(p.id, p.name, p.application, p.majorVersion, p.progId, p.appVersion);
        layoutProcessId.use32BitApp = p.use32BitApp;
        return layoutProcessId;
    }
    /**
     *  Clones a LayoutProcessId for layout application and link it with a LayoutProcess description from server via SOAP.
     */
    static public LayoutProcessId createForWindows(LayoutProcessId processToClone, LayoutUtil.LayoutProcessDesc desc) {
        // Builds on the plain Windows clone, so the prog id is kept while the URL set next makes
        // isSoap true and isDCOM false.
        LayoutProcessId pi = createForWindows(processToClone);
        pi.soapURL = desc.url;
        pi.use32BitApp = desc.use32BitApp;
		// Registration comes after the URL and 32-bit flag are set, so the manager receives a
		// fully populated id.
		LayoutAppAutostartManager.getInstance().register(pi, desc);
        return pi;
    }
    
    /**
     * Creates LayoutProcessId for macOS with appBundleIdent and bundle-version-prefix.
     */
    static public LayoutProcessId createForMac(String id_, String name_, Application application_, int majorVersion_, String appBundleIdent_, String shortVersionPrefix_) {
        LayoutProcessId pi = new LayoutProcessId(id_, name_, application_, majorVersion_);
        pi.appBundleIdent = appBundleIdent_;
        pi.shortVersionPrefix = shortVersionPrefix_;
        return pi;
    }
    static public LayoutProcessId createForMac(String id_, String name_, Application application_, int majorVersion_, String appBundleIdent_, String shortVersionPrefix_, VersionNumber appVersion_) {
    	LayoutProcessId layoutProcessId = createForMac(id_, name_, application_, majorVersion_, appBundleIdent_, shortVersionPrefix_);
		layoutProcessId.appVersion = appVersion_;
        return layoutProcessId;
    }
    /**
     *  Clones a LayoutProcessId known to be for macOS.
     */
    static public LayoutProcessId createForMac(LayoutProcessId p) {
        // Copies bundle ident, short version prefix, identity and app version; psn, session,
        // interface version and URL are not carried over.
        LayoutProcessId layoutProcessId = createForMac(p.id, p.name, p.application, p.majorVersion, p.appBundleIdent, p.shortVersionPrefix, p.appVersion);
        layoutProcessId.use32BitApp = p.use32BitApp;
        return layoutProcessId;
    }
    /**
     *  Clones a LayoutProcessId for layout application and link it with a LayoutProcess description from server via SOAP.
     */
    static public LayoutProcessId createForMac(LayoutProcessId processToClone, LayoutUtil.LayoutProcessDesc desc) {
        LayoutProcessId pi = createForMac(processToClone);
        pi.appBundleIdent = processToClone.appBundleIdent;
        pi.shortVersionPrefix = processToClone.shortVersionPrefix;
        pi.soapURL = desc.url;
        pi.use32BitApp = desc.use32BitApp;
		// As on Windows, the id is registered only after its URL and 32-bit flag are in place.
		LayoutAppAutostartManager.getInstance().register(pi, desc);
        return pi;
    }

    /** 
     * Creates and returns a dummy LayoutProcessId. Dummy means a LayoutProcessId
     * which is not for a process running on a server nor on the client.
     */
    public static LayoutProcessId createDummy() {
        // A null application type and major version -1 mark the dummy; because both ids are
        // "dummy", isEqual treats any two non-SOAP dummies as equal.
        LayoutProcessId pi = new LayoutProcessId("dummy", "dummy", null, -1);
        return pi;
    }

    public void setIdAndName(String id_, String name_) {
    	id = id_;
        name = name_;
    }

    public void setProgId(String progId_) {
        this.progId = progId_;
    }

    public void setSoapURL(String soapURL_) {
        this.soapURL = soapURL_;
    }
    
    void setVersions(String sessionId, VersionNumber appVersion, VersionNumber interfaceVersion) {
        // Each null argument resets its field to the default instead of storing null.
        this.sessionId = sessionId != null ? sessionId : "";
        this.appVersion = appVersion != null ? appVersion : VersionNumber.UNKNOWN;
        this.interfaceVersion = interfaceVersion != null ? interfaceVersion : VersionNumber.UNKNOWN;

        // Only a known major overrides majorVersion: an appVersion with major 16 sets it to 16,
        // while a null appVersion or major -1 keeps the current value.
        if (appVersion != null && appVersion.major != -1) {
            this.majorVersion = appVersion.major;
        }
    }
    
    public String toShortString() {
        // Picks the label in the same precedence as isSoap and isDCOM. The bundle-ident branch
        // appends the prefix and psn only when they are set, e.g. name[ident, prefix, psn=42].
        if (isSoap()) {
            return name + "[" + soapURL + "]";
        } else if (isDCOM()) {
            return name + "[" + progId + "]";
        } else {
            if (shortVersionPrefix != null) {
            	if (psn != 0) {
            		return name + "[" + appBundleIdent + ", " + shortVersionPrefix + ", psn=" + psn + "]";
            	} else {
            		return name + "[" + appBundleIdent + ", " + shortVersionPrefix + "]";
            	}
            } else {
            	if (psn != 0) {
            		return name + "[" + appBundleIdent + ", psn=" + psn + "]";
            	} else {
            		return name + "[" + appBundleIdent + "]";
            	}
            }
        }
    }

    /** 
     * Returns whether supplied process id p is equal to this.
     * If p is <code>null</code> returns <code>false</code>.
     * Processes are compared by soapUrl for soap processes and Id for non soap processes.
     */
    public boolean isEqual(LayoutProcessId p) {
        if (p == null) {
            return false;
        }
        // Two non-SOAP ids match on id; if either side is SOAP, the URLs alone decide.
        if (!this.isSoap() && !p.isSoap()) {
            return this.id.equals(p.id);
        } else {
            return MiscUtil.isEqual(this.soapURL, p.soapURL);
        }
    }

    /** 
     * Returns <code>true</code> if all fields of this are equal to that of p.
     */
    public boolean isEqualStrict(LayoutProcessId p) {
        // Compares id, psn, the transport fields and sessionId; name, versions, application type,
        // 32-bit flag and encoding are not compared.
        return this.id.equals(p.id) && this.psn==p.psn && MiscUtil.isEqual(this.progId, p.progId) && MiscUtil.isEqual(this.appBundleIdent, p.appBundleIdent) && MiscUtil.isEqual(this.shortVersionPrefix, p.shortVersionPrefix) && MiscUtil.isEqual(this.soapURL, p.soapURL) && MiscUtil.isEqual(this.sessionId, p.sessionId);
    }
    public String toString() {
        // Unlike toShortString, this tests the fields directly and always prints both versions;
        // psn appears only in the bundle-ident branch, and only when it is non-zero.
        if (soapURL != null) {
            return name + "[" + soapURL + ", version " + appVersion + ", interfaceVersion " + interfaceVersion + "]";
        } else if (progId != null) {
            return name + "[progId " + progId + ", version " + appVersion + ", interfaceVersion " + interfaceVersion + "]";
        } else if (psn != 0) {
            return name + "[appBundleIdent " + appBundleIdent + ", version " + appVersion + ", interfaceVersion " + interfaceVersion + ", psn " + psn + "]";
        } else {
            return name + "[appBundleIdent " + appBundleIdent + ", version " + appVersion + ", interfaceVersion " + interfaceVersion + "]";
        }
    }
    
	public void setForcedMessageEncoding(String messageEncoding) {
		this.messageEncoding = messageEncoding;
	}
	
    public String getForcedMessageEncoding() {
		return messageEncoding;
	}
}
