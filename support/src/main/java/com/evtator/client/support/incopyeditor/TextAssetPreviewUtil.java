/*
 * Builds preview data for a text asset placed in a layout: it renders text frames through the
 * remote "translation.preview-ind" command and collects page images with the geometry of the
 * frames on each page. generateTextPreviews can first write edited content into the text asset. It
 * then sends the text and layout asset XML with one box entry per frame of every linked frame
 * chain, runs the command and downloads one preview image per frame into TextBoxPreviewInfo
 * objects. createPagePreviewInfos builds one PagePreviewInfo per page that has preview storage,
 * holding TextFrameInfo entries for the content asset's frames on that page.
 * updatePagePreviewInfos then attaches each box preview to its frame by page and element index,
 * and the paint helpers draw an overset warning badge from the resulting OversetInfo.
 */
package com.evtator.client.support.incopyeditor;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.util.FileCache2;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileLocator;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.util.Check;
import com.evtator.support.util.GraphicsUtil;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.util.Units;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * Stateless static helpers. The only shared state is the logger.
 */
public class TextAssetPreviewUtil {

    /**
     * Passed to IncopyEditorAssetAction.storeContentAndUpdateAsset when edited content is written
     * before rendering.
     */
    private static Logger logger = Logger.getLogger(TextAssetPreviewUtil.class.getName());

    /**
     * Stores the edited content unless isReadOnly is set, then delegates to the four-argument
     * overload with the possibly replaced textAssetRef, so the preview shows the unsaved content.
     * In read-only mode content is ignored and the asset is previewed as it is.
     */
    public static List<TextBoxPreviewInfo> generateTextPreviews(AssetApplication defaultAssetApp, ApplicationSession appSession,
        AXml content, AssetRef layoutAssetRef, AssetRef textAssetRef, double scale, boolean isReadOnly) throws Throwable {

        // Checked before anything is stored, so a missing layout leaves the text asset untouched.
        if (layoutAssetRef == null) {
            throw new IllegalStateException("No layout");
        }

        // store the edited content in a temporary copy of the text asset before rendering
        if (!isReadOnly) {

            // Only a registered ref is swapped for a temp ref. An unregistered ref is updated in
            // place.
            if (textAssetRef.isRegistered()) {
                textAssetRef = textAssetRef.createTempAssetRef();
            }

            // The action is built for the ref chosen above, so the update goes to the temp copy
            // whenever one was made.
            AssetAction updateAssetAction = defaultAssetApp.createAssetAction(appSession, textAssetRef, 11);

            IncopyEditorAssetAction.storeContentAndUpdateAsset(textAssetRef, content,
                updateAssetAction, logger);
        }

        return generateTextPreviews(appSession, layoutAssetRef, textAssetRef, scale);
    }

