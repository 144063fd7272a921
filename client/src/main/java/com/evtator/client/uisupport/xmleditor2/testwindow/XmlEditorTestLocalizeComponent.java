/*
 * Gives the test window a plain-text editor whose contents act as extra translations for the
 * dialog preview. The toolbar holds a build button from XmlEditorTestEditComponent, plus Open and
 * Save buttons that load a file into the pane or write the pane to a file. init registers a
 * LocalizationExtensionProvider service whose methods read or replace the pane's text each time
 * they are called. XmlEditorTestPreviewComponent's rebuild looks this service up, parses the text
 * as Java Properties and substitutes the entries for ${key} tokens in the dialog definition. Edits
 * in the pane therefore take effect on the next rebuild, without registering the service again.
 */
package com.evtator.client.uisupport.xmleditor2.testwindow;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.misc.XmlPrefsNode;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.misc.ETextPaneUtil;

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
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class XmlEditorTestLocalizeComponent extends AbstractDockableComponent {

    /**
     * The only store of the translation text: the Open and Save handlers and all three provider
     * methods read or write this one pane.
     */
    private final ETextPane expressionField = new ETextPane();

    public XmlEditorTestLocalizeComponent() {
        // The root panel uses BorderLayout: init puts the toolbar at NORTH, and the box, added
        // without a constraint, goes to CENTER.
        super(new JPanel(new BorderLayout()));
    }

    @Override
    public void init(final ComponentContext ct) throws Exception {
        // Base initialization runs first, because the build button below is created from
        // getContext().
        super.init(ct);
        Box box = Box.createVerticalBox();
        JPanel panel = (JPanel) getComponent();
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(toolbar, BorderLayout.NORTH);
        toolbar.add(XmlEditorTestEditComponent.genBuildButton(getContext()));
        synchronized (box) {
            panel.add(box);
        }

        EScrollPane esp1 = new EScrollPane(this.expressionField);
        // Sets the pane up as plain text, with editor preferences taken from the component
        // context.
        ETextPaneUtil.setupForMimetype(expressionField, esp1, new XmlPrefsNode(ct.getPreferences()), "text/plain");
        box.add(esp1);

        // save and load button/function
        JButton openButton = new JButton("Open");
        toolbar.add(openButton);
        openButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                // An AWT FileDialog with no owner; setVisible blocks until the user picks a file
                // or cancels, and a cancel leaves getDirectory() null.
                FileDialog fd = new FileDialog((Dialog) null, "Open", FileDialog.LOAD);
                fd.setVisible(true);
                String path = fd.getDirectory();
                if (path == null) {
                    return;
                }
                // The directory and file name are joined by plain string concatenation.
                path = path + fd.getFile();
                File importFile = new File(path);
                // Only an existing regular file is read; anything else ends the action without a
                // message.
                if (!importFile.isFile()) {
                    return;
                }
                try {
                    BufferedReader bor = new BufferedReader(new FileReader(importFile));
                    StringBuilder sb = new StringBuilder();
                    // Reads line by line and appends '\n' after each line, so line endings become
                    // '\n' and a final newline is always present: "a\r\nb" becomes "a\nb\n".
                    String temp = bor.readLine();
                    while (temp != null) {
                        sb.append(temp);
                        sb.append('\n');
                        temp = bor.readLine();
                    }
                    bor.close();
                    // The pane text is replaced only after the whole file has been read, so a
                    // failed read leaves the old text in place.
                    synchronized (XmlEditorTestLocalizeComponent.this.expressionField) {
                        XmlEditorTestLocalizeComponent.this.expressionField.setText(sb.toString());
                    }
                } catch (Exception e) {
                    // A failed read shows the file's absolute path in a message dialog and prints
                    // the stack trace.
                    JOptionPane.showMessageDialog(fd, "Could not read File: " + importFile.getAbsolutePath());
                    e.printStackTrace();
                }
            }
        });
        JButton saveButton = new JButton("Save");
        toolbar.add(saveButton);
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                FileDialog fd = new FileDialog((Dialog) null, "Save", FileDialog.SAVE);
                fd.setVisible(true);
                String path = fd.getDirectory();
                if (path == null) {
                    return;
                }
                path = path + fd.getFile();
                File exportFile = new File(path);
                // Deletes an existing file so that createNewFile can succeed; if createNewFile
                // still returns false, the save is abandoned without a message.
                if (exportFile.isFile()) {
                    exportFile.delete();
                }
                try {
                    if (!exportFile.createNewFile()) {
                        return;
                    }
                    // FileWriter uses the platform default charset and writes the whole pane text
                    // in one call.
                    FileWriter bw = new FileWriter(exportFile);
                    synchronized (XmlEditorTestLocalizeComponent.this.expressionField) {
                        bw.write(XmlEditorTestLocalizeComponent.this.expressionField.getText());
                    }
                    bw.close();

                } catch (Exception e) {
                    JOptionPane.showMessageDialog(fd, "Could not write File: " + exportFile.getAbsolutePath());
                    e.printStackTrace();
                }
            }
        });

        // Each provider call reads the pane at the moment it is made, so the registered service
        // always reflects the current text.
        ct.registerService(LocalizationExtensionProvider.class, new LocalizationExtensionProvider() {
            @Override
            public Properties getAdditonalTranslations() {
                Properties pr = new Properties();
                try {
                    // Properties.load parses "key=value" or "key: value" lines; the line
                    // "title=Hello" yields title -> Hello, which the preview puts in place of
                    // ${title}. On an IOException the trace is printed and whatever was loaded is
                    // still returned.
                    pr.load(new StringReader(XmlEditorTestLocalizeComponent.this.expressionField.getText()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return pr;
            }

            @Override
            public String getRawText() {
                return XmlEditorTestLocalizeComponent.this.expressionField.getText();
            }

            @Override
            public void setRawTest(String raw) {
                XmlEditorTestLocalizeComponent.this.expressionField.setText(raw);
            }

        });
    }

    /**
     * Looked up by the preview's rebuild, which applies getAdditonalTranslations to every
     * definition it builds.
     */
    public interface LocalizationExtensionProvider extends AppService {
        public Properties getAdditonalTranslations();

        public String getRawText();

        public void setRawTest(String raw);
    }

}
