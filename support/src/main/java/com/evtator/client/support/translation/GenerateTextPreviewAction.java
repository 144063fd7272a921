/*
 * Renders preview images for every layout text box linked to one text asset and stores them in the
 * translation model, keyed by box element index and including overset counts. The caller picks the
 * renderer from the asset's master mimetype and the model's renderer preferences. generatePreview
 * then builds one RMI command carrying the text asset (plus the layout, unless FOP is used), the
 * scale, the locale and one parameter per box. It runs the command synchronously and reads back
 * the preview entries in the same box order.
 */
package com.evtator.client.support.translation;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.incopyeditor.TextAssetPreviewUtil;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileLocator;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.util.Check;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Locale;

import javax.imageio.ImageIO;

public class GenerateTextPreviewAction extends Action {

    private final AbstractTranslationModel translationModel;
    private final AssetRef currTextAssetRef;

    public GenerateTextPreviewAction(AbstractTranslationModel translationModel, AssetRef currTextAssetRef) {
        super(translationModel.getAppSession());
        this.translationModel = translationModel;
        this.currTextAssetRef = currTextAssetRef;
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("translation-generate-preview-description");
    }

    @Override
    public void execute() throws Throwable {
        generateTextPreview();
    }

    private void generateTextPreview() throws Throwable {
        // Only the presence of a selection is checked; the previews are built for
        // currTextAssetRef, not for the selected asset.
        if (translationModel.getSelectedTextAssetRef() == null) {
            return;
        }
        if (translationModel.getLayoutAssetRef() == null) {
            return;
        }

        StorageItem masterStorage = currTextAssetRef.getAsset().struct().getStorageItem("master");
        // The text asset must have a master storage item with a mimetype, and any mimetype other
        // than text/x-xpress is treated as InDesign, e.g. an ICML master.
        boolean isIndesign = !masterStorage.getMimetype().equals("text/x-xpress");
        String renderer = isIndesign ? translationModel.getIndesignRenderer() : translationModel.getXpressRenderer();
        // FOP is used only when the configured renderer string is exactly "fop"; a null renderer
        // selects the native preview command.
        boolean isFopRenderer = "fop".equals(renderer);

        generatePreview(isFopRenderer, isIndesign);
    }

