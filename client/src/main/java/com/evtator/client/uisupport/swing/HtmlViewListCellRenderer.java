package com.evtator.client.uisupport.swing;

import com.evtator.client.support.applet.misc.TextViewRenderer;
import com.evtator.client.support.util.HTMLSupport;
import com.evtator.support.util.MiscUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

/**
 * Handles rendering of html value objects in list components.
 * Implements {@link ListCellRenderer}
 *
 */
public class HtmlViewListCellRenderer extends HtmlViewRenderer implements ListCellRenderer {

    private List<String> cssRules;
    private Map<Integer, RenderingElem> views;

    /**
     * Creates a Html Viewer with a default size of the HtmlPane. If x or y size of <code>htmlPaneSize</code>
     * are 0 the size of the HtmlPane is auto-sized by its content and component size.
     *
     * @param cssRules Optional list of css rules to apply.
     * @param htmlPaneSize Default HtmlPane size
     */
    public HtmlViewListCellRenderer(List<String> cssRules, Dimension htmlPaneSize) {
        super(htmlPaneSize);
        this.cssRules = cssRules;
        this.views = new WeakHashMap<Integer, RenderingElem>();
    }

    /**
     * {@inheritDoc}
     */
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {

	    // Values are cast to String, so a list model holding any other non-null type fails here
	    // with a ClassCastException.
	    String htmlText = (String) value;
		// Only text that already starts with "<html" is taken as markup; anything else is escaped
		// and wrapped so it renders as literal text.
		if (!htmlText.startsWith("<html")) {
			htmlText = MiscUtilities.escapeHtml("<html>", htmlText, "</html>");
		}

		// More than 4000 entries? Remove cached entries above index 3000.
		if (views.size() > 4000) {
		    // Keys are row indices; the loop bound is the map size, not the highest cached index,
		    // so with 4100 entries keys 3001 to 4098 are removed.
		    for (int key = 3001; key < views.size()-1; key++) {
		        views.remove(key);
		    }
		}

		// A cached view is reused only if the same row still holds identical html text; otherwise
		// a new view is built and replaces the entry.
		RenderingElem viewElem = views.get(index);
		if (viewElem == null || !htmlText.equals(viewElem.htmlStr)) {
	        HTMLSupport.HTMLContextInfo context = new HTMLSupport.HTMLContextInfo();
	        context.setCssRules(cssRules);
	        // Synchronous loading means the document is complete when the view is returned, so the
	        // cell paints in full on the first call.
	        context.setSynchronousLoading(true);

        	HTMLSupport.HTMLDocumentView htmlView = HTMLSupport.createHTMLView(htmlText, context);
	        viewElem = new RenderingElem(htmlView.view, htmlText);
	        views.put(index, viewElem);
        }


		//Configure the component with the specified value
		setOpaque(true);

        final TextViewRenderer renderer = viewElem.currentView;
        // The factory hands back the cached view, so every row shares this single component and
        // only the delegated renderer changes.
        setRendererFactory(new TextViewRendererFactory() {
            public TextViewRenderer createTextViewRenderer() {
                return renderer;
            }
        });
		// Refresh runs before colors are set and clears the preferred size, so the list measures
		// this row's content and not the previous row's.
		refresh();

		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}

		return this;
	}

    private class RenderingElem {
        TextViewRenderer currentView = null;
        String htmlStr = null;

        private RenderingElem(TextViewRenderer currentView, String htmlStr) {
            this.currentView = currentView;
            this.htmlStr = htmlStr;
        }
    }

    /**
     * Gets the width of this component. In case the component is a child of a
     * {@link JScrollPane}, the width of the JScrollPane is returned.
     * @return The width
     * @see java.awt.Component#getWidth()
     */
    @Override
    public int getWidth() {
        boolean isNotParentScrollPane = true;
        Container parent = getParent();
        // Walks up until a JScrollPane is found or the top is reached; getParent() must be
        // non-null here, or this throws.
        while (parent.getParent() != null && isNotParentScrollPane) {
            parent = parent.getParent();
            isNotParentScrollPane = !(parent instanceof JScrollPane);
        }
        return isNotParentScrollPane ? super.getWidth() : parent.getWidth();
    }
}
