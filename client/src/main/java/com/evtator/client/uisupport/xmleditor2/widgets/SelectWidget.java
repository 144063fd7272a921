/*
 * Implements the "select" element, which shows a row of child widgets bound to selected XML
 * content. The constructor reads the widget attributes. createChildWidgets then takes one of three
 * paths. With a value expression, the evaluated nodes become the row. With several sources, a
 * label showing the multivalue text is shown unless hidden. With a single source, the first row
 * under the source key that passes the row filters is used. Each row goes through createRowWidget.
 * While not editing, updateContent keeps one listener on the single source XML; it marks the
 * widget dirty when sibling rows are added or removed, and destroy unregisters it.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.xmleditor2.Align;
import com.evtator.client.uisupport.xmleditor2.Constraints;
import com.evtator.client.uisupport.xmleditor2.FilterSet;
import com.evtator.client.uisupport.xmleditor2.Style;
import com.evtator.client.uisupport.xmleditor2.StyleDef;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlEventListener;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.xpath.XPathType;

import java.util.ArrayList;

/**
 * implements the "select" element
 *
 */
public class SelectWidget extends AbstractContainerWidget
{
	private boolean hideForMultivalue;
	private boolean isValueSelect;
	XMLEditorExprEvaluator.ExprWrapper exprWrapper;
	private FilterSet rowFilters;
	private MyCXmlEventListener eventListener;
	private AXml listenedXml;
	
	public SelectWidget( AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
		super("select", widgetXml, xmlEditor, dialogPart, model);
		// Defaults to false, so the multivalue label is shown unless the XML asks to hide it.
		hideForMultivalue = widgetXml.getAttrBoolean("hide-for-multivalue", false);
		Object value = widgetXml.getAttrObject("value");
		// Any non-null value attribute makes this a value select, even when it is not an
		// expression wrapper.
		isValueSelect = (value != null);
		if (isValueSelect)
		{
			try
			{
				exprWrapper = (XMLEditorExprEvaluator.ExprWrapper)value;
			} catch (Exception ex)
			{
				// set null if we have not got an expression
				exprWrapper = null;
			}
		}
		// Filters come from xe:row-filters/xe:filter children; the result may be null, which
		// applyRowFilters treats as "accept every row".
		rowFilters =  WidgetModel.getFilterSet(xmlEditor, widgetXml, "xe:row-filters", "xe:filter", true);
		boolean createNode = widgetXml.getAttrBoolean("create-node", false);
		if (createNode)
		{
			String sourceKey = this.model.getSourceKey();
			AXml[] sourceXmls = this.model.getSourceXmls();
			// The entry is created only when there is a source key and exactly one source XML.
			if (sourceKey != null && sourceXmls != null && sourceXmls.length == 1)
				sourceXmls[0].create(sourceKey);		// create entry if not exists
		}
	}

	/* Whether to show the children if select has more than one row
	 */
	@Override
	protected boolean checkCreateConditions()
	{
		// Children are created unless there are several sources and hide-for-multivalue is set;
		// for example, multi-source with the flag set gives false.
		return !model.isMultiSource() || !hideForMultivalue; 
	}

	@Override
	protected boolean allowsChildWidgets()
	{
		// Uses the same condition as checkCreateConditions, so creating and allowing children stay
		// consistent.
		return !model.isMultiSource() || !hideForMultivalue; 
	}

	@Override
	protected boolean forceUpdateContentWhenSourceChanges()
	{
		return false;
	}
	