    /**
     * Generates the text previews for each linked text box of the current text asset.
     * <p>
     * The previews are stored in the {@link AbstractTranslationModel#textBoxPreviewMap} map.
     */
    private void generatePreview(boolean isFopRenderer, boolean isIndesign) throws Exception {
        AssetRef layoutAssetRef = translationModel.getLayoutAssetRef();
        if (layoutAssetRef == null) {
            // Unlike the silent return in the caller, a missing layout at this point is treated as
            // an error.
            throw new IllegalStateException("No layout");
        }

        logger.fine("Generating Indesign renderer preview: isIndesign=" + isIndesign);

        RMIClientCommand rmiCommand = null;
        try {
            String cmdName = isFopRenderer ? AbstractTranslationModel.CMD_PREVIEW_FOP
                    : AbstractTranslationModel.CMD_PREVIEW_IND;
            rmiCommand = appSession.createRmiCommand(cmdName);
            AXml cmdXml = rmiCommand.getDataSlotXml("");
            // Only the native XPress path sends a renderer-process parameter; InDesign and FOP
            // commands send none.
            if (!isIndesign && !isFopRenderer) {
                cmdXml.put("param@renderer-process", "XpressRenderer");
            }
            // The scale is a ratio, e.g. a preference of 150 is sent as 1.5.
            cmdXml.put("param@scale", translationModel.getPreviewScale());

            // The text asset's own language wins, and the layout's language is the fallback; if
            // neither is set, no language or country is sent.
            String localeStr = currTextAssetRef.getAsset().xml().getAttr("language", null);
            if (localeStr == null) {
                localeStr = layoutAssetRef.getAsset().xml().getAttr("language", null);
            }
            if (localeStr != null) {
                Locale locale = MiscUtilities.stringToLocale(localeStr);
                cmdXml.put("param@language", locale.getLanguage());
                if (locale.getCountry() != null) {
                    cmdXml.put("param@country", locale.getCountry());
                }
            }

            AXml dataXml = AXml.createElement("data");
            DXml.addNamespaceDecl(dataXml);
            AXml assets = dataXml.create("assets");
            AXml textAsset = currTextAssetRef.getAsset().xml().cloneMutableDeep();
            assets.appendChild(textAsset);

            // FOP gets only box sizes, so the layout asset is sent to the native renderers alone.
            if (!isFopRenderer) {
                AXml layoutAsset = layoutAssetRef.getAsset().xml().cloneMutableDeep();
                assets.appendChild(layoutAsset);
            }

            rmiCommand.setDataSlotXml("data", dataXml);

            DataObjectIterable<ChildAssetElementRel> childElementRels = layoutAssetRef.getAsset().struct()
                    .getChildAssetElementRelIter(currTextAssetRef.getAsset().getId(), 0,
                            AssetTyping.AssetRelType.ACTUAL);
            // Each actual element relation from the layout to this text asset names a first box,
            // and the inner loop follows getNextInSequence through the threaded boxes, so a story
            // flowing through three linked frames adds three box parameters.
            for (ChildAssetElementRel childElementRel : childElementRels) {
                int elementIdx = childElementRel.getParentIdx();
                for (AssetElement boxElem = layoutAssetRef.getAsset().struct()
                        .getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, elementIdx); boxElem != null;
                        boxElem = boxElem.struct().getNextInSequence()) {
                    AXml boxXml = cmdXml.create("param.box<*>");
                    // Every box carries its external ID, by which the result's overset data is
                    // matched below.
                    boxXml.put("@id_extern", boxElem.getIdExtern());
                    if (isFopRenderer) {
                        double boxWidth = boxElem.getWidthMm();
                        double boxHeight = boxElem.getHeightMm();
                        // Each dimension is raised to at least 6 mm, e.g. a 2.5 x 40 mm box is
                        // sent as 6 x 40.
                        boxWidth = Math.max(boxWidth, 6.0);
                        boxHeight = Math.max(boxHeight, 6.0);
                        boxXml.put("@widthmm", boxWidth);
                        boxXml.put("@heightmm", boxHeight);
                    } else {
                        boxXml.put("@element_idx", boxElem.getIdx());
                    }
                }
            }
            rmiCommand.setDataSlotXml("", cmdXml);
            // The command writes its results into the same slot, so the parameter XML is re-read
            // after execution.
            rmiCommand.executeSync();
            cmdXml = rmiCommand.getDataSlotXml("");

            if (!isFopRenderer) {
                dataXml = rmiCommand.getDataSlotXml("data");
                AXml assetXml = dataXml.find("assets.asset");
                // Native renderers must return the text asset, which is then used to refresh
                // currTextAssetRef; FOP results are not read back into the asset.
                if (assetXml == null) {
                    throw new NullPointerException("No assetXml from XML command.");
                }

                // update the text asset from the command result
                currTextAssetRef.updateFromXml(assetXml);
            }

            // find images for all linked text boxes of the asset and store them
            AXml prevXml = cmdXml.find("param.format.preview");
            // The result's preview elements are used up in order, one per box, so they must line
            // up with the order in which box parameters were added above; running out of entries
            // throws.
            for (ChildAssetElementRel childElementRel : childElementRels) {
                int elementIdx = childElementRel.getParentIdx();
                AssetElement boxElem = layoutAssetRef.getAsset().struct()
                        .getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, elementIdx);
                for (; boxElem != null; boxElem = boxElem.struct().getNextInSequence()) {
                    if (prevXml == null) {
                        throw new IllegalArgumentException("preview infos from command are not complete.");
                    }

                    // get preview image
                    String fsName = prevXml.get("@fsname");
                    String prevRel = prevXml.get("@url");
                    RMIClientConnection rmiConnection = appSession.getRMIConnection();
                    FileLocator fileLocator = rmiConnection.createFileLocatorForDownload(fsName, prevRel);
                    byte[] data = rmiConnection.getResource(fileLocator).getBytes();
                    // The image bytes are downloaded over the RMI connection using the preview's
                    // fsname and url, then decoded with ImageIO.
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));

                    TextAssetPreviewUtil.OversetInfo oversetInfo = null;
                    String boxUid = boxElem.getIdExtern();
                    // Overset data is matched by external ID rather than by position, and a box
                    // absent from the result fails the check.
                    AXml boxXml = cmdXml.find("param.box@id_extern", boxUid);
                    Check.notNull(boxXml, "box with uid {0} not found", new Object[]{boxUid});
                    AXml textElementXml = boxXml.find("box-info.element.element");
                    // Without a box-info element, oversetInfo stays null; missing count attributes
                    // default to 0.
                    if (textElementXml != null) {
                        int oversetCharCount = textElementXml.getAttrInt("overset_char_count", 0);
                        int oversetWordCount = textElementXml.getAttrInt("overset_word_count", 0);
                        int oversetLineCount = textElementXml.getAttrInt("overset_line_count", 0);
                        oversetInfo = new TextAssetPreviewUtil.OversetInfo(oversetLineCount, oversetWordCount,
                                oversetCharCount);
                    }

                    // Entries are keyed by the box's element index and replace any earlier preview
                    // for it; the last argument is true only for the final box of a chain.
                    translationModel.setTextBoxPreview(boxElem.getIdx(),
                            new TranslationPreviewInfo(image, translationModel.getPreviewScale(), oversetInfo,
                                    boxElem.struct().getNextInSequence() == null));
                    // Moves on to the next sibling preview element, which belongs to the next box
                    // in the same order.
                    prevXml = prevXml.findNext("preview");
                }
            }

            rmiCommand.executeNextSync(2);
        } finally {
            // The command is released even when building, running or reading it throws.
            if (rmiCommand != null) {
                rmiCommand.release();
            }
        }
    }

}
