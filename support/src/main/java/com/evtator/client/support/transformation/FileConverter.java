/*
 * Imports a Word, Excel or XML file into an InCopy Interchange file by running a server action
 * command and copying the resulting file back into a local temp file. A static factory reads
 * stored settings from element-rel or transformation XML and maps the command name to a converter;
 * callers then set the input file (or it comes from the source asset's master storage) and call
 * configure or convert. Both go through doConvert or convertStorageInternal, whose anonymous
 * server action answers the prepare, showdialog and finish callbacks, reading the instance's mode,
 * languages, domains and configuration flag. The settings used in the last run are kept in
 * usedSettings, which storeSettingsIntoElementRel and toXml read afterwards.
 */
package com.evtator.client.support.transformation;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AbstractAssetApplication;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.commands.LayoutCommand;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.serveractions.ServerActionAction;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.ShortUrl;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileLocator;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

/**
 * Conversion from foreign file to InCopy Interchange (INCX).
 *
 * Supported source formats: Word, Excel, XML
 */
@SuppressWarnings({ "deprecation" })
@Deprecated
public final class FileConverter implements AssetTransformation {
    protected static final String COMMAND_NAME_WORD = "office.word-import";
    protected static final String COMMAND_NAME_EXCEL = "office.excel-import";
    protected static final String COMMAND_NAME_XML = "conversion.import-xml";

    private final Logger logger = Logger.getLogger(getClass().getName());

    private final String defaultMimetype;
    private final String commandName;
    // Settings supplied from stored XML; when null the settings dialog must be shown, and
    // doConvert refuses to run in AUTOMATIC_NO_DIALOGS mode.
    private ConverterSettings inputSettings;
    // Settings actually applied by the last convertStorageInternal run: the input settings when no
    // dialog changed them, a new object built from the dialog form otherwise, or null when the
    // form said not to convert.
    private ConverterSettings usedSettings;
    private Mode mode = Mode.AUTOMATIC_ALLOW_DIALOGS;
    private Asset sourceAsset;
    private Asset targetAsset;
    private String sourceLanguage;
    private String targetLanguage;
    private DomainAccess sourceDomain;
    private DomainAccess targetDomain;
    // The input is either a local file (inputFile, uploaded in the prepare callback) or a file
    // already on the server (file system name plus relative path); when both are set, inputFile
    // wins because every check tests it first.
    private String inputFileSystem;
    private String inputRelPath;
    private FileBase inputFile;
    // True only while configure runs; the server action callback reads it to force the dialog and
    // mark the form config-only, and convertStorageInternal then returns null instead of a file.
    private boolean isConfigurationMode;

