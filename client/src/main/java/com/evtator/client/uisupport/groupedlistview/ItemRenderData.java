package com.evtator.client.uisupport.groupedlistview;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.UIManager;

public class ItemRenderData
{
    public Icon icon;
    public String text;
    public Icon rhsIcon;
    /**
     * The font used for rendering. Default is table font and can be set e.g. to some bold font
     * from the UIManager, instead of drawing the text bold.
     */
    public Font font = UIManager.getFont("Table.font");
}
