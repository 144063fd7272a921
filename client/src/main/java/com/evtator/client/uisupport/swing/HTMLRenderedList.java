package com.evtator.client.uisupport.swing;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.TextViewRenderer;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.util.HTMLSupport;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.suggestbox.SuggestionPopup;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * A special JList Component in which the content of its cells is rendered using a HTML-renderer.<br/>
 * The following Application of this component is an example for the typical use-regarding cell-tempering:<br/>
 * <br/>
 * final ListModel&lt;Assets&gt; assetModel = new ListModel&lt;Assets&gt;() {<br/>
 *     List&lt;Assets&gt; assets = ...;<br/><br/> 
 *
 *  &nbsp;&nbsp;&nbsp;&nbsp; public void putElementSlots(final Assets element, Map&lt;String, AXml[]&gt; slots) {<br/>
 *  &nbsp;&nbsp;&nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;	slots.put("", new AXml[] { element.asXml() } );<br/>
 *  &nbsp;&nbsp;&nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;	slots.put("system", new AXml[] { AbstractApplication.getInstance().getSystemInfoXML("system") });<br/>
 *  &nbsp;&nbsp;&nbsp;&nbsp; }<br/><br/>
 *
 * 	&nbsp;&nbsp;&nbsp;&nbsp;public void addListDataListener(ListDataListener l) {} <br/>
 * 	&nbsp;&nbsp;&nbsp;&nbsp;public void removeListDataListener(ListDataListener l) { } <br/>
 * 	&nbsp;&nbsp;&nbsp;&nbsp;public Assets get(int index) { return assets.get(index); } <br/>
 * 	&nbsp;&nbsp;&nbsp;&nbsp;public int size() { return assets.size(); } <br/>
 * };<br/><br/>
 * final HTMLRenderedList&lt;Assets&gt; rList = new HTMLRenderedList&lt;Assets&gt; <br/>
 * 		&nbsp;&nbsp;&nbsp;&nbsp;(30, "asset-ref-list", "asset-info", assetModel);<br/><br/>
 *
 */
public class HTMLRenderedList<T> extends JList {
	
	/** Constructor. The list is build from an DefaultListModel
	 * 
	 * @param rowHeight to be used in the row.
	 * @param expressionId the expression id which generates the html representation of the data.
	 * @param cssKey the CSS-adjustment stored in the UIManager.
	 */
	public HTMLRenderedList(int rowHeight, String expressionId, String cssKey) {
		this(rowHeight, expressionId, cssKey, new DefaultListModel<T>());
	}
	/** Constructor.
	 * 
	 * @param rowHeight
	 * @param expressionId
	 * @param cssKey
	 * @param model
	 */
	public HTMLRenderedList(int	rowHeight, String expressionId, String cssKey, ListModel<T> model) {
		this(rowHeight, ApplicationSession.getSession().getExpression(expressionId), cssKey, model);
	}
	/** Constructor.
	 *
	 * @param rowHeight
	 * @param expression
	 * @param cssKey
	 * @param model
	 */
	public HTMLRenderedList(int	rowHeight, Expr expression, String cssKey, ListModel<T> model) {
		super();
		
		// A fixed cell height avoids asking the renderer to size every cell.
		setFixedCellHeight(rowHeight);
		
		// The listener is never removed, so the model keeps this list reachable.
		model.addListDataListener(new ListDataListener() {
			public void listDataChanged() {
				HTMLRenderedList.this.repaint();
				HTMLRenderedList.this.revalidate();
			}
		});
		
		// Swing reads rows through the adapter, which delegates to the given model.
		setModel(new ListModelAdapter<T>(model));
		
		setCellRenderer(new HTMLListCellRenderer<T>(expression, cssKey, model));
	}
	/** 
	 * The list listener.
	 */
	public interface ListDataListener {
		/** The method called if data has changed.  */
		public void listDataChanged();
	}
	
	/**
	 * The model for the list.
	 */
	public interface ListModel<T> {		
		/** Gets the size of list elements.  @return the size of list elements. */
		int size();
		/** Gets a list element at the given position.  */
		T get(int index);
		/** Places the information for a list element in slots Expresssion values.  
		 * @param element the list element.
		 * @param slots the slots of XML information.
		 */
		void putElementSlots(T element, Map<String, AXml[]> slots);
		/** Sets a listener for the model.  */
		void addListDataListener(ListDataListener l);
		/** Removes a listener for the model.  */
		void removeListDataListener(ListDataListener l);
	}
	
