package com.evtator.client.uisupport.preview;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetElementSelection;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.TextPreviewManager2;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JPanel;

/**
 * Preview component, which displays the text previews of the currently selected assets or asset pages.
 * <p>Texts are loaded asynchronously and the pages are added to the preview as soon as they arrive,
 * separated by "<code>&lt;hr&gt;</code>".
 * <p>Page bodies of html formatted text are cut to the maximum allowed length of {@link ApplicationSession#getMaxTextPreviewLength()} 
 * and padded with "<code>...</code>"
 */
public class AssetTextPreviewComponent extends AbstractDockableComponent implements AssetPreviewComponent.AssetPreview
{
    protected TextPageComponent component = new TextPageComponent("", true);
    
    /**
     * Page texts keyed by page index; the sorted map keeps pages in selection order no matter in
     * which order the asynchronous loads arrive.
     */
    private SortedMap<Integer, String> completeText = new TreeMap<Integer, String>();
    protected boolean havePreview;
    /**
     * Storage items of the current selection, compared in setAssetElements so an unchanged
     * selection does not clear and reload the preview.
     */
    private List<StorageItem> currentTextPreviewStorageItems = Collections.emptyList();
    
    
    public AssetTextPreviewComponent()
    {
        super(new JPanel(new BorderLayout()));
    }


    @Override
    public void init(ComponentContext context) throws Exception
    {
        super.init(context);
        
        JPanel panel = (JPanel) getComponent();
        panel.add(component);
        panel.setMinimumSize(new Dimension(0, 0));
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        
        context.registerService(SelectionListener.class, new SelectionListener()
        {
            @Override
            public void selectionChanged(Selection selection)
            {
                // Selection changes arriving while the component is hidden are dropped, so the
                // preview can be out of date when it becomes visible again.
                if (getContext().getState().isVisible())
                {
                    AssetTextPreviewComponent.this.selectionChanged(selection);
                }
            }
        });
    }


    @Override
    public PreviewView getView() 
    {
        return PreviewView.TEXT;
    }


    @Override
    public boolean hasPreview()
    {
        return havePreview;
    }


    /**
     * Removes/clears the completeText and its page texts from the preview
     */
    @Override
    public void clear()
    {
        currentTextPreviewStorageItems = Collections.emptyList();
        havePreview = false;
        completeText.clear();
        component.setText("");
    }


    /**
     * Internal add text page without EDT check.
     * Repeated calls for an index that already has a page are ignored.
     * @param text the source text, may be null (ignored). Cut to maximum allowed length if html and padded with "<code>...</code>"
     * @param actualIndex the index of text page (used to sort complete text and to check for doubled invocation)
     */
    private void addTextPageIntern(String text, int actualIndex)
    {
        if (text == null)
        {
            return;
        }
        
        // Guards against a second callback for the same page index, which would otherwise replace
        // an already displayed page.
        if (completeText.get(actualIndex) != null)
        {
            return; // page already added: ignore the second call
        }
        
        ApplicationSession appSession = ApplicationSession.getSession();
        // A value of -1 means no length limit, so no text is cut.
        int charCount = appSession.getMaxTextPreviewLength();
        
        int headIndex = 0; // after leading html, head or body start tag (like "<html><head ...><body ...>")
        // Without a "<body" tag headIndex stays 0 and the whole text counts as body.
        int bodyStartIdx = text.indexOf("<body");
        if (bodyStartIdx >= 0)
        {
            int bodyEndIdx = text.indexOf('>', bodyStartIdx); // to jump over the body start
            if (bodyEndIdx >= 0)
            {
                headIndex = bodyEndIdx + 1;
            }
        }
        
        int tailIndex = (text.indexOf("</body>") != -1) ? text.indexOf("</body>") : text.length();  // before trailing html or body end tag (e.g. "</body></html>")
        // Example: with headIndex 12, charCount 100 and "</body>" at 500, the body is cut to 100
        // characters plus "...", and the tail from "</body>" on is kept.
        if (charCount != -1 && headIndex + charCount < tailIndex)
        {
            // cut it
            text = text.substring(0, headIndex) + text.substring(headIndex, headIndex + charCount) + "..." + text.substring(tailIndex, text.length());
        }
        
        // Recomputed because cutting moves "</body>"; the extracted page then holds the cut body
        // including the three dots.
        tailIndex = (text.indexOf("</body>") != -1) ? text.indexOf("</body>") : text.length();  // evaluate again to factor in cut text, if cut (+ 3 dots "..." extra)
        
        String pageText = text.substring(headIndex, tailIndex);
        completeText.put(actualIndex, pageText);
        // The first page is shown at once; later pages go through the debounced updater so a burst
        // of arrivals repaints only once.
        if (completeText.size() == 1) // initial page display without textUpdater-delay 
        {
            updateTextPane();
        }
        else
        {
            textUpdater.updateLater();
        }
    }

