package com.evtator.client.support.application;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Canceler;
import com.evtator.client.support.action.CancelerImpl;
import com.evtator.client.support.application.osgi.EvtatorBundlePeer;
import com.evtator.client.support.application.osgi.OSGiBundle;
import com.evtator.client.support.application.osgi.OSGiFramework;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.xml.AXml;

import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>ApplicationDefManager</code> is a {@link ServerEventListener}, that is used to get new
 * information from the server, that information includes localized strings, dialogs and application
 * definitions, that have to be reloaded after a relogin or event.
 */
public final class ApplicationDefManager implements ServerEventListener
{
  // application definition listeners
  private ThreadSafeListeners<ApplicationDefListener> listeners = new ThreadSafeListeners<ApplicationDefListener>("ApplicationDefListener");
  /**
   * These commands are read once from the application singleton when the manager is built, so the
   * application must exist by then. Changing them later does not reach this manager.
   */
  private String loadDialogsCommand = AbstractApplication.getInstance().getDialogsCommand();
  private String loadAppDefsCommand = AbstractApplication.getInstance().getAppDefCommand();
  private String loadLocalizedStringsCommand = AbstractApplication.getInstance().getLocalizedStringsCommand();

  private static final Logger logger = Logger.getLogger(ApplicationDefManager.class.getName());

  /**
   * CantLoadDefinitionsException is thrown if definitions can't be loaded sucessfull
   */
  public static class CantLoadDefinitionsException extends Exception
  {
    private CantLoadDefinitionsException(String message, Throwable cause)
    {
      super(message, cause);
    }
  }

  public ApplicationDefManager()
  {
    logger.info("ApplicationDefManager installed");
  }