    FileConverter(String commandName, String defaultMimetype) {
        this.commandName = commandName;
        this.defaultMimetype = defaultMimetype;
    }
    /**
     * Create converter object from element rel UI
     * @param elementRel element rel UI with server action meta data
     * @return converter or null if no converter meta data is defined
     */
    public static FileConverter fromElementRel(AssetElementRel elementRel) {
        if (elementRel == null) {
            return null;
        }
        AXml xmlData = elementRel.getXmldata();
        if (xmlData == null) {
            return null;
        }
        AXml transformationXml = xmlData.find("server-action");
        if (transformationXml == null) {
            return null;
        }
        ConverterSettings settings = ConverterSettings.fromXmlI(transformationXml);
        if (settings == null) {
            return null;
        }
        FileConverter converter = getConverterFromCommand(settings.commandName);
        if (converter == null) {
            return null;
        }
        converter.setInputSettings(settings);
        return converter;
    }
    /**
     * Create converter object from server-action/transformation UI
     * @param xml server-action/transformation UI
     * @return converter or null if no converter meta data is defined
     */
    public static FileConverter fromTransformationXml(AXml xml) {
        if (xml == null) {
            return null;
        }
        ConverterSettings settings = ConverterSettings.fromXmlI(xml);
        if (settings == null) {
            return null;
        }
        FileConverter converter = getConverterFromCommand(settings.commandName);
        if (converter == null) {
            return null;
        }
        converter.setInputSettings(settings);
        return converter;
    }
    // Maps the three known command names to the mime type of the files they import, e.g.
    // "office.excel-import" gives "application/msexcel"; any other name, including null, returns
    // null so the factories also return null.
    private static FileConverter getConverterFromCommand(String commandName) {
        String mimetype;
        if (COMMAND_NAME_EXCEL.equals(commandName)) {
            mimetype = "application/msexcel";
        } else if (COMMAND_NAME_WORD.equals(commandName)) {
            mimetype = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        } else if (COMMAND_NAME_XML.equals(commandName)) {
            mimetype = "text/xml";
        } else {
            return null; // unknown server action command
        }
        return new FileConverter(commandName, mimetype);
    }
    public void setInputFile(FileBase file) {
        this.inputFile = file;
    }
    public void setInputFile(String fileSystem, String relPath) {
        this.inputFileSystem = fileSystem;
        this.inputRelPath = relPath;
    }
    // Only the storage's file system name and relative path are taken, so the file is expected to
    // be on the server already.
    public void setInputStorage(StorageItem storage) {
        setInputFile(storage.getFilesysName(), storage.getRelpath());
    }
    /**
     * Set used settings (if not set, then a settings dialog will appear)
     * @param inputSettings used settings
     */
    protected void setInputSettings(ConverterSettings inputSettings) {
        // Settings stored for a different command keep their form and setting XML but get this
        // converter's command name, e.g. settings read for "office.word-import" given to an Excel
        // converter become "office.excel-import" settings.
        if (inputSettings != null && !getCommandName().equals(inputSettings.commandName)) {
            inputSettings = new ConverterSettings(getCommandName(), inputSettings.formXml, inputSettings.settingXml);
        }
        this.inputSettings = inputSettings;
    }
    protected final ConverterSettings getInputSettings() {
        return inputSettings;
    }

    @Override
    public void configure(Action action, TransformationInput input)
            throws ConfigurationFailedException, UserCancelledException, IOException {
        // A null mode is resolved from the environment: headless or server processes get
        // AUTOMATIC_NO_DIALOGS, interactive clients AUTOMATIC_ALLOW_DIALOGS.
        this.mode = input.mode;
        if (mode == null) {
            mode = AppEnvironment.isHeadless() || AppEnvironment.isServer() ? Mode.AUTOMATIC_NO_DIALOGS : Mode.AUTOMATIC_ALLOW_DIALOGS;
        }
        // Setting the source asset may replace the file system and path with its master storage,
        // so the input check below runs after it.
        setSourceAsset(input.sourceAsset.getAsset());
        setTargetAsset(input.targetAsset.getAsset());
        if (this.inputFile == null && (this.inputFileSystem == null || this.inputRelPath == null)) {
            throw new IllegalArgumentException("no input file given for converter");
        }
        try {
            // The flag is read by the server action callback to mark the form config-only and
            // always show the dialog; convertStorageInternal then returns null instead of a file.
            // The flag is cleared again even if an exception escapes.
            this.isConfigurationMode = true;
            try {
                // Runs with the input settings and the caller's mode directly, without the retry
                // that doConvert adds.
                convertStorageInternal(action, inputSettings, mode);
            } finally {
                this.isConfigurationMode = false;
            }
        } catch (ConfigurationFailedException e) {
            throw e;
        } catch (UserCancelledException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions other than the declared ones are wrapped so the method keeps its
            // declared throws clause; ConverterException is an IOException and passes through
            // unchanged.
            throw new IOException(e);
        }
    }

    @Override
    public TransformationOutput convert(final Action action, TransformationInput input) throws Exception, UserCancelledException {
        this.mode = input.mode;
        if (mode == null) {
            mode = AppEnvironment.isHeadless() || AppEnvironment.isServer() ? Mode.AUTOMATIC_NO_DIALOGS : Mode.AUTOMATIC_ALLOW_DIALOGS;
        }
        setSourceAsset(input.sourceAsset.getAsset());
        setTargetAsset(input.targetAsset.getAsset());
        if (this.inputFile == null && (this.inputFileSystem == null || this.inputRelPath == null)) {
            throw new IllegalArgumentException("no input file given for converter");
        }
        // doConvert may return null when the dialog form disables conversion; the output is still
        // built with that null file.
        FileBase file = doConvert(action, mode);
        return new TransformationOutput(file, getMimetype());
    }