    /**
     * Renders every frame of every chain of the text asset in one remote command. It sends scale,
     * language, both asset XMLs and one box entry per frame, runs the command, then walks the same
     * chains again and pairs each frame with the next preview element in the reply. Results come
     * back in chain order, frame by frame. RMIClientCommandException becomes DetailedException,
     * while IOException and IllegalArgumentException from the download and pairing pass out
     * unchanged. The command is released in every case.
     */
    public static List<TextBoxPreviewInfo> generateTextPreviews(ApplicationSession appSession, AssetRef layoutAssetRef,
        AssetRef textAssetRef, double scale)
        throws IllegalArgumentException, IOException, DetailedException, UserCancelledException {

        List<TextBoxPreviewInfo> resultList = new ArrayList<>();

        // Declared outside the try so the finally block can release it whichever later step fails.
        RMIClientCommand rmiCommand = null;
        try {
            String cmdName = "translation.preview-ind";
            rmiCommand = appSession.createRmiCommand(cmdName);
            AXml cmdXml = rmiCommand.getDataSlotXml("");
            // The same scale is copied into every TextBoxPreviewInfo built from this call.
            cmdXml.put("param@scale", scale);

            // extract language for preview rendering, default is: 1. language from text asset, 2. layout asset
            String localeStr = textAssetRef.getAsset().xml().getAttr("language", null);

            // The text asset's own language wins. The layout's language is only a fallback.
            if (localeStr == null) {
                localeStr = layoutAssetRef.getAsset().xml().getAttr("language", null);
            }

            // When neither asset has a language attribute, no language or country parameter is
            // sent.
            if (localeStr != null) {
                Locale locale = MiscUtilities.stringToLocale(localeStr);
                cmdXml.put("param@language", locale.getLanguage());

                if (locale.getCountry() != null) {
                    cmdXml.put("param@country", locale.getCountry());
                }
            }

            // add assets needed for command to dataXml by cloning asset xml from asset refs
            AXml dataXml = AXml.createElement("data");
            // The data slot holds the text asset first and then the layout asset, both taken from
            // the refs' current XML.
            DXml.addNamespaceDecl(dataXml);
            AXml assets = dataXml.create("assets");
            AXml textAsset = textAssetRef.getAsset().xml().cloneMutableDeep();
            assets.appendChild(textAsset);
            AXml layoutAsset = layoutAssetRef.getAsset().xml().cloneMutableDeep();
            assets.appendChild(layoutAsset);

            rmiCommand.setDataSlotXml("data", dataXml);

            // Each relation links a layout element to the text asset. Its parent index is the
            // layout element that starts one chain of linked frames.
            DataObjectIterable<ChildAssetElementRel> childElementRels = layoutAssetRef
                .getAsset()
                .struct()
                .getChildAssetElementRelIter(textAssetRef.getAsset().getId(),
                    0, AssetRelType.ACTUAL);

            for (ChildAssetElementRel childElementRel : childElementRels) {

                int elementIdx = childElementRel.getParentIdx();

                // Every frame of the chain, from the start element along getNextInSequence, gets a
                // box entry with its external id and element index. Reading the results later
                // depends on this order.
                for (AssetElement boxElem = layoutAssetRef.getAsset().struct()
                    .getAssetElementByIndex(AssetRelType.ACTUAL, elementIdx); boxElem != null; boxElem = boxElem
                    .struct().getNextInSequence()) {

                    AXml boxXml = cmdXml.create("param.box<*>");
                    boxXml.put("@id_extern", boxElem.getIdExtern());
                    boxXml.put("@element_idx", boxElem.getIdx());

                }
            }

            // Written back only after all box entries exist, so the command sees the complete
            // parameter set.
            rmiCommand.setDataSlotXml("", cmdXml);

            // execute command and collect the box previews. Cancel on interrupt if action is cancelled.
            rmiCommand.setCancelOnInterrupt(true);
            // Registering the command with the current thread's action lets a cancel on that
            // action stop the running command.
            Action action = Action.getCurrentThreadAction();
            if (action != null) {
                action.addCancellableObject(rmiCommand);
            }
            rmiCommand.executeSync();
            // An interrupt or cancel during executeSync throws UserCancelledException instead of
            // reading a partial reply. The finally block still releases the command.
            if (Thread.currentThread().isInterrupted() || (action != null && action.isCanceled())) {
                throw new UserCancelledException();
            }

            // Results come back in the command's slots, so both are read again after execution.
            cmdXml = rmiCommand.getDataSlotXml("");
            dataXml = rmiCommand.getDataSlotXml("data");

            AXml paramNd = cmdXml.find("param");
            // A single cursor over the reply's preview elements, advanced with findNext across all
            // chains and never reset. The reply must therefore list previews in exactly the order
            // the boxes were sent.
            AXml prevXml = cmdXml.find("param.format.preview");

            // Walks the same relations and the same frame chains as the box-building loop, in the
            // same order, so that frames and previews line up.
            for (ChildAssetElementRel childElementRel : childElementRels) {

                int elementIdx = childElementRel.getParentIdx();

                AssetElement boxElem = layoutAssetRef.getAsset().struct().getAssetElementByIndex(AssetRelType.ACTUAL, elementIdx);

                // Starts at zero for each chain and is carried from frame to frame. A missing
                // count attribute keeps the previous frame's value. For example, frame 1 reports
                // overset_char_count 12 and frame 2 has no such attribute, so frame 2 also gets
                // 12. Every result from this overload therefore has non-null overset info.
                OversetInfo oversetInfo = new OversetInfo(0, 0, 0);

                while (boxElem != null) {
                    // A reply with fewer previews than frames fails here. Extra previews after the
                    // last frame are never read.
                    if (prevXml == null) {
                        throw new IllegalArgumentException("preview infos from command are not complete.");
                    }

                    String fsName = prevXml.get("@fsname");
                    String prevRel = prevXml.get("@url");

                    RMIClientConnection rmiConnection = appSession.getRMIConnection();
                    FileLocator fileLocator = rmiConnection.createFileLocatorForDownload(fsName, prevRel);
                    byte[] data = rmiConnection.getResource(fileLocator).getBytes();

                    // ImageIO.read returns null when no installed reader can decode the bytes, so
                    // the image in the result may be null.
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));

                    String boxUid = boxElem.getIdExtern();
                    // The box is looked up by external id in the returned param node.
                    // Check.notNull fails when the reply has no entry for a sent frame.
                    AXml boxXml = paramNd.find("box@id_extern", boxUid);
                    Check.notNull(boxXml, "box with uid {0} not found", boxUid);

                    // -1 means the reply gave no character range for this box. This value is kept
                    // when there is no text element info.
                    int boxCharStart = -1;
                    int boxCharCount = -1;

                    AXml textElementXml = boxXml.find("box-info.element.element");

                    if (textElementXml != null) {
                        int oversetCharCount = textElementXml.getAttrInt("overset_char_count", oversetInfo.oversetCharCount);
                        int oversetWordCount = textElementXml.getAttrInt("overset_word_count", oversetInfo.oversetWordCount);
                        int oversetLineCount = textElementXml.getAttrInt("overset_line_count", oversetInfo.oversetLineCount);

                        oversetInfo = new OversetInfo(oversetLineCount, oversetWordCount, oversetCharCount);

                        // text box substring
                        boxCharStart = textElementXml.getAttrInt("box-char-start", -1);
                        boxCharCount = textElementXml.getAttrInt("box-char-count", -1);
                    }

                    // Lets updatePagePreviewInfos match this preview to a page by index.
                    int pageElementIdx = getPageElementIdx(boxElem);

                    TextBoxPreviewInfo info = new TextBoxPreviewInfoBuilder()
                        .setBoxIdx(boxElem.getIdx())
                        .setPageElemIdx(pageElementIdx)
                        .setImage(image)
                        .setScale(scale)
                        .setOversetInfoOpt(oversetInfo)
                        .setBoxCharStart(boxCharStart)
                        .setBoxCharCount(boxCharCount)
                        .build();

                    resultList.add(info);

                    // follow the chain of linked text frames
                    boxElem = boxElem.struct().getNextInSequence();
                    // The frame and the preview cursor advance together, which keeps the
                    // one-to-one pairing.
                    prevXml = prevXml.findNext("preview");
                }
            }
            // Runs a further step of the command once all previews are downloaded and before the
            // finally block releases it.
            rmiCommand.executeNextSync(2);

        } catch (RMIClientCommandException e) {
            // The message combines the localized preview error with the cause's localized message.
            // The raw message and the cause are kept for details.
            throw new DetailedException(appSession.getLocalizedString("incopy-editor-error-generating-preview") +
                "\n Cause:" + e.getLocalizedMessage(), e.getMessage(), e);
        } finally {
            if (rmiCommand != null) {
                rmiCommand.release();
            }
        }
        return resultList;
    }

    /**
     * Same storing step as the overload above, but it sends one separate command per frame chain.
     * Each command carries only that chain's boxes plus both asset XMLs, and the preview cursor
     * restarts for every reply. Here missing overset attributes default to 0, a frame without text
     * element info gets null overset info, and there is no cancellation check after execution.
     */
    public static List<TextBoxPreviewInfo> generateTextPreviewsOld(AssetApplication defaultAssetApp, ApplicationSession appSession,
        AXml content, AssetRef layoutAssetRef, AssetRef textAssetRef, double scale, boolean isReadOnly) throws Throwable {

        if (layoutAssetRef == null) {
            throw new IllegalStateException("No layout");
        }

        // store the edited content in a temporary copy of the text asset before rendering
        if (!isReadOnly) {

            if (textAssetRef.isRegistered()) {
                textAssetRef = textAssetRef.createTempAssetRef();
            }

            AssetAction updateAssetAction = defaultAssetApp.createAssetAction(appSession, textAssetRef, 11);

            IncopyEditorAssetAction.storeContentAndUpdateAsset(textAssetRef, content,
                updateAssetAction, logger);
        }

        List<TextBoxPreviewInfo> resultList = new ArrayList<>();

        RMIClientCommand rmiCommand = null;
        try {
            DataObjectIterable<ChildAssetElementRel> childElementRels = layoutAssetRef
                .getAsset()
                .struct()
                .getChildAssetElementRelIter(textAssetRef.getAsset().getId(),
                    0, AssetRelType.ACTUAL);

            for (ChildAssetElementRel childElementRel : childElementRels) {
                String cmdName = "translation.preview-ind";
                // Created inside the loop, so each chain gets its own command. A failure mid-chain
                // leaves this reference for the finally block to release.
                rmiCommand = appSession.createRmiCommand(cmdName);
                AXml cmdXml = rmiCommand.getDataSlotXml("");
                cmdXml.put("param@scale", scale);
                int elementIdx = childElementRel.getParentIdx();

                AssetElement boxElem = layoutAssetRef.getAsset().struct()
                    .getAssetElementByIndex(AssetRelType.ACTUAL, elementIdx);

                while (boxElem != null) {
                    AXml boxXml = cmdXml.create("param.box<*>");
                    boxXml.put("@id_extern", boxElem.getIdExtern());
                    boxXml.put("@element_idx", boxElem.getIdx());

                    boxElem = boxElem.struct().getNextInSequence();
                }

                rmiCommand.setDataSlotXml("", cmdXml);

                // add assets needed for command to dataXml by cloning xml from asset refs
                AXml dataXml = AXml.createElement("data");
                DXml.addNamespaceDecl(dataXml);
                AXml assets = dataXml.create("assets");
                AXml textAsset = textAssetRef.getAsset().xml().cloneMutableDeep();
                assets.appendChild(textAsset);
                AXml layoutAsset = layoutAssetRef.getAsset().xml().cloneMutableDeep();
                assets.appendChild(layoutAsset);

                rmiCommand.setDataSlotXml("data", dataXml);

                // execute command and collect the box previews
                rmiCommand.executeSync();

                cmdXml = rmiCommand.getDataSlotXml("");
                dataXml = rmiCommand.getDataSlotXml("data");

                // Fetched again because the box-building loop above left boxElem at null.
                boxElem = layoutAssetRef.getAsset().struct().getAssetElementByIndex(AssetRelType.ACTUAL, elementIdx);

                AXml paramNd = cmdXml.find("param");
                // Unlike the single-command overload, the cursor starts at the first preview of
                // this chain's own reply.
                AXml prevXml = paramNd.find("format.preview");

                while (boxElem != null) {
                    if (prevXml == null) {
                        throw new IllegalArgumentException("preview infos from command are not complete.");
                    }

                    String fsName = prevXml.get("@fsname");
                    String prevRel = prevXml.get("@url");

                    RMIClientConnection rmiConnection = appSession.getRMIConnection();
                    FileLocator fileLocator = rmiConnection.createFileLocatorForDownload(fsName, prevRel);
                    byte[] data = rmiConnection.getResource(fileLocator).getBytes();

                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));

                    // Stays null when the box has no text element info. Consumers such as
                    // TextFrameInfo.getOversetInfo then fall back to the page-level overset info.
                    OversetInfo oversetInfo = null;

                    String boxUid = boxElem.getIdExtern();
                    AXml boxXml = paramNd.find("box@id_extern", boxUid);
                    Check.notNull(boxXml, "box with uid {0} not found", boxUid);

                    int boxCharStart = -1;
                    int boxCharCount = -1;

                    AXml textElementXml = boxXml.find("box-info.element.element");
                    if (textElementXml != null) {
                        int oversetCharCount = textElementXml.getAttrInt("overset_char_count", 0);
                        int oversetWordCount = textElementXml.getAttrInt("overset_word_count", 0);
                        int oversetLineCount = textElementXml.getAttrInt("overset_line_count", 0);

                        oversetInfo = new OversetInfo(oversetLineCount, oversetWordCount, oversetCharCount);

                        // text box substring
                        boxCharStart = textElementXml.getAttrInt("box-char-start", -1);
                        boxCharCount = textElementXml.getAttrInt("box-char-count", -1);
                    }

                    int pageElementIdx = getPageElementIdx(boxElem);

                    TextBoxPreviewInfo info = new TextBoxPreviewInfoBuilder()
                        .setBoxIdx(boxElem.getIdx())
                        .setPageElemIdx(pageElementIdx)
                        .setImage(image)
                        .setScale(scale)
                        .setOversetInfoOpt(oversetInfo)
                        .setBoxCharStart(boxCharStart)
                        .setBoxCharCount(boxCharCount)
                        .build();

                    resultList.add(info);

                    // follow the chain of linked text frames
                    boxElem = boxElem.struct().getNextInSequence();

                    prevXml = prevXml.findNext("preview");
                }

                rmiCommand.executeNextSync(2);
                // Nulling after release keeps the finally block from releasing the same command a
                // second time.
                rmiCommand.release();
                rmiCommand = null;
            }
        } catch (RMIClientCommandException e) {
            throw new DetailedException(appSession.getLocalizedString("incopy-editor-error-generating-preview") +
                "\n Cause:" + e.getLocalizedMessage(), e.getMessage(), e);
        } finally {
            if (rmiCommand != null) {
                rmiCommand.release();
            }
        }
        return resultList;
    }

    /**
     * Climbs parents until reaching the element whose parent has no parent, and returns that
     * element's index. For root > page > group > frame, the call on frame recurses to group, then
     * to page, and page's parent (root) has no parent, so it returns the page index. The element
     * passed in must have a parent.
     */
    private static int getPageElementIdx(AssetElement element) {
        AssetElement parentElement = element.struct().getParent();

        if (parentElement.struct().getParent() == null) {
            // no grandparent means parent is page
            return element.getIdx();
        }

        return getPageElementIdx(element.struct().getParent());
    }

    /**
     * Immutable result for one rendered frame. boxCharStart and boxCharCount are -1 when unknown,
     * and oversetInfoOpt may be null.
     */
    public static class TextBoxPreviewInfo {

        public final int boxIdx;
        public final int pageElemIdx;
        public final BufferedImage image;
        public final double scale;
        public final OversetInfo oversetInfoOpt;
        public final int boxCharStart;
        public final int boxCharCount;

        /**
         * Package-private, so instances come only from TextBoxPreviewInfoBuilder, whose field
         * values are copied as they are.
         */
        TextBoxPreviewInfo(TextBoxPreviewInfoBuilder builder) {
            this.boxIdx = builder.boxIdx;
            this.pageElemIdx = builder.pageElemIdx;
            this.image = builder.image;
            this.scale = builder.scale;
            this.oversetInfoOpt = builder.oversetInfoOpt;
            this.boxCharStart = builder.boxCharStart;
            this.boxCharCount = builder.boxCharCount;
        }
    }

    /**
     * Fluent builder. Any setter not called leaves its field at the Java default (0 or null). Both
     * callers in this file set every field.
     */
    private static class TextBoxPreviewInfoBuilder {

        private int boxIdx;
        private int pageElemIdx;
        private BufferedImage image;
        private double scale;
        private OversetInfo oversetInfoOpt;
        private int boxCharStart;
        private int boxCharCount;

        public TextBoxPreviewInfoBuilder setBoxIdx(int boxIdx) {
            this.boxIdx = boxIdx;
            return this;
        }

        public TextBoxPreviewInfoBuilder setPageElemIdx(int pageElemIdx) {
            this.pageElemIdx = pageElemIdx;
            return this;
        }

        public TextBoxPreviewInfoBuilder setImage(BufferedImage image) {
            this.image = image;
            return this;
        }

        public TextBoxPreviewInfoBuilder setScale(double scale) {
            this.scale = scale;
            return this;
        }

        public TextBoxPreviewInfoBuilder setOversetInfoOpt(OversetInfo oversetInfoOpt) {
            this.oversetInfoOpt = oversetInfoOpt;
            return this;
        }

        public TextBoxPreviewInfoBuilder setBoxCharStart(int boxCharStart) {
            this.boxCharStart = boxCharStart;
            return this;
        }

        public TextBoxPreviewInfoBuilder setBoxCharCount(int boxCharCount) {
            this.boxCharCount = boxCharCount;
            return this;
        }

        public TextBoxPreviewInfo build() {
            return new TextBoxPreviewInfo(this);
        }
    }

    /**
     * Counts of lines, words and characters that did not fit into the frame chain.
     */
    public static class OversetInfo {

        public final int oversetLineCount;
        public final int oversetWordCount;
        public final int oversetCharCount;

        public OversetInfo(int lineCount, int wordCount, int charCount) {
            this.oversetLineCount = lineCount;
            this.oversetWordCount = wordCount;
            this.oversetCharCount = charCount;
        }

        /**
         * Only positive counts count as overset. All zeros, or negative values, report none.
         */
        public boolean hasOverset() {
            return oversetLineCount > 0 || oversetWordCount > 0 || oversetCharCount > 0;
        }

        @Override
        public String toString() {
            // Debug form, for example "l=2, w=5, c=31".
            return "l=" + oversetLineCount + ", w=" + oversetWordCount + ", c=" + oversetCharCount;
        }
    }

    /**
     * Data for one layout page: the preview image (null when images were not loaded), its storage
     * item, the pixel size derived from the page's mm size at the storage dpi, and the content
     * asset's frames on that page.
     */
    public static class PagePreviewInfo {

        public final int pageElemIdx;
        public final BufferedImage image;
        public final StorageItem previewStorage;
        public final int widthPx;
        public final int heightPx;
        public final int dpi;

        public final String layoutName;

        public final TextFrameInfo[] textFrames;
        public final boolean isRightSide;

        /**
         * Index, layout name and right-side flag are read from pageElement once, at construction.
         */
        public PagePreviewInfo(BufferedImage image, StorageItem previewStorage, int widthPx, int heightPx, int dpi,
            TextFrameInfo[] textFrames, AssetElement pageElement) {

            this.pageElemIdx = pageElement.getIdx();
            this.image = image;
            this.previewStorage = previewStorage;
            this.widthPx = widthPx;
            this.heightPx = heightPx;
            this.dpi = dpi;
            this.layoutName = pageElement.getLayoutName();
            this.textFrames = textFrames;
            this.isRightSide = AssetUtil.isRightSide(pageElement);
        }
    }

    /**
     * One frame of the content asset on a page. Position is in mm relative to the page. Base
     * overset info is set only for the last frame of a chain, and a rendered box preview can be
     * attached later.
     */
    public static class TextFrameInfo {

        public final String uid;
        public final int childIdx;
        public final int elemIdx;

        public final double xMM;
        public final double yMM;
        public final double widthMM;
        public final double heightMM;

        public final OversetInfo oversetInfo;
        public final boolean isLastFrame;

        /**
         * Mutable and null until updatePagePreviewInfos finds a matching TextBoxPreviewInfo.
         */
        public TextBoxPreviewInfo preview;

        public TextFrameInfo(String uid, int childIdx, int elemIdx, double xMM, double yMM, double widthMM, double heightMM,
            OversetInfo oversetInfo, boolean isLastFrame) {
            this.uid = uid;
            this.childIdx = childIdx;
            this.elemIdx = elemIdx;
            this.xMM = xMM;
            this.yMM = yMM;
            this.widthMM = widthMM;
            this.heightMM = heightMM;
            this.oversetInfo = oversetInfo;
            this.isLastFrame = isLastFrame;
        }

        /**
         * Overset info from an attached preview wins when it is non-null. Otherwise the base info
         * from the relation is used, which is null for frames that are not last in their chain.
         */
        public OversetInfo getOversetInfo() {
            if (preview != null && preview.oversetInfoOpt != null) {
                return preview.oversetInfoOpt;
            }
            return oversetInfo;
        }

        /**
         * Only an attached preview carries a character range. Without one the result is -1, the
         * same marker the preview uses for unknown.
         */
        public int getBoxCharStart() {
            if (preview != null) {
                return preview.boxCharStart;
            }
            return -1;
        }

        public int getBoxCharCount() {
            if (preview != null) {
                return preview.boxCharCount;
            }
            return -1;
        }

        /**
         * Built from the getters, so once a preview is attached its character range and overset
         * counts appear. The overset child element is added only when some overset info exists.
         */
        public AXml toDebugXml() {
            AXml boxXml = AXml.createElement("box");
            boxXml.setAttr("uid", uid);
            boxXml.setAttr("index", childIdx);
            boxXml.setAttr("elementIdx", elemIdx);

            boxXml.setAttr("xMm", xMM);
            boxXml.setAttr("yMm", yMM);
            boxXml.setAttr("widthMm", widthMM);
            boxXml.setAttr("heightMm", heightMM);

            boxXml.setAttr("boxCharStart", getBoxCharStart());
            boxXml.setAttr("boxCharCount", getBoxCharCount());
            boxXml.setAttr("heightMm", heightMM);

            if (isLastFrame) {
                boxXml.setAttr("last-frame", true);
            }

            OversetInfo oversetInfo = getOversetInfo();
            if (oversetInfo != null) {
                AXml oversetXml = boxXml.create("overset");
                oversetXml.setAttr("char-count", oversetInfo.oversetCharCount);
                oversetXml.setAttr("word-count", oversetInfo.oversetWordCount);
                oversetXml.setAttr("line-count", oversetInfo.oversetLineCount);

            }

            return boxXml;
        }
    }

    /**
     * For each relation that places the content asset into the parent asset, follows the frame
     * chain from the relation's start element and keeps only frames located under the given page.
     * Frames on other pages are skipped, but the chain is still followed past them. Each kept
     * frame gets its page-relative offset, and only the chain's last frame carries the relation's
     * overset counts.
     */
    private static PagePreviewInfo createPagePreviewInfo(BufferedImage image, StorageItem previewStorage, int widthPx,
        int heightPx, int dpi, AssetRef contentAssetRef, AssetRef parentAssetRef, int pageElemIdx) {

        List<TextFrameInfo> textFrameList = new ArrayList<>();

        for (AssetElementRel<?> parentElementRel : AssetUtil.getParentAssetElementRelIter(contentAssetRef.getAsset(),
            parentAssetRef.getAsset(), AssetRelType.ACTUAL)) {

            AssetElement parentElement = parentAssetRef.getAsset().struct()
                .getAssetElementByIndex(AssetRelType.ACTUAL, parentElementRel.getParentIdx());

            AssetElement next = null;

            for (AssetElement linkElem = parentElement; linkElem != null; linkElem = next) {

                // Read before the body so the loop can advance, and so that next == null marks the
                // last frame of the chain.
                next = linkElem.struct().getNextInSequence();

                if (isOnPage(linkElem, pageElemIdx)) {

                    Point2D.Double offsetMM = getOffsetMM(linkElem, pageElemIdx);

                    OversetInfo oi = null;
                    // The counts come from the chain's relation rather than from a single frame,
                    // so they are attached only where the chain ends.
                    if (next == null) {
                        oi = new OversetInfo(parentElementRel.getOversetLinecount(),
                            parentElementRel.getOversetWordcount(), parentElementRel.getOversetCharcount());
                    }

                    TextFrameInfo textFrame = new TextFrameInfo(linkElem.getIdExtern(),
                        parentElementRel.getChildIdx(), linkElem.getIdx(), offsetMM.x, offsetMM.y,
                        linkElem.getWidthMm(), linkElem.getHeightMm(), oi, next == null);

                    textFrameList.add(textFrame);
                }
            }
        }

        // Looked up by index so PagePreviewInfo can read the page's index, layout name and side.
        AssetElement pageElement = parentAssetRef.getAsset().struct()
            .getAssetElementByIndex(AssetRelType.ACTUAL, pageElemIdx);

        PagePreviewInfo previewInfo = new PagePreviewInfo(image, previewStorage, widthPx, heightPx,
            dpi, textFrameList.toArray(new TextFrameInfo[textFrameList.size()]), pageElement);

        return previewInfo;
    }

    /**
     * Compares each ancestor's parent index with the page index, climbing until it matches or runs
     * past the root. For a frame in a group on page 4, the frame's parent is the group (no match)
     * and the group's parent index is 4, so it returns true.
     */
    private static boolean isOnPage(AssetElement element, int pageIdx) {
        if (element == null) {
            return false;
        }

        if (element.getParentIdx() == pageIdx) {
            return true;
        } else {
            return isOnPage(element.struct().getParent(), pageIdx);
        }
    }

    /**
     * Sums offsets from the element up to the ancestor that sits directly on the page. A group at
     * (10, 20) holding a frame at (5, 3) gives (15, 23). Callers only use it after isOnPage
     * returned true, so the climb always reaches the page.
     */
    private static Point2D.Double getOffsetMM(AssetElement element, int pageIdx) {
        if (element.getParentIdx() == pageIdx) {
            return new Point2D.Double(element.getXoffsmm(), element.getYoffsmm());
        }

        Point2D.Double p = getOffsetMM(element.struct().getParent(), pageIdx);

        return new Point2D.Double(p.x + element.getXoffsmm(), p.y + element.getYoffsmm());
    }

    /**
     * Matches each preview to a page by pageElemIdx and then to a frame by element index, both
     * with a linear search and the first match taken. Previews without a matching page or frame
     * are dropped, and a later preview for the same frame replaces an earlier one.
     */
    public static void updatePagePreviewInfos(PagePreviewInfo[] pagePreviewInfos,
        List<TextBoxPreviewInfo> textPreviewInfos) {
        for (TextBoxPreviewInfo info : textPreviewInfos) {
            PagePreviewInfo pageInfo = null;
            for (PagePreviewInfo ppi : pagePreviewInfos) {
                if (ppi.pageElemIdx == info.pageElemIdx) {
                    pageInfo = ppi;
                    break;
                }
            }
            if (pageInfo != null) {
                TextFrameInfo textFrameInfo = null;
                for (TextFrameInfo tfi : pageInfo.textFrames) {
                    if (tfi.elemIdx == info.boxIdx) {
                        textFrameInfo = tfi;
                        break;
                    }
                }

                if (textFrameInfo != null) {
                    textFrameInfo.preview = info;
                }
            }
        }
    }

    /**
     * Builds one PagePreviewInfo per entry of the layout's actual child sequence that has preview
     * storage. Pages without storage are skipped, so the array can be shorter than the page count.
     * Images are fetched synchronously from the file cache only when loadImages is set. Otherwise
     * the image stays null but sizes and frames are still computed.
     */
    public static PagePreviewInfo[] createPagePreviewInfos(ApplicationSession appSession, AssetRef layoutAssetRef,
        AssetRef contentAssetRef, boolean loadImages) {

        FileCache2 fileCache = AbstractApplication.getInstance().getFileCache2();
        Asset asset = layoutAssetRef.getAsset();
        List<PagePreviewInfo> pagePreviewInfos = new ArrayList<>();
        for (AssetElement pageElement : asset.struct().getActualChildSequenceIter()) {

            StorageItem storage = AssetPermissionManager.getPreviewStorage(pageElement);
            if (storage == null) {
                continue;
            }

            BufferedImage image = null;

            int dpi = storage.getDpi();
            // Pixel size comes from the page's mm size at the storage dpi, not from the loaded
            // image, so it is available even when images are not loaded.
            int widthPx = Units.mm2Pixel(pageElement.getWidthMm(), 1.0, dpi);
            int heightPx = Units.mm2Pixel(pageElement.getHeightMm(), 1.0, dpi);

            if (loadImages) {
                // MiscUtil.dflt chooses between the cached image and the cache's fallback image,
                // so a page whose image could not be read still gets something to show.
                image = MiscUtil.dflt(fileCache.getImageSync(storage).image, fileCache.getFallbackImage());
            }

            pagePreviewInfos.add(createPagePreviewInfo(image, storage,
                widthPx, heightPx, dpi, contentAssetRef, layoutAssetRef, pageElement.getIdx()));
        }

        return pagePreviewInfos.toArray(new PagePreviewInfo[pagePreviewInfos.size()]);
    }

    /**
     * Draws a badge at the top-right of the area starting at x with width w: a translucent black
     * box with the warning icon and the localized overset text. Width is padding, icon and text,
     * capped at w. With a 16 px icon and 80 px of text that is 2+16+3+80+2 = 103, and with w = 90
     * the text gets 90-3-16-2-2 = 67 px to fit into. Nothing is drawn without a positive count.
     */
    public static void paintOversetInfo(ApplicationSession appSession, Graphics2D g, OversetInfo oi,
        int x, int y, int w) {

        if (oi != null && (oi.oversetCharCount > 0 || oi.oversetWordCount > 0 || oi.oversetLineCount > 0)) {
            // Works on a copy of the graphics context so the font and color changes do not leak to
            // the caller. The copy is disposed at the end.
            g = (Graphics2D) g.create();
            g.setFont(CSSwingUtilities.getSmallSystemFont());

            String oversetText = getOversetInfoText(appSession, oi);

            Icon icon = appSession.getIcon("warning");
            int infoWidth = Math.min(w,
                2 + icon.getIconWidth() + 3 + g.getFontMetrics().stringWidth(oversetText) + 2);
            int infoHeight = Math.max(g.getFontMetrics().getHeight(), icon.getIconHeight() + 2);
            int xx = x + w - infoWidth;

            g.setColor(new Color(0, 0, 0, 165));
            g.fillRect(xx, y, infoWidth, infoHeight);
            icon.paintIcon(null, g, xx + 2, y + (infoHeight - icon.getIconHeight()) / 2);

            g.setColor(Color.WHITE);
            // yy is the top of a line centered in the badge. Adding the ascent below turns it into
            // the baseline drawStringFit expects.
            int yy = y + infoHeight / 2 - g.getFontMetrics().getHeight() / 2;
            GraphicsUtil.drawStringFit(g,
                oversetText,
                xx + 2 + icon.getIconWidth() + 3, yy + g.getFontMetrics().getAscent(),
                infoWidth - 3 - icon.getIconWidth() - 2 - 2);

            g.dispose();
        }
    }

    /**
     * Draws only the warning icon, directly on g, in the bottom-right corner given by
     * oversetIndicatorBounds. The condition is the same as in paintOversetInfo.
     */
    public static void paintOversetInfo2(ApplicationSession appSession, Graphics2D g, OversetInfo oi,
        int x, int y, int w, int h) {

        if (oi != null && (oi.oversetCharCount > 0 || oi.oversetWordCount > 0 || oi.oversetLineCount > 0)) {
            Rectangle r = oversetIndicatorBounds(appSession, x, y, w, h);
            Icon icon = appSession.getIcon("warning");
            icon.paintIcon(null, g, r.x, r.y);
        }
    }

    /**
     * Icon-sized rectangle in the bottom-right corner of the area, the same spot paintOversetInfo2
     * paints. With x = 0, w = 100 and a 16 px icon, it starts at x 84.
     */
    public static Rectangle oversetIndicatorBounds(ApplicationSession appSession, int x, int y, int w, int h) {
        Icon icon = appSession.getIcon("warning");

        int xx = x + w - icon.getIconWidth();
        int yy = y + h - icon.getIconHeight();

        return new Rectangle(xx, yy, icon.getIconWidth(), icon.getIconHeight());
    }

    /**
     * Null for any frame that is not last in its chain. For the last frame, an attached preview's
     * overset info is returned even when it is null, unlike getOversetInfo, which then falls back
     * to the base info.
     */
    public static OversetInfo getOversetInfoOpt(TextFrameInfo textFrame) {
        if (!textFrame.isLastFrame) {
            return null;
        }

        if (textFrame.preview != null) {
            return textFrame.preview.oversetInfoOpt;
        } else {
            return textFrame.oversetInfo;
        }
    }

    /**
     * Null for null input. Otherwise the localized message is formatted with the line, word and
     * character counts, in that order.
     */
    public static String getOversetInfoText(ApplicationSession appSession, OversetInfo oi) {

        if (oi == null) {
            return null;
        }

        String oversetText = appSession.getLocalizedString("incopy-editor-preview-overset-info",
            oi.oversetLineCount, oi.oversetWordCount, oi.oversetCharCount);
        return oversetText;
    }

}
