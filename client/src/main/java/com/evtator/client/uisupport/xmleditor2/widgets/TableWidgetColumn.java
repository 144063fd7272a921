/*
 * Table column built from a column-definition XML element. When an AppWindow is given, expression
 * parse errors are handled by a DialogExprParseErrorHandler bound to that window; otherwise the
 * handler passed to XmlETableColumn is null.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.etable.XmlETableColumn;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.util.DialogExprParseErrorHandler;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.xml.AXml;

/**
 * XML specific widget table column implementation.
 *
 */
public final class TableWidgetColumn extends XmlETableColumn
{
	private static ExprParseErrorHandler generateErrorHandler(AppWindow window)
	{
		// A null window yields a null handler rather than a dialog-based one.
		ExprParseErrorHandler errorHandler = null;
		if (window != null)
			errorHandler = new DialogExprParseErrorHandler(window);
		return errorHandler;
	}
	
	public TableWidgetColumn(XMLEditor xmlEditor, AXml columnDefXml, String columnDefElementName)
	{
		// Delegates with a null window, so columns built this way get no dialog error handler.
		this(xmlEditor, columnDefXml, columnDefElementName, null);
	}

	public TableWidgetColumn(XMLEditor xmlEditor, AXml columnDefXml, String columnDefElementName, AppWindow window)
	{
		// The handler is built in a static helper because it must be ready before the super
		// constructor call.
		super(columnDefXml, columnDefElementName, generateErrorHandler(window));
	}
}