    /**
     * Adds a page to the complete text, must be called on the EDT
     * @param text source text, may be null, @see {@link #addTextPageIntern(String, int)}
     * @param actualIndex text page index
     */
    private void addTextPage(String text, int actualIndex)
    {
        CSSwingUtilities.checkOnEDTEx();
        addTextPageIntern(text, actualIndex);
    }
    
    /**
     * Debounces repaints: each updateLater call pushes the deadline 50 ms further, and only one
     * run is queued at a time.
     */
    private final class TextUpdater implements Runnable
    {
        private long timestamp;
        private boolean isScheduled;

        public void updateLater()
        {
            timestamp = System.currentTimeMillis();
            if (!isScheduled)
            {
                isScheduled = true;
                UIUtilities.invokeNoWait(this, 50);
            }
        }
        @Override
        public void run()
        {
            // If updateLater was called within the last 50 ms, the run is postponed again instead
            // of repainting.
            if (System.currentTimeMillis() - timestamp >= 50)
            {
                updateTextPane();
                timestamp = System.currentTimeMillis();
                isScheduled = false;
            }
            else
            {
                UIUtilities.invokeNoWait(this, 50);
            }
        }
    }

    final TextUpdater textUpdater = new TextUpdater(); 
    /**
     * Reused between updates to avoid a new buffer per repaint; only touched from updateTextPane.
     */
    final StringBuilder finishedText = new StringBuilder(); // buffer for the concatenated page texts

    /**
     * Sets the component text to the concatenated texts of the completeText map (which should contain the current displayed selection)
     * with dividing "<hr>"
     * <p>internal: Use updateLater() for nicer scrolling of multiple page display
     */
    private void updateTextPane()
    {
        // Pages are stored without html and body tags, so the wrapper is added once around the
        // joined pages.
        finishedText.setLength(0); //  clear
        finishedText.append("<html><body>");
        boolean isFirst = true;
        for (Map.Entry<Integer, String> partEntry : completeText.entrySet())
        {
            if (!isFirst)
            {
                finishedText.append("<hr>");
            }
            isFirst = false;
            finishedText.append(partEntry.getValue());
        }
        finishedText.append("</body></html>");
        
        component.setText(finishedText.toString());
    }

    
    /**
     * Gets the master storage item for any asset element by doing special handling for page elements:
     * the first actual child page without an own master storage uses the master storage of the root.
     * @param element any asset element 
     * @return the asset's master storage item or that of the root
     */
    private static StorageItem getMasterStorageOfPage(AssetElement element)
    {
        StorageItem storage = element.struct().getStorageItemIter("master").first();
        int sequenceIndex = element.struct().getSequenceIndex();
        // Only the first actual child page (sequence index 0) that has a parent falls back to the
        // root's master storage; other pages without storage yield null.
        if (storage == null && (sequenceIndex == 0) && element.getParentIdx() != -1
                && (element.getType() == AssetTyping.AssetRelType.ACTUAL))  // an AssetRelType.TARGET page is resolved by the caller before
        {
            AssetElement rootElement = element.struct().getRoot(); 
            storage = rootElement.struct().getStorageItemIter("master").first();
        }
        return storage;
    }
    
    
    /**
     * {@inheritDoc}
     * Clears the preview.
     */
    @Override
    public void dispose()
    {
        clear();
    }