	/**  The adapter for the list. */
	private static class ListModelAdapter<T> extends javax.swing.DefaultListModel {
		
		/**
		 * Index and size come live from this model, so the adapter holds no copy of the elements.
		 */
		private ListModel<T> theRealModel;
		
		public ListModelAdapter(ListModel<T> theRealModel) {
			super();
			
			this.theRealModel = theRealModel;
		}
		
		public Object getElementAt(int index) {
			return theRealModel.get(index);
		}
		public int getSize() {
			return theRealModel.size();
		}
	}
	
	/**  A general model for the list with helper methods. */
	public static class DefaultListModel<T> implements ListModel<T> {
		
		protected ArrayList<T> elements = new ArrayList<T>();
		protected List<ListDataListener> listDataListeners = new ArrayList<ListDataListener>();
		
		public DefaultListModel() {
			super();
		}
		public DefaultListModel(Iterable<T> data) {
			super();
			
			for(T element : data) {
				elements.add(element);
			}
		}
		
		/* (non-Javadoc)
		 * @see com.evtator.client.uisupport.swing.HTMLRenderedList.ListModel#size()
		 */
		public int size() {
			return elements.size();
		}
		/* (non-Javadoc)
		 * @see com.evtator.client.uisupport.swing.HTMLRenderedList.ListModel#get(int)
		 */
		public T get(int index) {
			return elements.get(index);
		}
		/**
		 * Put the values of an Element for expression tempering into a corresponding slot.
		 * @param element the element hold by the model.
		 * @param slots the places to insert the xml.
		 */
		public void putElementSlots(T element, Map<String, AXml[]> slots) { }
		/**
		 * Adds an entry to the internal list.
		 * @param element the one to be added afterwards.
		 */
		public void addElement(T element) {
			elements.add(element);
			
			// Listeners run on the calling thread with no change details, only a general notice.
			for(ListDataListener l : listDataListeners) {
				l.listDataChanged();
			}
		}
		/**
		 * Removes an entry to the internal list.
		 * @param element the one to be removed afterwards.
		 * @return true if the list data is modified else false.
		 */
		public boolean removeElement(T element) {
			boolean hasContained = elements.remove(element);
			
			// Listeners are notified even when nothing was removed.
			for(ListDataListener l : listDataListeners) {
				l.listDataChanged();
			}
			return hasContained;
		}
		
		/* (non-Javadoc)
		 * @see com.evtator.client.uisupport.swing.HTMLRenderedList.ListModel#addListDataListener(com.evtator.client.uisupport.swing.HTMLRenderedList.ListDataListener)
		 */
		public void addListDataListener(ListDataListener listener) {
			listDataListeners.add(listener);
		}
		/* (non-Javadoc)
		 * @see com.evtator.client.uisupport.swing.HTMLRenderedList.ListModel#removeListDataListener(com.evtator.client.uisupport.swing.HTMLRenderedList.ListDataListener)
		 */
		public void removeListDataListener(ListDataListener listener) {
			listDataListeners.remove(listener);
		}
	}
	
	/**
	 * A Renderer for an cell in the HTMLRenderedList. This Renderer has the task to render an
	 * Object given as value of type T as HTML.<br/>
	 * To put the information from T into the corresponding Slots the putElementSlots-method is
	 * called on the model which leads to a XML-Field which is handed over to the renderer.<br/>
	 * A cache is used within this class to separate the expression-evaluation from the pure
	 * rendering.<br/>
	 * The evaluation is done asynchronously by a background thread between the events to calculate
	 * and paint the cells.
	 * @param <T>
	 */
	public static final class HTMLListCellRenderer<T> extends HtmlViewRenderer implements ListCellRenderer {
		
