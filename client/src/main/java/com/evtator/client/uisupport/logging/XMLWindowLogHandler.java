/*
 * Routes XML values attached to log records into XML viewer windows instead of plain text.
 * acceptLogRecord lets a record through only if one of its parameters is an AXml. logRecord then
 * picks the export options and hands each AXml, or each element of an AXml[] parameter, to logXML
 * with the formatted message as caption. logXML gives the XML to every XMLLogger registered as a
 * global service, or opens a LoggingWindow for it when there is none. Nothing is shown in a
 * headless environment.
 */
package com.evtator.client.uisupport.logging;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.util.logging.LogRecord;

/**
 * Log handler that shows given XML in editor(s).
 *
 */
public class XMLWindowLogHandler extends WindowLogHandler
{
  /**
   * Send an XML to all XMLLoggers registered as Global Services. If no XMLLogger exists open a LoggingWindow.
   */
  private void logXML(final AXml aXML, final String caption, final CXmlUtil.ExportOptions exportOptionsOpt)
  {
    if (AppEnvironment.isHeadless()) {
      return;
    }
    // Tracks whether any global XMLLogger received the XML, so the fallback window below is used
    // only when none did.
    boolean haveLogged = false;
    for (final XMLLogger logger : WindowRegistry.getGlobalServices(XMLLogger.class)) {
      logger.log(aXML, caption, exportOptionsOpt);
      haveLogged = true;
    }
    // A new LoggingWindow is opened only when no global logger took the XML and no LoggingWindow
    // is open yet. The XML then goes to the window's own XMLLogger service, if it offers one.
    if (!haveLogged && WindowRegistry.getWindow(LoggingWindow.class) == null) {
      LoggingWindow logWindow = new LoggingWindow();
      logWindow.initWindow();
      logWindow.showWindow();
      XMLLogger logger = logWindow.getService(XMLLogger.class);
      if (logger != null) {
        logger.log(aXML, caption, exportOptionsOpt);
      }
    }

  }

  /**
   * Check whether the LogRecord contains at least one AXml instance.
   */
  @Override
  protected boolean acceptLogRecord(final LogRecord aRecord)
  {
    Object[] params = aRecord.getParameters();
    for (int ii = 0; params != null && ii < params.length; ii++) {
      if (params[ii] instanceof AXml) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void logRecord(final LogRecord aRecord, final String str)
  {
    Object[] params = aRecord.getParameters();
    // The first ExportOptions parameter wins and applies to every XML in the record. If there is
    // none, null is passed on.
    CXmlUtil.ExportOptions exportOptions = null;
    if (params != null) {
      for (final Object param : params) {
        if (param instanceof CXmlUtil.ExportOptions) {
          exportOptions = (CXmlUtil.ExportOptions) param;
          break;
        }
      }
    }
    // Example: parameters [ExportOptions o, AXml a, AXml[]{b, c}] lead to three logXML calls, for
    // a, b and c, each with the same caption and o.
    for (int ii = 0; params != null && ii < params.length; ii++) {
      if (params[ii] instanceof AXml) {
        logXML((AXml) params[ii], str, exportOptions);
      } else if (params[ii] instanceof AXml[]) {
        AXml[] xmls = (AXml[]) params[ii];
        for (int jj = 0; jj < xmls.length; jj++) {
          logXML(xmls[jj], str, exportOptions);
        }
      }
    }
  }
}
