/*
 * Builds the central area of a translation panel: the story's source and target segment trees are
 * shown side by side, each in a scroll pane whose titled border names its language through a
 * localized label. The panel also subscribes to two model events. A target-tree change refreshes
 * only the target view, while a story change refreshes both views. TranslationPanelController
 * reads the two public view fields to bind and set their selection models.
 */
package com.evtator.client.javaclient.translation3.translationpanel;

import com.evtator.client.javaclient.translation3.preview.ViewComponent;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.DoublePanePanel;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.translation3.TranslationEnvironment;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

public class ContentPanel extends TransparentPanel {
  
  private final DoublePanePanel panel;
  /**
   * TranslationPanelController reads this field and the target one below to bind each view's
   * selection model and to write the selected index back into it.
   */
  public final ViewComponent sourceViewComponent;
  public final ViewComponent targetViewComponent;
  
  public ContentPanel(TranslationPanelModel model, TranslationEnvironment env) {
    super(new BorderLayout());
    ApplicationSession appSession = ApplicationSession.getSession();
    
    this.sourceViewComponent = new ViewComponent(model.story.sourceSegmentTree, model.story.sourceStructureEditDef);
    this.targetViewComponent = new ViewComponent(model.story.targetSegmentTree, model.story.sourceStructureEditDef);

    panel = new DoublePanePanel();
    
    EScrollPane sourceScrollPane = new EScrollPane(sourceViewComponent);
    // The language name fills the first placeholder of the localized label; the target title below
    // is built the same way from the target language.
    String sourceTitle = appSession.getLocalizedString("translation3-label-source-content", new Object[] { env.sourceLanguage.name });
    sourceScrollPane.setBorder(BorderFactory.createTitledBorder(sourceTitle));
    EScrollPane targetScrollPane = new EScrollPane(targetViewComponent);
    String targetTitle = appSession.getLocalizedString("translation3-label-target-content", new Object[] { env.targetLanguage.name });
    targetScrollPane.setBorder(BorderFactory.createTitledBorder(targetTitle));
    panel.setLeftComponent(sourceScrollPane);
    panel.setRightComponent(targetScrollPane);
    
    add(panel, BorderLayout.CENTER);
    
    // Only the target view is refreshed here, because this event concerns the target tree alone;
    // the source view keeps its current rendering.
    model.addHandler(TranslationPanelModel.TargetSegmentTreeChanged.class, new Handler<TranslationPanelModel.TargetSegmentTreeChanged>() {
      @Override
      public void handle(TranslationPanelModel.TargetSegmentTreeChanged object) {
        targetViewComponent.update();
      }
    });
    // A story change can alter both trees, for example after UnionAction in the controller merges
    // segments, so both views are refreshed.
    model.addHandler(TranslationPanelModel.TranslationStoryChanged.class, new Handler<TranslationPanelModel.TranslationStoryChanged>() {
      @Override
      public void handle(TranslationPanelModel.TranslationStoryChanged object) {
        sourceViewComponent.update();
        targetViewComponent.update();
      }
    });
  }
  
}
