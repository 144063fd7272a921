package com.evtator.client.javaclient.assetdetail;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetEventListenerAdapter;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FloatingDialogImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;

/**
 * Floating window showing information about a single asset.
 */
public class AssetInfoWindow extends AbstractWindow {
    private AssetRef myAssetRef;
    public final static String INFO_WINDOW_KEY = "asset-info-window";
    public final static String INFO_WINDOW_PREFERENCES_KEY = "asset-info-window";
    /**
     * Pixel gap kept between tiled info windows and from the screen edge.
     */
    private static final int ASSET_INFO_WINDOW_GAP = 10;

    protected AssetInfoWindow(String windowKey, AssetRef assetRef) {
        super(windowKey);
        myAssetRef = assetRef;
    }

    @Override
    protected WindowImpl createWindowComponent() {
        return new FloatingDialogImpl(this);
    }

    @Override
    protected void init(Map<String, Object> properties) {
        getMainPane().setBorder(BorderFactory.createMatteBorder(6, 6, 6, 6, Colors.getDockableBackgroundOpaque()));
        setTitle(appSession.getLocalizedString("window-assetinfo-title", myAssetRef.getAsset().getName()));
        AssetSelectionImpl assetSelectionImpl = new AssetSelectionImpl();
        assetSelectionImpl.setSelection(new AssetRef[] { myAssetRef });
        getSelections().put(assetSelectionImpl);
        // The reference returned by register replaces the stored one; later updates to the asset
        // reach the window through the listener registered next.
        myAssetRef = myAssetRef.register(this, true);
        registerService(AssetEventListener.class, new AssetEventListenerAdapter() {
            @Override
            public void assetsChanged(AssetRef[] assetRefs) {
                // Asset changes are passed on as a selection change, so parts bound to the
                // selection refresh.
                getAssetSelection().fireSelectionChanged();
                super.assetsChanged(assetRefs);
            }
        });
    }

    /**
     * Show window for given asset with given elements
     */
    public static void show(ApplicationSession appSession, AssetRef[] assetRefs) {
        for (int i = 0; i < assetRefs.length; i++) {

            List<AssetInfoWindow> existingWindows = WindowRegistry.getWindows(AssetInfoWindow.class);
            // A null registry list stops the whole loop, so the remaining assets get no window.
            if (existingWindows == null) {
                Logger.getLogger(AssetInfoWindow.class.getName()).log(Level.SEVERE, "window-list is null");
                return;
            }

            // if the assetRef window is already there, show this
            boolean isAllreadyThere = false;
            for (AssetInfoWindow aWindow : existingWindows) {
                if (aWindow.getAssetRef().equals(assetRefs[i])) {
                    aWindow.showWindow();
                    isAllreadyThere = true;
                    break;
                }
            }

            // there is no window for the assetRef so lets initialize a new one
            if (!isAllreadyThere) {
                AssetInfoWindow win = new AssetInfoWindow(INFO_WINDOW_KEY, assetRefs[i]);
                win.initWindow();
                win.showWindow();

                // place the window
                win.getWindowComponent().setBounds(determineWindowPosition(win));
            }
        }
    }

    private AssetRef getAssetRef() {
        return myAssetRef;
    }

    /**
     * Determine where to position a newly open asset-info window. If the screen is too small to display here, more
     * windows or windows of big size we try to fold this windows and determine the most left upper place for them.
     *
     * @return Rectangle representing the wanted place
     */
    private static Rectangle determineWindowPosition(AssetInfoWindow thisWindow) {

        List<AssetInfoWindow> existingWindows = WindowRegistry.getWindows(AssetInfoWindow.class);

        Rectangle screenBounds = AbstractUIApplication.getUIInstance().getTotalScreenBounds();
        Rectangle thisWindowsBounds = thisWindow.getWindowComponent().getBounds();
        Rectangle bounds = new Rectangle(
                // go to a small place
                screenBounds.x + ASSET_INFO_WINDOW_GAP, screenBounds.y + 20 + ASSET_INFO_WINDOW_GAP,

                // window size stays the same
                thisWindowsBounds.width, thisWindowsBounds.height);
        Rectangle bounds2 = new Rectangle(bounds);

        // search for a place
        while (intersects(bounds2, existingWindows, thisWindow)) {
            // right
            bounds2.x += bounds2.width + ASSET_INFO_WINDOW_GAP;
            // go 'nextPlace' if necessary
            if (bounds2.x + bounds2.width <= screenBounds.width) {
                continue;
            }

            // down
            bounds2.x = screenBounds.x + ASSET_INFO_WINDOW_GAP;
            // The row step uses the start rectangle's height, which equals bounds2's height
            // because the size never changes.
            bounds2.y += bounds.height + ASSET_INFO_WINDOW_GAP;

            // failure condition: no place available
            if (bounds2.y + bounds2.height > screenBounds.height) {
                bounds2 = null;
                break;
            }
        }

        // if bounds2 is null there seems to be no place on the desktop to place this window
        if (bounds2 != null) {
            bounds = bounds2;
        } else {

            // if bounds2 is null find the upperleftest window
            AssetInfoWindow upperLeftWindow = findUpperLeftWindow(existingWindows);

            // set bounds for this window near the upperleftest one
            bounds = upperLeftWindow.getWindowComponent().getBounds();
            // Cascade offset: 4 gaps, 40 pixels, to the right of and below the top-left window.
            bounds.x += 4 * ASSET_INFO_WINDOW_GAP;
            bounds.y += 4 * ASSET_INFO_WINDOW_GAP;

            // if there exists a place near the upperleftest next to it place it there
            bounds.setLocation(nextPlace(bounds.getLocation(), existingWindows, screenBounds, upperLeftWindow
                    .getWindowComponent().getBounds()));

        }
        return bounds;
    }

