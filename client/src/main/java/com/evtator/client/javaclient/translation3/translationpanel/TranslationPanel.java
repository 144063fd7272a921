/*
 * Assembles one translation panel: ContentPanel fills the center, and a bottom row holds the
 * source and target segment editors. Both editors come from one SegmentEditorFactory, and each is
 * wrapped at a fixed height under a localized titled border. The panel has no behaviour of its
 * own. A TranslationPanelController is built separately with this panel, reads its public content
 * and editor fields, and is stored here through setController.
 */
package com.evtator.client.javaclient.translation3.translationpanel;

import com.evtator.client.javaclient.translation3.Translation3Window;
import com.evtator.client.javaclient.translation3.segmenteditor.SegmentEditor;
import com.evtator.client.javaclient.translation3.segmenteditor.SegmentEditorFactory;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.ConstrainedSizePanel;
import com.evtator.client.support.applet.util.DoublePanePanel;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.translation3.TranslationEnvironment;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

public class TranslationPanel extends TransparentPanel {
  
  /**
   * Height passed to both editor wrappers, so the bottom row keeps a fixed height while the
   * BorderLayout center gives the content panel the remaining space.
   */
  public static final int SEGMENT_EDITOR_HEIGHT = 150;
  
  public final TranslationPanelModel model;
  public final ContentPanel contentPanel;
  public final SegmentEditor sourceSegmentEditor;
  public final SegmentEditor targetSegmentEditor;
  
  /**
   * Stays null until setController is called; the constructor never assigns it.
   */
  private TranslationPanelController controller;
  
  public TranslationPanel(TranslationPanelModel model, TranslationEnvironment env, Translation3Window window) {
    this.model = model;
    setLayout(new BorderLayout());
    ApplicationSession appSession = ApplicationSession.getSession();
    
    contentPanel = new ContentPanel(model, env);
    add(contentPanel, BorderLayout.CENTER);
    
    DoublePanePanel bottomPanel = new DoublePanePanel();
    add(bottomPanel, BorderLayout.SOUTH);

    // Both editors are built from the same factory and the same model passed in here.
    SegmentEditorFactory sef = new SegmentEditorFactory(env, window); 
    this.sourceSegmentEditor = sef.createSourceSegmentEditor(model);
    ConstrainedSizePanel csp1 = new ConstrainedSizePanel(sourceSegmentEditor.getComponent()).withHeight(SEGMENT_EDITOR_HEIGHT);
    csp1.setBorder(BorderFactory.createTitledBorder(appSession.getLocalizedString("translation3-label-selected-source-segment")));
    bottomPanel.setLeftComponent(csp1);
    // The controller later binds its keyboard actions to this editor's edit pane and enables that
    // pane only while a segment is selected.
    this.targetSegmentEditor = sef.createTargetSegmentEditor(model);
    ConstrainedSizePanel csp2 = new ConstrainedSizePanel(targetSegmentEditor.getComponent()).withHeight(SEGMENT_EDITOR_HEIGHT);
    csp2.setBorder(BorderFactory.createTitledBorder(appSession.getLocalizedString("translation3-label-selected-target-segment")));
    bottomPanel.setRightComponent(csp2);
  }
  
  public void setController(TranslationPanelController controller) {
    this.controller = controller;
  }
  public TranslationPanelController getController() {
    return controller;
  }

}
