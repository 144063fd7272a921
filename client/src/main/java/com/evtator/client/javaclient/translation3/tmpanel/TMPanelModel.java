package com.evtator.client.javaclient.translation3.tmpanel;

import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.translation3.TranslationMemory;

/**
 * The model for the TMPanel.
 */
public class TMPanelModel {

    /** The selected translation memory entry. */
    public final Var<TranslationMemory.TMEntry> selectedTMEntry = Var.create();

}
