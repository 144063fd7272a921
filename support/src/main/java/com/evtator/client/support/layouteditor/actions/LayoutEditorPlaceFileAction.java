/*
 * Places a dropped file into a layout box by checking it in as a new asset under the layout
 * document's asset and then running a place action that targets that box. Before checkin, Excel,
 * Word (.docx) or XML files may be converted, each only when its own model preference allows it,
 * using the FileConverter transformations offered for the box. When several converters qualify,
 * the user picks one in a paused dialog. A converted temp file replaces the input file for checkin
 * and is deleted in a finally block. A converter that returns no file instead sets "noConversion"
 * on the top-level action's input data.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.LayoutEditorPreferences;
import com.evtator.client.support.transformation.AssetTransformation;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.transformation.FileConverter;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.transformation.TransformationOutput;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.io.FileBase;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LayoutEditorPlaceFileAction extends LayoutEditorAction {

    /**
     * Not final because execute overwrites it with the converted temp file, so the checkin uses
     * the conversion output.
     */
    private FileBase file;
    private String fileName;
    private Box targetBox;

    public LayoutEditorPlaceFileAction(ApplicationSession appSession, LayoutEditorModel model, FileBase file, String fileName, Box targetBox) {
        super(appSession, model);
        this.file = file;
        this.fileName = fileName;
        this.targetBox = targetBox;
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("placeholder-planning-action-place-file");
    }

    @Override
    protected void execute() throws UserCancelledException, Throwable {
        // Placing changes the document, so a read-only model is rejected before any asset is
        // created.
        if (model.isReadonly()) {
            throw new IllegalStateException(getClass().getName() + " called on readonly model");
        }

        AssetRef parentAssetRef = model.getDocumentAssetRef();
        String assetName = this.fileName;

        // check for file name extension
        boolean nameWithoutExtension = DefaultAssetManager.isCreateNewAssetsWithoutFileExtension(appSession);
        // Only a dot after the first character counts as an extension, so "report.xlsx" becomes
        // "report", "a.b.c" becomes "a.b", and ".hidden" stays unchanged because its dot is at
        // index 0.
        if (nameWithoutExtension && assetName.lastIndexOf(".") > 0) {
            assetName = assetName.substring(0, assetName.lastIndexOf("."));
        }

        // Stays null unless a converter produced a file; it decides both the extra checkin options
        // and the cleanup in the finally block.
        FileBase tempFile = null;
        boolean conversionSkipped = false;

        // check to convert the file
        String mimetype = this.appSession.getCachedTables().getMimetypeUtil().getByFile(this.file).getMimetype();
        LayoutEditorPreferences prefs = model.getPreferences();
        // Each format is converted only when its own preference flag is on; any other mimetype
        // skips straight to checkin with the original file.
        if (
                (prefs.isConvertExcelOnImport() && LayoutSupport.isMicrosoftExcelMimetype(mimetype)) ||
                (prefs.isConvertWordOnImport() && "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mimetype)) ||
                (prefs.isConvertXMLOnImport() && "text/xml".equals(mimetype))
            ) {

            // do not try to convert XML files when the target box can place XML content or attributes
            if (!"text/xml".equals(mimetype) || (!this.targetBox.canPlaceContent() && !this.targetBox.canPlaceAttributes())) {

                // convert the asset
                AssetRef tempAssetRef = AssetFactory.createTempAsset(this.appSession, this.file, null, false);
                // The file is first wrapped in a temporary asset so the transformations can be
                // looked up for it in the context of the parent document and the target box.
                List<AssetTransformation> converters = AssetTransformationUtil.getTransformationsByBox(tempAssetRef.getAsset(), parentAssetRef.getAsset(), this.targetBox);
                // Only FileConverter instances are kept, because the chosen converter is later
                // cast to FileConverter to receive the input file.
                converters = IterableFj.filter(converters, new FunctionalJava.F<AssetTransformation, Boolean>() {
                    @Override
                    public Boolean f(AssetTransformation transformation) {
                        return transformation instanceof FileConverter;
                    }
                }).toList();

                AssetTransformation converter = null;
                // With exactly one converter no dialog is shown; with several the user
                // chooses, and with none the file is placed unconverted.
                if (converters.size() == 1) {
                    converter = converters.get(0);
                }
                else if (!converters.isEmpty()) {
                    // If the user cancels, selectConverter throws UserCancelledException, which
                    // ends the action before anything is checked in.
                    converter = selectConverter(converters, this.file);
                }
                // Null when no converter qualified; the file is then checked in as it is.
                if (converter != null) {
                    ((FileConverter) converter).setInputFile(this.file);

                    TransformationInput input = new TransformationInput(tempAssetRef, parentAssetRef);
                    TransformationOutput result = converter.convert(this, input);
                    tempFile = result.toFile();
                    if (tempFile != null) {
                        // From here on the field points at the converted file, so the original
                        // file is no longer checked in.
                        file = tempFile;
                    }
                    else {
                        // no file is returned from converter
                        conversionSkipped = true;
                    }
                }
            }
        }

        // checkin new asset and place it
        try {
            // Null leaves the checkin at its defaults; a map is passed only for a converted file.
            Map<Integer, ?> options = null;

            if (tempFile != null) {
                options = Collections.singletonMap(14, false);
            }

            // The final true argument and the options are handed to the checkin as given; the new
            // asset is related to the layout document's asset with relation type USER.
            CheckinNewAction checkinNewAction = CheckinNewAction.createInstanceForFile(
                    file, assetName, parentAssetRef, AssetTyping.AssetRelType.USER, options, true);
            executeNextEx(checkinNewAction);
            // Only the first result asset is placed, so the checkin is expected to yield at least
            // one.
            AssetRef assetRef = checkinNewAction.getResultAssets()[0];
            LayoutEditorPlaceAction placeAction = new LayoutEditorPlaceAction(appSession, model, assetRef, targetBox);

            // The flag is written to the top-level action's input data before placing, so whoever
            // started the chain can see that the conversion produced nothing; with no input data
            // it is silently dropped.
            if (conversionSkipped) {
                Action topLevelAction = getTopLevelAction();
                ActionData data = topLevelAction.getInputData();
                if (data != null) {
                    data.setProperty("noConversion", true);
                }
            }

            executeNextEx(placeAction);
        }
        finally {
            // delete the converted temp file
            if (tempFile != null && tempFile.exists()) {
                // Runs even if checkin or placing fails; only the converter's output is deleted,
                // never the file the action was given.
                tempFile.deleteAll();
            }
        }
    }

    /**
     * Show a dialog to the user to select a converter.
     * Throws UserCancelledException when the user cancels the dialog.
     */
    private AssetTransformation selectConverter(List<AssetTransformation> converters, FileBase file) throws UserCancelledException {
        // Option names are filled in list order, so the index the user picks maps directly back to
        // converters.get(index).
        ActionData data = new ActionData();
        String title = appSession.getLocalizedString("select-transformation-title", file.getName());
        String message = appSession.getLocalizedString("select-transformation-message", file.getName());
        String[] optionNames = new String[converters.size()];
        int i = 0;
        for (AssetTransformation converter : converters) {
            optionNames[i++] = converter.getDisplayName();
        }
        data.setOptionsDialog(title, message, optionNames);

        data = pauseAction(data); // wait for the user to select one of the provided options (or cancel)

        int selectedIndex = data.getSelectedOptionIndex();
        // A negative index is treated the same as an explicit cancel, so the method never returns
        // null.
        if (data.isCanceled() || selectedIndex < 0) {
            throw new UserCancelledException(); // canceled by user
        }

        return converters.get(selectedIndex);
    }
}
