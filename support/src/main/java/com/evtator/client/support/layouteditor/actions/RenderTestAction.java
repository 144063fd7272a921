/*
 * Runs an endless randomized stress loop against the layout editor model until it is cancelled.
 * The constructor sorts the document's non-pagearea boxes into candidates for asset placement and
 * for geometry changes. execute then loads up to ten test image assets and keeps chaining place,
 * resize, PDF, commit and discard sub-actions through executeNextEx, picking each step with the
 * shared Random. Every iteration ends with a DiscardChangesAction, and one more runs in a finally
 * block even when the loop throws. Cancellation clears a volatile flag that the loop checks
 * between iterations.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.QueryAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.Container;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;

/**
 * Stress test action (placeholder planning/rendering/modifying document content)
 */
public class RenderTestAction extends LayoutEditorAction
{
    /**
     * Seeded from the current time, so each run picks a different sequence of boxes, assets and
     * test modes.
     */
    private Random rand;

    /**
     * Filled by execute from the test-key queries. It stays empty if loading fails or finds
     * nothing, and an empty list disables the placement step.
     */
    private List<AssetRef> imageAssets;
    /**
     * Boxes whose content may be replaced: not content-locked and with a content type of null,
     * "pict" or "none". A box can also appear in geometryBoxes.
     */
    private List<Box> imageBoxes = new ArrayList<>();
    /**
     * Boxes that are not geometry-locked, so the loop may resize them.
     */
    private List<Box> geometryBoxes = new ArrayList<>();

    /** Test-Flag: place image asset */
    public static final int TEST_PLACE_IMAGE = 1;
    /** Test-Flag: modify geometry */
    public static final int TEST_MODIFY_GEOMETRY = 2;

    /** Test-Loop flag */
    private volatile boolean doTest = true;

    /**
     * Chooses the test boxes once from the given document; every loop iteration then picks from
     * these same Box objects.
     */
    public RenderTestAction(ApplicationSession appSession, LayoutEditorModel model, Document document)
    {
        super(appSession, model);

        rand = new Random(System.currentTimeMillis());
        imageAssets = new ArrayList<>();

        for (Box box : document.getBoxes())
        {
            // Pagearea boxes are left out of both lists.
            if (box.isPageareaBox())
                continue;

            String type = box.getContentType();
            if (!box.isContentLocked() && (type == null || type.equals("pict") || type.equals("none")))
            {
                imageBoxes.add(box);
            }
            if (!box.isGeometryLocked())
            {
                geometryBoxes.add(box);
            }
        }
    }

    @Override public String getDescription()
    {
        return appSession.getLocalizedString("layout-editor-debug-render-test");
    }

    @Override protected void cancel()
    {
        // The volatile write lets the loop in execute see the stop request. The loop finishes its
        // current iteration and skips the sleep before it exits.
        doTest = false;
        super.cancel();
    }

