package com.evtator.client.uisupport.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.exception.MessageException;

import org.junit.Test;

/**
 * The client strings of the error dialogs as the logged-in session reads them: the label before
 * an error message (ExceptionDialog's own default is "Error:"), and the no-PDF-style message naming
 * the preference that Create PDF reads (content-editor@pdf-profile-name, layout-editor@pdf-profile-name
 * for a layout).
 */
public class ExceptionDialogTest {

    @Test
    public void errorLabelAndNoPdfStyleMessage() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            assertEquals("Error:", client.session().getLocalizedString("message-desc"));
            String message = new MessageException("incopy-editor-error-pdfstyle-not-defined").getMessage();
            assertTrue(message, message.contains("pdf-profile-name of content-editor"));
        } finally {
            client.stop();
        }
    }
}
