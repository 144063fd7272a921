package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.misc.ElementTreeNode;

import javax.swing.text.MutableAttributeSet;

/**
 * Interface that maps between Swing attributes and ICML attributes.
 */
public interface CustomStyleAttrMapper {

    /**
     * Copies the attributes read from node into attr, which the implementation mutates.
     */
    public void configureAttributes(MutableAttributeSet attr, ElementTreeNode node);

}
