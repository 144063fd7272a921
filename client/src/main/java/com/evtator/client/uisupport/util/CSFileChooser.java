package com.evtator.client.uisupport.util;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser that uses the AWT file dialog on Mac and falls back to it
 * when the Swing file chooser fails.
 */
public class CSFileChooser {

	private static final Logger logger = MiscUtil.getLogger();
	
    /**
     * Setting that specifies that only directories are selectable.
     */
    public static final int DIRECTORIES_ONLY = 1;

    /**
     * Setting that specifies that only files are selectable.
     */
    public static final int FILES_ONLY = 0;

	/**
     * Specifies that both files and directories are selectable.
     */
    public static final int FILES_AND_DIRECTORIES = 2;

	/**
     * Return value if approve (yes, ok) is chosen.
     */
    public static final int APPROVE_OPTION = 0;

	/**
     * Return value if cancel is chosen.
     */
    public static final int CANCEL_OPTION = 1;

    private File parentDir; // current directory
    private String dialogTitle; // dialog title
    private int mode = FILES_ONLY; // fileSelectionMode
    private FileFilter fileFilter;

    private String approveButtonText;
    private boolean multiSelectionEnabled;
    private String saveAddExtension;
    private File selectedFile; // selected file
    private File[] selectedFiles; // Selected files
	
	/**
	 * @param parentDir the initial directory
	 */
	public CSFileChooser(File parentDir) {
		this.parentDir = parentDir;
	}

	/**
	 * @param parentDir the initial directory
	 */
	public CSFileChooser(String parentDir) {
		this(parentDir != null ? new File(parentDir) : null);
	}

	/**
     * Constuct a file chooser with no parent dir.
     */
	public CSFileChooser() {
		this((File)null);
	}

	/**
	 * Set the dialog title
	 */
	public void setDialogTitle(String title) {
		this.dialogTitle = title;
	}

	/**
	 * Sets the filter type(s) to viewed/selected.
	 * 
	 * @param mode one of FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES.
	 */
	public void setFileSelectionMode(int mode) {
		// On Mac, FILES_AND_DIRECTORIES is not honoured and is replaced by FILES_ONLY, with a
		// warning.
		if (mode == FILES_AND_DIRECTORIES && AppEnvironment.isMacintosh()) {
			logger.warning("filechooser mode FILES_AND_DIRECTORIES no longer supported on Mac with Java 8. Falling back to FILES_ONLY.");
			mode = FILES_ONLY;
		}
		this.mode = mode;
	}

	/**
	 * Sets the filter to use
	 * 
	 * @param fileFilter the filter to replace the current one
	 */
	public void setFileFilter(FileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}

	/**
	 * Set the approbe button text
	 */
	public void setApproveButtonText(String text) {
		this.approveButtonText = text;
	}

	/**
	 * Set multi selectable files
	 */
    public void setMultiSelectionEnabled(boolean multiSelection) {
		this.multiSelectionEnabled = multiSelection;

	}

    /**
     * Sets the selected file
     */
	public void setSelectedFile(File file) {
		this.selectedFile = file;
	}

	/**
	 * Sets the current directory to this file
	 * @param file the new current directory
	 */
	public void setCurrentDirectory(File file) {
		this.parentDir = file;
	}

	public void setSaveAddExtension(String ext) {
		this.saveAddExtension = ext;
	}

	/**
	 * Setup and show a open dialog.
	 * 
	 * @param parent dialog parent
	 * @return {@link #APPROVE_OPTION} / {@link #CANCEL_OPTION}
	 */
	public int showOpenDialog(java.awt.Component parent) {
		
		// Mac always uses the native AWT dialog; elsewhere any failure of the Swing chooser,
		// including HeadlessException, falls back to AWT.
		if (AppEnvironment.isMacintosh()) {
			return showOpenDialogAWT(parent);
		}
		
		try {
			return showOpenDialogSwing(parent);
		} 
		catch (Throwable t) {
			logger.log(Level.SEVERE, "Error while showing file chooser, falling back to AWT FileDialog", t);
			return showOpenDialogAWT(parent);
		}
	}

	/**
	 * Use AWT FileDialog
	 */
	private int showOpenDialogAWT(final java.awt.Component parent) {
		// invokeAndWait runs the dialog on the EDT; a null result, such as from a failure there,
		// becomes CANCEL_OPTION.
		return MiscUtil.dflt(CSSwingUtilities.invokeAndWait(new Callable<Integer>() { 
		
			public Integer call() throws Exception {
				return showOpenDialogAWTEDT(parent);
			}
		}), JFileChooser.CANCEL_OPTION);
	}