    @Override
    public String getDisplayName() {
        return getCommandName();
    }

    @Override
    public boolean isMetaDataUsed() {
        return false;
    }


    protected final void setMode(Mode mode) {
        this.mode = mode;
    }

    // Also copies the asset's language and domain into the fields later written into the dialog
    // form, and takes its "master" storage as the input location when one exists.
    private final void setSourceAsset(Asset asset) {
        sourceAsset = asset;
        if (sourceAsset != null) {
            setSourceLanguage(sourceAsset.getLanguage());
            setSourceDomain(sourceAsset.getDomainAccess());
            StorageItem masterStorage = sourceAsset.struct().getStorageItem("master");
            if (masterStorage != null) {
                setInputStorage(masterStorage); // master storage to convert
            }
        }
    }

    /**
     * Get asset on which the conversion will run
     * @return asset or null if not known
     */
    public final Asset getSourceAsset() {
        return sourceAsset;
    }

    private final void setTargetAsset(Asset asset) {
        targetAsset = asset;
        if (targetAsset != null) {
            setTargetLanguage(targetAsset.getLanguage());
            setTargetDomain(targetAsset.getDomainAccess());
        }
    }

    /**
     * Get asset to which the conversion will be placed
     * @return asset or null if not known
     */
    public final Asset getTargetAsset() {
        return targetAsset;
    }
    /**
     * Set source language of asset for converter
     * @param sourceLanguage source language or null/empty to ignore
     */
    public final void setSourceLanguage(String sourceLanguage) {
        // An empty language is stored as null so it compares equal to a missing form attribute in
        // setSourceAndTargetLanguages.
        if (sourceLanguage != null && sourceLanguage.length() == 0) {
            sourceLanguage = null;
        }
        this.sourceLanguage = sourceLanguage;
    }
    /**
     * Set target language of asset for converter
     * @param targetLanguage target language or null/empty to ignore
     */
    public final void setTargetLanguage(String targetLanguage) {
        if (targetLanguage != null && targetLanguage.length() == 0) {
            targetLanguage = null;
        }
        this.targetLanguage = targetLanguage;
    }
    /**
     * Set source domain of asset for converter
     * @param domainAccess source domain or null to ignore
     */
    public final void setSourceDomain(DomainAccess domainAccess) {
        this.sourceDomain = domainAccess;
    }
    /**
     * Set target domain of asset for converter
     * @param domainAccess target domain or null to ignore
     */
    public final void setTargetDomain(DomainAccess domainAccess) {
        this.targetDomain = domainAccess;
    }

    @Override
    public void storeSettingsIntoElementRel(ChildAssetElementRel elementRel) {
        elementRel.setChildStorageMimetype(getMimetype());
        ConverterSettings settings = this.usedSettings;
        AXml newXmlData = AXml.createElement("xmldata");
        AXml settingsXml = settings.toXml();
        settingsXml.setNodeName("server-action");
        newXmlData.appendChild(settingsXml);
        AXml oldXmlData = elementRel.getXmldata();
        // The element rel is only updated when the new XML differs, ignoring flags, so an
        // unchanged conversion leaves the stored data untouched.
        if (oldXmlData == null || !CXmlUtil.isEqualXmlIgnoringFlags(oldXmlData, newXmlData)) {
            elementRel.setXmldata(newXmlData);
        }
    }

    @Override
    public AXml toXml() {
        // Prefers the settings from the last run and falls back to those supplied at creation, so
        // it needs at least one of the two.
        ConverterSettings settings = usedSettings != null ? usedSettings : inputSettings;
        return settings.toXml();
    }

    @Override
    public String getMimetype() {
        // The mime type is that of the output, so it is the same for every command; the type of
        // the expected input comes from getDefaultInputMimetype.
        return "application/x-incopy-interchange"; // returned mimetype always application/x-incopy-interchange, not specific e.g. xml
    }


    public String getCommandName() {
        return commandName;
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }

