/*
 * A container widget whose Swing panel acts as one drag source, while drag-over moves and drops on
 * it are handed to the nearest enclosing DropContainer. When a drag starts, the handler reads the
 * widget's xe:drag-item elements once and keeps those of type file, evtator-drag-token or asset.
 * It caches them in the widget and offers all of them as the dragged items. createTransferable
 * then picks the transfer kind from the first item. It builds either a list of files resolved
 * through the virtual file system or an asset transferable from the items' asset references.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layout.LayoutDragTransferable;
import com.evtator.client.support.util.FileTransferable;
import com.evtator.client.support.util.ShortUrlUtil;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.dnd.DragAndDropHandler;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.dnd.DropContainer;
import com.evtator.client.uisupport.swing.AbstractDragAndDropPanel;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.io.FileURL;
import com.evtator.support.layout.AssetPlacements;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JComponent;

/**
 * Panel that can be used and treated as a single drag source; drag and drop events are passed on
 * to the next parent drop container.
 * <p>Contains zero or more "drag item" definitions. If one of these items is dragged then the specific
 * element of the drag item definition is used to dynamically provide the drag "objects".</p>
 *
 * <h3>Definition in layout xml</h3>
 * Example:
 * <pre>
 * &lt;xe:group&gt;
 *   &lt;content style="height+width"&gt;...&lt;/content&gt;
 *   &lt;xe:drag-item type="file" url="@url" /&gt;
 * &lt;/xe:group&gt;
 * </pre>
 * 
 * <h3>Drag item attributes</h3>
 * <p>The drag item element specifies how to generate the drag object(s) when the drag action starts.</p>
 * 
 * <ul>
 *   <li><tt>type</tt> ("string" attr.): type of drag support for this item - one of <tt>file</tt>,
 *   <tt>evtator-drag-token</tt> or <tt>asset</tt>; items of other types are ignored</li>
 * </ul>
 */
public class DraggableGroup extends AbstractContainerWidget implements XMLWidget.VisibilityController {


    public final static String ELEMENT_NAME = "group";
    
 

    

    /**
     * Stays null until the first getDragItems call, then holds the parsed items. It is never
     * rebuilt, so drag-item elements added to the widget XML after the first drag are not seen.
     */
    private List<DragItemElement> dragItems = null;


    public DraggableGroup(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
        super("group", widgetXml, xmlEditor, dialogPart, model);
    }
    

    @Override
    protected JComponent createSwingComponent() {
        // The panel gets its own handler instance, so every drag and drop callback of the panel
        // ends up in this widget.
        return new MyDragContainer();
    }
    
    private final class MyDragContainer extends AbstractDragAndDropPanel {

        MyDragContainer() {
            super(new MyDragHandler());
        }

        @Override
        public String toString() {
            return "FileRefWidget.DragContainer[destroyed=" + DraggableGroup.this.isDestroyed() + "]";
        }
        
    }

    @Override
    protected void updateContent(boolean force) {
        super.updateContent(force);
    }

    @Override
    public void setComponentVisible(boolean visible) {
        setVisibleForce(visible);
    }
    

    private final class MyDragHandler implements DragAndDropHandler {

        @Override
        public Point getActualDropLocation(JComponent component, Transferable t, Rectangle dragBounds, Point dragLoc) {
            return null;
        }

        @Override
        public void handleDrag(JComponent component, int x, int y) {
            // Drag-over coordinates are passed on unchanged to the nearest ancestor drop
            // container. Without such an ancestor the move is dropped silently.
            DropContainer parentDropContainer = getParentDropContainer(component);
            if (parentDropContainer != null) {
                parentDropContainer.handleDrag(x, y);
            }
        }
        
        /**
         * The search starts at the parent, so the panel itself is never returned even if it were a
         * DropContainer. Null means no ancestor in the AWT parent chain is one.
         */
        private DropContainer getParentDropContainer(Component component) {
            Component comp = component.getParent();
            while (comp != null) {
                if (comp instanceof DropContainer) {
                    return (DropContainer) comp;
                }
                comp = comp.getParent();
            }
            return null;
        }

        @Override
        public boolean handleDrop(JComponent component, Transferable transferable, int x, int y, int action, int modifiers) {
            DropContainer parentDropContainer = getParentDropContainer(component);
            if (parentDropContainer != null) {
                // The parent's answer becomes the drop result. Without a parent container, false
                // reports the drop as not handled here.
                return parentDropContainer.handleDrop(transferable, x, y, action, modifiers);
            } else {
                return false;
            }
        }

        @Override
        public Rectangle getItemBounds(JComponent component, Object item) {
            // The bounds cover the whole panel from 0,0, so the entire group acts as one drag
            // area.
            return new Rectangle(component.getSize());
        }

        @Override
        public Object getItemAt(JComponent component, int x, int y) {
            return null;
        }

        @Override
        public Object[] getDragItems(JComponent component, Point dragOrigin) {
            
            clearDnDContext();

            // The items are parsed lazily on the first drag; later drags reuse the cached list.
            if (dragItems == null) {
                // first time init

                dragItems = new ArrayList<DragItemElement>();

                // Only direct or nested xe:drag-item elements found by findAll under this widget's
                // XML are considered.
                List<AXml> dragItemNds = widgetXml.findAll("xe:drag-item");
                for (AXml dragItemNd : dragItemNds) {
                    // Only the types "file", "evtator-drag-token" and "asset" are kept. Elements
                    // with any other or a missing type are skipped without a message.
                    String type = dragItemNd.getAttr("type");
                    if ("file".equals(type)) {
                        dragItems.add(new DragItemElement(type, dragItemNd, DraggableGroup.this));
                    } else if ("evtator-drag-token".equals(type)) {
                        dragItems.add(new DragItemElement(type, dragItemNd, DraggableGroup.this));
                    } else if ("asset".equals(type)) {
                        dragItems.add(new DragItemElement(type, dragItemNd, DraggableGroup.this));
                    }
                    
                }
            }
            // When no element has a supported type, null is returned instead of an empty array.
            if (dragItems.isEmpty()) {
                return null;
            }
            // Every cached item is returned, so one drag always carries all defined items
            // together.
            return dragItems.toArray(new DragItemElement[dragItems.size()]);
        }