	private int showOpenDialogAWTEDT(final java.awt.Component parent) {
		
		CSSwingUtilities.checkOnEDTEx();

		FileDialog dialog = createFileDialog(parent, FileDialog.LOAD);
		// This system property makes the macOS AWT dialog select folders. It is global, so it is
		// reset to "false" right after the modal dialog closes so that later dialogs are not
		// affected.
		if (mode == DIRECTORIES_ONLY) {
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
		}
		dialog.setVisible(true);
		System.setProperty("apple.awt.fileDialogForDirectories", "false");
		String fileName = dialog.getFile();
		// The AWT dialog gives only one file, so selectedFiles holds at most one entry even with
		// multi-selection enabled.
		selectedFile = fileName != null ? new File(dialog.getDirectory(), fileName) : null; 
		selectedFiles = selectedFile != null ? new File[] {selectedFile} : new File[0];
		if (selectedFile != null) {
			parentDir = selectedFile.getParentFile();
		}
		return selectedFile != null ? APPROVE_OPTION : CANCEL_OPTION;
	}
	
	
	/**
	 * Use Swing JFileChooser
	 */
	private int showOpenDialogSwing(final java.awt.Component parent) throws HeadlessException {
		
		return MiscUtil.dflt(CSSwingUtilities.invokeAndWait(new Callable<Integer>() {
			
			public Integer call() throws Exception {
				return showOpenDialogSwingEDT(parent);
			}
		}), JFileChooser.CANCEL_OPTION);
	}

	// execute on EDT
	private int showOpenDialogSwingEDT(java.awt.Component parent) throws HeadlessException {
		
		CSSwingUtilities.checkOnEDTEx();

		int result;
		JFileChooser fileChooser = createJFileChooser();
		result = fileChooser.showOpenDialog(parent);
		selectedFile = fileChooser.getSelectedFile();
		selectedFiles = fileChooser.getSelectedFiles();
		parentDir = fileChooser.getCurrentDirectory();
		return result;
	}

	public int showSaveDialog(java.awt.Component parent) {
		return showSaveDialog(parent, false);
	}

	/**
	 * Open a save dialog.
	 * @param parent the attached component
	 * @param confirmReplace if true, and selected file exists, a confirmation is shown, and only 
	 *    {@link #APPROVE_OPTION} is returned if this dialog is answered with yes.
	 *    In all other cases like cancel or no, {@link #CANCEL_OPTION} is returned.
	 * @return {@link #APPROVE_OPTION} if a file is chosen
	 */
	public int showSaveDialog(final java.awt.Component parent, final boolean confirmReplace) {

		// The whole save flow, including the fallback and the replace confirmation, runs inside
		// one EDT call because the helpers check they are on the EDT.
		return MiscUtil.dflt(CSSwingUtilities.invokeAndWait(new Callable<Integer>() { 
		
			public Integer call() throws Exception {
				if (AppEnvironment.isMacintosh()) {
					return showSaveDialogAWT(parent, confirmReplace);
				}
				
				try {
					return showSaveDialogSwing(parent, confirmReplace);
				} 
				catch (Throwable t) {
					logger.log(Level.SEVERE, "Error while showing file chooser, falling back to AWT FileDialog", t);
					return showSaveDialogAWT(parent, confirmReplace);
				}
				
			}
		}), JFileChooser.CANCEL_OPTION);

	}