  /**
   * Adds a listener that is informed about application definition changes
   * (dialog, app definitions).
   */
  public void addApplicationDefListener(ApplicationDefListener listener)
  {
    // Calls getClass on the listener, so a null listener throws here before it is added.
    logger.finer("addApplicationDefListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
    listeners.addListener(listener);
  }

  /**
   * Removes a listener that is informed about application definition changes
   * (dialog, app definitions).
   */
  public void removeApplicationDefListener(ApplicationDefListener listener)
  {
    logger.finer("removeApplicationDefListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
    listeners.removeListener(listener);
  }

  /**
   * Reloads all dialog definitions from the server.
   * Fires a dialog changed event ({@link com.evtator.client.support.application.ApplicationDefListener#dialogsChanged})
   * when loading has completed.
   * The command that should be called to reload the definitions is retrieved via {@link AbstractApplication#getDialogsCommand()}.
   *
   * @param appSession the application base.
   *
   * @throws ApplicationDefManager.CantLoadDefinitionsException if there were problems loading the dialog definitions from the server.
   */
  public void reloadDialogDefinitions(ApplicationSession appSession) throws CantLoadDefinitionsException
  {
    reloadDialogDefinitions(appSession, null, true);
  }

  /**
   * Reloads all dialog definitions from the server as next step of the given action.
   * Fires a dialog changed event ({@link ApplicationDefListener#dialogsChanged})
   * when loading has completed.
   * The command that should be called to reload the definitions is retrieved via {@link AbstractApplication#getDialogsCommand()}.
   *
   * @param action the current action.
   *
   * @throws ApplicationDefManager.CantLoadDefinitionsException if there were problems loading the dialog definitions from the server.
   */
  public void reloadDialogDefinitions(Action action) throws CantLoadDefinitionsException
  {
    reloadDialogDefinitions(action.getSession(), action, true);
  }

  /**
   * Similar to {@link #reloadDialogDefinitions(ApplicationSession)}, except that the loading action is executed
   * asynchronously and the method returns without errors when loading fails; errors are logged.
   */
  public void reloadDialogDefinitionsAsync(ApplicationSession appSession)
  {
    // Failures are already logged inside the worker, so the async variant drops the exception.
    try
    {
      reloadDialogDefinitions(appSession, null, false);
    }
    catch (CantLoadDefinitionsException e)
    {
      // do nothing
    }
  }

  // implementation
  private void reloadDialogDefinitions(ApplicationSession appSession, Action parentAction, boolean sync) throws CantLoadDefinitionsException
  {
    // The try wraps only building and starting the action. When it runs asynchronously, a later
    // failure is reported by MyActionStateListener, not thrown here.
    try
    {
      logger.info("loading dialog definitions: " + loadDialogsCommand);

      Action action = new LoadDialogsAction(appSession, loadDialogsCommand);
      // dialogsLoaded and the listener events run from this state listener, not from this method,
      // so the event fires only once the action completes.
      action.addStateListener(new MyActionStateListener());

      if (sync)
      {
        // With a parent action, the load is queued as its next step instead of starting on its
        // own.
        if (parentAction != null)
        {
          parentAction.executeNextEx(action);
        }
        else
        {
          action.startExecution();
        }
      }
      else
      {
        ActionManager.execute(action);
      }

    }
    catch (Throwable cause)
    {
      logger.log(Level.SEVERE, "Can't load dialog definitions: " + loadDialogsCommand, cause);
      // Every Throwable, Errors included, is wrapped with a localized message looked up through
      // the same session.
      throw new CantLoadDefinitionsException(appSession.getLocalizedString("login-dialog-definitions-not-loaded"), cause);
    }
  }

  private void dialogsLoaded()
  {
    logger.info("dialog definitions loaded");

    // and then inform listeners about change (in event thread)
    logger.fine("notify listeners about dialog changes");
    fireDialogsChanged();

    logger.info("dialogs updated");
  }

  /**
   * Reloads the application definition from the server and stores it. The definition is
   * merged with the ones provided by the OSGi bundles.
   * Does nothing if the connection is <i>offline</i> ({@link RMIClientConnection#isOnline}).
   * Fires an application definition changed event ({@link ApplicationDefListener#applicationDefChanged})
   * after the application definitions have been {@link ApplicationSession#setApplicationDef(AXml) stored}.
   * The command that should be called to reload the definitions is retrieved via {@link AbstractApplication#getAppDefCommand()}.
   *
   * @param appSession the application base.
   *
   * @throws ApplicationDefManager.CantLoadDefinitionsException thrown, if application definition cannot be reloaded from the server
   */
  public void reloadApplicationDefinitions(ApplicationSession appSession) throws ApplicationDefManager.CantLoadDefinitionsException
  {
    reloadApplicationDefinitions(appSession, null);
  }

  /**
   * Reloads the application definition from the server and stores it. The definition is
   * merged with the ones provided by the OSGi bundles.
   * Does nothing if the connection is <i>offline</i> ({@link RMIClientConnection#isOnline}).
   * Fires an application definition changed event ({@link ApplicationDefListener#applicationDefChanged})
   * after the application definitions have been {@link ApplicationSession#setApplicationDef(AXml) stored}.
   * The command that should be called to reload the definitions is retrieved via {@link AbstractApplication#getAppDefCommand()}.
   *
   * @param action the current action.
   *
   * @throws ApplicationDefManager.CantLoadDefinitionsException thrown, if application definition cannot be reloaded from the server
   */
  public void reloadApplicationDefinitions(Action action) throws CantLoadDefinitionsException
  {
    reloadApplicationDefinitions(action.getSession(), action);
  }
  /**
   * Reloads the application definition from the server and stores it. The definition is
   * merged with the ones provided by the OSGi bundles.
   * Does nothing if the connection is <i>offline</i> ({@link RMIClientConnection#isOnline}).
   * Fires an application definition changed event ({@link ApplicationDefListener#applicationDefChanged})
   * after the application definitions have been {@link ApplicationSession#setApplicationDef(AXml) stored}.
   * The command that should be called to reload the definitions is retrieved via {@link AbstractApplication#getAppDefCommand()}.
   *
   * @param appSession the application base.
   *
   * @param action optionally null if called outside of an action.
   *
   * @throws ApplicationDefManager.CantLoadDefinitionsException thrown, if application definition cannot be reloaded from the server
   */
  private void reloadApplicationDefinitions(ApplicationSession appSession, Action action) throws CantLoadDefinitionsException
  {
    try
    {
      logger.info("loading application definitions: " + loadAppDefsCommand);

      // Offline returns without loading and without firing applicationDefChanged, so listeners
      // keep the old definitions.
      if (!appSession.getRMIConnection().isOnline())
      {
        logger.warning("Not online ==> can't reload application definitions");
        return;
      }

      RMIRequest request = new RMIRequest();
      // The result comes back in the slot named by the empty string and is read back by that same
      // name below.
      request.expectResultSlots(new String[] { "" });

      // The canceler is tied to the action, so cancelling the action can stop the blocking RMI
      // call. Without an action, null is passed.
      Canceler canceler = action != null ? new CancelerImpl(action) : null;
      request = appSession.executeSyncRmiCommand(loadAppDefsCommand, request, canceler).getRequest();

      AXml appDef = request.getXmlSlot("");

      logger.info("application definitions loaded");

      // merge with app-def supplied by OSGi bundles
      OSGiFramework f = OSGiFramework.getFramework();
      if (f != null)
      {
        for (OSGiBundle bundle : f.getBundles())
        {
          EvtatorBundlePeer peer = bundle.getPeer();
          if (peer != null)
          {
            AXml xml = peer.getAppDefXml();
            if (xml != null)
            {
              // Bundle definitions are appended after the server's children, so they come last in
              // the merged tree.
              appDef.appendChildren(xml);
            }
          }
        }
      }

      // Storing comes before firing, so listeners already see the merged definition.
      appSession.setApplicationDef(appDef);
      logger.info("application definitions saved locally");

      // and then inform listeners about change
      logger.fine("notify listeners about application definition changes");
      fireApplicationDefChanged();

      logger.info("application definitions updated");
    }
    catch (Throwable cause)
    {
      logger.log(Level.SEVERE, "Can't load application definitions: " + loadAppDefsCommand, cause);
      throw new CantLoadDefinitionsException(appSession.getLocalizedString("login-application-definitions-not-loaded"), cause);
    }
  }

  /**
   * Reloads all localized strings of the server and stores them in the session.
   * Does nothing if the connection is <i>offline</i> ({@link RMIClientConnection#isOnline}).
   * The command that should be called to reload the localized strings is retrieved via {@link AbstractApplication#getLocalizedStringsCommand()}.
   *
   * @param appSession the application base.
   *
   * @throws ApplicationDefManager.CantLoadDefinitionsException if there were problems loading the localized strings from the server.
   */
  public void reloadLocalizedStrings(ApplicationSession appSession) throws CantLoadDefinitionsException
  {
    reloadLocalizedStrings(appSession, null);
  }

  /**
   * Reloads all localized strings of the server and stores them in the session.
   * Does nothing if the connection is <i>offline</i> ({@link RMIClientConnection#isOnline}).
   * The command that should be called to reload the localized strings is retrieved via {@link AbstractApplication#getLocalizedStringsCommand()}.
   *
   * @param action the current action.
   *
   * @throws ApplicationDefManager.CantLoadDefinitionsException if there were problems loading the localized strings from the server.
   */
  public void reloadLocalizedStrings(Action action) throws CantLoadDefinitionsException
  {
    reloadLocalizedStrings(action.getSession(), action);
  }

  /**
   * Reloads all localized strings of the server and stores them in the session.
   * Does nothing if the connection is <i>offline</i> ({@link RMIClientConnection#isOnline}).
   * The command that should be called to reload the localized strings is retrieved via {@link AbstractApplication#getLocalizedStringsCommand()}.
   *
   * @param appSession the application base.
   *
   * @param action optionally null if called outside of an action.
   *
   * @throws ApplicationDefManager.CantLoadDefinitionsException if there were problems loading the localized strings from the server.
   */
  private void reloadLocalizedStrings(ApplicationSession appSession, Action action) throws CantLoadDefinitionsException
  {
    try
    {
      logger.info("loading localized string: " + loadLocalizedStringsCommand);

      RMIClientConnection rmiConnection = appSession.getRMIConnection();
      if (!rmiConnection.isOnline())
      {
        logger.warning("Not online ==> can't reload localized strings");
        return;
      }
      RMIRequest request = new RMIRequest();
      request.expectResultSlots(new String[] { "data" });

      Canceler canceler = action != null ? new CancelerImpl(action) : null;
      request = appSession.executeSyncRmiCommand(loadLocalizedStringsCommand, request, canceler).getRequest();

      String data = (String)request.getSlot("data");
      if (data == null)
      {
        // Thrown on purpose so the catch below turns a missing slot into
        // CantLoadDefinitionsException.
        throw new NullPointerException("No localization properties found.");
      }
      // init properties
      Properties defaultLocStrings = AbstractApplication.getInstance().getDefaultLocalizedStrings();
      // The application defaults are only the fallback: they answer getProperty for keys missing
      // from both the bundles and the server.
      Properties localizedStrings = new Properties(defaultLocStrings);

      // load resource bundles provided by OSGi bundles
      OSGiFramework f = OSGiFramework.getFramework();
      if (f != null)
      {
        for (OSGiBundle bundle : f.getBundles())
        {
          EvtatorBundlePeer peer = bundle.getPeer();
          if (peer != null)
          {
            // Bundle strings go in first, so server strings loaded next win on a shared key.
            localizedStrings.putAll(peer.getLocalizedStrings());
          }
        }
      }

      // load strings from server
      localizedStrings.load(new ByteArrayInputStream(escape(data).getBytes("ISO-8859-1")));

      logger.info("localized strings loaded");

      appSession.setLocalizedStrings(localizedStrings);

      logger.info("localized strings saved locally");
    }
    catch (Throwable cause)
    {
      logger.log(Level.SEVERE, "Can't load localized strings ", cause);
      throw new CantLoadDefinitionsException(appSession.getLocalizedString("login-localized-strings-not-loaded"), cause);
    }
  }

  /**
   * Padding source: a substring of it, as long as four minus the hex length, left-pads the code to
   * four digits.
   */
  private static final String NULL_STR = "0000";

  /**
   * Escapes non ASCII characters in given string (characters will be converted to their corresponding unicode representation).
   */
  private String escape(String s)
  {
    StringBuilder sb = new StringBuilder();
    for (int i=0; i<s.length(); i++) {
      char c = s.charAt(i);
      if (c <= 0x007f)
        sb.append(c);
      else {
        String hex = Integer.toHexString(c);
        String escape = "\\u" + NULL_STR.substring(hex.length()) + hex;
        sb.append(escape);
      }
    }
    return sb.toString();
  }

  /**
   * Reload dialog definitions if changes are reported by the server.
   */
  private void handleDialogsChangedEvent(ApplicationSession appSession)
  {
    logger.info("dialog definitions have changed");
    try
    {
      // Uses the sync overload with no parent action, so the action starts right away. Any failure
      // has already been logged inside.
      reloadDialogDefinitions(appSession);
    }
    catch (CantLoadDefinitionsException e)
    {
    }
  }

  /**
   * Reload application definitions if changes are reported by the server.
   */
  private void handleAppDefsChangedEvent(ApplicationSession appSession)
  {
    logger.info("application definitions have changed");
    try
    {
      reloadApplicationDefinitions(appSession);
    }
    catch (CantLoadDefinitionsException e)
    {
    }
  }

  /**
   * Reload localized strings if changes are reported by the server.
   */
  private void handleLocalizedStringsChangedEvent(ApplicationSession appSession)
  {
    logger.info("localized strings have changed");
    try
    {
      reloadLocalizedStrings(appSession);
    }
    catch (CantLoadDefinitionsException e)
    {
    }
  }

  /**
   * Informs all registered {@link ApplicationDefListener} that the application definition have been changed.
   */
  public void fireApplicationDefChanged()
  {
    // Listeners run on the calling thread. Only the dialog path goes through the EDT state
    // listener.
    for (ApplicationDefListener listener : listeners)
    {
      listener.applicationDefChanged();
    }
  }

  /**
   * Informs all registered {@link ApplicationDefListener} that the dialog definitions have been changed.
   */
  public void fireDialogsChanged()
  {
    for (ApplicationDefListener listener : listeners)
    {
      listener.dialogsChanged();
    }
  }

  /**
   * Informs all registered {@link ApplicationDefListener} that the locale has changed.
   */
  public void fireLocaleChanged(Locale locale)
  {
    for (ApplicationDefListener listener : listeners)
    {
      listener.localeChanged(locale);
    }
  }

  /**
   * Informs all registered {@link ApplicationDefListener} that the content has been changed.
   */
  public void fireContentChanged()
  {
    for (ApplicationDefListener listener : listeners)
    {
      listener.contentChanged();
    }
  }

  /**
   * Handles the incoming {@link ServerEvent}s sent for the client. Refresh events for dialog definitions,
   * application definitions and localized strings are processed, others are ignored.
   */
  @Override
  public void handleServerEvents(ServerEvent[] events)
  {
    try
    {
      // The flags are gathered first, so a batch with many refresh events reloads each kind at
      // most once.
      boolean dialogsChanged = false;
      boolean appDefsChanged = false;
      boolean localizedStringsChanged = false;

      // check if dialogs, app-def or localized strings flush events have been received
      for (int i = 0; i < events.length; i++)
      {
        ServerEvent serverEvent = events[i];
        String eventMethod = serverEvent.getMethod();
        String target = serverEvent.getTarget();
        // Param 0 is taken as the command key. A CommandManager refresh without it throws, and the
        // outer catch ends the whole batch.
        String key = serverEvent.getParam(0);

        // Comparing from the literals avoids nothing: a null target or method throws and is caught
        // below.
        if (target.equals("CommandManager") && eventMethod.equals("refresh"))
        {
          // Matching is by prefix, so keys that extend the command name also trigger a reload.
          if (key.startsWith(loadDialogsCommand) || key.startsWith("client.common.dialog-include"))
          {
            dialogsChanged = true;
          }
          if (key.startsWith(loadAppDefsCommand) || key.startsWith("client.common.app-def"))
          {
            appDefsChanged = true;
          }
          if (key.startsWith(loadLocalizedStringsCommand))
          {
            localizedStringsChanged = true;
          }
        }
      }

      if (dialogsChanged || appDefsChanged || localizedStringsChanged)
      {
        ApplicationSession appSession = AbstractApplication.getInstance().getSession();

        // The order is fixed as dialogs, then app-def, then strings. Each handler swallows its own
        // failure, so later reloads still run.
        if (dialogsChanged)
        {
          handleDialogsChangedEvent(appSession);
        }

        if (appDefsChanged)
        {
          handleAppDefsChangedEvent(appSession);
        }

        if (localizedStringsChanged)
        {
          handleLocalizedStringsChangedEvent(appSession);
        }
      }
    }
    catch (Throwable cause)
    {
      // Any failure is logged and not rethrown, so the event delivery is never interrupted.
      logger.log(Level.SEVERE, "Exception in cached tables event handler", cause);
    }
  }

  /**
   * The internal {@link ActionStateListener} that tracks if the dialog definitions have been loaded.
   * Notifies the listeners on the EDT after completion and logs errors.
   */
  private class MyActionStateListener implements ActionStateListener
  {
    public MyActionStateListener()
    {
    }

    public void stateChanged(Action action, Action.ActionState newState)
    {
      if (newState == Action.ActionState.COMPLETED)
      {
        dialogsLoaded();
      }
      else if (newState == Action.ActionState.ERROR)
      {
        logger.log(Level.SEVERE, "Can't load dialog definitions: " + loadDialogsCommand, action.lastException());
      }
    }

    public boolean invokeOnEDT()
    {
      // Asks for the callback on the EDT, so dialogsChanged listeners may touch Swing.
      return true;
    }

    @Override
    public boolean invokeAndWait()
    {
      // Does not block the action thread while the EDT runs the callback.
      return false;
    }

  }

}
