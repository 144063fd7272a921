/*
 * Lets the user pick one file or directory for a widget's value and stores the choice in the
 * widget model as a file URL string. When the button action runs, the model's current value is
 * parsed back into a File so the chooser can open in that file's folder. The widget XML attributes
 * set the selection mode, an optional file-name regex filter with its description, and the dialog
 * title. Read-only widgets ignore the action.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.uisupport.util.CSFileChooser;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.io.FileURL;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.io.File;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.regex.PatternSyntaxException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

	public class FileChooserWidget extends AbstractButtonWidget {

	    public FileChooserWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
	        super("filechooser", widgetXml, xmlEditor, dialogPart, model);
	    }

	    @Override
		protected void doAction() {
	        try {
	            if (isReadonly()) {
	                return;
	            }
	            // The chooser starts in the parent folder of the current value, or gets null when
	            // there is no usable value or that folder no longer exists.
	            File currentDir = getCurrentFile();
	            if (currentDir != null) {
	                currentDir = currentDir.getParentFile();
	                if (currentDir != null && !currentDir.exists()) {
	                    currentDir = null;
	                }
	            }
                logger.info("current directory: " + currentDir);
	            // A missing mode attribute counts as "all".
	            String mode = widgetXml.getAttr("mode", "all");
	            // A null result here means no file filter is installed further down.
	            String filterRegEx = checkRegularExpression(widgetXml.getAttr("filter-regex"));
	            String filterDescription = widgetXml.getAttr("filter-name");
	            String title = widgetXml.getAttr("title");
	            CSFileChooser fileChooser = new CSFileChooser(currentDir);
	            if (title != null) {
	                fileChooser.setDialogTitle(title);
	            }
	            fileChooser.setMultiSelectionEnabled(false);
	            // This default stays in place for unrecognised mode strings, so they behave like
	            // "all".
	            int modeVal = JFileChooser.FILES_AND_DIRECTORIES;
	            if ("files".equals(mode)) {
	                modeVal = JFileChooser.FILES_ONLY;
	            } else if ("dirs".equals(mode)) {
	                modeVal = JFileChooser.DIRECTORIES_ONLY;
	            } else if ("all".equals(mode)) {
	                modeVal = JFileChooser.FILES_AND_DIRECTORIES;
	                logger.warning(this + " Mode \"all\" is deprecated for a filechooser, since it will not work on Mac with Java 8. Use one of \"files\" or \"dirs\" instead.");
	            } else {
	                logger.warning(this + " unknown mode for filechooser: \"" + mode + "\" - allowed values are \"files\", \"dirs\" and \"all\" (deprecated)");
	            }
	            // On a Mac, both "all" and unrecognised modes end up as FILES_ONLY.
	            if (modeVal == JFileChooser.FILES_AND_DIRECTORIES && AppEnvironment.isMacintosh()) {
	                logger.warning("filechooser mode \"all\" (both files and directories) no longer supported on Mac with Java 8");
	                modeVal = JFileChooser.FILES_ONLY;
	            }
	            fileChooser.setFileSelectionMode(modeVal);
	            if (filterRegEx != null) {
	                fileChooser.setFileFilter(new MyFilter(filterDescription, filterRegEx));
	            }
	            // Use the editor's window as dialog owner, falling back to the editor component.
	            Component owner = xmlEditor.getWindow();
	            if (owner == null) {
	                owner = xmlEditor.getSwingComponent();
	            }
	            int result = fileChooser.showOpenDialog(owner);
	            // Cancelling or closing the dialog leaves the model value unchanged.
	            if (result != JFileChooser.APPROVE_OPTION) {
	                return;
	            }
	            File file = fileChooser.getSelectedFile();
                logger.info("selected file: " + file);
	            // The value is written as a FileURL string, the same form getCurrentFile parses
	            // when the chooser is next opened.
	            model.setSourceValue(new FileURL(file).toString());
	        } catch (Throwable e) { // internal error
	            logger.log(Level.SEVERE, "Cannot open file browser: " + e.getMessage(), e);
	        }
	    }

	    /** Get the file referenced by the current source value.
	     *
	     * @return <code>File</code> or <code>null</code> if not available or not
	     * a file reference.
	     */
	    private File getCurrentFile() {
	        Value sourceValue = model.getSourceValue();
	        // Multi-valued or empty sources give no starting file.
	        if (sourceValue.isMultiValue() || sourceValue.toObject() == null) {
	            return null;
	        }
	        String fileURL = sourceValue.toString();
	        try {
	            // The stored string is read as a FileURL with no base, and only its path is used
	            // to build the File.
	            return new File(((new FileURL((String) null, fileURL)).getPath()));
	        } catch (MalformedURLException e) {
	            return null;
	        }
	    }


	    /**
	     * Directories always pass, so the user can still navigate into folders. Files pass only if
	     * the whole name matches, because String.matches anchors both ends: with ".*\.xml",
	     * "a.xml" is accepted but "a.xml.bak" is not.
	     */
	    private final static class MyFilter extends FileFilter {
	        private String description;
	        private String regex;
	        MyFilter(String description, String regex) {
	            // Without a filter name, the regex itself is shown as the filter description.
	            if (description == null) {
	                description = regex;
	            }
	            this.description = description;
	            this.regex = regex;
	        }
	        @Override
			public boolean accept(File f) {
	            if (f.isDirectory()) {
	                return true;
	            }
	            try {
	                String name = f.getName();
	                return name.matches(regex);
	            } catch (PatternSyntaxException e) {
	                XMLWidget.logger.warning("illegal regular expression pattern: " + regex);
	                return false;
	            }
	        }
	        @Override
			public String getDescription() {
	            return description;
	        }
	    }

	}