	@Override
	protected void updateContent(boolean force)
	{
		if (!isEditingStarted())
		{
			// ensure that we listen to deletion of our nodes
			String sourceKey = model.getSourceKey();
			AXml[] sourceXmls = model.getSourceXmls();
			// Headless editors and multi-source or keyless models get no listener.
			if (sourceKey != null && sourceXmls != null && sourceXmls.length == 1 && !xmlEditor.isHeadless())
			{
				// keep only one registered listener
				if (eventListener != null)
					DXml.cast(listenedXml).getEventManager(true).removeCXmlEventListener(eventListener);
				// A fresh listener is built each time so its firstElement is looked up again from
				// the current source XML.
				eventListener = new MyCXmlEventListener(sourceXmls[0], sourceKey);
				listenedXml = sourceXmls[0];
				DXml.cast(listenedXml).getEventManager(true).addCXmlEventListener(eventListener);
			}
		}
		// The listener is registered before the base update runs.
		super.updateContent(force);
	}

	@Override
	protected void createChildWidgets(XMLDialogPart dialogPart)
	{
		if (isValueSelect)
		{
			try
			{
				// The expression is evaluated again on each call, so the row reflects the current
				// document.
				Object value = exprWrapper.eval();
				if (value == null) {
					logger.warning("cannot evaluate expression - result is null \"" + exprWrapper.getExpr().toString());
					return;
				}
				// The result is copied into a list so emptiness can be tested and an array built
				// for the row model.
				Iterable<AXml> values = XPathType.toAXmls(value);
				ArrayList<AXml> avalues = new ArrayList<>();
				for (AXml avalue:values)
					avalues.add(avalue);
				if (avalues.isEmpty())
				{
					logger.warning("the evaluation of expression " + exprWrapper.getExpr().toString() + " get back the empty result");
					return;
				}
				AXml[] xmlValues = avalues.toArray(new AXml[avalues.size()]);
				// All matched nodes go into one row widget, which shares them as its sources.
				createRowWidget(dialogPart, xmlValues);
			} catch (Exception ex)
			{
				// Any failure during evaluation or row creation is logged rather than rethrown;
				// the message shows the expression text, or null when there is no wrapper.
				logger.warning( "cannot evaluate expression \"" + (exprWrapper != null ? exprWrapper.getExpr().toString() : null) + "\": " + ex.getMessage() );
			}
			return;
		}
		if (model.isMultiSource())
		{
			if (!hideForMultivalue)
			{
				// A throwaway holder element gets an xe:label child, so the editor's normal child
				// creation builds a label showing MULTIVALUE_TEXT.
				AXml dummy = AXml.createElement("dummy");
				AXml label = dummy.create("xe:label");
				label.setAttr("value", xmlEditor.MULTIVALUE_TEXT);
				xmlEditor.createChildWidgets(this, dummy, dialogPart);
			}
			return;
		}
		// single element
		AXml rowContent = getRowContent();
		// No matching row means no row widget is created at all.
		if (rowContent != null)
			createRowWidget(dialogPart, new AXml[] { rowContent });
	}

	private SelectRowWidget createRowWidget(XMLDialogPart dialogPart, AXml[] contentXmls)
	{
		// The row model reuses this widget's XML but is bound to the given content nodes instead
		// of the select's own sources.
		WidgetModel rowModel = new WidgetModel(xmlEditor, widgetXml, contentXmls );
		SelectRowWidget rowWidget = SelectRowWidget.create(this, rowModel, align );
		Style rowStyle = StyleDef.createDefaultStyleFor("group", rowWidget, dialogPart);
		Constraints c = new Constraints(rowStyle, false);
		// Right-aligned rows are pinned to the top vertically.
		if (align == Align.RIGHT)
			c.alignY = 0;
		// Order matters here: components exist before listeners attach, the row is added before
		// its readonly state is checked, and children are created last.
		rowWidget.createComponents(rowStyle, c);
		rowModel.attachListeners();
		this.add(rowWidget, true);
		if (rowWidget.checkIsWidgetReadonly(false))
			rowWidget.setReadonlyInternal(true);
		rowWidget.doCreateChildWidgets(dialogPart);
		return rowWidget;
	}
	/* returns the var that points to respective row.
	 */
	private AXml getRowContent()
	{
		String sourceKey = model.getSourceKey();
		
		// select first element out then sourceKey
		AXml[] sourceXmls = model.getSourceXmls();
		if (sourceKey != null && sourceXmls != null && sourceXmls.length == 1)
		{
			// The first match is taken, then following siblings with the same node name are tried
			// until one passes the filters. For example, with rows r1, r2 and r3 where only r2
			// passes, the result is r2; with none passing, it is null.
			AXml selectedRow = sourceXmls[0].find(sourceKey);
			while (selectedRow != null && !applyRowFilters(selectedRow))
				selectedRow = selectedRow.findNext(selectedRow.getNodeName());
			return selectedRow;
		}
		return null;
	}

