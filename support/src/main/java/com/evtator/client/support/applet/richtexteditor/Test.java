/*
 * Opens a window with a RichTextEditor built from a sample definition of two paragraph styles,
 * three character styles and two tags, then loads a small fixed content tree into it. main
 * schedules run on the Swing event thread. run builds the definition, creates and initialises the
 * model, wraps it in the editor, sets the content through the model's structured document, and
 * shows the frame.
 */
package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;

import java.awt.Color;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class Test implements Runnable {

    public static void main(String[] args) {
        // Building on the event dispatch thread keeps all Swing component creation and the later
        // content load on the thread Swing expects.
        SwingUtilities.invokeLater(new Test());
    }

    @Override
    public void run() {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        SampleRichTextEditorDef richTextEditorDef = new SampleRichTextEditorDef();
        // The same SampleRichTextEditorDef instance must supply both the definition and the test
        // content, because the content refers to its Style objects by identity.
        RichTextEditorModel model = new RichTextEditorModel(richTextEditorDef.createRichTextEditorDef(), false, null, null);
        model.init(null);
        RichTextEditor richTextEditor = new RichTextEditor(model, false);
        // set test XML content
        model.getStructureModel().getStructuredDocument().setContentImpl(richTextEditorDef.createTestContent(), false);
        frame.getContentPane().add(richTextEditor);
        frame.setSize(600, 400);
        frame.setVisible(true);
    }
    
    // simple test implementation for rich text editor
    private static class SampleRichTextEditorDef {

        // paragraph styles
        private Style ps1;
        private Style ps2;
        
        // character styles
        private Style cs0;
        private Style cs1;
        private Style cs2;
        
        private Style[] paragraphStyles;
        private Style[] characterStyles;
        private RichTextEditorDef.TagDef[] tagDefs;
        
        public SampleRichTextEditorDef() {
            // define paragraph style 1: centered, magenta on light gray background
            SimpleAttributeSet ps1Attrs = new SimpleAttributeSet();
            StyleConstants.setBackground(ps1Attrs, Color.LIGHT_GRAY);
            StyleConstants.setForeground(ps1Attrs, Color.MAGENTA);
            StyleConstants.setAlignment(ps1Attrs, StyleConstants.ALIGN_CENTER);
            StyleConstants.setFontSize(ps1Attrs, 24);
            // Style.create adds the dummy attribute, keeps the magenta foreground set just above,
            // and adds the next style id. With a null config node the style hash is null, so this
            // style equals only attribute sets whose self attribute points back at it.
            ps1 = Style.create("Paragraph format 1", null, ps1Attrs, null);
            // define paragraph style 2: right aligned on yellow background
            SimpleAttributeSet ps2Attrs = new SimpleAttributeSet();
            StyleConstants.setBackground(ps2Attrs, Color.YELLOW);
            StyleConstants.setAlignment(ps2Attrs, StyleConstants.ALIGN_RIGHT);
            // No foreground is set here, so Style.create fills in Colors.getForeground().
            ps2 = Style.create("Paragraph format 2", null, ps2Attrs, null);
            // define character style 0: default style, no specific definition
            AttributeSet cs0Attrs = new SimpleAttributeSet();
            // The empty set still passes Style.check, because create adds the dummy, foreground,
            // id and self attributes.
            cs0 = Style.create("Character format 0", null, cs0Attrs, null);
            // define character style 1: bold
            SimpleAttributeSet cs1Attrs = new SimpleAttributeSet();
            StyleConstants.setBold(cs1Attrs, true);
            cs1 = Style.create("Character format 1", null, cs1Attrs, null);
            // define character style 2: italics
            SimpleAttributeSet cs2Attrs = new SimpleAttributeSet();
            StyleConstants.setItalic(cs2Attrs, true);
            cs2 = Style.create("Character format 2", null, cs2Attrs, null);
            
            // Order matters: element 0 of each array is passed as the default style in
            // createRichTextEditorDef, so the defaults are ps1 and cs0.
            paragraphStyles = new Style[] {ps1, ps2};
            characterStyles = new Style[] {cs0, cs1, cs2};
            
            // define two tags
            RichTextEditorDef.TagDef tagDef1 = new RichTextEditorDef.TagDef("Key1", "Tag1", Color.BLUE);
            // The tag name "Tag1" of the first definition matches the element name used in
            // createTestContent.
            RichTextEditorDef.TagDef tagDef2 = new RichTextEditorDef.TagDef("Key2", "Tag2", Color.RED);
            tagDefs = new RichTextEditorDef.TagDef[] {tagDef1, tagDef2};
        }
        
        public RichTextEditorDef createRichTextEditorDef() {

            // Arguments are positional. The two nulls and the trailing nulls leave optional parts
            // of the definition unset.
            return new RichTextEditorDef("testStoryId", // ID
                // tags
            tagDefs,            
            // no text variables
            new RichTextEditorDef.TextVariableDef[0],             
            paragraphStyles,
            characterStyles,
            paragraphStyles[0], // default paragraph style
            characterStyles[0], // default character style
            null,               
            // no special characters
            new RichTextEditorDef.SpecialCharacterDef[0],         
            null,
            null
            );
        }
        
        /**
         * Read in order, the leaves give the text "abcd\nefgh\n". The "Tag1" element wraps "b",
         * "cd\n" and "ef", which mixes cs1 and cs0 and crosses from ps1 to ps2 inside one tag.
         */
        ElementContentNode createTestContent() {
            ElementContentNode testContent = new ElementContentNode();
            testContent.appendChild(new ElementContentNode(new RichTextContent(ps1, cs1, "a")));
            ElementContentNode child = new ElementContentNode("Tag1", new HashMap<String, String>());
            child.appendChild(new ElementContentNode(new RichTextContent(ps1, cs1, "b")));
            child.appendChild(new ElementContentNode(new RichTextContent(ps1, cs0, "cd\n")));
            child.appendChild(new ElementContentNode(new RichTextContent(ps2, cs0, "ef")));
            testContent.appendChild(child);
            testContent.appendChild(new ElementContentNode(new RichTextContent(ps2, cs2, "gh")));
            testContent.appendChild(new ElementContentNode(new RichTextContent(ps2, cs0, "\n")));
            return testContent;
        }
    }
}
