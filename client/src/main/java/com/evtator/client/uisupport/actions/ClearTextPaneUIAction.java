package com.evtator.client.uisupport.actions;

import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.util.HasTextPane;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;

/**
 * UI action that clears the text pane provided by a {@link HasTextPane} service and notifies the observers.
 */
public class ClearTextPaneUIAction extends UIAction {


    public ClearTextPaneUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        JEditorPane textPane = null;
        HasTextPane hasTextPaneContainer = getService(HasTextPane.class);
        Iterable<ContentOfSearchTextPaneIsDeletedObserver> observers;
        // Observers are told only after a text pane was actually cleared.
        observers = getServices(ContentOfSearchTextPaneIsDeletedObserver.class);


        if (hasTextPaneContainer != null) {
            textPane = hasTextPaneContainer.getTextPane();
        }
        if (textPane != null) {
            // Clearing sets the empty string; it does not set the text to null.
            textPane.setText("");
            if (observers != null) {
                for (ContentOfSearchTextPaneIsDeletedObserver aObserver : observers) {
                    aObserver.contentDeleteted();
                }
            }
        }
    }

    /**
     * Service to get the contentDeleted event which are content of a ClearTextPaneUIAction specifically the search text
     * pane.
     */
    public interface ContentOfSearchTextPaneIsDeletedObserver extends AppService {

        /**
         * Called method when the content is been deleted
         */
        void contentDeleteted();
    }
}
