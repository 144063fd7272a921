package com.evtator.client.support.applet.util;

import com.evtator.client.support.applet.misc.Handler;

import java.awt.Component;

/**
 * {@link Handler} that uses {@link AppletUtil#showErrorDialog(Component, String, String)} to show a {@link DetailedMessage}.
 */
public class ErrorDialogMessageHandler implements Handler<DetailedMessage> {

    private final Component parentComponent;

    public ErrorDialogMessageHandler(final Component parentComponent) {
        this.parentComponent = parentComponent;
    }

    /**
     * The message must not be null. The dialog is shown on the calling thread.
     */
    public void handle(final DetailedMessage object) {
        AppletUtil.showErrorDialog(parentComponent, object.message, object.detailOpt);
    }
}
