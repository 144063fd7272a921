/*
 * Dockable test component where the dialog definition XML is typed, opened from a file or saved to
 * one, and offered to the preview through the services it registers. After edits, a delayed task
 * reparses the text and collects the id of every xe:part into the combo box jcb, which is shown
 * only when there are at least two parts. Choosing an entry tells each XmlEditorDisplayer to
 * switch to that part and moves the caret to its id. pressBuildButton, also placed on the content
 * component's toolbar, pushes the definition and the asset content into every displayer and
 * escapes non-ASCII characters in localization text.
 */
package com.evtator.client.uisupport.xmleditor2.testwindow;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.misc.XmlPrefsNode;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.misc.ETextPaneUtil;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * <i>XMLEditor2 Test</i> plugin component for editing the Dialog definition.
 *
 */
public class XmlEditorTestEditComponent extends AbstractDockableComponent {

    /**
     * True while the code itself rewrites the combo box, so the combo's action listener skips the
     * displayer updates during that time.
     */
    private boolean selectorChanges = false;
    private final ETextPane expressionField;
    /**
     * Holds the xe:part ids of the current definition; its selected id is the one passed to
     * changeSelection.
     */
    private final JComboBox jcb = new JComboBox();

    public interface XmlPreviewDialogSelector extends AppService {
        void setSelectionOptions(Collection<String> option, boolean saveSelectorSettings);
    }

    public interface XmlDialogDefinitonProvider extends AppService {
        String getDialogDefiniton();

        Object getCurrentDialogSelection();

        void tryToSetDialogSelection(Object item);
    }

    public XmlEditorTestEditComponent() {
        super(new JPanel(new BorderLayout()));
        expressionField = new ETextPane();
    }

    /**
     * Switches the displayer to the part and places the caret where that part's id attribute
     * starts. Splitting on id, optional whitespace, "=", optional whitespace and a quote followed
     * by the item leaves, as the first piece, the text before the first match, so its length is
     * the match offset. For the text ab id="x" and item x, the first piece is "ab " and the caret
     * goes to 3. With no match, the piece is the whole text and the caret is reset to 0.
     * Non-String items, such as null, are ignored.
     */
    private void doAtItemSelection(XmlEditorTestPreviewComponent.XmlEditorDisplayer xed, Object item) {
        if (item instanceof String) {
            xed.changeSelection((String) item);
            int index = expressionField.getText().split("id[ \t\n]*=[ \t\n]*\"" + (String) item)[0].length();
            if (index < expressionField.getText().length()) {
                expressionField.setCaretPosition(index);
            } else {
                expressionField.setCaretPosition(0);
            }
        }
    }

    protected static void pressBuildButton(ComponentContext context) {

        // For each displayer the current part selection is read first, the definition is
        // displayed, and the selection is then restored, so the same part stays chosen after the
        // rebuild; the asset content is applied last.
        for (XmlEditorTestPreviewComponent.XmlEditorDisplayer xed : context.getServices(XmlEditorTestPreviewComponent.XmlEditorDisplayer.class)) {

            for (XmlDialogDefinitonProvider xddp : context.getServices(XmlDialogDefinitonProvider.class)) {
                Object item = xddp.getCurrentDialogSelection();
                xed.displayXml(xddp.getDialogDefiniton());
                xddp.tryToSetDialogSelection(item);
            }

            // The asset content comes from the XmlContentProvider registered by
            // XmlEditorTestContentEditComponent.
            xed.editAsset(context.getService(XmlEditorTestContentEditComponent.XmlContentProvider.class).getContent());
        }

        // Rewrites each localization text so that every char at or above 128 becomes a backslash,
        // the letter u and four upper-case hex digits, while ASCII chars stay as they are. For é
        // (code 0xE9), toHexString gives "e9", padding gives "00e9", and backslash-u 00E9 is
        // appended. A char never exceeds 0xFFFF, so four digits always suffice; characters outside
        // the basic plane arrive as two surrogate chars and are escaped one at a time.
        for (XmlEditorTestLocalizeComponent.LocalizationExtensionProvider lep : context.getServices(XmlEditorTestLocalizeComponent.LocalizationExtensionProvider.class)) {
            char[] in = lep.getRawText().toCharArray();
            StringBuilder out = new StringBuilder();

            for (char c : in) {
                if (c < 128) {
                    out.append(c);
                } else {
                    out.append("\\u"); //$NON-NLS-1$
                    int code = c;
                    String temp = Integer.toHexString(code);
                    while (temp.length() < 4) {
                        temp = "0" + temp; //$NON-NLS-1$
                    }
                    out.append(temp.toUpperCase());
                }
            }
            lep.setRawTest(out.toString());
        }

    }

