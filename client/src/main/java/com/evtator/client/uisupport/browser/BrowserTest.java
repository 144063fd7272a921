/*
 * Runs a demo browser over the local file system. The first column lists the user's home
 * directory, and each selected directory opens a column listing its contents in two groups,
 * Directories and Files. main queues run on the Swing event thread, and run builds the frame
 * around the browser's component. The config creates ColumnViewImpl2 columns: each shows a
 * throbber, then fills its list one second after creation. Selection changes in a column's list
 * view are forwarded to the browser's handler.
 */
package com.evtator.client.uisupport.browser;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.DefaultListModel;
import com.evtator.client.support.applet.misc.ListModel;
import com.evtator.client.support.applet.misc.ScheduledRunnable;
import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.misc.Group;
import com.evtator.client.uisupport.groupedlistview.GroupedListUtil;
import com.evtator.client.uisupport.groupedlistview.GroupedListView;
import com.evtator.client.uisupport.groupedlistview.ItemRenderData;
import com.evtator.client.uisupport.groupedlistview.ItemRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BrowserTest implements Runnable {

    private final boolean isMain;
    private BrowserConfig<ColumnViewImpl2> config;
    private JFrame frame;

    public BrowserTest(boolean isMain)
    {
        this.isMain = isMain;
        this.config = new BrowserConfigImpl();
    }

    @Override
    public void run()
    {
        Browser<ColumnViewImpl2> browser = new Browser<>(config);
        this.frame = new JFrame("Browser Test 2");
        ScrollableComponent sc = new ScrollableComponent(browser.getComponent());
        sc.setTrackViewportHeight(ScrollableComponent.TrackViewportSize.YES);
        frame.getContentPane().add(new JScrollPane(sc));
        frame.setSize(800, 600);
        if (isMain) {
            // The application only exits when launched through main; otherwise closing keeps
            // JFrame's default of hiding the window.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        }
        frame.setVisible(true);
    }

    /**
     * Expects an empty model and inserts the directory group at 0 and the file group at 1, each
     * filled in listFiles order. An unreadable directory yields two empty groups.
     */
    private void fillListModel(ListModel<Group<File>> listModel, File directory)
    {
        DefaultListModel<File> dirListModel = new DefaultListModel<File>();
        Group<File> dirGroup = new Group<>("dir", "Directories", dirListModel, null);
        DefaultListModel<File> fileListModel = new DefaultListModel<File>();
        Group<File> fileGroup = new Group<>("file", "Files", fileListModel, null);
        // listFiles() returns null if the directory cannot be read
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                ListModel<File> m = f.isDirectory() ? dirListModel : fileListModel;
                // Inserting at the current size appends, which keeps listFiles order within each
                // group.
                m.insert(m.size(), f);
            }
        }
        listModel.insert(0, dirGroup);
        listModel.insert(1, fileGroup);
    }

    private static class ItemRendererImpl implements ItemRenderer<File> {
        /**
         * A single ItemRenderData is reused: each call overwrites and returns the same object, so
         * a caller must use it before rendering the next item.
         */
        ItemRenderData data = new ItemRenderData();
        /**
         * Files get this blank 16-pixel-wide, zero-height right-hand icon in place of the arrow
         * that directories show.
         */
        Icon emptyIcon = new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y)
            {}
            @Override
            public int getIconWidth()
            {
                return 16;
            }
            @Override
            public int getIconHeight()
            {
                return 0;
            }
        };
        @Override
        public ItemRenderData getRenderData(File item, boolean isSelected, Color bgColor) {
            data.text = item.getName();
            if (item.isDirectory()) {
                data.icon = Resources.getIcon("folder.png");
                data.rhsIcon = Resources.getIcon("arrow-right.png");
            } else {
                data.icon = Resources.getIcon("file.png");
                data.rhsIcon = emptyIcon;
            }
            return data;
        }
    }

    private class ColumnViewImpl implements ColumnView {

        private ListModel<Group<File>> model = new DefaultListModel<Group<File>>();
        private GroupedListView<File> listView;

        public ColumnViewImpl(File directory, final ColumnSelectionChangeHandler selectionChangeHandler)
        {
            fillListModel(model, directory);
            listView = new GroupedListView<>(model, new ItemRendererImpl(), null);
            listView.addSelectionChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e)
                {
                    selectionChangeHandler.columnSelectionChanged(ColumnViewImpl.this);
                }
            });
        }
        @Override
        public JComponent getComponent()
        {
            return listView;
        }
        @Override
        public void focusColumn()
        {
            listView.requestFocusInWindow();
        }
        @Override
        public ScrollableComponent.TrackViewportSize getTrackViewportHeight()
        {
            return ScrollableComponent.TrackViewportSize.FILL_VIEWPORT;
        }
        @Override
        public int itemCount()
        {
            return GroupedListUtil.itemCount(model);
        }
        @Override
        public boolean isLeaf(int index)
        {
            // If itemAt yields null, the index counts as a leaf, so no column opens for it.
            File f = GroupedListUtil.itemAt(model, index);
            if (f == null) {
                return true;
            }
            return !f.isDirectory();
        }
        @Override
        public void select(int index)
        {
            listView.select(index);
        }
        @Override
        public int[] selectedIndices()
        {
            return listView.selectedIndices();
        }
        @Override
        public void handleColumnRemoved()
        {
        }

    }

    private class BrowserConfigImpl implements BrowserConfig<ColumnViewImpl2> {
        ColumnResizeHandler columnResizeHandler = new ColumnResizeHandler() {
            @Override
            public void handleColumnWillBeResized(JComponent columnComponent, int newWidth) {
            }
            @Override
            public void handleColumnResizeEnded(JComponent columnComponent) {
            }
        };
        @Override
        public Color emptyColumnBackground() {
            return Color.WHITE;
        }
        @Override
        public int initialColumnWidth() {
            return 200;
        }
        @Override
        public ColumnResizeHandler columnResizeHandler() {
            return columnResizeHandler;
        }
        /**
         * For the first column prevView is null and the home directory is listed. Otherwise the
         * item at prevViewItemIndex in the previous column's model becomes the new column's
         * directory; Browser only asks for this when that item is not a leaf.
         */
        @Override
        public ColumnViewImpl2 createColumnView(ColumnViewImpl2 prevView, int prevViewItemIndex, ColumnSelectionChangeHandler selectionChangeHandler) {
            if (prevView != null) {
                File f = GroupedListUtil.itemAt(prevView.model, prevViewItemIndex);
                return new ColumnViewImpl2(f, selectionChangeHandler);
            } else {
                return new ColumnViewImpl2(new File(System.getProperty("user.home")), selectionChangeHandler);
            }
        }
    }

    /**
     * The column is its own component: the list sits in the centre and a throbber sits at the
     * bottom until loading finishes.
     */
    private class ColumnViewImpl2 extends JPanel implements ColumnView {

        private final File directory;
        private ListModel<Group<File>> model;
        private GroupedListView<File> listView;
        private final JLabel throbberLabel;

        public ColumnViewImpl2(File directory, final ColumnSelectionChangeHandler selectionChangeHandler) {
            super(new BorderLayout());
            this.directory = directory;
            model = new DefaultListModel<Group<File>>();
            listView = new GroupedListView<>(model, new ItemRendererImpl(), null);
            listView.addSelectionChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e)
                {
                    selectionChangeHandler.columnSelectionChanged(ColumnViewImpl2.this);
                }
            });
            this.add(listView, BorderLayout.CENTER);
            throbberLabel = new JLabel(Resources.getIcon("throbber-big.gif"));
            this.add(throbberLabel, BorderLayout.SOUTH);
            // The model stays empty for 1000 ms, so itemCount is 0 until then, and Browser's right
            // arrow will not select into this column yet.
            CSSwingUtilities.schedule(new ScheduledRunnable() {
                public void execute()
                {
                    loadFinished();
                }
            }, 1000);
        }
        @Override
        public JComponent getComponent()
        {
            return this;
        }
        @Override
        public void focusColumn()
        {
            listView.requestFocusInWindow();
        }
        @Override
        public ScrollableComponent.TrackViewportSize getTrackViewportHeight()
        {
            return ScrollableComponent.TrackViewportSize.FILL_VIEWPORT;
        }

        @Override
        public boolean isLeaf(int index)
        {
            // Leaf status follows the file on disk, so a selected directory opens a new column and
            // a plain file closes the columns to its right.
            return !GroupedListUtil.itemAt(model, index).isDirectory();
        }

        @Override
        public int itemCount()
        {
            return GroupedListUtil.itemCount(model);
        }

        @Override
        public void select(int index)
        {
            listView.select(index);
        }

        @Override
        public int[] selectedIndices()
        {
            return listView.selectedIndices();
        }

        @Override
        public void handleColumnRemoved()
        {
            // nothing to do in this impl
        }

        /**
         * The throbber is removed from the panel, so revalidate is needed to relayout the panel
         * and repaint to redraw the freed area.
         */
        private void loadFinished()
        {
            fillListModel(model, directory);
            remove(throbberLabel);
            revalidate();
            repaint();
        }

    }

    public static void main(String[] args)
    {
        // The java launcher always passes a non-null array, so a start through main sets isMain
        // and closing the frame exits.
        SwingUtilities.invokeLater(new BrowserTest(args != null));
    }

}
