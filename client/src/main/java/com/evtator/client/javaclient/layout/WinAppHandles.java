package com.evtator.client.javaclient.layout;

/**
 * Holds the program ID and method used to address a Windows application.
 */
public final class WinAppHandles
{
    // members //////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    private final String progID;
    private final String method;
    private final boolean canCreateInstance;
    
    // constructors /////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * @param progID the program ID of the application
     * @param method the method name
     * @param canCreateInstance whether a new instance of the application can be created
     */
    public WinAppHandles(String progID, String method, boolean canCreateInstance)
    {
        // Values are stored as given; no null or format check is made.
        this.progID = progID;
        this.method = method;
        this.canCreateInstance = canCreateInstance;
    }
    
    // methods //////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public String getProgID()
    {
        return progID;
    }

    public String getMethod()
    {
        return method;
    }
    
    public boolean canCreateInstance()
    {
        return canCreateInstance;
    }
    
    @Override
    public String toString()
    {
        // canCreateInstance is not included in this text.
        return "progID=" + progID + ", method=" + method;
    }
}
