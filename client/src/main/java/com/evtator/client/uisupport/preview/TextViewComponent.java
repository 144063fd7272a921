/*
 * Assembles the text previews of an asset's pages into one HTML page, shown in a scrolling
 * TextPageComponent. loadTextPreviewFromServer clears the view and requests each page's preview
 * from TextPreviewManager2. Each callback is routed to the event thread, where addTextPageIntern
 * stores that page's body fragment under its sequence position and rebuilds the whole page.
 * Fragments are joined in ascending position order, separated by horizontal rules, so pages that
 * arrive out of order still appear in sequence.
 */
package com.evtator.client.uisupport.preview;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.TextPreviewManager2;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.StorageItem;

import java.util.HashMap;
import java.util.TreeSet;

import javax.swing.SwingUtilities;

public class TextViewComponent  extends AbstractViewComponent {

	private TextPageComponent component = new TextPageComponent("", true);
	/**
	 * Body fragments keyed by 1-based sequence position; a position already present is ignored
	 * until clearText replaces the map.
	 */
	private HashMap<Integer,String> completeText=new HashMap<Integer,String>();
	private ApplicationSession appSession;
	/**
	 * Markers used to cut out the body content; only the first occurrence of each is searched for.
	 */
	private static final String HTML_HEAD = "<body>";
	private static final String HTML_TAIL = "</body>";

	public TextViewComponent(ApplicationSession appSession) {
		super();
		add(component);
		internalComponentCreated(component.getEditorPane());
		this.appSession=appSession;
	}

	public void clearText() {
		// The map and the pane are only touched on the event thread.
		if (SwingUtilities.isEventDispatchThread()) {
			clearTextIntern();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					clearTextIntern();
				}
			});
		}
	}

	private void clearTextIntern() {
		this.completeText = new HashMap<Integer,String>();
		if (component != null) {
			component.setText("");
		}
	}

	@Override
	public void setToolTipText(String text) {
		component.setToolTipText(text);
	}

	private void addTextPageIntern(String text, int actualIndex) {
		if (text == null) {
			return;
		}
		// A value of -1 means no length limit.
		int charCount = appSession.getMaxTextPreviewLength();
		if(completeText.get(actualIndex) == null){
				// headIndex lies just after the first <body>, or is 0 without one; tailIndex lies
				// at the first </body>, or at the end without one.
				int headIndex = (text.indexOf(HTML_HEAD) != -1) ? text.indexOf(HTML_HEAD) + HTML_HEAD.length() : 0;
				int tailIndex = (text.indexOf(HTML_TAIL) != -1) ? text.indexOf(HTML_TAIL) : text.length();
				// With a limit of 200 and 500 body characters, the body becomes its first 200
				// characters plus "...", while the text before <body> and from </body> on is kept.
				if(charCount != -1 && headIndex + charCount < tailIndex){
					text = text.substring(0, headIndex) + text.substring(headIndex, headIndex+charCount) + "..." + text.substring(tailIndex, text.length());
				}
				// The bounds are recomputed because truncation has shifted the tail.
				headIndex = (text.indexOf(HTML_HEAD) != -1) ? text.indexOf(HTML_HEAD) + HTML_HEAD.length() : 0;
				tailIndex = (text.indexOf(HTML_TAIL) != -1) ? text.indexOf(HTML_TAIL) : text.length();
				
				completeText.put(actualIndex, text.substring(headIndex, tailIndex));
				String finishedText = HTML_HEAD;
				// sort keys by index
				TreeSet<Integer> indexSet = new TreeSet<Integer>();
				indexSet.addAll(completeText.keySet());
				for (Integer integer : indexSet) {
					int partIndex = integer;
					finishedText += completeText.get(partIndex);
					finishedText += "<hr>";
				}
				// The prefix alone is 6 characters, and at least one fragment was just added, so
				// the 4 characters removed are always the trailing <hr> of the last fragment.
				if(finishedText.length() > 4){
					finishedText = finishedText.substring(0, finishedText.length() - 4);
				}
				finishedText += HTML_TAIL;
				// Goes through TextPageComponent.setText, so a burst of arriving pages is rendered
				// once, after the debounce.
				component.setText(finishedText);
		}

	}
	/**
	 * Requests the text previews of all pages of the asset and adds them in sequence order.
	 *
	 * @param assetRef the asset whose pages are previewed
	 */
	public void loadTextPreviewFromServer(AssetRef assetRef){
		// If this is called off the event thread, the clear is queued ahead of the additions
		// requested by this call.
		clearText();
		int indexInSeq = 1;
		Iterable<AssetElement> assetIter = assetRef.getAsset().struct().getActualChildSequenceIter();
		for(AssetElement element : assetIter){
			final StorageItem textStorage = getMasterStorageOfPage(element);
			final int actualIndex = element.getIdx();
			// The key used for ordering is the 1-based position in the sequence, not
			// element.getIdx().
			final int indexInTable = indexInSeq;
			// A page without master storage ends the loop, so later pages are not requested
			// either.
			if(textStorage == null){
				return;
			}
			TextPreviewManager2.getInstance().getTextPreview(assetRef.getAsset(),actualIndex,new TextPreviewManager2.CallBack(){

				public void textPreview(String textPreview) {
					addTextPage(textPreview, indexInTable);
				}});

			indexInSeq++;
		} // for all asset elements
	}
	private void addTextPage(final String text, final int actualIndex) {
		if (SwingUtilities.isEventDispatchThread()) {
			addTextPageIntern(text, actualIndex);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					addTextPageIntern(text, actualIndex);
				}
			});
		}
	}

	private static StorageItem getMasterStorageOfPage(AssetElement element) {
		// A null storage key for "preview" makes the page count as having no storage.
		String storageKey = AssetPermissionManager.resolveStorageKey("preview", element.getAssetDTO());
		if(storageKey == null){
			return null;
		}
		StorageItem storage = element.struct().getStorageItemIter("master").first();
		int sequenceIndex = element.struct().getSequenceIndex();
		// Fallback: the first page of an element that has a parent but no master storage of its
		// own uses the root's master storage, after the same key check.
		if(storage == null && sequenceIndex == 0 &&	element.getParentIdx() != -1){
			AssetElement rootElement = element.struct().getRoot();
			storageKey = AssetPermissionManager.resolveStorageKey("preview", element.getAssetDTO());
			if(storageKey == null){
				return null;
			}
			storage = rootElement.struct().getStorageItemIter("master").first();
		}
		return storage;
	}
	/**
	 * Checks if the given asset could have a text preview.
	 */
	public boolean mayHaveTextPreview(AssetRef assetRef) {
		// Only checks whether a "text-preview" storage item exists on the asset's structure; no
		// preview is fetched.
		return assetRef.getAsset().struct().getStorageItemIter("text-preview").exists();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		component.setEnabled(enabled);
	}

}
