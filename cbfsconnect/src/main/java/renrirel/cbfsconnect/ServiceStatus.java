package renrirel.cbfsconnect;

/** This class provides information about the current status of a service. 
 * 
 * 
 */
public class ServiceStatus {
    /**
     * Fields are public and unchecked; each one holds a raw numeric status value.
     */
    public long  ServiceType;
    public long  CurrentState;
    public long  ControlsAccepted;
    public long  Win32ExitCode;
    public long  ServiceSpecificExitCode;
    public long  CheckPoint;
    public long  WaitHint;	
}
