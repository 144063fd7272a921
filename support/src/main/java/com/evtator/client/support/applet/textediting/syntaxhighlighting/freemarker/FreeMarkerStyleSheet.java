/*
 * Gives each FreeMarker token class its Swing text attributes for rendering highlighted regions.
 * The constructor builds all five sets once and stores them in an EnumMap, and every lookup
 * returns those same shared objects. PLAIN gets an empty set, which leaves the editor's default
 * styling unchanged. The other classes get only a foreground colour, taken from a base colour and
 * passed through the look-and-feel colour helper so that it suits the current theme.
 */
package com.evtator.client.support.applet.textediting.syntaxhighlighting.freemarker;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.textediting.syntaxhighlighting.StyleSheet;
import com.evtator.client.support.applet.textediting.syntaxhighlighting.freemarker.FreeMarkerHighlighter.TokenClass;

import java.awt.Color;
import java.util.EnumMap;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class FreeMarkerStyleSheet implements StyleSheet {
    /**
     * Holds one entry for every TokenClass constant, so lookups with a TokenClass never return
     * null.
     */
    private final EnumMap<TokenClass, AttributeSet> asMap = new EnumMap<>(TokenClass.class);

    public FreeMarkerStyleSheet() {
        // Plain
        SimpleAttributeSet as = new SimpleAttributeSet();
        asMap.put(TokenClass.PLAIN, as);

        // FreeMarker directive
        as = new SimpleAttributeSet();
        StyleConstants.setForeground(as, Colors.getLookAndFeelForegroundColor(Color.BLUE));
        asMap.put(TokenClass.DIRECTIVE, as);

        // FreeMarker expression
        as = new SimpleAttributeSet();
        StyleConstants.setForeground(as, Colors.getLookAndFeelForegroundColor(Color.RED));
        asMap.put(TokenClass.EXPRESSION, as);

        // FreeMarker comment
        as = new SimpleAttributeSet();
        StyleConstants.setForeground(as, Colors.getLookAndFeelForegroundColor(Color.GREEN));
        asMap.put(TokenClass.COMMENT, as);

        // Literal
        as = new SimpleAttributeSet();
        StyleConstants.setForeground(as, Colors.getLookAndFeelForegroundColor(Color.ORANGE));
        asMap.put(TokenClass.LITERAL, as);
    }

    @Override
    public AttributeSet attrsForTokenClass(Object tokenClass) {
        // A non-TokenClass argument throws ClassCastException; null passes the cast and
        // EnumMap.get returns null for it.
        FreeMarkerHighlighter.TokenClass tc = (FreeMarkerHighlighter.TokenClass) tokenClass;
        return asMap.get(tc);
    }
}