	private boolean applyRowFilters(AXml rowXml)
	{
		if (rowFilters == null)		// nothing to do
			return true;
		return rowFilters.applyFilters(rowXml);
	}

	@Override
	public void destroy(boolean removeFromTree)
	{
		// Unregisters from the XML the listener was added to, which may differ from the current
		// source.
		if (eventListener != null)
			DXml.cast(listenedXml).getEventManager(true).removeCXmlEventListener(eventListener);
		super.destroy(removeFromTree);
	}



	/**
	 * Container for one selected row. It shares the select's widget XML, editor and dialog part,
	 * but has its own model and the alignment passed in.
	 */
	private final static class SelectRowWidget extends AbstractContainerWidget
	{
		public SelectRowWidget(final SelectWidget selectWidget, final WidgetModel model, Align align)
		{
			super("selectrow", selectWidget.widgetXml, selectWidget.xmlEditor, selectWidget.dialogPart, model);
			this.align = align;
		}

	    public static SelectRowWidget create(SelectWidget selectWidget, final WidgetModel model, Align align)
        {
	        // All three arguments are required; a null argument fails here rather than inside the
	        // constructor.
	        Check.notNull(selectWidget, "selectWidget is null");
	    	Check.notNull(model, "model is null");
	    	Check.notNull(align, "align is null");
	    	SelectRowWidget component = new SelectRowWidget(selectWidget, model, align);
	        return component;
        }
	}
	
	/**
	 * Watches the single source XML and marks the select dirty when an element that is a sibling
	 * of the first keyed element is added or removed.
	 */
	private final class MyCXmlEventListener implements CXmlEventListener
	{
		private String sourceKey;
		private AXml firstElement;

		public MyCXmlEventListener(AXml sourceXml, String sourceKey)
        {
			super();
			this.sourceKey = sourceKey;
			firstElement = sourceXml.find(sourceKey);
        }

		@Override
		public void elementAdded(AXml observable, AXml element, AXml parent)
		{
			// The first element is looked up again before comparing, because an added node may now
			// come before the old first element.
			firstElement = observable.find(sourceKey);
			if (firstElement != null && areSibblings(firstElement, element) ) {
				model.setDirty(true);
				xmlEditor.addDirtyWidget(SelectWidget.this);
			}
		}
		@Override
		public void elementRemoved(AXml observable, AXml element, AXml parent)
		{
			// The old first element is compared first, because the removed node may be that
			// element itself; only then is it looked up again.
			if (firstElement != null && areSibblings(firstElement, element) ) {
				firstElement = observable.find(sourceKey);
				model.setDirty(true);
				xmlEditor.addDirtyWidget(SelectWidget.this);
			}
		}
		private boolean areSibblings(AXml element1, AXml element2)
		{
			// && binds tighter than ||, so this is either the same node, or two nodes with the
			// same parent and the same node name.
			return element1 == element2|| element1.getParentNode() == element2.getParentNode() && element1.getNodeName().equals(element2.getNodeName());
		}

		/* don't care now */
		@Override
		public void elementContentModified(AXml observable, AXml element)
		{
			
		}
		@Override
		public void attributeModified(AXml observable, AXml element, String name)
		{
		}
		@Override
		public void elementStateChanged(AXml observable, AXml element)
		{
			
		}
	}
}