    /**
     * Convert input file to INCX
     * @param action current action
     * @param mode mode
     * @return result file
     * @throws Exception on unrecoverable errors
     * @throws UserCancelledException if dialog and user cancelled
     */
    protected FileBase doConvert(Action action, Mode mode) throws Exception, UserCancelledException {
        // Without settings, full automatic mode cannot work because the dialog would be the only
        // source of settings, so it fails before contacting the server.
        if (mode == null) {
            mode = Mode.AUTOMATIC_ALLOW_DIALOGS;
        }
        this.mode = mode;
        boolean isSecondTry = false;
        if (mode == Mode.AUTOMATIC_NO_DIALOGS && inputSettings == null) {
            throw new Exception("cannot convert storage item in full automatic mode: no settings given");
        }
        while (true) {
            try {
                // call converter command
                Mode useMode = isSecondTry ? Mode.SHOW_CONFIG_DIALOG : mode;
                return convertStorageInternal(action, inputSettings, useMode);
            } catch (ConverterException e) {
                // A failed server command is retried once with the config dialog forced, only if
                // stored settings were used and dialogs are allowed; e.g. with settings and
                // AUTOMATIC_ALLOW_DIALOGS the first failure logs and loops with
                // SHOW_CONFIG_DIALOG, and a second failure is thrown.
                if (!isSecondTry && inputSettings != null && mode != Mode.AUTOMATIC_NO_DIALOGS) {
                    isSecondTry = true;
                    logger.warning("failed to convert storage item using existing settings: " + e.getCause().getMessage());
                } else {
                    throw e;
                }
            }
        }
    }
    /**
     * Converter exception: the conversion with the input settings failed, so try again with the settings dialog
     */
    protected static final class ConverterException extends IOException {
        ConverterException(Throwable cause) {
            super(cause);
        }
    }
    /**
     * Get default mime type of supported input files
     * @return mime type
     */
    public String getDefaultInputMimetype() {
        return defaultMimetype;
    }