    @Override protected void execute() throws UserCancelledException, Throwable
    {
        if (model.isReadonly())
            throw new IllegalStateException(getClass().getName() + " called on readonly model");

        // Fails fast when the constructor found no usable boxes of either kind.
        if (imageBoxes.isEmpty() && geometryBoxes.isEmpty())
            throw new IllegalStateException("No test data available");

        try
        {
            if (!imageBoxes.isEmpty())
            {
                // load test image assets
                for (int i = 1; i <= 10; ++i)
                {
                    // Each key, from "evtator:layouteditor.rendertest.picture.1" to ".10", is
                    // queried separately. Keys with no matching asset are skipped, so between zero
                    // and ten assets are loaded.
                    AssetRef testAsset = queryTestAsset("evtator:layouteditor.rendertest.picture." + i, this);
                    if (testAsset != null)
                        imageAssets.add(testAsset);
                }
            }
        }
        catch (Exception ex)
        {
            // A failing query stops the remaining lookups but not the test; the assets found so
            // far are kept.
            logger.log(Level.INFO, "render-test failed", ex);
        }

        try
        {
            // Incremented before its first use, so the first iteration logs run 0000002.
            int testRun = 1;
            // initially update content
            executeNextEx(new UpdateContentAction(appSession, model));

            while (doTest)
            {
                ++testRun;

                String logHead = "TEST-RUN [" + String.format("%07d", testRun) + "] ";
                // Yields 1, 2 or 3, used as a bitmask: 1 places an image, 2 modifies geometry, and
                // 3 does both, in that order.
                int testMode = (rand.nextInt(3) + 1);

                if ((testMode & TEST_PLACE_IMAGE) != 0 && !imageBoxes.isEmpty() && !imageAssets.isEmpty())
                {
                    testPlaceAsset(imageBoxes, imageAssets, logHead);
                    renderOrPdfOrNothingTest(false, logHead);
                }
                if ((testMode & TEST_MODIFY_GEOMETRY) != 0 && !geometryBoxes.isEmpty())
                {
                    Box testBox = geometryBoxes.get(rand.nextInt(geometryBoxes.size()));
                    // The random position range is taken from the box's pagearea, or from its page
                    // when it has none.
                    Container parent = testBox.getPagearea();
                    if (parent == null)
                        parent = testBox.getPage();
                    Rectangle2D.Double parentBounds = parent.getBounds();
                    Rectangle2D.Double rect = testBox.getBounds();
                    // A separate copy, so rect keeps the starting bounds for the restore step
                    // after the render test.
                    Rectangle2D.Double resizeTo = new Rectangle2D.Double(rect.x, rect.y, rect.width, rect.height);

                    // implant new bounds
                    // width and height
                    resizeTo.width *= rand.nextDouble();
                    // nextDouble is in [0,1), so the scaled width can only exceed the parent's
                    // when the box was already wider. In that case it falls back to 75% of the
                    // parent width: a width of 400 in a 300 wide parent, scaled by 0.9 to 360,
                    // becomes 225.
                    if (resizeTo.width > parentBounds.width)
                        resizeTo.width = parentBounds.width * .75;

                    resizeTo.height *= rand.nextDouble();
                    if (resizeTo.height > parentBounds.height)
                        resizeTo.height = parentBounds.height * .75;

                    // left/top
                    resizeTo.x = rand.nextInt((int)(parentBounds.width + resizeTo.width + 1));
                    // x and y are drawn from 0 up to the parent size plus the new size. For
                    // example, a parent width of 200 and a new width of 50 give x in 0..250, so x
                    // can exceed the parent width.
                    resizeTo.y = rand.nextInt((int)(parentBounds.height + resizeTo.height + 1));

                    logger.info(logHead + "testModifyGeometry of Box " + testBox.getUid() + " rect: " + resizeTo);

                    executeNextEx(new ResizeComponentAction(appSession, model, testBox, resizeTo));
                    // Renders or exports the resized state before the geometry is restored;
                    // failures there are logged and do not stop the loop.
                    renderOrPdfOrNothingTest(false, logHead);

                    // restore geometry
                    executeNextEx(new ResizeComponentAction(appSession, model, testBox, rect));
                }

                // commit
                renderOrPdfOrNothingTest(true, logHead);

                // clean up
                executeNextEx(new DiscardChangesAction(appSession, model, false));

                try
                {
                    // sleep for some random time
                    if (doTest)
                        Thread.sleep(rand.nextInt(1000));
                }
                catch (InterruptedException ex)
                {
                    // An interrupt ends the loop after this iteration instead of propagating.
                    doTest = false;
                }
            }
        }
        finally
        {
            // important: always discard changes:
            executeNextEx(new DiscardChangesAction(appSession, model, false));
        }
    }

    /**
     * Places a random asset from testAssets onto a random box. Both lists must be non-empty, which
     * execute checks before calling.
     */
    private void testPlaceAsset(List<Box> testBoxes, List<AssetRef> testAssets, String logHead) throws Exception
    {
        Box testBox = testBoxes.get(rand.nextInt(testBoxes.size()));
        AssetRef testAsset = testAssets.get(rand.nextInt(testAssets.size()));

        logger.info(logHead + "testPlaceAsset onto Box " + testBox.getUid() + " asset: " + testAsset.getId());

        executeNextEx(new LayoutEditorPlaceAction(appSession, model, testAsset, testBox));
    }

    /**
     * Do random actions...
     * @param forcePdf if true: always create a PDF
     * @param logHead log header
     */
    private void renderOrPdfOrNothingTest(boolean forcePdf, String logHead)
    {
        String execAction = "";

        try
        {
            // Without forcePdf, half the calls do nothing, a quarter create a PDF and a quarter
            // commit. With forcePdf a PDF is always created, although nextBoolean is still drawn
            // first.
            if (rand.nextBoolean() || forcePdf)
            {
                if (rand.nextBoolean() || forcePdf)
                {
                    execAction = "testCreatePDFAction";
                    logger.info(logHead + execAction);

                    executeNextEx(new CreatePDFAction(appSession, model));
                }
                else
                {
                    execAction = "testCommitChangesAction";
                    logger.info(logHead + execAction);

                    executeNextEx(new CommitChangesAction(appSession, model));
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions are logged with the step name and swallowed, so the stress loop keeps
            // running.
            logger.log(Level.INFO, logHead + execAction + " FAILED", e);
        }
    }

    /**
     * Query test asset by test-key
     * @param testKey test key
     * @param action given action to use for query execution
     * @return asset ref or null
     * @throws Exception
     */
    private AssetRef queryTestAsset(String testKey, Action action) throws Exception {
        XMLAssetQuery query = new XMLAssetQuery();
        query.addCondition("evtator:test.key", testKey);
        List<AssetRef> queryResult = QueryAssetsAction.executeQuery(action, query);
        // Only the first match is used when several assets carry the same test key; an empty
        // result yields null.
        return queryResult.isEmpty() ? null : queryResult.get(0);
    }
}