    void selectionChanged(Selection selection)
    {
        if (selection instanceof AssetSelection)
        {
            AssetSelection assetSelection = (AssetSelection)selection;
            AssetRef[] assetRefs = assetSelection.getAssets();
            setAssets(assetRefs);
        }
        else if (selection instanceof AssetElementSelection)
        {
            AssetElementSelection elementSelection = (AssetElementSelection)selection;
            AssetElement[] elements = elementSelection.getElements();
            Iterable<AssetElement> elementsIt = Collections.emptyList();
            if (elements != null)
            {
                elementsIt = Arrays.asList(elements);
            }
            setAssetElements(elementsIt);
        }
    }

    public void setAssets(AssetRef[] assetRefs)
    {
        // Zero or several assets clear the preview, because only a single asset is previewed.
        if (assetRefs == null || assetRefs.length != 1)
        {
            setAssetsInternal(null);
        }
        else if (assetRefs.length == 1) // only a single asset is previewed
        {
            setAssetsInternal(assetRefs[0]);
        }
    }
    
    /**
     * Sets the text preview component's text from the actual children of an (already loaded) asset 
     * @param assetRef the asset or null
     */
    private void setAssetsInternal(AssetRef assetRef)
    {
        if (assetRef == null)
        {
            setAssetElements(null);
        }
        else
        {
            setAssetElements(assetRef.getAsset().struct().getActualChildSequenceIter());
        }
    }
    
    
    /**
     * Requests the text previews of the given elements from {@link TextPreviewManager2}, which loads them
     * and adds them to the component. If the given elements are null, clears the preview (sets text to <code>""</code>)
     * @param elements the elements - may be null
     */
    protected void setAssetElements(Iterable<AssetElement> elements)
    {
        if (elements == null)
        {
            elements = Collections.emptyList();
        }
        // calculate current storage items to avoid cleaning and building up the same elements again and again
        List<StorageItem> textPreviewStorageItems = IterableFj.map(elements, new FunctionalJava.F<AssetElement, StorageItem>()
            {
                @Override
                public StorageItem f(AssetElement element)
                {
                    // A target element is replaced by its actual element; if none exists the entry
                    // becomes null and is skipped later.
                    if (element.getType() == AssetTyping.AssetRelType.TARGET) // use the actual element of a target element
                    {
                        element = element.struct().getActualElement();
                        if (element == null)
                        {
                            return null; 
                        }
                    }
                    
                    StorageItem textStorage = getMasterStorageOfPage(element);
                    if (textStorage == null)
                    {
                        return null; 
                    }
                    return element.getAssetDTO().struct().getStorageItem("text-preview", textStorage.getElementIdx());
                }
            }
        ).toList();
        
        // Null entries stay in the list, so selections that differ only in pages without previews
        // still count as different.
        if (MiscUtil.isEqual(textPreviewStorageItems, currentTextPreviewStorageItems))
        {
            return; // same pages as before: nothing to do
        }
        clear();

        currentTextPreviewStorageItems = textPreviewStorageItems;
        final List<StorageItem> requestedStorageItems = textPreviewStorageItems;

        int index = 0;
        for (final StorageItem textPreviewStorage : textPreviewStorageItems)
        {
            if (textPreviewStorage == null)
            {
                continue;
            }

            // The index only counts pages that have a preview, so skipped elements leave no gaps
            // in the page order.
            final int pageIndex = index++; // 0-based page number, keeps the order of asynchronously loaded pages

            // Set before any text arrives, so hasPreview reports true while pages are still
            // loading.
            havePreview = true; // true as soon as we have one real preview, also before it is loaded
            TextPreviewManager2.getInstance().getTextPreview(textPreviewStorage, new TextPreviewManager2.CallBack()
                {
                    @Override
                    public void textPreview(String textPreview) // called on the EDT
                    {
                        if (currentTextPreviewStorageItems == requestedStorageItems) // ignore pages of an older selection
                        {
                            addTextPage(textPreview, pageIndex);
                        }
                    }
                }
            );
        }
    }
    
}
