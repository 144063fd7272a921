/*
 * Shows an asset's pages as a turnable two-page spread with animated page turns. execute pads the
 * asset's page elements into assetPages and hands picList, assetPages and the slice begin to end
 * to a GeneratePrintPreviewPagesAction; issueStateListener reacts when that action completes by
 * opening or refreshing a BrowseIssueWindow. The window turns pages on arrow keys or clicks into
 * either half: browseToLeft or browseToRight sets the Issue's Page flags on the calling thread,
 * then moveLeft or moveRight animates the turn on a new thread by stepping xProp and repainting.
 * When a turn reaches either end of the loaded slice, checkForPageUpdateLeft or
 * checkForPageUpdateRight shifts begin and end by six, marks the Issue as reloading and runs the
 * page action again, and the listener rebuilds the pages around the last spread. The outer action,
 * the window and the Issue share picList, assetPages, begin, end, refreshToLeft and
 * browseIssueWindow through the enclosing instance.
 */
package com.evtator.client.javaclient.actions;

import com.evtator.client.javaclient.uiactions.PrintPreviewBrowseLeftUIAction;
import com.evtator.client.javaclient.uiactions.PrintPreviewBrowseRightUIAction;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.ConnectionListener;
import com.evtator.client.support.application.ConnectionObservable;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.Shadow;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppFrame;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Action whose execute step only validates and pads the pages and starts the first load; the
 * window itself is built later from the completion callback.
 */
public class GeneratePrintPreviewAction extends Action
{

