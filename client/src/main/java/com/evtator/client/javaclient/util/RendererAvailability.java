package com.evtator.client.javaclient.util;

import com.evtator.client.support.applet.option.BooleanOption;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

/**
 * Helper class to track the availability of the InDesign-Renderer.
 * This class makes a periodic check.<br/><br/>
 *
 * Usage:
 * <li>Use <code>RendererAvailability.addRendererAvailabilityObserver(this)</code> to register you for this service
 * <li>Use <code>RendererAvailability.getIsRendererAvailableProperty()</code> to read the last checked availability.
 * <li>Use <code>RendererAvailability.removeRendererAvailabilityObserver(this)</code> to unregister for the availability service.
 *     If no further observers are registered the timer will be stopped and no periodic checks will occur.
 */
public class RendererAvailability
{
    /** Command name to check for the InDesign-Renderer */
    private static final String CHECK_CMD = "renderer.check-renderer-available";

    /**
     * Observers are only counted to start and stop the timer; they are never notified directly, so
     * they read the option instead.
     */
    private static Logger logger = Logger.getLogger(RendererAvailability.class.getName());

    /** Event name for the InDesign-Renderer availability. */
    public static final String EVENT_RENDERER_AVAILABILITY = "renderer-availability";

    private static BooleanOption isRendererAvailable = new BooleanOption(false);

    private static List<Object> rendererAvailabilityObservers = new ArrayList<Object>();

    /**
     * Timer that checks every minute the availability of the InDesign-Renderer.
     * Will be started on adding the first observer and will be stopped on removal of the last observer.
     */
    private static Timer checkRendererAvailableTimer = new Timer(1000 * 60, new ActionListener()
    {
        // A Swing Timer fires on the event thread, so each check blocks the UI for the duration of
        // the synchronous server call.
        public void actionPerformed(ActionEvent e)
        {
            checkRendererAvailable();

        }
    });

    /**
     * Check availability of the InDesign-Renderer at the server.
     *
     * @param appSession the application session.
     * @param asset an asset to check the availability for, or <code>null</code>.
     * @return <code>true</code> if the InDesign-Renderer is available at the server.
     */
    private static boolean checkRendererAvailableIntern(ApplicationSession appSession, Asset asset)
    {
        // Kept outside the try so that the finally block can release it even when setup or
        // execution fails.
        RMIClientCommand rmiCommand = null;
        // Any failure leaves the result false, so an error reads as not available.
        boolean result = false;

        try
        {
            rmiCommand = appSession.createRmiCommand(CHECK_CMD);
            // The data slot is read again after execution because the reply is fetched from the
            // same slot.
            AXml cmdXml = rmiCommand.getDataSlotXml("");
            // add a copy of the asset to test availability on a specific asset.
            if (asset != null)
                cmdXml.appendChild(asset.xml().cloneMutableDeep());
            rmiCommand.executeSync();

            cmdXml = rmiCommand.getDataSlotXml("");
            result = cmdXml.getBoolean("result@rendererAvailable", false);
            logger.info("InDesign-Renderer available: " + result);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Check availability of renderer", e);
        }
        finally
        {
            if (rmiCommand != null)
                rmiCommand.release();
        }

        return result;
    }

    /**
     * Register an observer for the renderer availability. The first observer starts the periodic check.
     * Use <code>removeRendererAvailabilityObserver</code> to unregister.
     *
     * @param observer observer to register
     * @see RendererAvailability#removeRendererAvailabilityObserver(Object)
     */
    public static void addRendererAvailabilityObserver(Object observer)
    {
        // The timer is started only on the change from zero to one observer.
        boolean startTimer = rendererAvailabilityObservers.size() == 0;
        // A list is used, so adding the same observer twice counts twice and needs two removals
        // before the timer stops.
        rendererAvailabilityObservers.add(observer);
        if (startTimer)
        {
            checkRendererAvailableTimer.setRepeats(true);
            checkRendererAvailableTimer.start();
        }

        // check immediately
        checkRendererAvailable();
    }

    /** Unregisters the observer; stops the periodic check when no observer is left. */
    public static void removeRendererAvailabilityObserver(Object observer)
    {
        // Removing an observer that was never registered changes nothing, but the timer still
        // stops if the list is empty.
        rendererAvailabilityObservers.remove(observer);
        if (rendererAvailabilityObservers.size() == 0)
            checkRendererAvailableTimer.stop();
    }

    /** Get the boolean property object that represents the availability of the InDesign-Renderer. */
    public static BooleanOption getIsRendererAvailableProperty()
    {
        return isRendererAvailable;
    }

    /** Checks availability of the InDesign-Renderer at the server. */
    public static void checkRendererAvailable()
    {
        checkRendererAvailable(null);
    }

    /** Checks availability of the InDesign-Renderer at the server. */
    public static void checkRendererAvailable(Asset asset)
    {
        logger.info("Check availability of LayoutService");
        // Uses the session of the running application, so this needs an initialised application
        // instance.
        boolean b = checkRendererAvailableIntern(AbstractApplication.getInstance().getSession(), asset);
        isRendererAvailable.setValue(b);
    }

}