		/**
		 * Elements serve as map keys and queue entries, so T needs consistent equals and hashCode.
		 * An empty string marks an element that evaluated to nothing.
		 */
		private Map<T, String> savedHtmlStrings = Collections.synchronizedMap(new HashMap<T, String>()); // Cache of previously parsed html data
		private ConcurrentLinkedQueue<T> elementsToParse = new ConcurrentLinkedQueue<T>(); // Queue of elements to parse html data for
		private AsyncUIAction action; // Async action to parse HTML data for elementsToParse in background
		private Map<String, AXml[]> slots = new HashMap<String, AXml[]>(); // Map of slots used in XML
		private ExprEvaluator evaluator = new ExprEvaluator(); // Expression evaluator used by exprWrapper
		private XMLEditorExprEvaluator.ExprWrapper exprWrapper; // Expression of the list's renderer
		private JList list;	// The list of this renderer, needed for background threads to repaint the list
		private final ListModel<T> listModel; // The list model, needed for slots to put model data into exprWrapper
		private HTMLSupport.HTMLContextInfo context;
		/**
		 * Example: a repaint is requested after the 100th, 200th and later cached results.
		 */
		private static final int RERENDERING_RATE = 100; // Rerender the list every RERENDERING_RATE = 100 data entries
		private volatile SuggestionPopup<String> currentSuggestionPopup;
		/**
		 * 0 means the list itself sets the size, so the popup refresh is told to size itself.
		 */
		private int currentPrefHeight; // Needed for updater to update actual suggestion popup

		/** Updater used to move any repeated task of rendering the list to event thread. */
		private DelayedUpdater updater = new DelayedUpdater(300, new Runnable() {
			@Override
			public void run() {
				if (list != null) {
					list.repaint();
				}
				SuggestionPopup<String> suggestionPopup = currentSuggestionPopup; // Local copy of the volatile field
				// The popup is refreshed only once the queue is empty, so it does not reflow for
				// partial results.
				if (suggestionPopup != null && elementsToParse.isEmpty()) {
					// Refresh after all elements to parse have been processed
					suggestionPopup.refreshPopupList(currentPrefHeight == 0);
				}
			}
		});
		
		public HTMLListCellRenderer(Expr expr, String cssKey, ListModel<T> listModel) {
			super(new Dimension());
			setOpaque(true);

			if(expr != null) {
				exprWrapper = new XMLEditorExprEvaluator.ExprWrapper(expr, "stylesheet", evaluator);
			}
			
			this.listModel = listModel;
			
			context = new HTMLSupport.HTMLContextInfo();
			// Look for css rules in UIManager
			if (cssKey != null && !cssKey.isEmpty()) {
				@SuppressWarnings("unchecked")
				List<String> cssRules = (List<String>) UIManager.get(cssKey);
				context.setCssRules(cssRules);
			}
			context.setSynchronousLoading(true); // Load synchronously
		}
		
