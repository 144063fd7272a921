/*
 * Keeps the layout query window in step with the layout application. It creates the window when
 * the application goes online, closes it when offline or on restart, and re-runs an asset query
 * whenever the current document or its root asset ids change. Hiding is deferred: deactivation
 * starts a one-shot Swing Timer, and its DelayedHider checks whether the application, the window,
 * an owned dialog, a running action or a drag still needs the window before hiding it. On Windows
 * a hidden window is parked off-screen and its old location is remembered; elsewhere it is made
 * invisible. Window work goes through runOnEDT, while checkOnEDT only logs a warning when called
 * off the Event Dispatch Thread.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.assetquery2.AssetQueryComponent;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.events.DocClosingEvent;
import com.evtator.client.javaclient.layout.events.SelectionChangeEvent;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.ActiveActionsRegistry;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetQueryInterface;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowManager;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.util.XMLAssetQueryBase;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Handles operation of the layout query window, especially opening, closing and
 * hiding the window.
 * <p>When the layout application is deactivated a timer is started. If the
 * timer timeout is reached and neither the layout application, the layout query
 * window nor one of its dialogs is active, the window is hidden.
 * <p>On reactivating the layout application the timer is stopped and the layout
 * query window is shown again.
 */
public final class LayoutQueryWindowController implements LayoutListener {
    private static final Logger  logger                          = Logger.getLogger(LayoutQueryWindowController.class.getName());

    private LayoutApplication    layoutApplication;

    /**
     * Timer delays in milliseconds; createLayoutQueryWindow picks the shorter one when
     * isNativePalette is set, which is the Mac case.
     */
    private static int           HIDE_DELAY                      = 200;
    private static int           HIDE_DELAY_MAC                  = 50;

    /**
     * Static, but the constructor resets it to false; while false, setGlobalFloater(false) returns
     * early, so always-on-top is only ever switched on.
     */
    private static boolean       TOGGLE_GLOBAL_FLOATING_PROPERTY = false;
    /**
     * The constructor sets this true on every platform except Windows: true means hide with
     * setVisible(false), false means move the window off-screen and keep it visible.
     */
    private static boolean       REAL_HIDE                       = false;

    private final boolean        isMac                           = AppEnvironment.isMacintosh();
    /** When we use native palette windows on Mac we don't need the delayed hide
     * (since we've got the floating behavior by the system). */
    private final boolean        isNativePalette                 = isMac;

    private ApplicationSession   appSession;

    /**
     * Read through getLayoutQueryWindow, which drops this reference once the window is closing,
     * disposed or has lost its WindowImpl.
     */
    private AbstractWindow       layoutQueryWindow               = null;
    /**
     * Taken from the window when it is created, and used only after getLayoutQueryWindow has
     * returned a non-null window.
     */
    private LayoutQueryService   queryService                    = null;

    /**
     * Set by activation events and cleared when the query window loses focus on Windows or another
     * window is activated; while it is true, DelayedHider does not hide.
     */
    private boolean              isLayoutAppActivated            = false;
    private LayoutDocument       currentDocument                 = null;
    /**
     * Root asset ids of currentDocument that the last query was built from; tempAssetIds is a
     * scratch list that hasDocumentChanged refills on each comparison.
     */
    private ArrayList<Long>      currentAssetIds                 = new ArrayList<Long>();
    private ArrayList<Long>      tempAssetIds                    = new ArrayList<Long>();
    private LayoutQueryWindowListener windowListener;
    private Timer              delayedLayoutWindowHider;
    /**
     * Union of all screen bounds, read when the window is created; used both to test whether the
     * window is on screen and to compute the parking spot.
     */
    private Rectangle            screenBounds;
    /**
     * On-screen location from before the window was parked off-screen; it is non-null only while
     * the window is parked that way.
     */
    private Point                savedQueryWindowLocation        = null;
    /**
     * Set on Windows when the hider found an open dialog; the next setGlobalFloater(true) then
     * re-raises the window.
     */
    private boolean              focusWasLost                    = false;
    /**
     * Mac only: a zero-size, undecorated frame kept off-screen and flashed after a real hide.
     */
    private JFrame               dummyFrame;

