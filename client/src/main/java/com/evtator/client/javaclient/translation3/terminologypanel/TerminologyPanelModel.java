/*
 * Holds the one table model shared by the panel and its helper methods.
 */
package com.evtator.client.javaclient.translation3.terminologypanel;

import com.evtator.client.uisupport.etable.ETableModel;

public class TerminologyPanelModel {

    public final ETableModel tableModel = new ETableModel();
    
}
