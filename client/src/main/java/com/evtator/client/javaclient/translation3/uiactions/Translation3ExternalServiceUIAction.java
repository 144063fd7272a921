/*
 * Builds a web address for the selected source segment and opens it. The address template is read
 * from the menu item's key attribute, and its placeholders are filled with the source and target
 * locale strings and the URL-escaped plain text of the segment, then the result goes to the
 * platform opener. The action listens to the model's selected-segment variable, so its enabled
 * state follows the selection, and it stops listening in dispose.
 */
package com.evtator.client.javaclient.translation3.uiactions;

import com.evtator.client.javaclient.translation3.Translation3Window;
import com.evtator.client.support.applet.misc.TextUtil;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.translation3.Segment;
import com.evtator.client.support.translation3.Translation3Model;
import com.evtator.client.support.translation3.Translation3Util;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.support.util.URLEscaper;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.Map;

/**
 * Opens the configured web address after replacing the placeholders {src-lang} (source language),
 * {target-lang} (target language) and {query} (text of the selected segment).
 */
public class Translation3ExternalServiceUIAction extends UIAction implements VarChangeListener {
  
  private String serviceURL;
  private Translation3Window window;
  
  public Translation3ExternalServiceUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml) {
    super(uiActionController, actionXml, menuItemXml);
    // The template comes from the menu item's key attribute, not from the action definition, so
    // each menu item can point to a different service.
    this.serviceURL = menuItemXml.getEx("@key");
    window = (Translation3Window) uiActionController.getAppWindow().getActualImplementation();

    // update state when needed
    window.getModel().selectedSourceSegmentInfo.addChangeListener(this);
  }
  
  @Override 
  public void dispose() {
    // The listener is removed before the superclass cleanup so the long-lived model no longer
    // holds a reference to this action.
    window.getModel().selectedSourceSegmentInfo.removeChangeListener(this);
    super.dispose();
  }

  @Override
  public void varChanged(IVar var) {
    updateEnabledState();
  }

  @Override
  public boolean calculateEnabledState() {
    // The action is enabled only while a source segment is selected; varChanged recomputes this on
    // every selection change.
    return (window.getModel().selectedSourceSegmentInfo.getValue() != null);
  }

  @Override
  public void uiActionPerformed(ActionEvent event) throws Exception {
    Translation3Model model = window.getModel();
    Translation3Model.SelectedSourceSegmentInfo info = model.selectedSourceSegmentInfo.getValue();
    // Returns quietly when nothing is selected, which matches the disabled state.
    if (info == null) {
      return;
    }
    Segment segment = info.segment;
    String segmentText = Translation3Util.getElementContentAsPlainText(segment.rawContent);
    // Only the segment text is escaped, since it can hold spaces and reserved characters; the
    // locale strings below go in unescaped.
    String queryStr = URLEscaper.DEFAULT_ESCAPER.encode(segmentText);
    
    // replace tokens {token1} or {token2} in url string
    Map<String, String> tokenMap = MiscUtil.newHashMap();
    tokenMap.put("src-lang", model.env.sourceLanguage.locale.toString());
    tokenMap.put("target-lang", model.env.targetLanguage.locale.toString());
    tokenMap.put("query", queryStr);
    
    // Each "{name}" in the template whose name is a key in the map is replaced by that key's
    // value.
    String urlStr = TextUtil.replaceTokens(serviceURL, tokenMap, "{", "}");
    logger.info("Open url: '" + urlStr + "'");
    // A malformed result makes the URL constructor or toURI throw, and that exception leaves
    // uiActionPerformed, which declares throws Exception.
    URL url = new URL(urlStr);
    MiscUtil.openURL(url.toURI());
  }
}
