/*
 * Static facade that answers questions about the running environment: server or client, platform,
 * look-and-feel and shutdown state. It delegates each question to a single registered
 * AppEnvironmentImpl, which the server or client sets up through registerInstance. Until one is
 * registered, or after null is registered, each query returns a fixed default: headless and 64-bit
 * report true, the icon set name is null, and every other check shown is false. Each query reads
 * the shared instance once, so a new registration changes the answers for all later calls.
 */
package com.evtator.client.support.applet;

/**
 * Environment providing information about server or client environments.
 *
 */
public final class AppEnvironment
{

  /**
   * Declared volatile so an instance registered on one thread is seen by queries on other threads;
   * only registerInstance writes it.
   */
  private static volatile AppEnvironmentImpl instance;

  /**
   * Abstract class to register environment. Used in server or client environments where concrete
   * implementation is known
   */
  public abstract static class AppEnvironmentImpl
  {

    /**
     * Implementations answer these hooks; callers use the static wrappers, which add the defaults
     * for a missing implementation.
     */
    protected abstract boolean isHeadless();

    protected abstract boolean isServer();

    protected abstract boolean isWeb();

    protected abstract boolean isApplet();

    protected abstract boolean isMultiUser();

    protected abstract boolean isSecureMode();

    protected abstract boolean isMacintosh();

    protected abstract boolean isWindows();

    protected abstract boolean isAdminMode();

    protected abstract boolean isExperimentalMode();

    protected abstract boolean isShutdown();

    protected abstract boolean isForceShutdown();

    protected abstract boolean isSynthetica();

    protected abstract boolean isDarkLookAndFeel();

    protected abstract String getIconSetName();

    protected abstract boolean isJava7plus();

    protected abstract boolean isJava9plus();

    protected abstract boolean is64bit();
  }

  /** Registers the environment implementation used by all queries */
  public static void registerInstance(AppEnvironmentImpl env)
  {
    // Replaces any earlier registration; passing null brings back the defaults.
    instance = env;
  }

  private static AppEnvironmentImpl getImpl()
  {
    return instance;
  }

  public static boolean isHeadless()
  {
    // The field is read once into a local, so the null test and the call use the same instance
    // even if another thread registers meanwhile. This is one of the two checks that default to
    // true when nothing is registered.
    AppEnvironmentImpl impl = getImpl();
    return impl == null || impl.isHeadless();
  }

  public static boolean isServer()
  {
    AppEnvironmentImpl impl = getImpl();
    return impl != null && impl.isServer();
  }

  public static boolean isWeb()
  {
    AppEnvironmentImpl impl = getImpl();
    return impl != null && impl.isWeb();
  }

  public static boolean isApplet()
  {
    AppEnvironmentImpl impl = getImpl();
    return impl != null && impl.isApplet();
  }

  public static boolean isMultiUser()
  {
    AppEnvironmentImpl impl = getImpl();
    return impl != null && impl.isMultiUser();
  }

  public static boolean isSecureMode()
  {
    AppEnvironmentImpl impl = getImpl();
    return impl != null && impl.isSecureMode();
  }

  public static boolean isMacintosh()
  {
    AppEnvironmentImpl impl = getImpl();
    return impl != null && impl.isMacintosh();
  }

  public static boolean isWindows()
  {
    AppEnvironmentImpl impl = getImpl();
    return impl != null && impl.isWindows();
  }

  public static boolean isAdminMode()
  {
    AppEnvironmentImpl impl = getImpl();
    return impl != null && impl.isAdminMode();
  }

  public static boolean isExperimentalMode()
  {
    AppEnvironmentImpl impl = getImpl();
    return impl != null && impl.isExperimentalMode();
  }

  public static boolean isShutdown()
  {
    AppEnvironmentImpl impl = getImpl();
    return impl != null && impl.isShutdown();
  }

  public static boolean isForceShutdown()
  {
    AppEnvironmentImpl impl = getImpl();
    return impl != null && impl.isForceShutdown();
  }

  public static boolean isSynthetica()
  {
    AppEnvironmentImpl impl = getImpl();
    return impl != null && impl.isSynthetica();
  }

  public static boolean isAqua()
  {
    AppEnvironmentImpl impl = getImpl();
    // Aqua means a Mac without Synthetica; e.g. isMacintosh true with isSynthetica true gives
    // false.
    return impl != null && impl.isMacintosh() && !impl.isSynthetica();
  }
  public static boolean isWindowsUI()
  {
    AppEnvironmentImpl impl = getImpl();
    // The same rule applies to Windows: the native Windows UI counts only when Synthetica is off.
    return impl != null && impl.isWindows() && !impl.isSynthetica();
  }

  public static boolean isDarkLookAndFeel()
  {
    AppEnvironmentImpl impl = getImpl();
    return impl != null && impl.isDarkLookAndFeel();
  }

  /**
   * @return The name of the user icon set. May return null to indicate no icon set
   */
  public static String getIconSetName()
  {
    AppEnvironmentImpl impl = getImpl();
    // Returns null both when nothing is registered and when the implementation itself reports no
    // icon set.
    return impl != null ? impl.getIconSetName() : null;
  }

  public static boolean is64bit()
  {
    AppEnvironmentImpl impl = getImpl();
    // Unlike the other flags, an unregistered environment counts as 64-bit.
    return impl != null ? impl.is64bit() : true; // Default true
  }
}
