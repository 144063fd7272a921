/*
 * Applies dynamic layout to a page-based document, changes its page size, or does both, using one
 * of two solutions chosen by the "dynamic-layout-solution" preference of the layout application.
 * The two public entry points both go through updateDynamicLayoutAndOrChangePageSize, which builds
 * a fresh solution object on each call. The dylation solution hands the work to a server-stored
 * InDesign script with the page size in millimetres. The default solution parses box constraints,
 * resolves each page with DynamicLayout, measures content through an intrinsic size resolver, and
 * then writes moved or resized boxes and any new page size back to the document.
 */
package com.evtator.client.javaclient.layout.dynamiclayout;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutApplication.ScriptInfo;
import com.evtator.client.javaclient.layout.LayoutException;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.PageareaUtil;
import com.evtator.client.javaclient.layout.PluginException;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementImage;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementPage;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.dynamiclayout.DynamicLayoutAdapters.DynamicBox;
import com.evtator.client.javaclient.layout.dynamiclayout.DynamicLayoutAdapters.DynamicPage;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.rmi.RMIResource2;
import com.evtator.client.support.rmi.RMIResultType;
import com.evtator.client.support.xpath.XPathFunctImplClient.ClientCachedTables;
import com.evtator.support.layout.ScriptLanguage;
import com.evtator.support.layout.dynamiclayout.ConstraintsParser;
import com.evtator.support.layout.dynamiclayout.ConstraintsParser.Environment;
import com.evtator.support.layout.dynamiclayout.DynamicLayout;
import com.evtator.support.layout.dynamiclayout.DynamicLayout.DynamicLayoutContext;
import com.evtator.support.layout.dynamiclayout.DynamicLayout.DynamicLayoutResolverException;
import com.evtator.support.layout.dynamiclayout.IntrinsicSizeResolver;
import com.evtator.support.layout.dynamiclayout.Page;
import com.evtator.support.layout.dynamiclayout.Rectangle;
import com.evtator.support.util.Units;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicLayoutUtil {

    /**
     * The constant name is sent to the intrinsic size script as its "mode" parameter, so renaming
     * a constant changes what the script receives.
     */
    public enum IntrinsicSizeType { width, height }

    /**
     * Resource keys of InDesign scripts that are stored as assets on the server
     */
    private static String SCRIPT_INTRINSIC_SIZE_RESOURCE_KEY = "evtator:dynamic-layout-intrinsic-size";
    /**
     * Both keys are placed into an asset URL by getInDesignScript; nothing else reads them.
     */
    private static String SCRIPT_DYLATION_RESOURCE_KEY = "evtator:dynamic-layout-dylation";

    /**
     * A strategy for one dynamic layout solution: the caller asks hasToBeApplied first and runs
     * apply only when it returns true and an update was requested.
     */
    private static abstract class DynamicLayoutSolution {

        protected LayoutApplication layoutApplication;

        protected DynamicLayoutSolution(LayoutApplication layoutApplication) {
            this.layoutApplication = layoutApplication;
        }

        protected abstract boolean hasToBeApplied(PageBasedDocument doc);

        protected abstract void apply(PageBasedDocument document, Double pageWidth, Double pageHeight,
            boolean changePageSize) throws LayoutException, PluginException, UserCancelledException;

    }

    /**
     * Runs the dylation script for the whole document, because hasToBeApplied returns true whether
     * or not any box has constraints.
     */
    private static final class DynamicLayoutDylationSolution extends DynamicLayoutSolution {

        protected DynamicLayoutDylationSolution(LayoutApplication layoutApplication) {
            super(layoutApplication);
        }

        @Override
        protected boolean hasToBeApplied(PageBasedDocument doc) {
            return true;
        }

        @Override
        protected void apply(PageBasedDocument document, Double pageWidth, Double pageHeight, boolean changePageSize)
            throws LayoutException, PluginException, UserCancelledException {

            // Without a page size change the passed sizes are null (updateDynamicLayout passes
            // null), so the script gets the first page's current size, or A4 in points when the
            // document has no pages.
            if (!changePageSize) {
                List<LayoutElementPage> layoutPages = new ArrayList<LayoutElementPage>();
                document.getPages(layoutPages);

                if (layoutPages.isEmpty()) {
                    pageWidth = 595.275590551;   // A4 fallback
                    pageHeight = 841.889763778;
                } else {
                    LayoutElementPage firstLayoutPage = layoutPages.get(0);
                    pageWidth = firstLayoutPage.getWidth();
                    pageHeight = firstLayoutPage.getHeight();
                }
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("filePathExecuteDylationScript", getDylationScriptFilePath());
            params.put("folderPathJobWorkerInstallation", getDylationJobworkerFolderPath());
            // Points are converted to millimetres for the script; for example, the A4 fallback
            // width of 595.2756 points becomes about 210 mm.
            params.put("widthInMM", Double.toString(Units.point2mm(pageWidth)));
            params.put("heightInMM", Double.toString(Units.point2mm(pageHeight)));
            layoutApplication.executeScript(document, getInDesignScript(SCRIPT_DYLATION_RESOURCE_KEY), params);
        }

        /**
         * A missing preference throws here, while the parameters are still being built, so no
         * script runs in that case.
         */
        private String getDylationScriptFilePath() throws IllegalStateException {
            String dylationScriptFilePath = layoutApplication.getPreferencesXml().getAttr("dylation-script-file-path");
            if (dylationScriptFilePath == null) {
                throw new IllegalStateException("InDesign preference attribute \"dylation-script-file-path\" is not specified.");
            }
            return dylationScriptFilePath;
        }

        private String getDylationJobworkerFolderPath() throws IllegalStateException {
            String dylationJobworkerFolderPath = layoutApplication.getPreferencesXml().getAttr("dylation-jobworker-folder-path");
            if (dylationJobworkerFolderPath == null) {
                throw new IllegalStateException("InDesign preference attribute \"dylation-jobworker-folder-path\" is not specified.");
            }
            return dylationJobworkerFolderPath;
        }

    }

    /**
     * Solves the constraints of grouped boxes on the client and applies only when at least one
     * grouped box has constraints.
     */
    private static final class DynamicLayoutDefaultSolution extends DynamicLayoutSolution {

        protected DynamicLayoutDefaultSolution(LayoutApplication layoutApplication) {
            super(layoutApplication);
        }

        @Override
        protected boolean hasToBeApplied(PageBasedDocument doc) {
            return hasAnyConstraints(doc);
        }

        @Override
        protected void apply(PageBasedDocument document, Double pageWidth, Double pageHeight, boolean changePageSize)
            throws LayoutException, PluginException, UserCancelledException {

            ConstraintsParser parser = createConstraintsParser();

            if (changePageSize) {
                // The target page size has to be set before parsing so that the parser knows the
                // new page size.
                parser.setTargetPageSize(pageWidth, pageHeight);
            }

            // This list is empty when no box has constraints, and the parser then receives an
            // empty iterator.
            List<DynamicBox> dynamicBoxes = createDynamicBoxes(document);

            parser.parse(dynamicBoxes.iterator());

            if (changePageSize) {
                // The document's pages are resized after parsing and before the layout input is
                // built.
                DynamicLayoutUtil.changePageSize(document, pageWidth, pageHeight, layoutApplication);
            }

            List<Page> pages = parser.buildDynamicLayoutInput();

            IntrinsicSizeResolver intrinsicSizeResolver = DynamicLayoutUtil.getIntrinsicSizeResolver();

            // Each page is resolved separately with the same resolver; the results stay in the
            // Page objects until applyLayoutChanges writes them to the document.
            for (Page page : pages) {
                DynamicLayout.resolve(page, intrinsicSizeResolver);
            }

            DynamicLayoutUtil.applyLayoutChanges(pages);
        }

    }

    /**
     * Update all dynamic layout boxes.
     */
    public static void updateDynamicLayout(PageBasedDocument document)
    throws LayoutException, PluginException, UserCancelledException {

        // No page size is given and changePageSize is false, so only the dynamic layout runs.
        updateDynamicLayoutAndOrChangePageSize(document, null, null, true, false);
    }

    /**
     * Change the size of the pages and update all dynamic layout boxes if updateDynamicLayout is true.
     */
    public static void changePageSize(PageBasedDocument document, Double pageWidth, Double pageHeight,
        boolean updateDynamicLayout)  throws LayoutException, PluginException, UserCancelledException {

        updateDynamicLayoutAndOrChangePageSize(document, pageWidth, pageHeight, updateDynamicLayout, true);
    }

    /**
     * Update dynamic layout or change page size for a document.
     */
    private static void updateDynamicLayoutAndOrChangePageSize(PageBasedDocument document, Double pageWidth,
        Double pageHeight,  boolean updateDynamicLayout, boolean changePageSize)
                throws LayoutException, PluginException, UserCancelledException {

        LayoutApplication layoutApplication = document.getLayoutApplication();
        DynamicLayoutSolution dynamicSol = getDynamicLayoutSolution(layoutApplication);

        // When an update is requested and the solution applies, apply also handles any page size
        // change. Otherwise a requested size change still runs on its own, for example when the
        // default solution finds no constraints.
        if (updateDynamicLayout && dynamicSol.hasToBeApplied(document)) {
            dynamicSol.apply(document, pageWidth, pageHeight, changePageSize);
        } else if (changePageSize) {
            changePageSize(document, pageWidth, pageHeight, layoutApplication);
        }
    }

    private static DynamicLayoutSolution getDynamicLayoutSolution(LayoutApplication layoutApplication) {
        // An absent preference means "default"; any value other than the two known names throws
        // IllegalStateException.
        String dynamicLayoutSolution = layoutApplication.getPreferencesXml().getAttr("dynamic-layout-solution", "default");
        if ("dylation".equals(dynamicLayoutSolution)) {
            return new DynamicLayoutDylationSolution(layoutApplication);
        } else if ("default".equals(dynamicLayoutSolution)) {
            return new DynamicLayoutDefaultSolution(layoutApplication);
        } else {
            throw new IllegalStateException("Unsupported dynamic layout solution \"" + dynamicLayoutSolution
                    + "\". Currently only the solutions \"dylation\" (Dylation plugin) and \"default\" (Cassowary algorithm) are supported.");
        }
    }

    /**
     * Sends a modify command and a report command in one message, then refreshes the document from
     * the report output using the document key that the report command returned.
     */
    private static void changePageSize(PageBasedDocument document, Double pageWidth, Double pageHeight,
        LayoutApplication layoutApplication) throws PluginException, UserCancelledException {
        LayoutMessage message = layoutApplication.createMessage();
        message.appendCmdModify(document, pageWidth, pageHeight);
        String documentKey = message.appendCmdReportDocument(document.getUidEx(), new LayoutMessage.ReportOptions()).getDocumentKey();

        layoutApplication.executeMessage(message);
        document.updateDocument(message.getOutputXml(), documentKey);
    }

    /**
     * Boxes whose group id is -1 are ignored, here and in createDynamicBoxes. The DynamicBox is
     * built without a page only to ask whether it has constraints.
     */
    private static boolean hasAnyConstraints(PageBasedDocument document) {
        for (LayoutElementBox box : document.getAllBoxes()) {
            if (box.getGroupId() != -1 && new DynamicBox(box, null).hasConstraints()) {
                return true;
            }
        }
        return false;
    }

    private static ConstraintsParser createConstraintsParser() {
        return new ConstraintsParser(new Environment() {
            @Override
            public double getPointsConversionFactor(String unit) {
                // Gives the parser a factor for converting the given unit to points, using the
                // unit tables cached on the client.
                return Units.getConversionFactor(unit, "[pnt]", new ClientCachedTables());
            }
        });
    }

    private static List<DynamicBox> createDynamicBoxes(PageBasedDocument document) throws LayoutException {
        List<DynamicBox> dynamicBoxes = new ArrayList<DynamicBox>();

        // Holds one DynamicPage per page uid, so all grouped boxes on one page share the same page
        // adapter.
        Map<String, DynamicPage> dynamicPagesMap = new HashMap<String, DynamicPage>();
        boolean haveConstraints = false;
        for (LayoutElementBox box : document.getAllBoxes()) {

            if (box.getGroupId() != -1) {
                DynamicPage dynamicPage = dynamicPagesMap.get(box.getPageUid());

                if (dynamicPage == null) {
                    dynamicPage = new DynamicPage(box.getPageElement());
                    dynamicPagesMap.put(box.getPageUid(), dynamicPage);
                }

                DynamicBox dynamicBox = new DynamicBox(box, dynamicPage);
                dynamicBoxes.add(dynamicBox);

                haveConstraints |= dynamicBox.hasConstraints();
            }

        }

        // The boxes are dropped entirely when none of them has constraints, so unconstrained
        // groups are not laid out on their own.
        if (!haveConstraints) {
            return Collections.emptyList();
        }
        return dynamicBoxes;
    }

    /**
     * Writes solved rectangles back to their boxes page by page and sends each changed document to
     * the layout application. Page size changes are collected and sent once at the end. Returns
     * true when anything was sent.
     */
    private static boolean applyLayoutChanges(Collection<Page> dynamicLayoutPages)
    throws LayoutException, UserCancelledException {

        double pageWidth = 0;
        double pageHeight = 0;

        PageBasedDocument document = null;

        boolean resizeDocument = false;
        boolean hasModified = false;
        for (Page page : dynamicLayoutPages) {
            document = getLayoutElementPage(page).getDocument();

            // Once a resized page has been seen, any later page that keeps its size, or that has a
            // different new size, raises a LayoutException.
            if (page.wasResized()) {
                // If one of the pages was resized, we have to resize all pages
                if (!resizeDocument) {
                    resizeDocument = true;
                    pageWidth = page.getWidth();
                    pageHeight = page.getHeight();
                } else {
                    if (pageWidth != page.getWidth() || pageHeight != page.getHeight()) {
                        throw new LayoutException("action-layout-error-pages-with-different-sizes", "Can't set different page sizes on different pages in document {0}", document.getName());
                    }
                }
            } else if (resizeDocument) {
                throw new LayoutException("action-layout-error-changed-page-sizes-and-non-changed-pages", "Can't resize one page and keep size of another at the same time in document {0}.", document.getName());
            }

            for (Rectangle rectangle : page.getRectangles()) {

                LayoutElementBox box = getLayoutElementBox(rectangle);
                double x = rectangle.getX();
                double y = rectangle.getY();
                double width = rectangle.getWidth();
                double height = rectangle.getHeight();

                // A size of 0 is replaced by 0.1 points
                if (width == 0) {
                    width = .1;
                }

                if (height == 0) {
                    height = .1;
                }

                // A moved rectangle sets position and size together; a rectangle that was only
                // resized keeps its position, and one that is neither moved nor resized is left
                // alone.
                if (rectangle.wasMoved()) {
                    PageareaUtil.moveBoxNoDocumentUpdate(box, box.getParentElement(), new Rectangle2D.Double(x, y, width, height));
                } else if (rectangle.wasResized()) {
                    PageareaUtil.resizeBoxNoDocumentUpdate(box, width, height);
                }
            }

            // The box edits above do not update the document themselves, so the accumulated
            // changes are sent here once per page.
            if (document.isChanged()) {
                LayoutApplication layoutApplication = document.getLayoutApplication();
                LayoutMessage message = layoutApplication.createMessage();
                layoutApplication.executeDocumentChanges(document, message, false);
                hasModified = true;
            }
        }

        // The page size from the first resized page is applied to the document of the last page
        // processed, after all box changes have been sent.
        if (resizeDocument) {
            if (document == null) {
                throw new LayoutException("action-layout-error-document-not-found", "Layout document not found");
            }
            LayoutApplication layoutApplication = document.getLayoutApplication();
            LayoutMessage message = layoutApplication.createMessage();
            message.appendCmdModify(document, pageWidth, pageHeight);
            layoutApplication.executeDocumentChanges(document, message, false);
            hasModified = true;
        }
        return hasModified;
    }

    private static LayoutElementBox getLayoutElementBox(Rectangle rectangle) {
        // The cast relies on the layout item being the DynamicBox that createDynamicBoxes handed
        // to the parser.
        DynamicBox dynamicBox = (DynamicBox) rectangle.getLayoutItem();
        return dynamicBox.getLayoutElementBox();
    }

    private static LayoutElementPage getLayoutElementPage(Page page) {
        DynamicPage dynamicPage = (DynamicPage) page.getLayoutItem();
        return dynamicPage.getLayoutElementPage();
    }

    private static IntrinsicSizeResolver getIntrinsicSizeResolver() {
        return new IntrinsicSizeResolver() {

            @Override
            public void updateIntrinsicSizes(DynamicLayoutContext context, List<Rectangle> rectangles)
            throws DynamicLayoutResolverException {

                // The script is loaded from the server once for each resolver call and reused for
                // every rectangle in it.
                ScriptInfo script = getIntrinsicSizeScript();

                for (Rectangle rectangle : rectangles) {
                    try {
                        LayoutElementBox layoutBox = getLayoutElementBox(rectangle);

                        // The intrinsic height is measured at the rectangle's current width, and
                        // the intrinsic width at its current height.
                        if (rectangle.isIntrinsicHeightUsed()) {
                            double intrinsicHeight = calculateIntrinsicSize(layoutBox, rectangle.getWidth(), IntrinsicSizeType.height, script);
                            rectangle.updateIntrinsicHeight(context, intrinsicHeight);
                        }

                        if (rectangle.isIntrinsicWidthUsed()) {
                            double intrinsicWidth = calculateIntrinsicSize(layoutBox, rectangle.getHeight(), IntrinsicSizeType.width, script);
                            rectangle.updateIntrinsicWidth(context, intrinsicWidth);
                        }

                    } catch (Throwable e) {
                        // Any failure, including a missing script or a non-numeric script result,
                        // is reported together with the rectangle it concerns.
                        throw new DynamicLayoutResolverException(rectangle, "Can't calculate intrinsic size for " + rectangle.getIdentifier(), e);
                    }

                }

                // The page's own intrinsic size is updated from its current width and height after
                // all rectangles have been measured.
                if (context.page.isIntrinsicSizeUsed()) {
                    context.page.updateIntrinsicSizes(context, context.page.getWidth(), context.page.getHeight());
                }

            }

        };
    }

    private static ScriptInfo getInDesignScript(String resourceKey) {
        try {
            ApplicationSession appSession  = ApplicationSession.getSession();
            // The resource key is inserted into the asset URL, and the master file of that asset
            // is fetched as a string over the session's RMI connection.
            String resourceUrl = "evtator:///service/assets/asset/key/" + resourceKey + "/storage/master/file";

            RMIResource2 resource = appSession.getRMIConnection().getResourceAs(RMIResultType.STRING, resourceUrl);
            // The script language is taken from the MIME type of the fetched resource.
            ScriptLanguage scriptLanguage = ScriptLanguage.fromMimetype(resource.mimetype());
            String scriptCode = (String) resource.getResult();

            // A leading byte order mark is removed before the code is handed on.
            if (scriptCode.startsWith("\ufeff")) {
                scriptCode = scriptCode.substring(1);
            }

            return new ScriptInfo(scriptLanguage, scriptCode);
        } catch (Exception e) {
            // Every failure, including one without a session, is rethrown unchecked with the
            // resource key in the message.
            throw new RuntimeException("Can't load InDesign script resource asset \"" + resourceKey + "\".", e);
        }
    }

    private static ScriptInfo getIntrinsicSizeScript() {

        // No caching is done here, so each call fetches the script from the server again.
        return getInDesignScript(SCRIPT_INTRINSIC_SIZE_RESOURCE_KEY);
    }

    /**
     * Calculate the intrinsic size of a box with content placed, e.g. an image frame.
     */
    static double calculateIntrinsicSize(LayoutElementBox layoutBox, double otherSize, IntrinsicSizeType type) throws IOException, PluginException, UserCancelledException {
        // For callers outside the resolver: the script is loaded on every call, before the image
        // shortcut is tried.
        ScriptInfo script = getIntrinsicSizeScript();
        return calculateIntrinsicSize(layoutBox, otherSize, type, script);
    }

    private static double calculateIntrinsicSize(LayoutElementBox layoutBox, double otherSize, IntrinsicSizeType type, ScriptInfo script) throws IOException, PluginException, UserCancelledException {
        // A box with a single placed image is measured from the image's aspect ratio instead of by
        // running the script.
        if (layoutBox.hasPlacedAsset() && layoutBox.getContentElement().getType().equals(LayoutElementImage.TYPE)) {
            // Try to optimize performance by simple calculations for single images placed in frames.

            LayoutElementImage image = (LayoutElementImage) layoutBox.getContentElement();
            // For an image 200 wide and 100 high the ratio is 2. A width request with otherSize 50
            // gives 100, and a height request with otherSize 50 gives 25.
            double ratio = image.getWidth() / image.getHeight();
            return type == IntrinsicSizeType.width ?
                    otherSize * ratio : otherSize / ratio;
        }

        PageBasedDocument document = layoutBox.getDocument();
        LayoutApplication layoutApplication = document.getLayoutApplication();

        // Otherwise the script receives the box uid as its target, the mode "width" or "height",
        // and the known other dimension.
        Map<String, String> params = new HashMap<String, String>();
        params.put("evtatorTargetBoxes", String.valueOf(layoutBox.getUidNumber()));
        params.put("mode", type.toString());
        params.put("size", "" + otherSize);

        LayoutMessage.RunScriptCommand cmd = layoutApplication.executeScript(document, script, params);
        // The script's result text must be a number; otherwise Double.parseDouble throws.
        return Double.parseDouble(cmd.getResult());
    }

}
