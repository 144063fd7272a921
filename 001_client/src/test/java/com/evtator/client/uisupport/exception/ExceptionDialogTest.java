package com.evtator.client.uisupport.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtator.client.support.action.ActiveActionsRegistry;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.misc.IconSet;
import com.evtator.client.support.util.FileCache2;
import com.evtator.client.support.util.ImageCache;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * The client strings of the error dialogs: the label before an error message (ExceptionDialog's
 * own default is "Error:"), and the no-PDF-style message naming the preference that Create PDF
 * reads (content-editor@pdf-profile-name, layout-editor@pdf-profile-name for a layout).
 */
public class ExceptionDialogTest {

    private static final class TestApplication extends AbstractApplication {
        ApplicationSession session;

        @Override public ApplicationSession getSession() { return session; }
        @Override public ActiveActionsRegistry getActionsRegistry() { return null; }
        @Override public String getDialogsCommand() { return null; }
        @Override public String getDialogsResource() { return null; }
        @Override public String getTablesCommand() { return null; }
        @Override public String getClientPreferencesCommand() { return null; }
        @Override public String getAppDefCommand() { return null; }
        @Override public String getAppDefResource() { return null; }
        @Override public String getListServerActionsCommand() { return null; }
        @Override public Map<String, IconSet> getIconMap() { return null; }
        @Override public Map<String, IconSet> getBrightIconMap() { return null; }
        @Override public String getUserResourceName(String resourceName) { return null; }
        @Override public void setupServerLogging(ApplicationSession appSession, String logLevelStr) { }
        @Override public String getServerLogginLevelStr() { return null; }
        @Override public FileCache2 getFileCache2() { return null; }
        @Override public ImageCache getImageCache() { return null; }
    }

    @Test
    public void errorLabelAndNoPdfStyleMessage() throws Exception {
        TestApplication app = new TestApplication();
        app.registerApplication(app);
        app.session = new ApplicationSession();
        Properties strings = new Properties();
        try (InputStream in = ExceptionDialogTest.class.getResourceAsStream("/client.properties")) {
            strings.load(in);
        }
        app.session.setLocalizedStrings(strings);
        assertEquals("Error:", app.session.getLocalizedString("message-desc"));
        String message = new MessageException("incopy-editor-error-pdfstyle-not-defined").getMessage();
        assertTrue(message, message.contains("pdf-profile-name of content-editor"));
    }
}