	/**
	 * Use AWT FileDialog
	 */
	private int showSaveDialogAWT(java.awt.Component parent, boolean confirmReplace) {
		
		CSSwingUtilities.checkOnEDTEx();
		
		FileDialog dialog = createFileDialog(parent, FileDialog.SAVE);
		if (mode == DIRECTORIES_ONLY) {
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
		}
		dialog.setVisible(true);
		System.setProperty("apple.awt.fileDialogForDirectories", "false");
		String fileName = dialog.getFile();
		// add extension for mac dialog 
		if (saveAddExtension != null && fileName != null) {
			int idx = fileName.lastIndexOf('.');
			if (idx < 0 || fileFilter != null && !fileFilter.accept(new File(dialog.getDirectory(), fileName))) {
				fileName += ("." + saveAddExtension);
			}
		} 
		
		selectedFile = fileName != null ? new File(dialog.getDirectory(), fileName) : null;
		selectedFiles = selectedFile != null ? new File[] {selectedFile} : new File[0];
		if (selectedFile != null) {
			parentDir = selectedFile.getParentFile();
		}
		int result = selectedFile != null ? APPROVE_OPTION : CANCEL_OPTION;
		System.out.println("result=" + result);
		// On Mac the native save dialog already asks about replacing, so the second confirmation
		// is skipped there.
		if (confirmReplace && !AppEnvironment.isMacintosh() && result == APPROVE_OPTION && selectedFile != null && selectedFile.exists()) {
			if (!showConfirmReplaceDialog(selectedFile, parent)) {
				selectedFile = null;
				result = CANCEL_OPTION;				
			}
		}
		
		return result;		
	}

	
	/**
	 * Use Swing JFileChooser
	 */
	private int showSaveDialogSwing(java.awt.Component parent, boolean confirmReplace) throws HeadlessException {
		CSSwingUtilities.checkOnEDTEx();
		int result;
		JFileChooser fileChooser = createJFileChooser();
		result = fileChooser.showSaveDialog(parent);
		selectedFile = fileChooser.getSelectedFile();
		
		// add extension if missing or not accepted by the filter
		if (saveAddExtension != null && selectedFile != null) {
			int idx = selectedFile.getName().lastIndexOf('.');
			if (idx < 0 || fileFilter != null && !fileFilter.accept(selectedFile)) {
				// selectedFiles is not updated on save; only selectedFile carries the adjusted
				// name.
				selectedFile = new File(selectedFile.getParent(), selectedFile.getName() + "." + saveAddExtension);
			}
		}
		
		parentDir = fileChooser.getCurrentDirectory();

		// A refusal clears selectedFile and reports CANCEL_OPTION, so callers never get a file
		// they were told not to overwrite.
		if (confirmReplace && result == APPROVE_OPTION && selectedFile != null && selectedFile.exists()) {
			if (!showConfirmReplaceDialog(selectedFile, parent)) {
				selectedFile = null;
				result = CANCEL_OPTION;				
			}
		}
		
		return result;		
	}
		
	/**
	 * Returns the selected file
	 */
	public File getSelectedFile() {
		return selectedFile;
	}

	/**
	 * Returns all selected files
	 */
    public File[] getSelectedFiles() {
		return selectedFiles;
	}

	/**
	 * Returns the parent directory 
	 */
	public File getCurrentDirectory() {
		return parentDir;
	}

	// create a JFileChooser on EDT 
	private JFileChooser createJFileChooser() {

		CSSwingUtilities.checkOnEDTEx();

		JFileChooser fc = new JFileChooser(parentDir);
		fc.setDialogTitle(this.dialogTitle);
		fc.setFileSelectionMode(mode);
		if (fileFilter != null) {
			fc.setFileFilter(fileFilter);
		}
		if (approveButtonText != null) {
			fc.setApproveButtonText(approveButtonText);
		}
		fc.setMultiSelectionEnabled(multiSelectionEnabled);
		if (selectedFile != null) {
			fc.setSelectedFile(selectedFile);
		}
		return fc;
	}

	private FileDialog createFileDialog(Component parent, int awtMode) {
		// The dialog is owned by the parent's Frame or Dialog so it stays on top of it; without
		// such a window it has no owner.
		Window window = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
		FileDialog dialog;
		if (window instanceof Frame) {
			dialog = new FileDialog((Frame)window);
		}
		else if (window instanceof Dialog) {
			dialog = new FileDialog((Dialog)window);
		}
		else {
			dialog = new FileDialog((Frame)null);
		}
		dialog.setTitle(dialogTitle);
		dialog.setFilenameFilter(new FilenameFilterImpl(fileFilter, mode));
		dialog.setMode(awtMode);
		if (selectedFile != null) {
			dialog.setDirectory(selectedFile.getParent());
			dialog.setFile(selectedFile.getName());
		}
		else if (parentDir != null) {
			dialog.setDirectory(parentDir.getPath());
		}
		return dialog;
	}

	private class FilenameFilterImpl implements FilenameFilter {
		
		private final FileFilter filter;
		private final int fileSelectionMode;
		
		public FilenameFilterImpl(FileFilter filter, int fileSelectionMode) {
			this.filter = filter;
			this.fileSelectionMode = fileSelectionMode;
		}

		/**
		 * This applies the selection mode and the Swing FileFilter to AWT names, since FileDialog
		 * takes only a FilenameFilter.
		 */
		public boolean accept(File dir, String name) {
			File candidate = new File(dir, name);
			if (fileSelectionMode == FILES_ONLY && !candidate.isFile()) {
				return false;
			}
			if (fileSelectionMode == DIRECTORIES_ONLY && !candidate.isDirectory()) {
				return false;
			}
			return filter != null ? filter.accept(candidate) : true;
		}

	}

	/**
	 * Show a replace confirm dialog for a save option.
	 */
	public static boolean showConfirmReplaceDialog(File file, Component parent) {
		
		Window w = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
		
		ApplicationSession appSession = ApplicationSession.getSession();
		String title = appSession.getLocalizedString("confirm");
		String message = appSession.getLocalizedString("filechooser-replace-confirm", file.getAbsolutePath());
		return DialogFactory.showConfirmDialog(title, message, w);
	}

}