		public void dispose() {
			savedHtmlStrings.clear();
			evaluator.clear();
			slots.clear();
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
		 */
		public Component getListCellRendererComponent(JList aList, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Stored so that the background updater knows which list to repaint.
			list = aList;
			// List has one column so width can be 0
			return getListCellRendererComponent(null, value, index, isSelected, cellHasFocus, 0, list.getFixedCellHeight(), value.toString());
		}

		/**
		 * Returns either this HTML renderer or a default-looking placeholder cell while evaluation
		 * is pending or has produced nothing.
		 */
		public JComponent getListCellRendererComponent(SuggestionPopup<String> suggestionPopup, Object value, int index, boolean isSelected, boolean cellHasFocus, int prefWidth, int prefHeight, String defaultLabel) {
			currentSuggestionPopup = suggestionPopup;
			currentPrefHeight = prefHeight;
			T element = (T) value;
			// We need a prepared default component to copy the look of the configurated java swing list cell.
			// It is returned as long as no HTML has been evaluated for the element.
			// getListCellRendererComponent is called multiple times per element, so we create a new instance of a DefaultListCellRenderer 
			Component defaultListCellComponent = new DefaultListCellRenderer().getListCellRendererComponent(new JList(),
					defaultLabel, index, isSelected, cellHasFocus);
			
			if (!(defaultListCellComponent instanceof JComponent)) {
				// Fall back to a plain label if the default renderer component is no JComponent
				defaultListCellComponent = new JLabel(defaultLabel);
			}
			// Set preferred width and height of the default component, at least its own preferred height
			defaultListCellComponent.setPreferredSize(new Dimension(prefWidth, Math.max(prefHeight, defaultListCellComponent.getPreferredSize().height)));
			
			setHtmlPaneSize(new Dimension(prefWidth, prefHeight));
			
			// Colors are always taken as for a focused list
			Color backgroundColor = Colors.getListBackground(index, isSelected, true);
			Color foregroundColor = Colors.getListForeground(index, isSelected, true);
			defaultListCellComponent.setBackground(backgroundColor);
			defaultListCellComponent.setForeground(foregroundColor);
			setBackground(backgroundColor);
			
			// containsKey separates "not yet evaluated" from "evaluated to empty"; the latter
			// falls back to the placeholder and is never queued again.
			if (savedHtmlStrings.containsKey(element)) {
				final String htmlString = savedHtmlStrings.get(element);
				if (null != htmlString && !htmlString.equals("")) {
					
					context.setDefaultFgColor(foregroundColor);
					final HTMLSupport.HTMLDocumentView htmlView = HTMLSupport.createHTMLView(htmlString, context);
					TextViewRenderer ivr = htmlView.view;
					// The factory returns the same view on every call, so this component renders
					// the HTML for this cell only.
					setRendererFactory(new TextViewRendererFactory() {
						public TextViewRenderer createTextViewRenderer() {
							return ivr;
						}						
					});
					return this;
				}
				else {
					return (JComponent) defaultListCellComponent;
				}
			}
			else if (exprWrapper != null) {
				// Skips duplicates, but contains() on the queue is a linear scan per paint.
				if(!elementsToParse.contains(element)) {
					elementsToParse.add(element);
				}
				
				// Only one parser action runs at a time; a finished one is replaced so that new
				// work is picked up.
				if (action == null || action.isFinished()) {
					// Define AsyncUIAction in background to parse elements asynchronously.
					// Since more elements can be added to cash in background after action has been launched, actual instance of action can not be returned.
					
					action = new AsyncUIAction(null, "Parser action") {
						
						@Override
						public void execute() throws Exception {
							T element = null;
							while((element = getNextElement()) != null) {
								
								String htmlString = "";
								T currentElement = element;
								// The slots and evaluator are shared, so filling, evaluating and
								// clearing must happen as one step.
								synchronized (evaluator) {
									try {
										slots.clear();
										listModel.putElementSlots(currentElement, slots);
										evaluator.putAll(slots);
										Object var = exprWrapper.eval();
										
										if (var != null) {
											htmlString = var.toString();
										}
									} catch (Exception e) {
										// A failed evaluation counts as empty, so the placeholder is shown
										htmlString = "";
									} finally {
										evaluator.clear();
									}
								}
								
								savedHtmlStrings.put(currentElement, htmlString);
								// Counts the whole cache size, not the results of this run.
								if (savedHtmlStrings.size() % RERENDERING_RATE == 0) {
									// Rerender the list every RERENDERING_RATE-times so that the user sees results in the early fetching stage.
									updater.updateLater();
								}
								
								// Remove the element from the queue only after its result has been stored
								elementsToParse.poll();
							}
						}

						/* Called in EDT, update renderer after elements have finished rendering */
						@Override
						public void doInEventDispatchThread() {
							// Final repaint once the queue stays empty and the action ends.
							updater.updateLater();
						};
					};
					action.setUseDefaultActionListener(false);
					action.setShowProgress(false);					// No progress display
					action.start();
				}

				return (JComponent) defaultListCellComponent;
			}
			
			return (JComponent) defaultListCellComponent;
		}
		
		/**
		 * Try to get the next element to parse for the caller.
		 * If no element can be returned, null is returned.
		 * 
		 * @return element for parsing or null
		 * @throws InterruptedException
		 */
		private T getNextElement() throws InterruptedException {			
			T nextElement = null;
			//Try to get element for max. 2 seconds
			for (int i = 0; i < 20; i++) {

				nextElement = elementsToParse.peek();
				if (nextElement != null) {
					break;
				} else {
					if (i == 1) // Update after first polling sleep, else more (unnecessary) List.repaint() calls arise
						updater.updateLater();
					Thread.sleep(100);
				}
			}
			return nextElement;
		}
	}
	
	/**
	 * Builds an empty list only as a usage sample; nothing is shown.
	 */
	public static void main(String[] argv) {
		List<AssetRef> data = Collections.emptyList();
		
		DefaultListModel<AssetRef> model = new DefaultListModel<AssetRef>(data) {
			public void putElementSlots(AssetRef element, Map<String, AXml[]> slots) {
				slots.put("", new AXml[] { element.xml() } );
				slots.put("system", new AXml[] { AbstractApplication.getInstance().getSystemInfoXML("system")});
			}
		};
		new HTMLRenderedList<AssetRef>(50, "asset-ref-list", "asset-info", model);
	}
}