    // Builds and runs a server action for this command; its anonymous subclass answers the
    // prepare, showdialog and finish callbacks, and the outcome is read from its form and result
    // objects once executeNextEx returns.
    protected FileBase convertStorageInternal(Action action, ConverterSettings settings, Mode mode) throws Exception,
            UserCancelledException, ConverterException {
        logger.info("convert file: " + (this.inputFile != null ? this.inputFile : this.inputFileSystem + ":" + this.inputRelPath));
        AXml appendXml = AXml.createElement("root");
        // set input file
        if (this.inputFile == null) {
            assert this.inputFileSystem != null && this.inputRelPath != null;
            AXml fileXml = appendXml.create("parameters.file");
            fileXml.setAttr("filesys", inputFileSystem);
            fileXml.setAttr("relpath", inputRelPath);
        }
        // execute converter command with all needed stuff
        ApplicationSession appSession = AbstractApplication.getInstance().getSession();
        ServerActionAction commandAction = new ServerActionAction(appSession, getCommandName(), null) {
            // Set once the first showdialog callback has been handled, so later dialogs in full
            // automatic mode are skipped without the checks below.
            private boolean haveFirstDialog;

            @SuppressWarnings("synthetic-access")
            @Override
            protected AXml executeClientAction(String method) throws Exception {
                if ("prepare".equals(method)) {
                    // Returning null leaves the command XML as built from appendXml, which already
                    // names the server file.
                    if (FileConverter.this.inputFile == null) {
                        return null; // input file already located on server
                    }
                    // upload input file to server (if needed)
                    FileLocator inputFileLocator = getCurrentRmiCommand().
                            createFileLocatorForUpload(this.appSession.getRMIConnection().getDomainAccess(), getDefaultInputMimetype());
                    this.appSession.getRMIConnection().putFileEx(FileConverter.this.inputFile, inputFileLocator, getProgressListener());
                    AXml fileXml = cmdXml.create("parameters.file");
                    fileXml.setAttr("filesys", inputFileLocator.getFsName());
                    fileXml.setAttr("relpath", inputFileLocator.getRelURL());
                    return cmdXml;
                } else if ("showdialog".equals(method)) {
                    if (this.haveFirstDialog && mode == Mode.AUTOMATIC_NO_DIALOGS) {
                        return cmdXml; // no dialog in automatic mode when more than one comes
                    }
                    this.haveFirstDialog = true;
                    // The dialog is needed when there are no settings, when the retry forces the
                    // config dialog, or during configure; otherwise the stored settings are
                    // applied silently.
                    boolean mustShowDialog = settings == null || mode == Mode.SHOW_CONFIG_DIALOG || FileConverter.this.isConfigurationMode;
                    // set default setting if available
                    if (settings != null) {
                        // Stored settings are loaded into the action as its form and setting XML
                        // before the form is read, so the form reflects them.
                        AXml formXml = settings.formXml.cloneMutableDeep();
                        AXml settingXml = settings.settingXml.cloneMutableDeep();
                        formXml.setAttr("setting", "");
                        setFormXml(formXml);
                        setSettingXml("", settingXml);
                    }
                    AXml formXml = getFormXmlEx();
                    if (FileConverter.this.isConfigurationMode) {
                        formXml.setAttr("config-only", true); // no conversion here...
                    }
                    // set common properties
                    if (FileConverter.this.getSourceAsset() != null) {
                        // source asset is optional
                        cmdXml.appendChild(FileConverter.this.getSourceAsset().xml().cloneMutableDeep());
                    }
                    // Writes the current languages and domains into the form; a change marks the
                    // settings as modified so a new ConverterSettings is built after the run.
                    if (FileConverter.this.prepareSettings(formXml, mustShowDialog)) {
                        putResultObject("settingsModified", true); // mark local dialog as used or settings modified
                    }
                    // no dialog in autoamtic mode
                    if (!mustShowDialog) {
                        return cmdXml;
                    }

                    if (mode == Mode.AUTOMATIC_NO_DIALOGS) {
                        // Reached only when a dialog is needed but not allowed, which doConvert
                        // prevents for missing settings.
                        throw new IllegalStateException("no dialogs allowed in full automatic mode");
                    }
                    // Marking the settings as modified ensures usedSettings is rebuilt from
                    // whatever the user selected.
                    putResultObject("settingsModified", true);  // mark local dialog as used
                } else if ("finish".equals(method)) {
                    // return interchange file
                    AXml fileXml = cmdXml.findEx("incx-xml.file");
                    String filesystem = fileXml.getEx("@filesys_name");
                    String relPath = fileXml.getEx("@relpath");
                    FileBase tempFile = AbstractAssetApplication.copyFromServerIntoTempFile(this, filesystem, relPath,  ".incx");
                    putResultObject("tempFile", tempFile);
                    return null; // nothing
                }
                // The prepare branch with an upload and the showdialog branches that do not return
                // early continue to the superclass handling; unknown methods go there too.
                return super.executeClientAction(method);
            }
        };
        commandAction.setAppendXml(appendXml);
        commandAction.setThrowUserCancelledException(true);
        try {
            // Only RMIClientCommandException becomes a ConverterException and so triggers the
            // retry in doConvert; other exceptions, including cancellation, pass through.
            action.executeNextEx(commandAction);
        } catch (RMIClientCommandException e) {
            throw new ConverterException(e);
        }
        AXml formXml = commandAction.getFormXml();
        // A form whose "convert" attribute is false ends the run without a file and without used
        // settings; a missing attribute counts as true.
        if (formXml != null && !formXml.getAttrBoolean("convert", true)) {
            usedSettings = null;
            return null;
        }
        // The result object is read with a false default, so a run where the dialog callback never
        // fired keeps the given settings.
        if (settings == null || TypeConversion.toBoolean(commandAction.getResultObject("settingsModified"), false)) {
            // a dialog was called
            usedSettings = new ConverterSettings(getCommandName(), commandAction.getFormXmlEx(), commandAction.getSelectedSettingXmlEx());
        } else {
            // no dialog, so old settings are good enough
            usedSettings = settings;
        }
        if (isConfigurationMode) {
            // Clears the config-only mark set in the showdialog callback.
            if (formXml != null) {
                formXml.setAttr("config-only", null);
            }
            return null;
        }
        // The file stored by the finish callback; it stays null if that callback did not run.
        FileBase tempFile = (FileBase) commandAction.getResultObject("tempFile");
        logger.info("converted file: " + (this.inputFile != null ? this.inputFile : this.inputFileSystem + ":" + this.inputRelPath) + " --> " + tempFile);
        return tempFile;
    }

