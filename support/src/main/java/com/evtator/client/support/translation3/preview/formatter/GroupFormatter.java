package com.evtator.client.support.translation3.preview.formatter;

import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.preview.view.GroupView;
import com.evtator.client.support.translation3.preview.view.View;
import com.evtator.support.xml.AXml;

/**
 * Creates a group consisting of a header and a childFormatter. The header is placed
 * in the upper-left, the childFormatter placed below with an indentation and some gap.
 * 
 * FIXME Make this configurable
 * FIXME Move params for customization into FormatterContext
 */
public class GroupFormatter<T> implements Formatter<T> {
    private final Nd<T> source;
    private final Formatter<T> header;
    private int indent;
    private int vspaceBefore, vspaceAfter;
    private int vgap;
    private Formatter<T> childFormatter;
    
    public GroupFormatter(Nd<T> source, Formatter<T> header) {
        // Defaults are indent 10, 4 pixels of space before and after, and a gap of 4 between
        // header and child.
        this(source, header, 10, 5, 5, 4);
    }

    public GroupFormatter(Nd<T> source, Formatter<T> header, int indent,
                          int vspaceBefore, int vspaceAfter, int vgap) {
        this.source = source;
        this.header = header;
        this.indent = indent;
        this.vspaceBefore = vspaceBefore;
        this.vspaceAfter = vspaceAfter;
        this.vgap = vgap;
    }
    
    public void setIndent(int indent) {
        this.indent = indent;
    }
    
    public void setChildFormatter(Formatter<T> childFormatter) {
        this.childFormatter = childFormatter;
    }
    
    public View<T> view(int targetWidth) {
        GroupView<T> groupView = new GroupView<T>(source,
                                       indent,
                                       vspaceBefore, vspaceAfter,
                                       vgap);
        // Header and child both get the same reduced width, so the header wraps inside the
        // indented area too.
        int childTargetWidth = groupView.childTargetWidth(targetWidth);
        groupView.setHeader(header.view(childTargetWidth));
        // setChildFormatter must have been called first; there is no null check on childFormatter.
        groupView.appendChild(childFormatter.view(childTargetWidth));
        return groupView;
    }

    // The header is laid out in a one-row table, the child content follows below it.
    public void toXhtml(AXml parentXml) {
        AXml xml = parentXml.appendNewChild("div");
        AXml table = xml.appendNewChild("table");
        // Cellspacing 0 keeps the header cell flush with the group's edges.
        table.setAttr("cellspacing", 0);
        table.setAttr("class", "trGroupHeader");
        AXml tbody = table.appendNewChild("tbody");
        AXml tr = tbody.appendNewChild("tr");
        
        AXml td1 = tr.appendNewChild("td");
        td1.setAttr("class", "trGroupHeader-cell");
        header.toXhtml(td1);
        
        AXml td2 = tr.appendNewChild("td");
        // This td establishes a gap between td1 and the right side.
        td2.setAttr("class", "trGroupHeader-td-right");
        AXml div = td2.appendNewChild("div");
        div.setAttr("class", "trGroupHeader-helper-div");
        // The childFormatter creates children of the xml element, td2 contains only the helper div.
        childFormatter.toXhtml(xml);
    }
}
