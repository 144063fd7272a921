/*
 * Maps the elements of a structured document to views by element name. A "section" becomes a
 * RootView when an edit pane is supplied, or else a vertical BoxView with no insets. A "paragraph"
 * becomes a list-item paragraph view, and "content" becomes a label view set up with the
 * document's special-character option, character definitions and color. Other elements get an icon
 * or component view from their attributes, or go to the parent factory. Both static getters return
 * the Java7Fixed implementation, which differs from the other one only in the paragraph, label and
 * component view classes it creates.
 */
package com.evtator.client.support.applet.structureeditor;

import com.evtator.client.support.applet.structureeditor.impl.EComponentView;
import com.evtator.client.support.applet.structureeditor.impl.EComponentViewJava7Fixed;
import com.evtator.client.support.applet.structureeditor.impl.EIconView;
import com.evtator.client.support.applet.structureeditor.impl.ELabelView;
import com.evtator.client.support.applet.structureeditor.impl.ELabelViewJava7Fixed;
import com.evtator.client.support.applet.structureeditor.impl.ListItemParagraphView;
import com.evtator.client.support.applet.structureeditor.impl.ListItemParagraphViewJava7Fixed;
import com.evtator.client.support.applet.structureeditor.impl.RootView;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.util.Value;
import com.evtator.client.support.applet.util.Values;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.text.AttributeSet;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class StructureEditorViewFactory {

    /**
     * Wraps the document in a constant value and passes no edit pane, so sections get the plain
     * BoxView and the fallback is StyledEditorKit's factory.
     */
    public static ViewFactory getViewFactory(StructuredDocument document) {
        return new StructureEditorViewFactoryImplJava7Fixed(document);
    }

    /**
     * The document value is read each time a content view is created, so a document replaced
     * behind the value is used for views created after that.
     */
    public static ViewFactory getViewFactory(StructureEditPane editPaneOpt, ViewFactory parentOpt,
            Value<StructuredDocument> documentValue) {
        return new StructureEditorViewFactoryImplJava7Fixed(editPaneOpt, parentOpt, documentValue);
    }

    static public class StructureEditorViewFactoryImpl implements ViewFactory {
    	
        private final StructureEditPane editPaneOpt;
        private final ViewFactory parent;
		private final Value<StructuredDocument> documentValue;

        public StructureEditorViewFactoryImpl(StructuredDocument document) {
            this(null, null, Values.constant(document));
        }

        public StructureEditorViewFactoryImpl(StructureEditPane editPaneOpt, ViewFactory parentOpt, 
        		Value<StructuredDocument> documentValue) {
            // A missing parent is replaced by StyledEditorKit's factory, so the final delegation
            // in create never has a null target.
            if (parentOpt == null) {
            	parentOpt = new StyledEditorKit().getViewFactory();
            }
            this.editPaneOpt = editPaneOpt;
            this.parent = parentOpt;
			this.documentValue = documentValue;
        }

        @Override
        public View create(Element elem) {
            // The literal is compared against the name, so an element with a null name falls
            // through to the attribute checks instead of throwing.
            if ("section".equals(elem.getName())) {
                if (editPaneOpt != null) {
                    return new RootView(elem, editPaneOpt);
                } else {
                    // All four insets are zero, so the section's children are laid out flush
                    // against its edges.
                    return new BoxView(elem, View.Y_AXIS) {
                        @Override
                        protected short getLeftInset() {
                            return 0;
                        }

                        @Override
                        protected short getRightInset() {
                            return 0;
                        }

                        @Override
                        protected short getTopInset() {
                            return 0;
                        }

                        @Override
                        protected short getBottomInset() {
                            return 0;
                        }
                    };
                }
            } else if ("paragraph".equals(elem.getName())) {
                return new ListItemParagraphView(elem);
            } else if ("content".equals(elem.getName())) {
            	// The document is fetched at creation time, and its current special-character
            	// settings are fixed into the new view.
            	StructuredDocument d = documentValue.get();
                return new ELabelView(elem, 
                		d.getShowSpecialCharactersOption(), d.getTextContentManager().getUnicodeCharacterDefs(),
                		d.getSpecialCharacterColor());
            } else {
                // The icon is checked before the component, so an element carrying both attributes
                // gets an icon view.
                AttributeSet attributes = elem.getAttributes();
                Icon icon = StyleConstants.getIcon(attributes);
                if (icon != null) {
                    return new EIconView(elem);
                }
                Component component = StyleConstants.getComponent(attributes);
                if (component != null) {
                    return new EComponentView(elem);
                }
                return parent.create(elem);
            }
        }
    };
    
    /**
     * The same dispatch as StructureEditorViewFactoryImpl, but paragraphs, content and components
     * get the Java7Fixed view classes; icon and section views are shared.
     */
    static public class StructureEditorViewFactoryImplJava7Fixed implements ViewFactory {
    	
        private final StructureEditPane editPaneOpt;
        private final ViewFactory parent;
		private final Value<StructuredDocument> documentValue;

        public StructureEditorViewFactoryImplJava7Fixed(StructuredDocument document) {
            this(null, null, Values.constant(document));
        }

        public StructureEditorViewFactoryImplJava7Fixed(StructureEditPane editPaneOpt, ViewFactory parentOpt, 
        		Value<StructuredDocument> documentValue) {
            if (parentOpt == null) {
            	parentOpt = new StyledEditorKit().getViewFactory();
            }
            this.editPaneOpt = editPaneOpt;
            this.parent = parentOpt;
			this.documentValue = documentValue;
        }

        @Override
        public View create(Element elem) {
            if ("section".equals(elem.getName())) {
                if (editPaneOpt != null) {
                    return new RootView(elem, editPaneOpt);
                } else {
                    return new BoxView(elem, View.Y_AXIS) {
                        @Override
                        protected short getLeftInset() {
                            return 0;
                        }

                        @Override
                        protected short getRightInset() {
                            return 0;
                        }

                        @Override
                        protected short getTopInset() {
                            return 0;
                        }

                        @Override
                        protected short getBottomInset() {
                            return 0;
                        }
                    };
                }
            } else if ("paragraph".equals(elem.getName())) {
                return new ListItemParagraphViewJava7Fixed(elem);
            } else if ("content".equals(elem.getName())) {
            	StructuredDocument d = documentValue.get();
                return new ELabelViewJava7Fixed(elem, 
                		d.getShowSpecialCharactersOption(), d.getTextContentManager().getUnicodeCharacterDefs(),
                		d.getSpecialCharacterColor());
            } else {
                AttributeSet attributes = elem.getAttributes();
                Icon icon = StyleConstants.getIcon(attributes);
                if (icon != null) {
                    return new EIconView(elem);
                }
                Component component = StyleConstants.getComponent(attributes);
                if (component != null) {
                    return new EComponentViewJava7Fixed(elem);
                }
                return parent.create(elem);
            }
        }
    };
}