    public final ConverterSettings getUsedSettings() {
        return usedSettings;
    }
    /**
     * Set options for converted file
     * @param formXml xml of converter dialog (form)
     * @param willOpenDialog true if will open converter dialog, settings may be changed
     * @return true if settings were modified
     */
    protected boolean prepareSettings(AXml formXml, boolean willOpenDialog) {
        return setSourceAndTargetLanguages(formXml, willOpenDialog);
    }
    // Compares each form attribute with the current field and rewrites only what differs, e.g.
    // form source-language "de" with sourceLanguage "en" is set to "en" and the method returns
    // true. willOpenDialog is not read here.
    protected boolean setSourceAndTargetLanguages(AXml formXml, boolean willOpenDialog) {
        boolean modified = false;
        String oldLanguage = formXml.getAttr("source-language", null);
        if (!isEqual(this.sourceLanguage, oldLanguage)) {
            formXml.setAttr("source-language", this.sourceLanguage);
            modified = true;
        }
        oldLanguage = formXml.getAttr("placement-language", null);
        if (!isEqual(this.targetLanguage, oldLanguage)) {
            formXml.setAttr("placement-language", this.targetLanguage);
            modified = true;
        }
        String oldDomain1 = formXml.getAttr("source-domain", null);
        String oldDomain2 = formXml.getAttr("source-domain2", null);
        // Each domain is stored as two attributes, one for getDomainID and one for getDomain2ID,
        // and both are rewritten together when either differs.
        if (!isEqual(sourceDomain, oldDomain1, oldDomain2)) {
            formXml.setAttr("source-domain", sourceDomain != null ? sourceDomain.getDomainID() : null);
            formXml.setAttr("source-domain2", sourceDomain != null ? sourceDomain.getDomain2ID() : null);
            modified = true;
        }
        oldDomain1 = formXml.getAttr("placement-domain", null);
        oldDomain2 = formXml.getAttr("placement-domain2", null);
        if (!isEqual(targetDomain, oldDomain1, oldDomain2)) {
            formXml.setAttr("placement-domain", targetDomain != null ? targetDomain.getDomainID() : null);
            formXml.setAttr("placement-domain2", targetDomain != null ? targetDomain.getDomain2ID() : null);
            modified = true;
        }
        return modified;
    }
    // Equal when all three are null, or when both IDs match the domain access; e.g. a null domain
    // access with only domain1 set gives false, so the attributes are rewritten.
    private boolean isEqual(DomainAccess domainAccess, String domain1, String domain2) {
        if (domainAccess == null || domain1 == null || domain2 == null) {
            return domainAccess == null && domain1 == null && domain2 == null;
        }
        return domain1.equals(domainAccess.getDomainID()) && domain2.equals(domainAccess.getDomain2ID());
    }
    private boolean isEqual(String lang1, String lang2) {
        if (lang1 == null || lang2 == null) {
            // Reference comparison here is only true when both are null.
            return lang1 == lang2;
        }
        return lang1.equals(lang2);
    }

    @Override
    public String toString() {
        return this.commandName;
    }

    @Override
    public boolean isEqualTo(AssetElementRel<?> elementRel) {
        AXml dataXml = elementRel.getXmldata();
        if (dataXml == null) {
            return false;
        }
        return this.commandName.equals(dataXml.get("server-action@command"));
    }

    @Override
    public boolean isEqualTo(AssetTransformation other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FileConverter)) {
            return false;
        }
        // Converters are equal when they run the same command; settings and input files are not
        // compared.
        return ((FileConverter) other).commandName.equals(this.commandName);
    }
	@Override
	public boolean isForLayoutGroup() {
		return false;
	}
	@Override
	public List<LayoutCommand> createCommands(Action action, TransformationInput input) throws Exception {
		// This transformation produces a file, not layout commands, so the caller gets null.
		return null;
	}
    @Override
    public boolean canUseVFS() {
        return false;
    }
    @Override
    public ShortUrl toURL(TransformationInput input, boolean includeAssetName) {
        // A file converter has no URL form, so every call fails.
        throw new UnsupportedOperationException("toShortEvtatorURL called on " + this);
    }
}