    /**
     * Find the upper left window on the desktop from given list of asset info windows and return it
     *
     * @param existingWindows the list containing the asset info windows to look for the upper left window
     *
     * @return the upper left window in the list, null on null-parameter
     */
    private static AssetInfoWindow findUpperLeftWindow(List<AssetInfoWindow> existingWindows) {
        if ((existingWindows == null) || (existingWindows.size() == 0)) {
            return null;
        }
        Point loc;
        AssetInfoWindow theUpperLeftestWindow;
        theUpperLeftestWindow = existingWindows.get(0);
        for (AssetInfoWindow aWindow : existingWindows) {
            loc = aWindow.getWindowComponent().getLocation();
            // A window replaces the current pick only if it is at or above and at or left of it;
            // windows further up but right of it are not chosen.
            if ((loc.x <= theUpperLeftestWindow.getWindowComponent().getX())
                    && (loc.y <= theUpperLeftestWindow.getWindowComponent().getY())) {
                theUpperLeftestWindow = aWindow;
            }
        }
        return theUpperLeftestWindow;
    }

    /**
     * Find a place for the upperleftestWindow given filling all available space. When all the spaces are full we just
     * return the middle of screen..
     *
     * @param p point representing the most upper and most right place of the upperleftestWindow
     * @param existingWindows the list containing the asset info windows
     * @param screenbounds where to fill the space
     * @param windowBounds the bounds of the windows which place we try to find
     *
     * @return the point representing the upper and most left empty space in the desktop
     */
    private static Point nextPlace(Point p, List<AssetInfoWindow> existingWindows, Rectangle screenbounds,
            Rectangle windowBounds) {
        int numberOfLoops = 0;
        if ((existingWindows == null) || (existingWindows.size() == 0)) {
            return null;
        }

        Point p2 = new Point(p);
        // At most 51 steps; each step moves 40 pixels right and down, and the base row or column
        // moves when an edge is passed.
        while (isOccupiedPosition(p2, existingWindows) && (numberOfLoops <= 50)) {

            // go to the right one gap
            p2.x += 4 * ASSET_INFO_WINDOW_GAP;

            // if the windowbounds gets out of screen right break windows to a next row
            if ((p2.x + windowBounds.width) > screenbounds.width) {
                p.x += 4 * ASSET_INFO_WINDOW_GAP;
                p2.x = p.x;
            }

            // go one gap down
            p2.y += 4 * ASSET_INFO_WINDOW_GAP;

            // if the windowbounds get's out of screen break windows to a next row and go to most upper position
            if ((p2.y + windowBounds.height) > screenbounds.height) {
                p.y += 4 * ASSET_INFO_WINDOW_GAP;
                p2.y = p.y;
            }
            numberOfLoops++;
        }

        // if we get here p2 is the upperleftest window and there is no free space left
        // so we return here the middle of the screen
        if (numberOfLoops >= 50) {
            // Once the step limit is reached, the window is centred on the screen; this uses width
            // and height only, so a nonzero screen origin is ignored.
            p2.x = (screenbounds.width - windowBounds.width) / 2;
            p2.y = (screenbounds.height - windowBounds.height) / 2;
        }
        return p2;
    }

    /**
     * Check if given place p is occupied by some window contained in the given list
     *
     * @param p point p to search from
     * @param existingWindows the list of asset info windows to search from
     *
     * @return true if place is occupied, otherwise false
     */
    private static boolean isOccupiedPosition(Point p, List<AssetInfoWindow> existingWindows) {

        Point loc;
        for (AssetInfoWindow aWindow : existingWindows) {
            loc = aWindow.getWindowComponent().getLocation();
            // A point counts as taken when a window's top-left corner is within less than one gap
            // on both axes.
            if ((Math.abs(loc.x - p.x) < ASSET_INFO_WINDOW_GAP) && (Math.abs(loc.y - p.y) < ASSET_INFO_WINDOW_GAP)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if given bounds of a window intersect with some of the assetInfoWindows in the given list.
     *
     * @param bounds represents the dimensions and place of the window to check
     * @param assetInfoWindows the list of asset info windows which we search from
     * @param thisWindow the window whose bounds we want to check, skipped in the search
     *
     * @return true if a window in the list intersects with given bounds
     */
    private static boolean intersects(Rectangle bounds, List<AssetInfoWindow> assetInfoWindows,
            AssetInfoWindow thisWindow) {
        for (AssetInfoWindow window : assetInfoWindows) {
            // The window being placed is already in the registry, so it is skipped to avoid
            // matching itself.
            if (window == thisWindow) {
                continue;
            }
            if (window.getWindowComponent().getBounds().intersects(bounds)) {
                return true;
            }
        }
        return false;
    }
}
