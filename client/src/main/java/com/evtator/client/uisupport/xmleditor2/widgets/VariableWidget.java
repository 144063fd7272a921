/*
 * Invisible widget that puts one computed value as a named variable on its parent's model. The
 * value comes from the "value" expression or, failing that, from the option provider when
 * xe:options is present. It is computed once at creation and again on each content update after
 * editing has started.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;

/**
 * A variable widget. This widget is invisible, its purpose is to generate
 * a variable by evaluating an expression.
 */
public class VariableWidget extends XMLWidget
{
	private final String name;


	public VariableWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
	{
		super("variable", widgetXml, xmlEditor, dialogPart, model, false);
		name = widgetXml.getAttr("name", null);
		if (name == null)
		{
			// Warning, missing name!
			logger.warning("Required attribute \"name\" is missing for variable widget: " + widgetXml.cloneMutableFlat());
		}

		if (widgetXml.getAttrObject("value") == null && widgetXml.find("xe:options") == null)
		{
			// Warning, missing required attribute!
			logger.warning("Required attribute \"value\" is missing for variable widget: " + widgetXml.cloneMutableFlat());
		}
	}


	@Override
	public boolean isHeadlessWidget()
	{
		// Headless, so it is created even when no UI exists.
		return true;
	}


	@Override
	protected void createComponents()
	{
		evaluateExpression("widgetCreated");
	}


	@Override
	protected void updateContent(boolean force)
	{
		// Before editing starts only the creation-time value is set.
		if (isEditingStarted())
		{
			evaluateExpression("updateContent");
		}
	}


	private void evaluateExpression(@SuppressWarnings("unused") String phase)
	{
		// Without a name nothing is set, which matches the warning logged in the constructor.
		if (name == null)
		{
			return;
		}
		Object value = widgetXml.getAttrObject("value");
		// With neither "value" nor xe:options the value stays null, and null is still stored as
		// the variable.
		if (value != null)
		{
			value = WidgetModel.evalExpr(value);
		}
		else if (widgetXml.find("xe:options") != null)
		{
			value = model.getOptionProvider();
		}

		if (value instanceof Iterable)
		{
			value = IterableFj.toList((Iterable)value);	// because slot values are evaluated lazily (iterators are invalid if object is re-used)
		}

		// The editor's current parent is the fallback; with no parent at all the value is dropped.
		XMLWidget parent = getParentWidget();
		if (parent == null)
		{
			parent = xmlEditor.getCurrentParentWidget();
		}

		if (parent == null)
		{
			return;
		}

		parent.model.setVariable(name, value);
	}

}