        @Override
        public boolean useActualDropLocationInDestination(JComponent component) {
            return false;
        }

        @Override
        public boolean useVisibleRectangleForDragImage(JComponent component) {
            return true;
        }

        @Override
        public Transferable createTransferable(JComponent component, Object[] items) {
            
            // These checks run only when assertions are enabled; otherwise a wrong item type fails
            // at the cast below.
            assert items != null && items.length > 0 : "no drag items";
            assert items[0] instanceof DragItemElement : "wrong type of drag item";

            // Only the first item's type decides the transfer kind. The remaining items are fed to
            // the same builder even if their types differ.
            String type = ((DragItemElement) items[0]).getType();
            if (type.equals("file")) {
                return createFileTransferable(items);
            } else if (type.equals("evtator-drag-token")) {
                return createLayoutDragTransferable(items);
            } else if (type.equals("asset")) {
                return createAssetTransferable(items);
            } else {
                // Items from getDragItems always have one of the three types above, so this branch
                // is reached only with items built elsewhere.
                throw new IllegalStateException();
            }
        }

        @Override
        public DragSourceInfo getCustomDragSourceInfo(JComponent component, Point dragOrigin) {
            return null;
        }

        @Override
        public void dragCanceled(JComponent component) {
            clearDnDContext();
        }
    }
    
    private void clearDnDContext() {
    }

    
    /**
     * Builds a file list from each item's URL. Items with a null URL, with a scheme other than
     * "evtator:" or "file:", or whose URL throws IOException are logged or skipped, so the list
     * may be empty.
     */
    private Transferable createFileTransferable(Object[] items) {
        // The file system is fetched once per drag. If it is null, evtator URLs are skipped
        // without a message, while file: URLs still produce files.
        VirtualFs vfs = VFileSystemFactory.getOrCreateVirtualFs();
        List<File> files = new ArrayList<File>();
        for (Object item : items) {
            DragItemElement dragItem = (DragItemElement) item;
            String url = dragItem.getUrl();
            if (url != null) {
                try {
                    // Only these two schemes are accepted. Any other URL is logged and contributes
                    // no file.
                    if (!url.startsWith("evtator:") && !url.startsWith("file:")) {
                        logger.warning("Illegal URL returned by file element (neither evtator REST nor file URL): " + url);
                    } else {
                        if (url.startsWith("file:")) {
                            File file = new File(new FileURL((String) null, url).getAbsolutePath());
                            files.add(file);
                        } else {
                            // URL is evtator REST URL
                            if (vfs != null) {
                                // try to use short rest URL with file name (if appropriate)
                                url = ShortUrlUtil.checkConvertToShortUrlWithFilename(url);

                                File file;
                                // Transformation URLs also pass invalidateCached, so any cached
                                // copy is refreshed instead of reused. Other REST URLs are only
                                // registered.
                                if (AssetPlacements.ServiceURLParser.isTransformationPathPraefix(url)) {
                                    // transformation URL, so invalidate any cached file for a dragged file
                                    file = vfs.resolveFileForRestURL(url, new VirtualFs.ResolveOption[] {
                                            VirtualFs.ResolveOption.register, VirtualFs.ResolveOption.invalidateCached});
                                } else {
                                    file = vfs.resolveFileForRestURL(url, new VirtualFs.ResolveOption[] {
                                            VirtualFs.ResolveOption.register});
                                }
                                files.add(file);
                            }
                        }
                    }
                } catch (IOException e) {
                    logger.warning("Illegal URL: " + url + ": " + e.getMessage());
                }
            }
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.info("dragging files: " + files);
        }
        // A FileTransferable is created even when every URL was skipped, in which case it carries
        // an empty list.
        return new FileTransferable(files);
    }

    
    private Transferable createLayoutDragTransferable(Object[] items) {
        AssetRef[] assets = getTransferAssets(items);
        // With no asset references at all, null is returned instead of an empty transferable.
        if (assets.length > 0) {
            return new LayoutDragTransferable(assets);
        }
        return null;
    }

    
    private Transferable createAssetTransferable(Object[] items) {
        AssetRef[] assets = getTransferAssets(items);
        if (assets.length > 0) {
            // The transferable is built by the application singleton, using the editor's window.
            return AbstractUIApplication.getInstance().createAssetTransferable(xmlEditor.getAppWindow(), assets);
        }
        return null;
    }
    

    /**
     * References are concatenated in item order; duplicates across items are kept.
     */
    private AssetRef[] getTransferAssets(Object[] items) {
        List<AssetRef> assets = new ArrayList<AssetRef>();
        for (Object item : items) {
            DragItemElement dragItem = (DragItemElement) item;
            AssetRef[] assets2 = dragItem.getAssets();
            if (assets2.length > 0) {
                assets.addAll(Arrays.asList(assets2));
            }
        }
        return assets.toArray(new AssetRef[assets.size()]);
    }
}