    /**
     * Registers as a layout listener and as a window manager listener. A connection change to
     * offline closes the window, and reconnect notifications are ignored.
     */
    public LayoutQueryWindowController(LayoutApplication layoutApplication) {
        this.layoutApplication = layoutApplication;
        this.appSession = layoutApplication.getSession();

        this.layoutApplication.addLayoutListener(this);

        REAL_HIDE = ! AppEnvironment.isWindows();
        TOGGLE_GLOBAL_FLOATING_PROPERTY = false;

        WindowManager.getInstance().addWindowListener(new AppWindowListener());

        AbstractApplication.getInstance().getConnectionObservable().addConnectionListener(new ConnectionListener() {
            public void connectionStateChanged(ApplicationSession appSession, boolean isOnline, boolean isReconnect) {
                if (isReconnect) return;
                if (!isOnline) {
                    closeLayoutQueryWindow();
                }
            }
        });
    }


	/**
	 * Does nothing when offline. Creation runs on the EDT, inline or queued, and is skipped if a
	 * live window exists, so repeated calls never open a second window. The hide timer is
	 * one-shot, so each start schedules a single check. On Mac, showLayoutQueryWindow is not
	 * called here.
	 */
	public void createLayoutQueryWindow() {
	    if (!appSession.isOnline()) return;

		Runnable r = new Runnable() {
			@Override
            public void run() {
				screenBounds = ((AbstractUIApplication) AbstractApplication.getInstance()).getTotalScreenBounds();

				if(getLayoutQueryWindow() == null) {
					AbstractWindow window = LayoutQueryWindow.openLayoutQueryWindow(layoutApplication, false);
					queryService = window.getService(LayoutQueryService.class);
					layoutQueryWindow = window;

					windowListener = new LayoutQueryWindowListener();
					window.getWindowImpl().addWindowListener(windowListener);
					int hideDelay = isNativePalette ? HIDE_DELAY_MAC : HIDE_DELAY;
					delayedLayoutWindowHider = new Timer(hideDelay, new DelayedHider());
					delayedLayoutWindowHider.setRepeats(false);
					if (!isMac) {
						showLayoutQueryWindow();
					}
		            // Queries whatever ids were collected before the window existed; an empty list
		            // just clears the result.
		            executeQuery(currentAssetIds);
		            setGlobalFloater(true);

		            logger.finer("Layout window created");
		            if (isMac) {
		            	dummyFrame = createDummyFrame();
		            	// Parks the frame 10 pixels past the bottom-right corner: bounds
		            	// (0,0,1920,1080) give (1930,1090).
		            	dummyFrame.setLocation(new Point(screenBounds.x+screenBounds.width+10, screenBounds.y + screenBounds.height +10));
		            }
				}
			}
		};
		runOnEDT(r);

		// Queued after the creation Runnable, so even when creation itself was queued from another
		// thread, the window exists when this runs. On Windows, focus loss marks the layout
		// application inactive and starts the hide timer.
		SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                AbstractWindow window = getLayoutQueryWindow();
                if (window != null) {
                    window.getWindowImpl().toFront();
                    if (AppEnvironment.isWindows()) {
                        window.getWindowImpl().addWindowFocusListener(new WindowFocusListener() {
                            @Override
                            public void windowLostFocus(WindowEvent e) {
                                isLayoutAppActivated = false;
                                windowDeactivated(null);
                            }

                            @Override
                            public void windowGainedFocus(WindowEvent e) {}
                        });
                    }
                }
            }
        });
	}

	/**
	 * Set the layout query window as global floater.
	 */
	private void setGlobalFloater(boolean isGlobalFloater) {
	    // Always-on-top helper. It returns early without a live window, and for a false argument
	    // unless TOGGLE_GLOBAL_FLOATING_PROPERTY is set.
	    checkOnEDT();
		AbstractWindow window = getLayoutQueryWindow();
		if (window == null) {
			return;
		}
		if (!isGlobalFloater && !TOGGLE_GLOBAL_FLOATING_PROPERTY) {
		    return;
		}
		WindowImpl windowImpl = window.getWindowImpl();
        if (AppEnvironment.isWindows()) {
            boolean toFront = false;
            // After focusWasLost, always-on-top is switched off and on again, then toFront is
            // called, so a window that fell behind a dialog is raised again; the flag is consumed
            // here.
            if (focusWasLost && isGlobalFloater) {
                toFront = true;
                windowImpl.setAlwaysOnTop(!isGlobalFloater);
                focusWasLost = false;
            }
            windowImpl.setAlwaysOnTop(isGlobalFloater);
            if (toFront) {
                windowImpl.toFront();
            }
        } else {
            windowImpl.setAlwaysOnTop(isGlobalFloater);
        }
	}

	public boolean exists() {
	    return getLayoutQueryWindow() != null;
	}

	/**
	 * While the window is parked off-screen on Windows, this moves it back to its saved location
	 * so stored preferences get an on-screen position; it is skipped on a forced shutdown.
	 */
	public void prepareSavePreferences() {
	    if (!REAL_HIDE && !AppEnvironment.isForceShutdown() && savedQueryWindowLocation != null) {
            AbstractWindow window = getLayoutQueryWindow();
            if (window != null) {
                window.getWindowImpl().setLocation(savedQueryWindowLocation);
            }
            savedQueryWindowLocation = null;
        }
	}

    /**
     * Close the layout palette window.
     */
	private void closeLayoutQueryWindow() {
		// Closes on the EDT; a no-op when no live window exists.
		Runnable r = new Runnable() {
			@Override
            public void run() {
				AbstractWindow window = getLayoutQueryWindow();
				if (window != null) {
					logger.finer("closing layout window");
					window.close();
					// Dropping the reference at once makes getLayoutQueryWindow return null even
					// before the windowClosed event arrives.
					layoutQueryWindow = null;
				}
			}
		};
		runOnEDT(r);
	}

	/**
	 * Called from windowClosed. If the window already counts as closing or disposed,
	 * getLayoutQueryWindow returns null, the listener removal is skipped, and only the references
	 * are cleared.
	 */
	private void layoutQueryWindowClosed() {
	    logger.finer("layoutWindowClosed()");
        AbstractWindow window = getLayoutQueryWindow();
        if (window != null) {
            window.getWindowImpl().removeWindowListener(windowListener);
        }
        layoutQueryWindow = null;
        windowListener = null;
	}

	/**
	 * Makes the window visible and always-on-top, and on Mac requests focus. In parked mode it
	 * then restores the saved location and re-centers the window if it lies off every screen.
	 */
	private void showLayoutQueryWindow() {
	    logger.finer("showLayoutWindow()");
        checkOnEDT();

        if (!appSession.isOnline()) return;

		AbstractWindow window = getLayoutQueryWindow();

        // getLayoutQueryWindow has just cleared any stale reference, so when the field is non-null
        // here, window is too.
        if (this.layoutQueryWindow != null) {
            WindowImpl windowImpl = window.getWindowImpl();
			if (!windowImpl.isVisible()) {
				windowImpl.setVisible(true);
			}
			setGlobalFloater(true);
            if (AppEnvironment.isMacintosh()) {
                windowImpl.requestFocus();
            }

			if (REAL_HIDE) {
			    // otherwise next steps: restore saved position and make sure it's on screen
	           return;
	        }

			// The saved location is used once and cleared, so the next hide records a fresh one.
			if (savedQueryWindowLocation != null) {
			    logger.info("showLayoutQueryWindow: restore saved location");
	            windowImpl.setLocation(savedQueryWindowLocation);
	            savedQueryWindowLocation = null;
            }

			logger.finer("layoutQueryWindow bounds: " + windowImpl.getBounds());
			logger.finer("screenBounds: " + screenBounds);
			// A window that overlaps no part of screenBounds, for example after the screen setup
			// changed, is centered instead of left unreachable.
			if (!windowImpl.getBounds().intersects(screenBounds)) {
				logger.warning("showLayoutQueryWindow: location outside screen-> will center window on screen");
				window.centerWindow();
			}

			logger.finer("Layout window shown");
		}
	}

	/**
	 * Only starts the timer; the actual decision is made later in hideLayoutQueryWindowTry. Before
	 * the window exists the timer is null and nothing happens.
	 */
	private void hideLayoutQueryWindow() {
	    logger.finer("hideLayoutWindow()");
	    checkOnEDT();
		if (delayedLayoutWindowHider != null) {
			delayedLayoutWindowHider.start();
		}
	}

	/**
	 * Ignored for native palettes. Otherwise it cancels a pending hide, and re-shows the window
	 * only in parked mode while the application is active.
	 */
	private void windowActivated() {
	    logger.finer("windowActivated()");
	    if (isNativePalette) return;

	    checkOnEDT();

		if (delayedLayoutWindowHider != null) {
			delayedLayoutWindowHider.stop();
		}
		if (isLayoutAppActivated && ! REAL_HIDE) {
		    showLayoutQueryWindow();
		}
	}


	/**
	 * The event is unused, which is why the Windows focus listener passes null.
	 */
	private void windowDeactivated(WindowEvent e) {
	    logger.finer("windowDeactivated()");
	    if (!isNativePalette) {
	        hideLayoutQueryWindow();
	    }
	}

	/**
	 * Has a side effect: a closing, disposed or implementation-less window is forgotten, so
	 * callers see null and will recreate or skip it.
	 */
	public AbstractWindow getLayoutQueryWindow() {
        if(this.layoutQueryWindow != null && (this.layoutQueryWindow.isClosing() || layoutQueryWindow.isDisposed()
                || this.layoutQueryWindow.getWindowImpl() == null)) {
            this.layoutQueryWindow = null;
        }
		return this.layoutQueryWindow;
	}

	/**
	 * A null or empty list clears the result. Otherwise it builds an XMLAssetQuery with an IN
	 * condition on the asset id, plus one expand key per id when auto-expand is on, and runs it on
	 * the EDT. The window's default state listener is wrapped in QueryStateListener.
	 */
	private void executeQuery(final List<Long> assetIds) {
	    if (!appSession.isOnline()) {
            return;
        }

        final AbstractWindow window = getLayoutQueryWindow();
        if(window == null) {
            return;
        }
        if (assetIds == null || assetIds.isEmpty()) {
            logger.fine("clear query result");
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    queryService.clearQuery();
                }
            };
            runOnEDT(r);
            return;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("execute new query on assets " + assetIds);
        }

        XMLAssetQuery query = new XMLAssetQuery();
        query.setQueryMode(XMLAssetQueryBase.QueryMode.CHECKEDOUT); // existing query always checkout
        // Ids are joined with a comma separator in the generated condition.
        query.addInCondition("evtator:asset.id", assetIds, ',');
        if (layoutApplication.isAutoExpandDocumentAsset()) {
            List<AssetCacheKey> expandKeys = new ArrayList<AssetCacheKey>(assetIds.size());
            for(Long assetId : assetIds) {
                expandKeys.add(new AssetCacheKey(assetId, 0, -2));
            }
            query.addExpandKeys(expandKeys);
        }
        
        Runnable r = new Runnable() {
            @Override
            public void run() {
                queryService.executeQuery(query, new AssetQueryInterface.ExecutionParams(window, new QueryStateListener(window.getDefaultActionStateListener())));
            }
        };
        runOnEDT(r);
	}
	
	/**
	 * Asks for invokeAndWait on the EDT. Only complete states are handled and forwarded to the
	 * delegate; intermediate states are dropped.
	 */
	private final class QueryStateListener implements ActionStateListener {
        private final ActionStateListener delegate;
        
        QueryStateListener(ActionStateListener delegate) {
            this.delegate = delegate;
        }
        @Override
        public boolean invokeAndWait() {
            return true;
        }
        @Override
        public boolean invokeOnEDT() {
            return true;
        }
        @Override
        public void stateChanged(Action action, Action.ActionState newState) {
            // After any completion, if the current document's registered asset belongs to a
            // different application than this layout application, the result is cleared. Documents
            // with asset id -1 or no registered asset are left alone.
            if (newState.isCompleteState()) {
                if (appSession.isOnline()) {
                    DocumentSelection selection = layoutApplication.getCurrentDocumentSelection();
                    if (selection != null && selection.getDocument() != null) {
                        LayoutDocument document = selection.getDocument();
                        long assetId = document.getAssetID();
                        if (assetId != -1) {
                            AssetRef assetRef = appSession.getAssetRegistry().getRegAsset(assetId, -2);
                            if (assetRef != null)
                            if (!layoutApplication.getID().equals(assetRef.getAsset().getActualApplication())) {
                                executeQuery(null);
                            }
                        }
                    }
                }
                
                // Only a successful completion with auto-expand re-applies the document selection,
                // so rows of the fresh result get highlighted.
                if (newState == Action.ActionState.COMPLETED &&
                        layoutApplication.isAutoExpandDocumentAsset()) {
                    updateSelection();
                }
                delegate.stateChanged(action, newState);
            }
        }
	}
	
    /**
     * A null selection clears the document, the ids and the result, but only when a document was
     * set, so repeated nulls cost nothing. Otherwise it pushes the selection into the query
     * service and scrolls the selected rows into view.
     */
    private void updateSelection(final DocumentSelection selection) {
        if (!appSession.isOnline()) {
            return;
        }

        logger.finer("updateSelection(" + selection + ")");
        if(getLayoutQueryWindow() == null) {
            return;
        }
        if (selection == null) { // no document
			if (currentDocument != null) {
				currentDocument = null;
	            currentAssetIds.clear();
	            executeQuery(null);
			}
			return;
		}

        Runnable r = new Runnable() {
            @Override
            public void run() {
                queryService.updateLayoutQuerySelection(selection);
                queryService.scrollSelectedRowsToVisible();
            }
        };
        runOnEDT(r);
    }

    /**
     * Re-reads the application's current selection instead of using a stored one, so it matches
     * the state at query completion.
     */
    private void updateSelection() {
        checkDocumentSelection(layoutApplication.getCurrentDocumentSelection());
    }


    /**
     * If the document or its root ids changed, it runs a new query, with the selection re-applied
     * on completion when auto-expand is on. If not, it only updates the selection.
     */
    private void checkDocumentSelection(DocumentSelection selection) {
        if (!appSession.isOnline()) {
            return;
        }

        if (selection == null) { // no selection at all
			updateSelection(null);
            return;
        }

        LayoutDocument newDocument = selection.getDocument(); // check if document changed
        if (hasDocumentChanged(newDocument)) {
            executeQuery(currentAssetIds);
        } else {
            updateSelection(selection);
        }
    }

    /**
     * Update the current document selection. Get the query result list.
     */
	@Override
    public void layoutDocumentSelectionChanged(SelectionChangeEvent event) {
	    checkDocumentSelection(event.getSelection());
	}

	/**
	 * Check if document assets have changed. If changed, store the document as currentDocument
	 * and also store the collected asset ids.
	 */
    private boolean hasDocumentChanged(LayoutDocument newDocument) {
        boolean hasChanged = false;
		if (currentDocument == null) {
			if (newDocument == null) {
				return false;
			}
			hasChanged = true;
		} else {
			if (newDocument == null) {
				hasChanged = true;
			} else if (!currentDocument.getUid().equals(newDocument.getUid())) {
					hasChanged = true;
			}
		}

		if (hasChanged) {
			currentDocument = newDocument;
            currentAssetIds.clear();
            if (currentDocument != null) {
            	// On a switch to a different document, ids are collected straight into
            	// currentAssetIds.
            	layoutApplication.getRootAssetIdsOfLayoutQuery(newDocument, currentAssetIds);
			}
			return true;
		}

        tempAssetIds.clear();
        layoutApplication.getRootAssetIdsOfLayoutQuery(newDocument, tempAssetIds);
        hasChanged = tempAssetIds.size() != currentAssetIds.size();
        if (!hasChanged) {
            for(int i = 0, n = tempAssetIds.size(); i < n; i++) {
                if (tempAssetIds.get(i).intValue() != currentAssetIds.get(i).intValue()) {
                    hasChanged = true;
                    break;
                }
            }
        }

        currentDocument = newDocument;
        if (!hasChanged) {
            return false;
        }
        
        currentAssetIds.clear();
        currentAssetIds.addAll(tempAssetIds);
        return true;
    }

    /**
     * Document is closing -> clear the query result if it's for the current document.
     */
	@Override
    public void layoutDocumentClosing(DocClosingEvent event) {
        logger.finer("received layoutDocumentCosing event");
		// Runs a query only when the closing document was the current one, and only to clear the
		// result.
		if (layoutDocumentClosingSync(event)) {
		    executeQuery(null);
		}
	}

	private boolean layoutDocumentClosingSync(final DocClosingEvent event) {
	    if (currentDocument == null) {
            // no current document
            return false;
        }
        String uid = event.getDocumentUid();
        // A null uid in the event is treated as matching the current document.
        if (uid != null && !uid.equals(currentDocument.getUid())) {
            return false;
        }
        currentDocument = null;
        currentAssetIds.clear();
        return true;
	}

    /**
     * Layout application goes online or offline -> close the layout query window
     * if the application is offline -> open the layout query window
     * if the application goes online.
     */
	@Override
    public void layoutOnlineStateChanged(boolean isOnline) {
	    logger.finer("layoutOnlineStateChanged(" + isOnline + ")");
		if (isOnline) {
			createLayoutQueryWindow();
		} else {
			closeLayoutQueryWindow();
		}
	}

    /**
     * Nothing to do on quit.
     */
    @Override
    public void layoutApplicationQuit() {
    }

    /**
     * The application was activated / deactivated. If it is activated, show the
     * layout query window. Otherwise hide the window.
     */
	@Override
    public void layoutApplicationActivationChanged(final boolean isActivated) {
	    logger.finer("layoutApplicationActivationChanged(" + isActivated + ")");

		Runnable r = new Runnable() {
			@Override
            public void run() {
                isLayoutAppActivated = isActivated;
                if (isActivated) {
                    if (delayedLayoutWindowHider != null) {
                        delayedLayoutWindowHider.stop();
                    }
                    showLayoutQueryWindow();
                } else {
                    AbstractWindow window = getLayoutQueryWindow();
                    if (window != null && window.getWindowImpl().isVisible()) {
                        hideLayoutQueryWindow();
                    }
                }
			}
		};
		runOnEDT(r);
	}

    @Override
    public void layoutApplicationRestarted() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                closeLayoutQueryWindow();
                if (layoutApplication.isOnline()) {
                    createLayoutQueryWindow();
                }
            }
        };
        runOnEDT(r);
    }

	/**
	 * Forwards the query window's own events. Deiconifying it runs an Action that activates the
	 * layout application, which in turn shows the window.
	 */
	private final class LayoutQueryWindowListener extends WindowAdapter {
        @Override
        public void windowClosed(WindowEvent e) {
            layoutQueryWindowClosed();
        }

        @Override
        public void windowActivated(WindowEvent e) {
            LayoutQueryWindowController.this.windowActivated();
        }

        @Override
        public void windowDeactivated(WindowEvent e) {
            LayoutQueryWindowController.this.windowDeactivated(e);
        }
        
        @Override
        public void windowDeiconified(WindowEvent e) {
            // trigger layout activation
            Action action = new Action(appSession) {
                @Override
                public void execute() throws Throwable {
                    layoutApplication.activateApplication(this, false);
                }
            };
            ActionManager.execute(action);
        }
	}
	
    /**
     * Any other window becoming active marks the layout application as inactive, so a pending hide
     * will go ahead. It does not start the timer itself, and it is ignored for native palettes.
     */
    private class AppWindowListener extends WindowAdapter {
        @Override
        public void windowActivated(WindowEvent e) {
            if (isNativePalette) {
                return;
            }
            AbstractWindow window = getLayoutQueryWindow();
            if (window != null) {
                if (e.getWindow() != window.getWindowComponent()) {
                    logger.fine("Window activated -> layout app not active! ");
                    isLayoutAppActivated = false;
                }
            }
        }
    }

    /**
     * Timer callback; it runs on the EDT because it is a Swing Timer.
     */
    private class DelayedHider implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            hideLayoutQueryWindowTry();
        }
    }


    /**
     * Log a warning if not called from the Event Dispatch Thread.
     */
    private void checkOnEDT() {
        if (!SwingUtilities.isEventDispatchThread()) {
            logger.log(Level.WARNING, "not called from Event Dispatch Thread", new Throwable());
        }
    }

    /**
     * Inline when already on the EDT, so the caller sees the effect at once; otherwise queued, and
     * the caller returns before it runs.
     */
    private void runOnEDT(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

	/**
	 * Checks run in order and the first one that holds keeps the window: application active,
	 * window active or focused (not for native palettes), a visible owned dialog, running actions,
	 * a drag over the window. A dialog on Windows sets focusWasLost and stops; on other platforms,
	 * and for running actions, the timer restarts to try again. A drag stops without a retry.
	 */
	private void hideLayoutQueryWindowTry() {
        AbstractWindow win = getLayoutQueryWindow();
        if (win != null && win.getWindowImpl().isVisible()) {
            if (isLayoutAppActivated) {
                logger.finer("DelayedHider: layout application is activated -> no hide");
                return;
            }
            WindowImpl windowImpl = win.getWindowImpl();
            if (! isNativePalette && (windowImpl.isActive() || windowImpl.isFocused())) {
                logger.finer("DelayedHider: layout query window is active or focused -> no hide active: " + windowImpl.isActive() + ", focused: " + windowImpl.isFocused());
                return;
            }
            Window[] dialogs = windowImpl.getOwnedWindows();
            for (Window dialog : dialogs) {
                if (dialog.isVisible()) {
                    logger.fine("DelayedHider: dialogs open -> no hide");
                    if (AppEnvironment.isWindows()) {
                        focusWasLost = true;
                    } else {
                        hideLayoutQueryWindow();
                    }
                    return;
                }
            }
            ActiveActionsRegistry registry = AbstractApplication.getInstance().getActionsRegistry();
            if (registry != null && registry.getActionsCount(win) > 0) {
                logger.fine("DelayedHider: actions running -> no hide");
                hideLayoutQueryWindow();
                // retry later
                return;
            }
            if (DnDUtil.isDragInProgressOnWindow(layoutQueryWindow.getWindowComponent())) {
                return;
            }

            hideLayoutQueryWindowImmediately();
        } else {
            logger.finer("DelayedHider: no layout query window to hide");
        }
	}

    /**
     * Clears always-on-top first, which has effect only when TOGGLE_GLOBAL_FLOATING_PROPERTY is
     * true. Then it either really hides the window or parks it off-screen.
     */
    private void hideLayoutQueryWindowImmediately() {
        logger.finer("hideLayoutQueryWindowImmediately");
        checkOnEDT();
        AbstractWindow window = getLayoutQueryWindow();
        if (window == null) {
            return;
        }
        setGlobalFloater(false);
        WindowImpl windowImpl = window.getWindowImpl();
        if (REAL_HIDE) {
            windowImpl.setVisible(false);
            if (isMac) {
                // The off-screen dummy frame is shown and hidden at once before focus is handed to
                // the last active main window.
                dummyFrame.setVisible(true);
                dummyFrame.setVisible(false);
                
                // give the focus back to the last active main window, preferably its visible asset query
                AppWindow lastActiveMainWindow = WindowManager.getInstance().getLastActivatedMainWindow();
                if (lastActiveMainWindow != null) {
                    AssetQueryComponent queryComp = null;
                    AbstractWindow abstractWindow = AbstractWindow.cast(lastActiveMainWindow);
                    if (abstractWindow != null) {
                        // Takes the first visible AssetQueryComponent among the components
                        // registered under "asset-query"; if none is found, the main window itself
                        // gets focus.
                        for (DockableComponent component : abstractWindow.getDockableComponentsController().getComponentsByKey("asset-query")) {
                            if (component.getContext().getState().isVisible() && component instanceof AssetQueryComponent) {
                                queryComp = (AssetQueryComponent)component;
                                break;
                            }
                        }
                    }
                    final AssetQueryComponent queryComponent = queryComp;

                    if (queryComponent != null) {
                        // Focus is requested now and again after pending events are processed.
                        queryComponent.getAssetViewer().requestFocusInWindow();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                queryComponent.getAssetViewer().requestFocusInWindow();
                            }
                        });
                    } else {
                        lastActiveMainWindow.getWindowComponent().requestFocus();
                    }
                }
            }
        } else {
            logger.finer("move away window");
            logger.finer("lqw bounds: " + windowImpl.getBounds());
            logger.finer("screen bounds: " + screenBounds);
            // The location is saved only while on screen, so hiding an already parked window
            // doesn't overwrite the good location with the off-screen one.
            if (windowImpl.getBounds().intersects(screenBounds)) {
                savedQueryWindowLocation = windowImpl.getLocation();
            }
            // Same parking spot as the dummy frame: bounds (0,0,1920,1080) move the window to
            // (1930,1090).
            windowImpl.setLocation(new Point(screenBounds.x+screenBounds.width+10, screenBounds.y + screenBounds.height +10));
            logger.finer("New location: " + windowImpl.getLocation());
        }
    }
    
    /**
     * Packed, then sized to 0x0 and left invisible; the caller positions it.
     */
    private JFrame createDummyFrame() {
        JFrame frame = new JFrame();
        frame.setUndecorated(true);
        frame.pack();
        frame.setSize(0, 0);
        frame.setVisible(false);
        return frame;
    }
}
