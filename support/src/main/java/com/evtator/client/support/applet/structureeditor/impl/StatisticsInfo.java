package com.evtator.client.support.applet.structureeditor.impl;

/**
 * Gives access to document character and word statistics.
 */
public interface StatisticsInfo {

    /**
     * Retrieves the total document character count.
     */
    int getCharCount();

    /**
     * Retrieves the total document word count.
     */
    int getWordCount();
}