    /**
     * Used by both test components; each button builds with the context it was created with.
     */
    protected static JButton genBuildButton(final ComponentContext context) {
        final JButton buildButton = new JButton("Build");
        buildButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                pressBuildButton(context);
            }
        });
        return buildButton;
    }

    @Override
    public void init(final ComponentContext ct) throws Exception {
        super.init(ct);

        JPanel panel = (JPanel) getComponent();

        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(toolbar, BorderLayout.NORTH);

        toolbar.add(genBuildButton(getContext()));

        // Starts with a dialog skeleton: a root cmd element declaring the editor's namespaces, and
        // one xe:part with id "test" that contains an empty group marked for the snippet.
        expressionField.setText("<?xml version= \"1.0\" encoding=\"UTF-8\" ?>\n"
                + "<cmd xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + "  xsi:noNamespaceSchemaLocation=\"http://www.vendor.example/xml/3.0.0/xml-editor-dialog-schema.xsd\"\n"
                + "  xmlns:corpus=\"http://www.vendor.example/xml/3.0.0/corpus\"\n"
                + "  xmlns:cs=\"http://www.vendor.example/xml/3.0.0/xpath-functions\"\n"
                + "  xmlns:new-val=\"http://www.vendor.example/xml/3.0.0/new-val\"\n"
                + "  xmlns:new-fct=\"http://www.vendor.example/xml/3.0.0/new-fct\"\n"
                + "  xmlns:xe=\"http://www.vendor.example/xml/3.0.0/xmleditor\">\n"
                + "<xe:part id=\"test\" transactional=\"true\" scrollpane=\"true\">\n"
                + "<xe:group align=\"down\">\n"
                + "<!-- Insert your dialog snippet below this line -->\n\n\n\n\n\n\n\n\n\n\n"
                + "<!-- Insert your dialog snippet above this line --></xe:group>\n" + "</xe:part>\n" + "</cmd>\n");
        expressionField.getDocument().addDocumentListener(new DocumentListener() {

            final DelayedUpdater task = new DelayedUpdater(1000, new Runnable() {

                @Override
                public void run() {
                    // Collects the id of each xe:part in document order through find and findNext,
                    // and hands the list to every XmlPreviewDialogSelector with
                    // saveSelectorSettings set, so the current choice survives when its id still
                    // exists. Text that does not parse leaves the options unchanged, and
                    // selectorChanges is cleared afterwards in both cases.
                    selectorChanges = true;
                    try {
                        AXml part = CXmlUtil.parse(expressionField.getText()).find("xe:part");
                        LinkedList<String> result = new LinkedList<String>();
                        while (part != null) {
                            result.add(part.getAttr("id"));
                            part = part.findNext();
                        }
                        for (XmlPreviewDialogSelector xpds : getContext().getServices(XmlPreviewDialogSelector.class)) {
                            xpds.setSelectionOptions(result, true);
                        }
                    } catch (Exception e) {
                        // could be that its not valid xml this is the normal case while user is typing in a
                        // tag or pressing enter for a new line
                    }
                    selectorChanges = false;
                }
            });

            @Override
            public void removeUpdate(DocumentEvent e) {
                task.updateLater();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                task.updateLater();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {

            }
        });

        Box Box1 = Box.createVerticalBox();
        EScrollPane esp1 = new EScrollPane(expressionField);
        ETextPaneUtil.setupForMimetype(expressionField, esp1, new XmlPrefsNode(ct.getPreferences()), "text/xml");
        Box1.add(esp1);

        panel.add(Box1, BorderLayout.CENTER);

        // Hidden until setSelectionOptions receives more than one part.
        jcb.setEditable(false);
        jcb.setVisible(false);
        jcb.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Only user choices reach the displayers; rebuilds by setSelectionOptions or by
                // the parse task raise selectorChanges first.
                if (!selectorChanges) {
                    for (XmlEditorTestPreviewComponent.XmlEditorDisplayer xed : getContext().getServices(XmlEditorTestPreviewComponent.XmlEditorDisplayer.class)) {
                        Object item = jcb.getSelectedItem();
                        doAtItemSelection(xed, item);
                    }
                }
            }
        });
        getContext().registerService(XmlPreviewDialogSelector.class, new XmlPreviewDialogSelector() {

            @Override
            public synchronized void setSelectionOptions(Collection<String> options, boolean saveSelectorSettings) {
                // Removing and adding items fires the combo's action events, which selectorChanges
                // suppresses. After the rebuild Swing selects the first added item. With
                // saveSelectorSettings set, the old item is reselected by equality, and if it is
                // gone the old index is reapplied. For example, with old parts [a, b, c] and b
                // selected, new parts [a, c] select index 1, which is c.
                selectorChanges = true;
                int selectIndex = jcb.getSelectedIndex();
                Object oldItem = jcb.getSelectedItem();
                jcb.removeAllItems();
                jcb.setSelectedIndex(-1);
                for (String o : options) {
                    jcb.addItem(o);
                }
                jcb.setVisible(jcb.getItemCount() > 1);

                if (saveSelectorSettings) {
                    boolean success = false;
                    for (int i = 0; i < jcb.getItemCount(); i++) {
                        if (oldItem.equals(jcb.getItemAt(i))) {
                            jcb.setSelectedIndex(i);
                            success = true;
                            break;
                        }
                    }
                    if (!success) {
                        jcb.setSelectedIndex(selectIndex);
                    }
                }
                selectorChanges = false;
            }
        });

        getContext().registerService(XmlDialogDefinitonProvider.class, new XmlDialogDefinitonProvider() {

            @Override
            public String getDialogDefiniton() {
                return expressionField.getText();
            }

            @Override
            public Object getCurrentDialogSelection() {
                return jcb.getSelectedItem();
            }

            @Override
            public void tryToSetDialogSelection(Object item) {
                for (int i = 0; i < jcb.getItemCount(); i++) {
                    if (item.equals(jcb.getItemAt(i))) {
                        jcb.setSelectedIndex(i);
                        for (XmlEditorTestPreviewComponent.XmlEditorDisplayer xed : getContext().getServices(XmlEditorTestPreviewComponent.XmlEditorDisplayer.class)) {
                            doAtItemSelection(xed, item);
                        }
                        return;
                    }
                }
            }
        });

        final JButton openButton = new JButton("Open");
        toolbar.add(openButton);
        openButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                FileDialog fd = new FileDialog((Dialog) null, "Open", FileDialog.LOAD); //$NON-NLS-1$
                fd.setVisible(true);

                // getDirectory returns null when the dialog is cancelled, which ends the action; a
                // path that is not an existing regular file is ignored as well.
                String path = fd.getDirectory();
                if (path == null) {
                    return;
                }
                path += fd.getFile();
                File importFile = new File(path);

                if (!importFile.isFile()) {
                    return;
                }

                try {
                    // Lines are joined again with '\n', so any line endings in the file become
                    // '\n' and the text always ends with one; read errors are shown to the user
                    // and printed.
                    BufferedReader bor = new BufferedReader(new FileReader(importFile));
                    StringBuilder sb = new StringBuilder();
                    String temp = bor.readLine();
                    while (temp != null) {
                        sb.append(temp);
                        sb.append('\n');
                        temp = bor.readLine();
                    }
                    bor.close();
                    expressionField.setText(sb.toString());
                    expressionField.setCaretPosition(0);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(fd, "Could not read File: " + importFile.getAbsolutePath()); //$NON-NLS-1$
                    e.printStackTrace();
                }
            }
        });

        final JButton saveButton = new JButton("Save");
        toolbar.add(saveButton);
        saveButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                FileDialog fd = new FileDialog((Dialog) null, "Save", FileDialog.SAVE); //$NON-NLS-1$
                fd.setVisible(true);

                String path = fd.getDirectory();
                if (path == null) {
                    return;
                }
                path += fd.getFile();
                File exportFile = new File(path);
                // An existing file is deleted first so that createNewFile can succeed; if it still
                // returns false, nothing is written and no message is shown.
                if (exportFile.isFile()) {
                    exportFile.delete(); // overwrite existing file with new one
                }
                try {
                    if (!exportFile.createNewFile()) {
                        return;
                    }
                    FileWriter bw = new FileWriter(exportFile);
                    bw.write(expressionField.getText());
                    bw.flush();
                    bw.close();
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(fd, "Could not write File: " + exportFile.getAbsolutePath()); //$NON-NLS-1$
                    e.printStackTrace();
                }
            }
        });

        // Added last, so the part selector sits after the Build, Open and Save buttons in the
        // left-aligned toolbar.
        toolbar.add(jcb);
    }

}