    /**
     * Asset whose structure supplies the pages and whose id is matched against already registered
     * preview windows.
     */
    private Asset asset;
    /**
     * Image cache for the current begin to end slice; a fresh list is created before each load and
     * read by setPages when the pages are rebuilt.
     */
    private List<BufferedImage> picList;
    /**
     * Page elements padded with empty slots so the length is even; addPageNumber and drawPages
     * compare page numbers against this length.
     */
    private AssetElement[] assetPages;
    /**
     * First slot of assetPages requested from the page action; starts at 0, moves in steps of six
     * and is clamped so it never drops below zero.
     */
    private int begin;
    /**
     * End of the requested slice, starting ten above begin; the listener clamps it to
     * assetPages.length only for its log message.
     */
    private int end;
    /**
     * True until a new BrowseIssueWindow is built; tells the listener whether a completed load
     * should open the window or refresh the pages.
     */
    private boolean init;
    /**
     * Direction of the pending reload: true after a forward shift, so the listener calls
     * refreshIssueLeft instead of refreshIssueRight.
     */
    private boolean refreshToLeft;
    /**
     * Window built or reused by getBrowseIssueWindowInstance; the listener refreshes its Issue
     * after each reload.
     */
    private BrowseIssueWindow browseIssueWindow;
    /**
     * Title given to the window when it is built.
     */
    private String windowTitle;

    
    /**
     * init starts true so that the first completed load opens a window rather than refreshing one.
     */
    public GeneratePrintPreviewAction( ApplicationSession appSession, Asset asset, String windowTitle)
    {
        super(appSession);
        this.asset = asset;
        this.windowTitle = windowTitle;
        init = true;
    }

    
    @Override
    protected void execute() throws UserCancelledException, Throwable
    {
        // The target child sequence gives the pages in order; copying it to an array allows index
        // access and the padding below.
        List<AssetElement> tmp = asset.struct().getTargetChildSequenceIter().toList();
        assetPages = tmp.toArray(new AssetElement[tmp.size()]);
        logger.info("Generate Print-Preview: issue with " + assetPages.length + " pages found.");
        // No pages, or a zero width on the first page, ends the action with an error dialog
        // instead of a preview; cancelExecution runs before the dialog is shown.
        if(assetPages.length == 0 || (assetPages.length > 0 && assetPages[0].getWidthMm() == 0))
        {
            logger.info("Exiting Print-Preview because no valid pages were found.");
            cancelExecution();
            DialogFactory.showErrorDialog(appSession.getLocalizedString("browse-print-preview-no-pages-error-title"), appSession.getLocalizedString("browse-print-preview-no-pages-error-message"), browseIssueWindow);
            return;
        }
        // Padding puts one empty slot before the first page and one or two after the last so the
        // total is even and pages pair into spreads: 4 pages give 6 slots (0 and 5 empty), 5 pages
        // give 8 slots (0, 6 and 7 empty).
        AssetElement[] tempArray;
        if(assetPages.length % 2 == 0)
        {
            tempArray = new AssetElement[assetPages.length + 2];
            tempArray[0] = null;
            tempArray[tempArray.length-1] = null;
        }
        else
        {
            tempArray = new AssetElement[assetPages.length + 3];
            tempArray[0] = null;
            tempArray[tempArray.length-1] = null;
            tempArray[tempArray.length-2] = null;
        }
        // Shifts every page up by one slot so that slot 0 stays empty.
        for(int i = 0; i < assetPages.length; i++)
        {
            tempArray[i+1] = assetPages[i];
        }
        assetPages = tempArray;
        picList = new LinkedList<BufferedImage>();
        Progress progress = AbstractUIApplication.getUIInstance().getProgressDialog(null, "Generating Print-Preview", false);
        // The first load covers slots 0 to 10; the reload checks on pages 8 and 9 depend on this
        // ten-wide slice.
        begin = 0;
        end = 10;
        
        GeneratePrintPreviewPagesAction generatePagesAction = new GeneratePrintPreviewPagesAction(appSession, picList, assetPages, begin, end);
        // The page action runs with the progress dialog, and issueStateListener handles its
        // result.
        ActionManager.execute(generatePagesAction, progress, issueStateListener);
    }
    
    
    /**
     * Completion callback shared by the first load and every reload, since all three loads pass it
     * to ActionManager; init and refreshToLeft decide what it rebuilds.
     */
    ActionStateListener issueStateListener = new ActionStateListener()
    {

        // Neither waiting nor event-thread delivery is requested, so stateChanged does not assume
        // it runs on the event thread and checks this itself.
        @Override
        public boolean invokeAndWait()
        {
            return false;
        }

        
        @Override
        public boolean invokeOnEDT()
        {
            return false;
        }

        
        @Override
        public void stateChanged(Action action, ActionState newState)
        {
            // Among the final states only COMPLETED leads to any work here.
            if(newState.isCompleteState())
            {
                if(newState == ActionState.COMPLETED)
                {
                    // Counts the non-null images in picList for the log line only.
                    int count = 0;
                    for(BufferedImage im : picList)
                    {
                        if(im != null)
                        {
                            count++;
                        }
                    }
                    // tempEnd keeps end from exceeding assetPages.length in the log message; end
                    // itself is left unchanged.
                    int tempEnd = end;
                    if(end > assetPages.length)
                    {
                        tempEnd = assetPages.length;
                    }
                    logger.info("Generate Print-Preview: " + count +" pages loaded in cache, page " + begin + " to " + tempEnd + " ("+assetPages.length+" total with blank pages).");
                    // Swing components are touched only on the event thread, so off it the same
                    // steps are queued with invokeLater; both branches run identical steps.
                    if(!SwingUtilities.isEventDispatchThread())
                    {
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            
                            @Override
                            public void run()
                            {
                                // The first load finds or builds the window; later loads rebuild
                                // the Issue pages in the reload's direction and then recompute
                                // which browse directions are allowed.
                                if(init)
                                {
                                    getBrowseIssueWindowInstance();
                                }
                                else
                                {
                                    if(refreshToLeft)
                                    {
                                        browseIssueWindow.issue.refreshIssueLeft();
                                    }
                                    else
                                    {
                                        browseIssueWindow.issue.refreshIssueRight();
                                    }
                                    browseIssueWindow.issue.updateEnabledStateVars();
                                }
                                // Clearing reloading last means browseToLeft and browseToRight
                                // accept turns again only after the pages have been rebuilt.
                                browseIssueWindow.issue.reloading = false;
                            }
                        });
                    }
                    else
                    {
                        if(init)
                        {
                            getBrowseIssueWindowInstance();
                        }
                        else
                        {
                            if(refreshToLeft)
                            {
                                browseIssueWindow.issue.refreshIssueLeft();
                            }
                            else
                            {
                                browseIssueWindow.issue.refreshIssueRight();
                            }
                            browseIssueWindow.issue.updateEnabledStateVars();
                        }
                        browseIssueWindow.issue.reloading = false;
                    }
                }
            }
        }
    };

    
    /**
     * Reuses a registered BrowseIssueWindow whose asset has the same id, making it visible,
     * bringing it to front and focusing it; otherwise builds a window from picList and places its
     * page labels. init is cleared only on the building path, so later loads refresh that window
     * instead of opening another.
     */
    public void getBrowseIssueWindowInstance()
    {
        // Create a new window or bring an old (closed) one into focus:
        for(BrowseIssueWindow window : WindowRegistry.getWindows(BrowseIssueWindow.class))
        {
            if(window.getAsset().getId() == asset.getId())
            {
                window.setVisible(true);
                window.toFront();
                window.requestFocus();
                browseIssueWindow = window;
                return; 
            }
        }
        
        // Create new object:
        browseIssueWindow = new BrowseIssueWindow("print-preview-window", appSession, picList, asset);
        browseIssueWindow.issue.addPageNumberInEDT();
        // From here on, a completed load refreshes the existing window's pages.
        init = false;
    }
  

    /**
     * Frame that hosts the Issue and its two page-number labels, turns pages on arrow keys and
     * mouse clicks, and closes itself when the session reports it is offline.
     */
    public class BrowseIssueWindow extends AppFrame implements KeyListener, MouseListener, ComponentListener
    {

        /**
         * Painting component holding the spread; the listener calls its refresh methods after each
         * reload.
         */
        public Issue issue;
        double factor;
        /**
         * Labels under the left and right page; their text and position are set by addPageNumber.
         */
        public JLabel leftPageLabel;
        public JLabel rightPageLabel;
        private AppFrame window;
        /**
         * Browse permissions recomputed by updateEnabledStateVars; "left" means pages moving
         * leftwards, toward higher page numbers, and "right" means back toward lower ones.
         */
        public boolean moveRightPossible;
        public boolean moveLeftPossible;
        /**
         * UI actions whose enabled state is refreshed after the permissions change; both may be
         * null, which updateEnabledStateVars checks.
         */
        public PrintPreviewBrowseLeftUIAction browseLeftUIAction;
        public PrintPreviewBrowseRightUIAction browseRightUIAction;
        private Asset asset;
        /**
         * Kept so cleanupOnClose can unregister the same listener the constructor added.
         */
        private ConnectionObservable connectionObservable;
        private ConnectionObserver connectionObserver;

        
        /**
         * Closes the window once the session goes offline; the reconnect flag is not consulted.
         */
        public class ConnectionObserver implements ConnectionListener
        {
            public void connectionStateChanged( ApplicationSession appSession, boolean isOnline, boolean isReconnect )
            {
                if ( isOnline == false )
                {
                    close();
                }
            }
        };
        
        
        /**
         * Order matters: the Issue must exist before the labels are positioned from its size and
         * before resizeIssue fits it to the frame, and the key, mouse and resize listeners are
         * added only after the frame is shown.
         */
        public BrowseIssueWindow(String key, ApplicationSession appSession, List<BufferedImage> picList, Asset asset)
        {
            super(key, appSession);
            setLayout(new BorderLayout());
            setTitle(windowTitle);
            window = this;
            
            this.asset = asset;
            
            // setPages with firstSet true makes the first two images the visible opening spread
            // and numbers them from begin.
            issue = new Issue(setPages(picList,true), this);
            // The opening spread starts at the first page, so only forward browsing is allowed at
            // first.
            moveRightPossible = false;
            moveLeftPossible = true;
            
            leftPageLabel = new JLabel("");
            // Initial text and bounds are provisional; addPageNumber overwrites both.
            rightPageLabel = new JLabel("1");
            rightPageLabel.setBounds((getWidth() - issue.width) / 4 + issue.width, issue.height, 50, 50);
            add(leftPageLabel);
            add(rightPageLabel);

            JPanel issuePanel = new JPanel();
            // Null layout so the Issue keeps exactly the bounds resizeIssue gives it.
            issuePanel.setLayout(null);
            issue.resizeIssue();
            issuePanel.add(issue);
            add(issuePanel, BorderLayout.CENTER);       
            
            JMenuBar menuBar = initMenu();
            // there is no need to add empty menu bars
            if (menuBar != null )
            {
                setJMenuBar( menuBar );
                menuBar.revalidate();
            }

            setToolBar(initToolBar2());
            // there is no need to add empty toolbars:
            if (getToolbar() != null )
            {
                add(getToolbar(), BorderLayout.NORTH);
            }

            connectionObserver = new ConnectionObserver();
            connectionObservable = getApplication().getConnectionObservable();
            connectionObservable.addConnectionListener(connectionObserver);
            
            fireWinCreated();
            setVisible(true);
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            // The key listener sits on the frame itself, which is why componentResized hands focus
            // back to the frame.
            addKeyListener(this);
            addMouseListener(this);
            addComponentListener(this);
        }
        
        
        /**
         * Undoes the constructor's registrations after the parent cleanup, so the closed frame
         * stops receiving connection, key, mouse and resize callbacks.
         */
        @Override
        protected void cleanupOnClose()
        {
            super.cleanupOnClose();
            if (connectionObservable != null)
            {
                connectionObservable.removeConnectionListener(connectionObserver);
            }
            removeKeyListener(this);
            removeMouseListener(this);
            removeComponentListener(this);
        }


        /**
         * Wraps each cached image in a hidden right-side Page numbered 0. With firstSet, fewer
         * than two images gives null; otherwise pages 0 and 1 become the visible spread and each
         * page is numbered begin plus its index, or -1 when its image is null. Example: begin 0
         * with ten images gives numbers 0 to 9, page 0 on the left and page 1 on the right.
         * Callers passing firstSet false number the pages themselves.
         */
        public Page[] setPages(List<BufferedImage> picList, boolean firstSet)
        {
            Page[] pages = new Page[picList.size()];
            for(int i=0; i < picList.size(); i++)
            {
                pages[i] = new Page(picList.get(i), false, false, 0);
            }
            if(firstSet)
            {
                if(pages.length < 2)
                {
                    logger.warning("Error: only one or less pages could be loaded, exiting!");
                    return null;
                }
                // The -1 and 1 given here are overwritten by the numbering loop below; only the
                // visible and side flags persist.
                pages[0] = new Page(picList.get(0), true, true, -1);
                pages[1] = new Page(picList.get(1), true, false, 1);
                for(int i=0; i < pages.length; i++)
                {
                    if(pages[i].image != null)
                    {
                        pages[i].number = begin + i;
                    }
                    else
                    {
                        pages[i].number = -1;
                    }
                }
            }
            return pages;
        }


        @Override
        public void keyPressed(KeyEvent e)
        {
        }


        /**
         * Ignored while a turn is animating. The left arrow goes back (pages slide to the right)
         * and the right arrow goes forward, matching the click halves in mouseClicked.
         */
        @Override
        public void keyReleased(KeyEvent e)
        {
            if(issue.isMoving())
            {
                return;
            }
            if(e.getKeyCode() == KeyEvent.VK_LEFT)
            {
                checkAndStartBrowseToRight();
            }
            else if(e.getKeyCode() == KeyEvent.VK_RIGHT)
            {
                checkAndStartBrowseToLeft();
            }
        }


        @Override
        public void keyTyped(KeyEvent e)
        {
        }


        @Override
        public void componentHidden(ComponentEvent e)
        {
        }


        @Override
        public void componentMoved(ComponentEvent e)
        {
        }


        /**
         * Rescales the pages to the new frame size, moves the labels to match, and requests focus
         * for the frame so that its key listener keeps receiving arrow keys.
         */
        @Override
        public void componentResized(ComponentEvent e)
        {
            issue.resizeIssue();
            issue.addPageNumberInEDT();
            window.requestFocus();

        }


        @Override
        public void componentShown(ComponentEvent e)
        {
        }


        /**
         * Splits the Issue's bounds, shifted by its top-left margins, into two halves: a click in
         * the left half goes back, one in the right half goes forward. The comparisons are strict,
         * so clicks on the edges or exactly on the centre line do nothing. Example: bounds x 100
         * and width 900 with topLeftX 50 give left 150, centre 600 and right 1050.
         */
        @Override
        public void mouseClicked(MouseEvent e)
        {
            Rectangle rec = issue.getBounds();
            if(issue.isMoving())
            {
                return;
            }
            int left = rec.x + issue.topLeftX;
            int center = rec.x + issue.topLeftX + (rec.width / 2);
            int right = rec.x + issue.topLeftX + rec.width;
            int up = rec.y + issue.topLeftY;
            int down = rec.y + issue.topLeftY + rec.height;
            
            if(e.getX() > left && e.getX() < center && e.getY() > up && e.getY() < down)
            {
                checkAndStartBrowseToRight();
            }
            if(e.getX() > center && e.getX() < right && e.getY() > up && e.getY() < down)
            {
                checkAndStartBrowseToLeft();
            }
        }


        @Override
        public void mouseEntered(MouseEvent e)
        {
        }


        @Override
        public void mouseExited(MouseEvent e)
        {
        }


        @Override
        public void mousePressed(MouseEvent e)
        {
        }


        @Override
        public void mouseReleased(MouseEvent e)
        {
        }


        /**
         * browseToRight sets the Page flags and bi_front on the caller's thread and reports
         * whether a turn may start; only then does moveRight run on a new thread, because its loop
         * sleeps between frames and would otherwise block the caller.
         */
        public void checkAndStartBrowseToRight()
        {
            boolean move = issue.browseToRight();
            if(move)    
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        issue.moveRight();
                    }
                }).start();
            }
           
        }


        /**
         * Forward counterpart: browseToLeft prepares the flags, then moveLeft animates on its own
         * thread.
         */
        public void checkAndStartBrowseToLeft()
        {
            boolean move = issue.browseToLeft();
            if(move)
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        issue.moveLeft();
                    }
                }).start();
            }
        }


        public Asset getAsset()
        {
            return asset;
        }
    }
    
    
    /**
     * JLabel that paints the current spread of Page images with shadows and, during a turn, a page
     * sliding across it. The Page visible flags decide what is shown: two adjacent pages at rest,
     * plus a third while turning. pages_save keeps unscaled copies so that every resize scales
     * from the originals rather than from an already scaled image.
     */
    public class Issue extends JLabel
    {
        /**
         * Image of the page being turned, drawn at a moving x; chosen by browseToLeft or
         * browseToRight.
         */
        private BufferedImage bi_front;
        /**
         * True while an animation thread runs; input handlers and the browse methods refuse new
         * turns while it is set.
         */
        private boolean moving;
        /**
         * Exit flag of the animation loops; reset to false by browseToLeft and browseToRight
         * before each turn.
         */
        private boolean stop;
        /**
         * Direction of the current or last turn, true when moving forward; read by paintComponent
         * and drawPages.
         */
        private boolean toLeft;
        /**
         * True while a reload of picList is pending; blocks new turns until the listener clears
         * it.
         */
        private boolean reloading;
        /**
         * Size of the page images after scaling, taken from pages[1]; all page geometry is derived
         * from it.
         */
        private int imageHeight;
        private int imageWidth;
        /**
         * Left and top margins of the spread inside the component, 50 and 30 pixels.
         */
        private int topLeftX;
        private int topLeftY;
        /**
         * At the start of a turn, the index of the current left page; checkForPageUpdateRight
         * instead stores a page number in it for refreshIssueRight to look up.
         */
        private int lastLeftPage;
        private int time; //time in milliseconds
        /**
         * Component size: two pages plus margins and shadow strips, recomputed by rescaleImages.
         */
        private int width;
        private int height;
        /**
         * Current Page objects, one per cached image; replaced as a whole on every reload.
         */
        public Page[] pages;
        /**
         * Unscaled copies at the same indices as pages; the source for every rescale. The array is
         * sized once, in the constructor.
         */
        public Page[] pages_save;
        /**
         * Turn progress: starts at 0 and falls by xPropFactor on each frame; the turning page
         * moves by imageWidth times xProp.
         */
        private double xProp;
        private double xPropFactor;
        /**
         * Owning window, used for its size, labels and permission flags.
         */
        private BrowseIssueWindow window;

        
        /**
         * Takes pages from setPages; when non-null on the first set, they hold at least two
         * entries. The page size is read from pages[1] only when it has an image, and width and
         * height are recomputed later by resizeIssue.
         */
        public Issue(Page[] pages, BrowseIssueWindow window)
        {
            this.pages = pages;
            this.pages_save = new Page[pages.length];
            this.window = window;
            moving = false;
            reloading = false;
            stop = false;
            topLeftX = 50;
            topLeftY = 30;
            time = 70;
            
            // A step of 0.21 per 70 ms frame sets the speed of a turn.
            xPropFactor = 0.21; 
            
            if(pages.length != 0)
            {
                if(pages[1].image != null)
                {
                    imageWidth = pages[1].image.getWidth();
                    imageHeight = pages[1].image.getHeight();  
                }
            }
            width = imageWidth * 2;
            height = imageHeight;
            // Must run before resizeIssue, which reads pages_save[1] and scales every page from
            // pages_save.
            backupPages(pages);
        }
        
        
        /**
         * Fits the spread to the frame: each page gets half the frame width minus 50, its height
         * follows the aspect ratio of pages_save[1], and the width drops in steps of 10 until the
         * total height including margin and shadows fits 120 pixels under the frame height.
         * Example: a 1000-wide frame and a 600x800 original give 450x600; if the shadow strips
         * were 10 pixels tall the total is 670, which fits any frame at least 790 tall.
         */
        public void resizeIssue()
        {
            //Compute max width and height:
            int origX = pages_save[1].image.getWidth();
            int origY = pages_save[1].image.getHeight();
            double xyFactor = (double) origX / origY;
            int newWidth = (window.getWidth() / 2) - 50;
            int newHeight = (int) (newWidth / xyFactor);
            int computedNewHeight = recomputeNewHeight(newHeight);
            while(computedNewHeight > window.getHeight() - 120)
            {
                newWidth = newWidth - 10;
                newHeight = (int) (newWidth / xyFactor);
                computedNewHeight = recomputeNewHeight(newHeight);
            }
            
            // When the fitted size is at least the original in both directions, -1 makes
            // rescaleImages copy at original size, so pages are never enlarged.
            if (newWidth >= origX && newHeight >= origY)
            {
                rescaleImages(-1,-1, window.getWidth(), window.getHeight());
            }
            else
            {
                rescaleImages(newWidth,newHeight, window.getWidth(), window.getHeight());
            }
            // rescaleImages has just updated width and height, so the bounds use the new size; x
            // is a quarter of the frame's spare width.
            setBounds((window.getWidth() - width) / 4, 0, width, height);
            repaintInEDT();
        }
        
        
        /**
         * Repaints at once on the event thread and otherwise queues the repaint, so the animation
         * threads can call it.
         */
        private void repaintInEDT()
        {
            if (SwingUtilities.isEventDispatchThread())
            {
                repaint();
            }
            else
            {
                try
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            repaint();
                        }
                    });
                }
                catch (Exception e)
                {
                    DetailedException detEx = new DetailedException("Error","Error computing page movement!" ,e);
                    ExceptionDialog.showDialog(window, detEx, null, logger);
                }
            }
        }


        /**
         * Same total as the height formula in rescaleImages, letting resizeIssue test a candidate
         * size before scaling anything.
         */
        private int recomputeNewHeight(int newHeight)
        {
            return newHeight + topLeftY + (Shadow.getShButtom().getHeight(null)*2) + (Shadow.getShTop().getHeight(null)*2);
        }
    
        
        /**
         * Copies each page that has an image into pages_save at the same index, drawing it into a
         * new 3-byte BGR image so later scaling of pages never touches the copy; slots whose image
         * is null keep whatever pages_save already held.
         */
        public void backupPages(Page[] pages)
        {
            for(int i = 0; i < pages.length; i++)
            {
                if(pages[i].image != null)
                {
                    BufferedImage tIm = new BufferedImage(pages[i].image.getWidth(), pages[i].image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
                    tIm.createGraphics().drawImage(pages[i].image, 0, 0, null);
                    pages_save[i] = new Page(tIm,pages[i].visible,pages[i].onLeftSide,pages[i].number);    
                }
            }
        }


        public boolean isMoving()
        {
            return moving;
        }

        
        /**
         * Off the event thread it blocks in invokeAndWait until the labels are set, so an
         * animation thread continues only once the labels match the new spread; any failure is
         * shown in an exception dialog.
         */
        public void addPageNumberInEDT()
        {
            try
            {
                if(!SwingUtilities.isEventDispatchThread())
                {
                    SwingUtilities.invokeAndWait(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            addPageNumber();
                        }
                    });
                }
                else
                {
                    addPageNumber();
                }
                
            }
            catch (Exception e)
            {
                DetailedException detEx = new DetailedException("Error","Error setting page number. " ,e);
                ExceptionDialog.showDialog(browseIssueWindow, detEx, null, logger);
            }
        }
        
        
        /**
         * The labels come from the first visible page and the page after it. The right label is
         * blank once its number reaches the last slot of assetPages, and the left label is blank
         * for number 0, so the opening spread 0 and 1 shows only "1". Both labels sit 20 pixels
         * below the component height, the left one topLeftX in from the component's x and the
         * right one topLeftX/2 inside its far edge.
         */
        public void addPageNumber()
        {
            int left = -1;
            int right = -1;
            for(int i = 0; i < pages.length; i++)
            {
                if (pages[i].visible)
                {
                    left = pages[i].number;
                    if(i + 1 < pages.length)
                    {
                        right = pages[i+1].number;
                    }
                    break;
                }
            }
            
            if(right < assetPages.length - 1)
            {
                window.rightPageLabel.setText(String.valueOf(right));
            }
            else
            {
                window.rightPageLabel.setText("");
            }
            window.rightPageLabel.setBounds((window.getWidth() - width) / 4 + width - topLeftX/2, height + 20, 50, 50);
            
            if (left == 0)
            {
                window.leftPageLabel.setText("");
            }
            else
            {
                window.leftPageLabel.setText(String.valueOf(left));
            }
            window.leftPageLabel.setBounds((window.getWidth() - width) / 4 + topLeftX , height + 20, 50, 50);
        }


        /**
         * Animates a backward turn on a worker thread: each frame lowers xProp, repaints and
         * sleeps until the turning page has moved past the left edge. The old spread is then
         * hidden, the page before it becomes the right page beside the left page browseToRight
         * already showed, the labels update, and a reload is attempted before the enabled states
         * are recomputed.
         */
        public void moveRight()
        {
            moving = true;

            // move image bei bi_front to right
            xProp = 0;
            
            while (!stop)
            {
                try
                {           
                    // The loop ends when topLeftX + 2*(imageWidth + (int)(imageWidth*xProp)) falls
                    // below -imageWidth; with imageWidth 400 and topLeftX 50 that happens at xProp
                    // -1.68 (50 + 2*(400-672) = -494), after eight frames or about 560 ms.
                    if (topLeftX + ((imageWidth + (int) (imageWidth * xProp  )))*2 >= imageWidth * (-1))
                    {
                        xProp = xProp - xPropFactor;
                        repaintInEDT();
                        Thread.sleep(time);
                    }
                    else
                    {
                        stop = true;

                        // lastLeftPage was set by browseToRight to the old left index, so
                        // lastLeftPage-2 and lastLeftPage-1 now form the spread.
                        pages[lastLeftPage].visible = false;
                        pages[lastLeftPage + 1].visible = false;
                        pages[lastLeftPage -1].visible = true;
                        pages[lastLeftPage -1].onLeftSide = false;
                       
                        addPageNumberInEDT();
                        // When a reload starts, the listener recomputes the enabled states after
                        // refreshing, so it is skipped here.
                        if(!checkForPageUpdateRight())
                        {
                            updateEnabledStateVars();
                        }
                        repaintInEDT();

                        // moving is cleared only after the page flags and labels are final, so
                        // input stays blocked for the whole turn.
                        moving = false;
                    }
                }
                catch (Exception e)
                {
                    DetailedException detEx = new DetailedException("Error","Error computing left page movement!" ,e);
                    ExceptionDialog.showDialog(window, detEx, null, logger);
                    return;
                }
            }
        }


        /**
         * Forward counterpart of moveRight with the same frame loop and end test; when it
         * finishes, it hides the old spread and makes lastLeftPage+2 the left page next to
         * lastLeftPage+3, which browseToLeft already showed on the right.
         */
        public void moveLeft()
        {
            moving = true;
            
            xProp = 0;
            
            while (!stop)
            {
                try
                {           
                    if (topLeftX + ((imageWidth + (int) (imageWidth * xProp  )))*2 >= imageWidth * (-1))
                    {
                        xProp = xProp - xPropFactor;
                        repaintInEDT();
                        Thread.sleep(time);
                    }
                    else
                    {
                        stop = true;

                        pages[lastLeftPage].visible = false;
                        pages[lastLeftPage + 1].visible = false;
                        pages[lastLeftPage + 2].visible = true;
                        pages[lastLeftPage + 2].onLeftSide = true;


                        addPageNumberInEDT();
                        if(!checkForPageUpdateLeft())
                        {
                            updateEnabledStateVars();
                        }
                        repaintInEDT();
        
                        moving = false;
                    }
                }
                catch (Exception e)
                {
                    DetailedException detEx = new DetailedException("Error","Error computing right page movement!" ,e);
                    ExceptionDialog.showDialog(window, detEx, null, logger);
                    return;
                }
            }
        }
        
        
        /**
         * Recomputes the window's two permissions and then asks the UI actions, on the event
         * thread, to refresh their enabled state. Forward is allowed unless the last cached page
         * is visible or a visible page is followed by one numbered -1, the same test browseToLeft
         * uses; backward is refused only when pages 0 and 1 are both shown and page 0 has number
         * 0.
         */
        private void updateEnabledStateVars()
        {
            if(!pages[pages.length -1].visible)
            {
                window.moveLeftPossible = true;
                for(int i = pages.length - 2; i >= 0; i--)
                {
                    if(pages[i].visible)
                    {
                        if(pages[i + 1].number == -1)
                        {
                            window.moveLeftPossible = false;
                            break;
                        }
                    }
                }
            }
            else
            {
                window.moveLeftPossible = false;
            }
            
            
            if(window.issue.pages[0].visible && window.issue.pages[1].visible)
            {
                if(window.issue.pages[0].number == 0)
                {
                    window.moveRightPossible = false;
                }
                else
                {
                    window.moveRightPossible = true;
                }
            }
            else
            {
                window.moveRightPossible = true;
            }
            
            if(SwingUtilities.isEventDispatchThread())
            {
                if(window.browseLeftUIAction != null)
                {
                    window.browseLeftUIAction.updateEnabledState();
                }
                if(window.browseRightUIAction != null)
                {
                    window.browseRightUIAction.updateEnabledState();    
                }
            }
            else
            {
                SwingUtilities.invokeLater(new Runnable(){
                    
                    @Override
                    public void run()
                    {
                        if(window.browseLeftUIAction != null)
                        {
                            window.browseLeftUIAction.updateEnabledState();
                        }
                        if(window.browseRightUIAction != null)
                        {
                            window.browseRightUIAction.updateEnabledState();    
                        }
                    }
                });
            }
        }

        
        /**
         * Called after a forward turn: when the spread sits on indices 8 and 9, the end of a
         * ten-image slice, and page 9 is not the second-to-last slot of assetPages, the slice
         * moves forward by six and a new load starts; it then returns true so the caller leaves
         * the enabled states to the listener. Example: begin 0 and end 10 become 6 and 16, and the
         * old pages 8 and 9 land at indices 2 and 3, which refreshIssueLeft shows.
         */
        public boolean checkForPageUpdateLeft()
        {
            // Indices 8 and 9 require at least ten cached pages.
            if(pages[8].visible && pages[9].visible)
            {
                if(pages[9].number != assetPages.length - 2)
                {
                    // The page action fills a new list, so the Page objects still being painted
                    // keep their images until the refresh.
                    picList = new LinkedList<BufferedImage>();
                    begin = begin + 6;
                    end = end + 6;
                    refreshToLeft = true;
                    // Set before the load starts so no turn can begin while the pages are about to
                    // be replaced.
                    reloading = true;
                    Progress progress = AbstractUIApplication.getUIInstance().getProgressDialog(null, "Generate Print-Preview", false);
                    GeneratePrintPreviewPagesAction generatePagesAction = new GeneratePrintPreviewPagesAction(appSession, picList, assetPages, begin, end);
                    ActionManager.execute(generatePagesAction, progress, issueStateListener);
                    return true;
                }
            }
            return false;
        }
        

        /**
         * Called after a backward turn: when the spread is back at indices 0 and 1 and page 0 is
         * not number 0, the slice moves back by six, or to start at 0 with its end lowered by the
         * same amount when fewer than six remain, and a new load starts. Example: begin 6 and end
         * 16 become 0 and 10; begin 4 and end 14 also become 0 and 10.
         */
        public boolean checkForPageUpdateRight()
        {
            if(pages[0].visible && pages[1].visible)
            {
                if(pages[0].number != 0)
                {
                    picList = new LinkedList<BufferedImage>();
                    if((begin - 6) >= 0)
                    {
                        begin = begin - 6;
                        end = end - 6;
                    }
                    else
                    {
                        end = end - begin;
                        begin = 0;
                    }
                    // Stores the left page's number, not its index, so refreshIssueRight can find
                    // it in the reloaded slice.
                    lastLeftPage = pages[0].number;
                    refreshToLeft = false;
                    reloading = true;
                    Progress progress = AbstractUIApplication.getUIInstance().getProgressDialog(null, "Generate Print-Preview", false);
                    GeneratePrintPreviewPagesAction generatePagesAction = new GeneratePrintPreviewPagesAction(appSession, picList, assetPages, begin, end);
                    ActionManager.execute(generatePagesAction, progress, issueStateListener);
                    return true;
                }
            }
            return false;
        }


        /**
         * Rebuilds pages from the new picList after a forward reload, shows indices 2 and 3 as the
         * spread, and renumbers each page as begin plus its index, or -1 for a null image. Backup
         * comes before resizeIssue because the rescale reads pages_save.
         */
        public void refreshIssueLeft()
        {
            pages = window.setPages(picList,false);
            if(pages[0].number != -1)
            {
                pages[2].visible = true;
                pages[2].onLeftSide = true;
                pages[3].visible = true;
                pages[3].onLeftSide = false;
            }
            backupPages(pages);
            resizeIssue();
            for(int i=0; i < pages.length; i++)
            {
                if(pages[i].image != null)
                {
                    pages[i].number = begin + i;
                }
                else
                {
                    pages[i].number = -1;
                }
            }
            addPageNumberInEDT();
            repaintInEDT();
        }
        
        
        /**
         * Same rebuild after a backward reload; the spread is found by matching the stored
         * lastLeftPage number, so renumbering must come before the search. Example: with begin 0,
         * a stored number 6 puts indices 6 and 7 on screen.
         */
        public void refreshIssueRight()
        {
            pages = window.setPages(picList,false);
            backupPages(pages);
            resizeIssue();
            for(int i=0; i < pages.length; i++)
            {
                if(pages[i].image != null)
                {
                    pages[i].number = begin + i;
                }
                else
                {
                    pages[i].number = -1;
                }
            }
            for(int i = 0; i < pages.length; i++)
            {
                if(pages[i].number == lastLeftPage)
                {
                    pages[i].visible = true;
                    pages[i].onLeftSide = true;
                    pages[i+1].visible = true;
                    pages[i+1].onLeftSide = false;
                }
            }
            addPageNumberInEDT();
            repaintInEDT();
        }
        

        /**
         * At rest, drawPages paints the spread without a clip. During a turn, the pages under the
         * turning page are clipped to a rectangle whose moving edge follows xProp, then bi_front
         * and its side shadows are drawn at topX; the clip set inside drawPages is still active
         * for these.
         */
        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            
            int leftX, rightX, bottomY, topY;
            // xProp is negative during a turn, so leftX moves right and rightX moves left by half
            // the turning page's offset.
            leftX = topLeftX - (int) (imageWidth * (xProp / 2));
            rightX = topLeftX + (imageWidth* 2) + (int) (imageWidth * (xProp / 2));
            
            Polygon clipPol;
            if(moving) 
            {
                int topX;
                if (toLeft)
                {
                    // Forward: the turning page starts just right of the spread and slides left;
                    // with imageWidth 400 and topLeftX 50 it is at 850 when xProp is 0 and at 450,
                    // the right page's slot, when xProp is -1.0.
                    topX = topLeftX + (imageWidth * 2) + (int) (imageWidth * xProp);
                }
                else
                {
                    // Backward: the page starts one page width left of the spread and slides
                    // right; with the same numbers it is at -350 when xProp is 0 and at 50, the
                    // left page's slot, when xProp is -1.0.
                    topX = topLeftX - imageWidth - (int) (imageWidth * xProp);
                }
                
                topY = topLeftY - Shadow.getShTop().getHeight(null);
                bottomY = topLeftY + imageHeight + Shadow.getShButtom().getHeight(null);
                clipPol  = null;
                
                // The clip keeps the fixed outer edge of the spread and the moving edge: the right
                // edge rightX for a forward turn, the left edge leftX for a backward one; shadow
                // heights are included vertically.
                if(toLeft)
                {
                    clipPol = new Polygon(new int[] {topLeftX, rightX, rightX, topLeftX},
                            new int[] {topY, topY, bottomY, bottomY}, 4);
                }
                else
                {
                    clipPol = new Polygon(new int[] {leftX, topLeftX + imageWidth*2, topLeftX + imageWidth*2, leftX},
                            new int[] {topY, topY, bottomY, bottomY}, 4);
                }
                
                drawPages(clipPol,g2, topX);
                g2.drawImage(bi_front, topX, topLeftY, null);
                
                if(toLeft)
                {
                    g2.drawImage(Shadow.getShCenterLeft(), rightX - (int)(imageWidth * Shadow.getCenterShadowLeftFactor()), topLeftY, (int)(imageWidth*Shadow.getCenterShadowLeftFactor()), imageHeight, null);
                    g2.drawImage(Shadow.getShLeft(), topX - Shadow.getShLeft().getWidth(null), topLeftY +1, Shadow.getShLeft().getWidth(null), imageHeight - 2, null);
                }
                else
                {
                    g2.drawImage(Shadow.getShCenterRight(), leftX, topLeftY,(int)(imageWidth*Shadow.getCenterShadowRightFactor()), imageHeight, null);
                    g2.drawImage(Shadow.getShRight(), topX + imageWidth, topLeftY, Shadow.getShRight().getWidth(null), imageHeight, null);
                }
            }
            else
            {
                //draw front page
                drawPages(null, g2, -1);
            }
        }


        /**
         * Paints the outer shadow frame, the pages, then the centre shadows. leftPage is off while
         * page number 0 is the visible first page, and rightPage is off once the page numbered
         * assetPages.length-1 is visible, so the frame covers only the sides actually shown.
         */
        private void drawPages(Polygon clipPol, Graphics2D g2, int movingPageX)
        {
            boolean rightPage = true;
            boolean leftPage = true;
            //first only one page:
            if(pages[0].number == 0 && pages[0].visible)
            {
                leftPage = false;
            }
            for(int i = pages.length - 1; i >= 0; i--)
            {
                if(pages[i].number != -1 && pages[i].number == assetPages.length -1)
                {
                    if(pages[i].visible)
                    {
                        rightPage = false;
                        break;
                    }
                }
            }

            // With both sides off no outer frame is drawn.
            if(rightPage && leftPage)
            {
                drawShadows(g2, topLeftX, topLeftY, imageWidth * 2, imageHeight);
            }
            else if(rightPage && !leftPage)
            {
                drawShadows(g2, topLeftX + imageWidth, topLeftY, imageWidth, imageHeight);
            }
            else if(!rightPage && leftPage)
            {
                drawShadows(g2, topLeftX, topLeftY, imageWidth, imageHeight);      
            }
            
            // Before the clip is set, one page is drawn in full: scanning from the end for a
            // forward turn and from the start otherwise finds the page newly shown by browseToLeft
            // or browseToRight. A visible page without an image ends the scan, and yetDrawn keeps
            // the drawn page from being painted twice.
            int yetDrawn = -1;
            if(toLeft)
            {
                for(int i = pages.length-1; i >= 0; i--)
                {
                    if(pages[i].visible && pages[i].image != null)
                    {
                        yetDrawn = i;
                        if(pages[i].onLeftSide)
                        {
                            g2.drawImage(pages[i].image, topLeftX , topLeftY, null);
                            break;
                        }
                        else
                        {
                            g2.drawImage(pages[i].image, topLeftX + imageWidth, topLeftY, null);
                            break;
                        }
                    }
                    else if(pages[i].visible)
                    {
                        break;
                    }
                }
            }
            else
            {
                for(int i = 0; i < pages.length; i++)
                {
                    if(pages[i].visible && pages[i].image != null)
                    {
                        yetDrawn = i;
                        if(pages[i].onLeftSide)
                        {
                            g2.drawImage(pages[i].image, topLeftX , topLeftY, null);
                            break;
                        }
                        else
                        {
                            g2.drawImage(pages[i].image, topLeftX + imageWidth, topLeftY, null);
                            break;
                        }
                    }
                    else if(pages[i].visible)
                    {
                        break;
                    }
                }
            }
            
            // With a null clip (at rest) the other pages are drawn in full; during a turn they are
            // cut to the polygon.
            g2.setClip(clipPol);
            for(int i = 0; i < pages.length; i++)
            {
                if(pages[i].visible && pages[i].image != null)
                {
                    if(yetDrawn != i)
                    {
                        if(pages[i].onLeftSide)
                        {
                            g2.drawImage(pages[i].image, topLeftX , topLeftY, null);
                        }
                        else
                        {
                            g2.drawImage(pages[i].image, topLeftX + imageWidth, topLeftY, null);
                        }
                    }
                }
            }
            
            
            int lastVisibleIndex = 0;
            for(int i = pages.length - 1; i >= 0; i--)
            {
                if(pages[i].visible)
                {
                    lastVisibleIndex = i;
                    break;
                }
            }
            // A one-pixel-wide image at the first or last visible position gets one centre edge
            // shadow instead of the double centre shadow; while turning, the first-page case
            // applies only going forward and the last-page case only going backward.
            if(( (pages[0].visible && pages[0].image.getWidth() == 1) && (!isMoving() || toLeft)) || ((pages[lastVisibleIndex].visible && pages[lastVisibleIndex].image.getWidth() == 1) && (!isMoving() || !toLeft)))
            {
                if(pages[0].visible && pages[0].image.getWidth() == 1)
                {
                    g2.drawImage(Shadow.getShCenterRight(), topLeftX + imageWidth, topLeftY,(int)(imageWidth * Shadow.getCenterShadowRightFactor()), imageHeight, null);
                }
                else if(pages[lastVisibleIndex].visible && pages[lastVisibleIndex].image.getWidth() == 1)
                {
                    g2.drawImage(Shadow.getShCenterLeft(), topLeftX + imageWidth - (int) (imageWidth * Shadow.getCenterShadowLeftFactor()), topLeftY, (int) (imageWidth * Shadow.getCenterShadowLeftFactor()), imageHeight, null);
                }
            }
            else
            {
                Shadow.drawDoublePageCenterShadows(g2,topLeftY,imageWidth * 2, imageHeight, topLeftX + imageWidth);
            }

            // During a backward turn over a one-pixel first page, top and bottom strips and corner
            // pieces are stretched from the turning page's x to the spine so the sliding page
            // keeps a frame.
            if (pages[0].visible && pages[0].image.getWidth() == 1)
            {
                if(movingPageX != -1 && movingPageX < topLeftX + imageWidth)
                {
                    g2.drawImage(Shadow.getShTop(), movingPageX + 1, topLeftY - Shadow.getShTop().getHeight(null),topLeftX + imageWidth - (movingPageX + 1) - 2 , Shadow.getShTop().getHeight(null), null);
                    g2.drawImage(Shadow.getShButtom(), movingPageX + 1, topLeftY + imageHeight, topLeftX + imageWidth - (movingPageX + 1) - 2 , Shadow.getShButtom().getHeight(null), null);

                    g2.drawImage(Shadow.getShButtomRight(), topLeftX + imageWidth - 2, topLeftY + imageHeight - 1, null);
                    g2.drawImage(Shadow.getShButtomLeft(), movingPageX - Shadow.getShButtomLeft().getWidth(null) + 1 , topLeftY + imageHeight - 1, null);
                    g2.drawImage(Shadow.getShTopRight(), topLeftX + imageWidth - 2, topLeftY - Shadow.getShTopRight().getHeight(null) + 1, null);
                    g2.drawImage(Shadow.getShTopLeft(), movingPageX - Shadow.getShButtomLeft().getWidth(null) + 1, topLeftY - Shadow.getShTopRight().getHeight(null) + 1, null);
                }
            }
            else if(pages[lastVisibleIndex].visible && pages[lastVisibleIndex].image.getWidth() == 1)
            {
                // For a last visible one-pixel page, the strips cover the right half while going
                // forward and, going backward, only the part of the turning page right of the
                // spine.
                if(toLeft && isMoving())
                {
                    g2.drawImage(Shadow.getShTop(), topLeftX + imageWidth, topLeftY - Shadow.getShTop().getHeight(null), imageWidth, Shadow.getShTop().getHeight(null), null);
                    g2.drawImage(Shadow.getShButtom(), topLeftX + imageWidth, topLeftY + imageHeight, imageWidth, Shadow.getShButtom().getHeight(null), null);
                }
                if(!toLeft && isMoving())
                {
                    if(movingPageX + imageWidth > topLeftX + imageWidth)
                    {
                        g2.drawImage(Shadow.getShTop(), topLeftX + imageWidth - 1, topLeftY - Shadow.getShTop().getHeight(null),(movingPageX + imageWidth) - (topLeftX + imageWidth), Shadow.getShTop().getHeight(null), null);
                        g2.drawImage(Shadow.getShButtom(), topLeftX + imageWidth - 1, topLeftY + imageHeight, (movingPageX + imageWidth) - (topLeftX + imageWidth), Shadow.getShButtom().getHeight(null), null);    
                    }
                }
            }
        }


        /**
         * Prepares a forward turn and reports whether it may start: refused while moving or
         * reloading, when the last cached page is visible, or when a visible page is followed by
         * one numbered -1. Otherwise, for the first visible index i, page i+3 is shown on the
         * right behind the turn, page i+2 becomes the turning image, lastLeftPage becomes i and
         * toLeft is set; moveLeft completes the flags.
         */
        public boolean browseToLeft()
        {
            if(!moving && !reloading)
            {
                if(!pages[pages.length -1].visible)
                {
                    for(int i = pages.length - 2; i >= 0; i--)
                    {
                        if(pages[i].visible)
                        {
                            if(pages[i + 1].number == -1)
                            {
                                return false;
                            }
                        }
                    }
                }
                else
                {
                    return false;
                }
                
                // The previous turn left stop true; without this reset the animation loop would
                // exit at once.
                stop = false;
                for(int i = 0; i < pages.length; i++)
                {
                    if(pages[i].visible)
                    {
                        if(i + 3 < pages.length)
                        {
                            pages[i + 3].visible = true;
                            pages[i + 3].onLeftSide = false;
                        }
                        if(i + 2 < pages.length)
                        {
                            bi_front = pages[i + 2].image;
                        }
                        lastLeftPage = i;
                        break;
                    }
                }
                toLeft = true;
                return true;
            }
            else
            {
                return false;
            }
        }


        /**
         * Prepares a backward turn: refused while moving or reloading, on the opening spread
         * (pages 0 and 1 shown, page 0 numbered 0), and with a logged warning whenever page 0 is
         * visible in any other case. For the first visible index i from 2 up, page i-2 is shown on
         * the left behind the turn, page i-1 turns, lastLeftPage becomes i and toLeft is cleared.
         */
        public boolean browseToRight()
        {
            if(!moving && !reloading)
            {
                if(pages[0].visible && pages[1].visible)
                {
                    if(pages[0].number == 0)
                    {
                        return false;
                    }
                }
                if(pages[0].visible)
                {
                    logger.warning("Invalid state found, please retry browsing.");
                    return false;
                }
                
                stop = false;
                for(int i = 2; i < pages.length; i++)
                {
                    if(pages[i].visible)
                    {
                        pages[i - 2].visible = true;
                        pages[i - 2].onLeftSide = true;
                        bi_front = pages[(i - 1)].image;
                        lastLeftPage = i;
                        break;
                    }
                }
                toLeft = false;
                return true;
            }
            else
            {
                return false;
            }
        }
        
        
        /**
         * Frames a rectangle with eight shadow images: strips along the bottom, sides and top,
         * stretched and inset by one pixel at each end, plus corner pieces that overlap the
         * rectangle by one pixel.
         */
        private void drawShadows(Graphics2D g2, int shadowX, int shadowY, int width, int height)
        {
            g2.drawImage(Shadow.getShButtom(), shadowX + 1, shadowY + height, width - 2, Shadow.getShButtom().getHeight(null), null);
            g2.drawImage(Shadow.getShButtomRight(), shadowX + width - 1, shadowY + height - 1, null);
            g2.drawImage(Shadow.getShButtomLeft(), shadowX - Shadow.getShButtomLeft().getWidth(null) + 1, shadowY + height - 1, null);
            
            g2.drawImage(Shadow.getShLeft(),shadowX - Shadow.getShLeft().getWidth(null), shadowY + 1, Shadow.getShLeft().getWidth(null), height - 2, null);
            g2.drawImage(Shadow.getShRight(),shadowX + width, shadowY + 1, Shadow.getShRight().getWidth(null), height - 2, null);
            
            g2.drawImage(Shadow.getShTop(), shadowX + 1, shadowY - Shadow.getShTop().getHeight(null), width - 2 , Shadow.getShTop().getHeight(null),null);
            g2.drawImage(Shadow.getShTopRight(), shadowX + width - 1, shadowY - Shadow.getShTopRight().getHeight(null) + 1, null);
            g2.drawImage(Shadow.getShTopLeft(), shadowX - Shadow.getShTopLeft().getWidth(null) + 1, shadowY - Shadow.getShTopLeft().getHeight(null) + 1, null);
        }

        
        /**
         * Replaces each page image wider than one pixel with a fresh copy of its pages_save
         * original, scaled to newWidth by newHeight when newWidth is not -1 and both are positive,
         * otherwise at original size; one-pixel images stay as they are. imageWidth, imageHeight
         * and the component's width and height are then taken from pages[1]; with 450x600 pages,
         * width is 900 + 50 + twice the left and right shadow widths.
         */
        public void rescaleImages(int newWidth, int newHeight, int frameWidth, int frameHeight)
        {
            for(int i = 0; i < pages.length; i++)
            {
                if(pages[i].image != null && pages[i].image.getWidth() > 1)
                {
                    if(newWidth != -1 && newWidth > 0 && newHeight > 0)
                    {
                        BufferedImage tIm = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_3BYTE_BGR);
                        tIm.createGraphics().drawImage(pages_save[i].image, 0, 0, newWidth, newHeight, this);
                        pages[i].image = tIm;
                    }
                    else
                    {
                        BufferedImage tIm = new BufferedImage(pages_save[i].image.getWidth(), pages_save[i].image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
                        tIm.createGraphics().drawImage(pages_save[i].image, 0, 0, pages_save[i].image.getWidth(), pages_save[i].image.getHeight(), this);
                        pages[i].image = tIm;
                    }
                }
            }
            
            imageWidth = pages[1].image.getWidth();
            imageHeight = pages[1].image.getHeight();  
            width = imageWidth * 2 + topLeftX + Shadow.getShRight().getWidth(null)*2 + Shadow.getShLeft().getWidth(null)*2;
            height = imageHeight + topLeftY + (Shadow.getShButtom().getHeight(null)*2) + (Shadow.getShTop().getHeight(null)*2);
        }
    }
    
 
    /**
     * Mutable holder for one cached image; visible and onLeftSide place it in the spread and are
     * changed in place by the turn and refresh code.
     */
    public class Page
    {

        public BufferedImage image;
        public boolean visible;
        public boolean onLeftSide;
        /**
         * Page number, begin plus the page's index in the cache, or -1 when the page has no image.
         */
        public int number;


        public Page(BufferedImage image, boolean visible, boolean onLeftSide, int number)
        {
            this.image = image;
            this.visible = visible;
            this.onLeftSide = onLeftSide;
            this.number = number;
        }
    }

}
