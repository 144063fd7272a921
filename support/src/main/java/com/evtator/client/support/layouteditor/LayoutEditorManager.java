/*
 * Carries out the editor's edits on a layout document and passes rendering work on to a renderer.
 * The action and model given to the constructor are shared by every operation, and the renderer is
 * built over that same model. placeChildPlacement asks a placement for layout commands and runs
 * each one through executeLayoutCommand. That method fills or clears a box and, for picture boxes,
 * fits the image under the preferred manual placement rule. Other methods reload page previews
 * from the file cache, move and resize components (including crossing onto the facing page), place
 * pageareas and snippets, and hand commit, preview, template, geometry, content and script runs to
 * the renderer.
 */
package com.evtator.client.support.layouteditor;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementTransformation;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.PlacementRule;
import com.evtator.client.support.layout.commands.LayoutCommand;
import com.evtator.client.support.layout.commands.LayoutCommandPlace;
import com.evtator.client.support.layouteditor.model.Box;
import com.evtator.client.support.layouteditor.model.ComponentPreview;
import com.evtator.client.support.layouteditor.model.Container;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.DocumentHelper;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.Page;
import com.evtator.client.support.layouteditor.model.Pagearea;
import com.evtator.client.support.layouteditor.model.Placement;
import com.evtator.client.support.layouteditor.model.Preview;
import com.evtator.client.support.layouteditor.model.PreviewImpl;
import com.evtator.client.support.layouteditor.model.Snippet;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.transformation.AssetTransformation;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.util.FileCache2;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.Units;

import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Performs the placement, layout and rendering operations on the layout editor document.
 */
public final class LayoutEditorManager
{
  private static final Logger logger = Logger.getLogger( LayoutEditorManager.class.getName() );
  /**
   * Shared zero-sized preview with no storage item; loadAndUpdatePagePreview gives it to a page
   * when the file cache returns no image, so the page still gets a non-null preview.
   */
  private static final ComponentPreview DUMMY_PREVIEW = new PreviewImpl( LayoutEditorSupport.DUMMY_IMAGE, 0.0, 0.0, null );

  // the key to be checked to find out if attribute need to be converted or not
  public static final String prop_NoConversion = "noConversion";

  /**
   * Used to create placement commands, to load placeholder child assets and to refresh placement
   * alternatives; the constructor rejects null.
   */
  private final Action action;
  /**
   * Receives every placed asset through addChildAsset and supplies the preferences that pick the
   * picture placement rule.
   */
  private final LayoutEditorModel model;
  /**
   * Created once in the constructor over the same model; every callRenderer method delegates to
   * it.
   */
  private final LayoutEditorRenderer renderer;


  /**
   * Pairs a rendered page image with the actual page element it belongs to;
   * callRendererForPreviews returns a list of these.
   */
  public static class PagePreview implements Preview
  {
    public final AssetElement actualPageElement;
    public final BufferedImage preview;

    public PagePreview( AssetElement actualPageElement, BufferedImage preview )
    {
      this.actualPageElement = actualPageElement;
      this.preview = preview;
    }

    public Image getImage()
    {
      return preview;
    }

    @Override
    public String toString()
    {
      // Both branches read the element index, so actualPageElement must be non-null; the image
      // size is shown only when an image is present.
      if (preview != null)
        return "index=" + actualPageElement.getIdx() + ", image-size=" + preview.getWidth() + "x" + preview.getHeight();
      return "index=" + actualPageElement.getIdx() + ", no image";
    }
  }


  //---------------------------------------------------------------------------


  /**
   * Constructor.
   */
  public LayoutEditorManager( Action action, LayoutEditorModel model )
  {
    if (action == null) throw new IllegalArgumentException( "no action given" );
    if (model == null) throw new IllegalArgumentException( "no model given" );

    this.action = action;
    this.model = model;

    // The renderer shares this manager's model, so edits made here are what the renderer calls
    // see.
    this.renderer = new LayoutEditorRenderer( model );
  }


  /**
   * Properties for placements.
   */
  public static final class PlacementProperties
  {
    /**
     * Only AUTOMATIC suppresses dialogs; every other mode maps to SHOW_CONFIG_DIALOG in
     * placeChildPlacement and executeLayoutCommand.
     */
    public PlacementMode mode = PlacementMode.NORMAL;
    /**
     * Defaults to false and is passed unchanged to Box.setNewPlacement.
     */
    public boolean isManualPlacement;

    /**
     * Url of the group transformation for the placed asset references, used when the placement command itself
     * defines none. If this is null, no group transformation is set.
     */
    public String groupTransformationUrl;

    /**
     * Present when placing snippets as a list of (temporary) text assets that have already been checked out.
     */
    public Collection<AssetRef> checkedOutAssets;


    /**
     * Setters return this so calls chain, e.g. new PlacementProperties().setMode(
     * PlacementMode.AUTOMATIC ).setManualPlacement( true ); checkedOutAssets has no setter and is
     * assigned directly.
     */
    public PlacementProperties setMode( PlacementMode mode )
    {
      this.mode = mode;
      return this;
    }

    public PlacementProperties setManualPlacement( boolean isManualPlacement )
    {
      this.isManualPlacement = isManualPlacement;
      return this;
    }

    public PlacementProperties setGroupTransformationUrl( String groupTransformationUrl )
    {
      this.groupTransformationUrl = groupTransformationUrl;
      return this;
    }
  }


  /**
   * Makes a placement in the given box.
   * @param properties placement properties; the mode decides whether transformations may show dialogs, the
   *                   manual placement flag marks the created placement as placed manually
   */
  public boolean placeChildPlacement( Box box, AssetPlacement placement, PlacementProperties properties ) throws Exception
  {
    // The transformation targets the document of the box, while the log line names the model's
    // document.
    AssetRef documentAssetRef = box.getDocument().getDocumentAssetRef();
    AssetRef placedAssetRef = placement.getAssetRef();
    logger.info( "place asset " + placement + " on asset " + model.getDocumentAssetRef().getDisplayName() + " in box " + box );

    TransformationInput input = new TransformationInput( placedAssetRef, documentAssetRef, box );
    // Same mode mapping as executeLayoutCommand: AUTOMATIC runs without dialogs, anything else may
    // show the configuration dialog.
    input.setMode( properties.mode == PlacementMode.AUTOMATIC ? AssetTransformation.Mode.AUTOMATIC_NO_DIALOGS : AssetTransformation.Mode.SHOW_CONFIG_DIALOG );
    // Sets the include-alternatives property by its key on the input the placement uses to build
    // its commands.
    input.setProperty( "evtator.modules.transformation.layout-group.include-alternatives", true );

    boolean result = false;
    // Every command is executed even after one fails; the result is true if at least one
    // succeeded, and an empty command list yields false.
    for (LayoutCommand command : placement.createCommands( action, input))
    {
      if (executeLayoutCommand( command, properties )) result = true;
    }

    // Only after a successful command are the alternatives of all boxes in the same group
    // revalidated and the placed asset registered as a child; otherwise the model is left as it
    // was.
    if (result)
    {
      model.validatePlacementAlternativesOfGroupLocal( box.getDocument().getBoxesOfSameGroup( box ) );
      model.addChildAsset( placedAssetRef );
    }
    return result;
  }


  /**
   * Executes a prepared layout command.
   * @return true if the layout command has been done
   */
  public boolean executeLayoutCommand( LayoutCommand command, PlacementProperties properties ) throws Exception
  {
    // Only place commands are handled; any other command type, or a target that is not a Box,
    // fails with ClassCastException.
    LayoutCommandPlace placeCommand = (LayoutCommandPlace)command;

    Box box = (Box)placeCommand.getTargetBox();
    AssetPlacement placement = placeCommand.getPlacement();
    AssetRef documentAssetRef = box.getDocument().getDocumentAssetRef();

    // A non-null placement fills the box; a null placement clears it.
    if (placement != null)
    { // new placement
      if (properties.checkedOutAssets != null)
      { // find an asset reference to an already checked out asset - if it references an already checked out asset, use that
        // When the placed asset has the same id as an asset in the checked-out list (looked up
        // with -2 as the version argument), the placement is switched to that checked-out
        // reference.
        AssetRef checkedOutAssetRef = AssetUtil.findByIdAndCurrversion( properties.checkedOutAssets, placement.getAssetRef().getId(), -2 );
        if (checkedOutAssetRef != null) placement.replaceAssetRef( checkedOutAssetRef );
      }

      AssetRef placedAssetRef = placement.getAssetRef();
      logger.info( "place asset " + placement + " in box " + box );
      // The asset is registered with the model before the transformation is configured, so it
      // stays registered even when configuration returns false below.
      placedAssetRef = model.addChildAsset( placedAssetRef );

      if (AssetPlacementUtil.isTransformation( placement ))
      {
        AssetPlacementTransformation trPlacement = (AssetPlacementTransformation)placement;

        AssetTransformation.Mode converterMode;
        converterMode = properties.mode == PlacementMode.AUTOMATIC
          ? AssetTransformation.Mode.AUTOMATIC_NO_DIALOGS
          : AssetTransformation.Mode.SHOW_CONFIG_DIALOG;

        // A false result from configure ends the method before the box, its preview or its page
        // state are touched.
        if (!trPlacement.configure( documentAssetRef, converterMode)) return false;
      }

      // The command's own group transformation url wins; the properties' url is used only when the
      // command has none.
      String url = MiscUtil.dflt( placeCommand.getGroupTransformationUrl(), properties.groupTransformationUrl );
      Placement newPlacement = new Placement( placement, url, -1L );
      // Scaling applies only to picture boxes that are not auto-fit and whose placement names an
      // asset element; other placements keep the offset and scale the Placement constructor gave
      // them.
      if (box.isPictureBox() && !box.isAutoFit() && placement.getAssetElement() != null)
      {
        scalePicture( box, placement.getAssetElement(), newPlacement );
      }

      box.setNewPlacement( newPlacement, properties.isManualPlacement );
      // The count excludes the chosen placement: 3 possible placements give 2 alternatives, 1
      // gives 0.
      box.setPlacementAlternativesCount( placeCommand.getPossiblePlacements().size() - 1 );
    }
    else
    { // reset box
      logger.info( "detach placement from box " + box );
      box.detachPlacement();
      // Clearing a box also drops its alternatives count.
      box.setPlacementAlternativesCount( 0 );
    }

    // Both branches drop the box preview and set state bit 2 on its page, the same value
    // replacePlacedAsset, placePagearea and placeSnippet set after their changes.
    box.setPreview( null );
    box.getPage().setStateBits( 2 );
    return true;
  }


  /**
   * Scales a picture after it has been placed on an already sized box.
   */
  private void scalePicture( Box box, AssetElement placedElement, Placement newPlacement )
  {
    // Image and box sizes are both in millimetres, so the ratios below are plain scale factors.
    double imageWidth = placedElement.getWidthMm();
    double imageHeight = placedElement.getHeightMm();
    double scaleX = 1, scaleY = 1;
    double x = 0, y = 0;

    // The manual placement rule from the preferences decides offset and scale for every picture
    // placed here.
    PlacementRule pr = model.getPreferences().getPlacementRuleManual();
    switch (pr)
    {
      case TOP_LEFT:
      {
        // Returns before setOffsetMm and setScale, so the placement keeps the offset and scale it
        // was created with.
        return; // nothing to do
      }
      case CENTERED:
      {
        // Centers without scaling; a larger image gets a negative offset. Box 100x50 mm with image
        // 60x80 gives x=20, y=-15.
        x = (box.getWidthMm() - imageWidth) / 2;
        y = (box.getHeightMm() - imageHeight) / 2;
        logger.info( "center image in frame " + box + " (no scale)" );
        break;
      }
      case CENTERED_PROPORTIONAL:
      {
        // Uses the larger ratio so the image covers the box and is cropped. Box 100x50, image
        // 200x50: ratios 0.5 and 1.0, scale 1.0, x=-50, y=0.
        scaleX = scaleY = computeScaleFactorProportional( box, imageWidth, imageHeight, "center image proportional in frame ", false );
        x = (box.getWidthMm() - imageWidth * scaleX) / 2;
        y = (box.getHeightMm() - imageHeight * scaleX) / 2;
        logger.info( "center image proportional in frame " + box + ": scale=" + scaleX );
        break;
      }
      case FIT:
      {
        // Scales each axis on its own, so the aspect ratio can change; a zero image side gives an
        // infinite ratio, which falls back to 1.
        scaleX = box.getWidthMm() / imageWidth;
        scaleY = box.getHeightMm() / imageHeight;
        if (isInfinity( scaleX ))
        {
          logger.warning( "fit image to size of frame " + box + ": invalide value of y scale factor = Infinity; width of image = " + imageWidth );
          scaleX = 1;
        }
        if (isInfinity( scaleY ))
        {
          logger.warning( "fit image to size of frame " + box + ": invalide value of y scale factor = Infinity; height of image = " + imageHeight );
          scaleY = 1;
        }
        logger.info( "fit image to size of frame " + box + ": width=" + box.getWidthMm() + ", height=" + box.getHeightMm() + ", scaleX=" + scaleX + ", scaleY=" + scaleY );
        break;
      }
      case FIT_PROPORTIONAL:
      {
        // Uses the smaller ratio so the whole image fits and is centered. Box 100x50, image
        // 200x50: scale 0.5, scaled size 100x25, x=0, y=12.5.
        scaleX = scaleY = computeScaleFactorProportional( box, imageWidth, imageHeight, "fit image proportional to size of frame ", true );
        x = (box.getWidthMm() - imageWidth * scaleX) / 2;
        y = (box.getHeightMm() - imageHeight * scaleY) / 2;
        logger.info( "fit image proportional to size of frame " + box + ": scale=" + scaleX );
        break;
      }
      case FIT_BOX:
      {
        // The exception leaves executeLayoutCommand before setNewPlacement, so the box keeps its
        // previous placement.
        throw new IllegalArgumentException( "placement rule \"fit-box\" not yet supported for layout editor" );
      }
    }

    // Only the offsets are rounded to thousandths of a millimetre, e.g. 12.34567 becomes 12.346;
    // scale factors stay unrounded.
    x = round( x, 1000 );
    y = round( y, 1000 );
    logger.info( "picture transformation for box '" + box.getUid() + "' (" + pr + "): x=" + x + "mm, y=" + y + "mm, scale-x=" + scaleX + ", scale-y=" + scaleY + ", image-width=" + imageWidth + ", image-height=" + imageHeight );
    newPlacement.setOffsetMm( x, y );
    newPlacement.setScale( scaleX, scaleY );
  }

  /**
   * Only the two infinities count; NaN returns false.
   */
  private boolean isInfinity( double scale )
  {
    return scale == Double.POSITIVE_INFINITY || scale == Double.NEGATIVE_INFINITY;
  }

  /**
   * Divides box size by image size per axis; an infinite axis from a zero image side is replaced
   * by the other axis, and 1 is returned when both are infinite. Fitting takes the smaller ratio,
   * covering the larger.
   */
  private double computeScaleFactorProportional( Box box, double imageWidth, double imageHeight, String msg, boolean isFitProportional )
  {
    double scaleX = box.getWidthMm() / imageWidth;
    double scaleY = box.getHeightMm() / imageHeight;

    if (isInfinity( scaleX ))
    {
      logger.warning( msg + box + " : invalide value of x scale factor = Infinity; width of image = " + imageWidth );
      if (isInfinity( scaleY )) return 1;
      return scaleY;
    }
    else if (isInfinity( scaleY ))
    {
      logger.warning( msg + box + " : invalide value of y scale factor = Infinity; height of image = " + imageHeight );
      return scaleX;
    }

    return isFitProportional
       ? Math.min( scaleX, scaleY)
       : Math.max( scaleX, scaleY);
  }

  /**
   * Rounds the given value to the precision given as a factor (e.g. 1000 for three decimal places).
   */
  private static double round( double v, int precision )
  {
    // Math.round rounds halves upward, so round( -1.0005, 1000 ) gives -1000.5 to -1000, i.e.
    // -1.0, while round( 1.0005, 1000 ) gives 1.001.
    return Math.round( v * precision ) / (double)precision;
  }


  /**
   * Replaces the assigned asset reference of a given box
   * @param box box with assigned asset reference
   * @param assetRef actual version of asset reference
   */
  public void replacePlacedAsset( Box box, AssetRef assetRef ) throws Exception
  {
    // The assertion only runs with assertions enabled; without them a box lacking a placement
    // fails at clone with NullPointerException.
    Placement placement = box.getPlacement();
    assert placement != null : "Box has no placement" + box;

    // The clone keeps the old placement's settings but takes the reference as passed in, before
    // the model returns its own reference below.
    Placement newPlacement = placement.clone( assetRef );

    assetRef = model.addChildAsset( assetRef );

    // The manual-placement flag is carried over, and alternatives are reset to 0 because the box
    // now holds one fixed asset.
    box.setNewPlacement( newPlacement, box.hasManualPlacement() );
    box.setPlacementAlternativesCount( 0 );
    box.setPreview( null );
    box.getPage().setStateBits( 2 );
  }


  /**
   * Updates the preview images of all pages.
   */
  public void updatePagePreviews( Document document )
  {
    // Collects every index from 0 to pageCount - 1; an empty document gives an empty list and
    // nothing is loaded.
    Collection<Integer> pageNos = new ArrayList<Integer>( document.getPageCount() );
    for (int i = 0; i < document.getPageCount(); i++) pageNos.add( i );
    updatePagePreviews( document, pageNos );
  }


  /**
   * Updates the preview images of the given pages in the document.
   */
  public void updatePagePreviews( Document document, Collection<Integer> pageNos )
  {
    ApplicationSession appSession = AbstractApplication.getInstance().getSession();
    FileCache2 fileCache = AbstractApplication.getInstance().getFileCache2();

    // Records loaded pages so a page reached twice, through a repeated index or as the facing page
    // of a spread, is loaded once.
    Set<Integer> donePageIds = new HashSet<Integer>();
    boolean isDoubleSided = document.isDoubleSided();
    for (Integer sequenceIndex : pageNos )
    {
      // Indices that return no page are skipped.
      Page page = document.getPage( sequenceIndex );
      if (page != null)
      {
        if (donePageIds.add( page.getSequenceIndex() )) loadAndUpdatePagePreview( appSession, fileCache, page );

        if (isDoubleSided)
        {
          // In double-sided documents the facing page is refreshed too: a right page pulls in
          // index - 1 (only above index 1), a left page pulls in index + 1. Asking for page 3 as a
          // right page loads 3 and then 2.
          if (page.isRightSide() && page.getSequenceIndex() > 1)
          {
            Page leftSidePage = document.getPage( page.getSequenceIndex() - 1);
            if (leftSidePage != null && donePageIds.add( leftSidePage.getSequenceIndex() ))
                        loadAndUpdatePagePreview( appSession, fileCache, leftSidePage );
          }
          else if (!page.isRightSide())
          {
            Page rightSidePage = document.getPage( page.getSequenceIndex() + 1);
            if (rightSidePage != null && donePageIds.add( rightSidePage.getSequenceIndex() ))
                      loadAndUpdatePagePreview( appSession, fileCache, rightSidePage );
          }
        }
      }
    }
  }


  /**
   * Loads and updates the preview of a single page.
   */
  private void loadAndUpdatePagePreview( ApplicationSession appSession, FileCache2 fileCache, Page page )
  {
    // Pages without preview storage keep whatever preview they had.
    StorageItem storage = page.getPreviewStorage();
    if (storage != null)
    {
      // A missing image yields DUMMY_PREVIEW; a loaded image is sized to the page bounds and keeps
      // its storage item.
      Image image = fileCache.getImageSync( storage ).image;

      ComponentPreview preview;
      if (image == null)
        preview = DUMMY_PREVIEW;
      else
        preview = new PreviewImpl( image, page.getBounds().width, page.getBounds().height, storage );

      page.setPreview( preview );
    }
  }


  /**
   * Updates the given assets on the server.
   */
  public void updateAssetsOnServer( Action action, Collection<AssetRef> tempAssetRefs ) throws UserCancelledException, Exception
  {
    // One transaction collects an asset action per reference, all created by the layout-editor
    // asset application with code 11, and runs them through the given action rather than the
    // manager's own; an empty collection still executes an empty transaction.
    AssetTransaction transaction = new AssetTransaction( action.getSession() );
    AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication( "layout-editor" );
    for (AssetRef assetRef : tempAssetRefs)
    {
      AssetAction assetAction = assetApplication.createAssetAction( action.getSession(), assetRef, 11 );
      transaction.add( assetAction );
    }
    action.executeNextEx( transaction );
  }


  /**
   * Moves the given component and updates the owned components.
   */
  public void moveComponent( DocumentComponent dragComponent, Container newParent, Point2D.Double targetOffsetPt )
  {
    // Only pageareas and boxes may be moved; a pagearea with state 1 that is not a copy root is
    // refused with IllegalStateException.
    assert dragComponent.isPageareaBox() || dragComponent.isBox() : "cannot move component " + dragComponent;
    if (dragComponent.isPageareaBox() && dragComponent.hasState( 1 ) && !((Pagearea)dragComponent).isCopyRoot())
    {
      throw new IllegalStateException( "new sub-pageareas cannot be moved" );
    }
    DocumentHelper.movePageareaOrBox( dragComponent, newParent, targetOffsetPt );
  }


  /**
   * Resizes the given pagearea or box.
   */
  public void resizeComponent( DocumentComponent component, Rectangle2D.Double newBounds )
  {
    // A copy of the bounds before resizing, so the horizontal shift can be measured afterwards.
    Rectangle2D.Double oldBounds = (Rectangle2D.Double)component.getBounds().clone();

    DocumentHelper.resizePageareaOrBox( component, newBounds );

    Document document = component.getDocument();
    // Page switching applies only to direct children of a page in double-sided documents, and only
    // when x changed by more than 0.001 so rounding noise does not count.
    if (component.getParent() == component.getPage() && document.isDoubleSided() && Math.abs( newBounds.x - oldBounds.x ) > 0.001)
    { // when moving horizontal, move to other page when crossing left or right page bounds
      Page newPage = null;
      // Crossing the left edge of a right page moves to the previous page; crossing the right edge
      // of a left page moves to the next. With page width 595, a new x of 600 on a left page moves
      // the component to the next page.
      if (newBounds.x < 0)
      {
        if (component.getPage().isRightSide() && component.getPage().getSequenceIndex() > 0)
        {
          newPage = document.getPage( component.getPage().getSequenceIndex() - 1 );
          assert newPage != null;
        }
      }
      else if (!component.getPage().isRightSide() && newBounds.x > component.getPage().getBounds().width)
      {
        newPage = document.getPage( component.getPage().getSequenceIndex() + 1 );
        assert newPage != null;
      }
      if (newPage != null)
      {
        Point2D.Double p = new Point2D.Double( newBounds.x, newBounds.y );
        // The position is converted from the old page's coordinates into the new page's before the
        // move.
        p = document.translateCoordinates( p, component.getPage(), newPage );
        DocumentHelper.movePageareaOrBox( component, newPage, p );
      }
    }
  }


  /**
   * Places a pagearea on a page.
   */
  public Pagearea placePagearea( AssetPlacement placement, Container targetComponent, Point2D.Double targetOffsetPt ) throws UserCancelledException, Exception
  {
    // Registers the pagearea asset and continues with the reference the model returns, so the
    // copied tree points at the model's instance.
    AssetRef pageareaAssetRef = model.addChildAsset( placement.getAssetRef() );
    Asset pageareaAsset = pageareaAssetRef.getAsset();
    // The element is looked up in the actual structure by the index of the element named in the
    // placement.
    AssetElement placedElement = pageareaAsset.struct().getAssetElementByIndexEx( AssetTyping.AssetRelType.ACTUAL, placement.getAssetElement().getIdx() );

    // check for placeholders and load them
    Set<AssetCacheKey> loadKeys = new ListSet<AssetCacheKey>();
    // Every child asset whose parent element is a placeholder is queued for loading; ListSet
    // collapses duplicate keys.
    for (ChildAssetElementRel childElementRel : pageareaAsset.struct().getChildAssetElementRelIter( AssetTyping.AssetRelType.ACTUAL ))
    {
      AssetElement parentElement = pageareaAsset.struct().getAssetElementByIndexEx( AssetTyping.AssetRelType.ACTUAL, childElementRel.getParentIdx() );
      if (parentElement.isPlaceholder())
      {
        loadKeys.add( new AssetCacheKey( childElementRel.getChildAsset(), 0, 0 ) );
      }
    }
    if (!loadKeys.isEmpty())
    {
      // Loaded assets pass the permission filter before they are added to the model.
      AssetRef[] childAssets = AssetPermissionManager.filter( LoadAssetsAction.loadAssetsByKeys( action, loadKeys ) );
      model.addChildAssets( childAssets );
    }

    // adjust size of pagearea within the target component
    // NOTE: ASSUME that targetComponent is equal to the parent component!
    double pageareaWidth = Units.mm2point( placedElement.getWidthMm() );
    double pageareaHeight = Units.mm2point( placedElement.getHeightMm() );
    double parentWidth = targetComponent.getBounds().width;
    double parentHeight = targetComponent.getBounds().height;

    // Clamps the caller's point in place; the far edges are clamped before zero, so a pagearea
    // wider than its parent ends at 0. Parent 500, pagearea 600, x=50: 650>500 gives x=-100, then
    // x<0 gives 0.
    if (targetOffsetPt.x + pageareaWidth > parentWidth)   { targetOffsetPt.x = parentWidth - pageareaWidth; }
    if (targetOffsetPt.x < 0)                             { targetOffsetPt.x = 0; }
    if (targetOffsetPt.y + pageareaHeight > parentHeight) { targetOffsetPt.y = parentHeight - pageareaHeight; }
    if (targetOffsetPt.y < 0)                             { targetOffsetPt.y = 0; }

    // finally copy the pagearea tree and place the pagearea root box
    Pagearea pagearea = DocumentHelper.copyPagearea( targetComponent, pageareaAssetRef, placedElement, targetOffsetPt );
    pagearea.getPage().setStateBits( 2 );

    // refresh placements and placement alternatives of the new components
    ArrayList<DocumentComponent> newComponents = new ArrayList<DocumentComponent>( 20 );
    newComponents.add( pagearea );
    pagearea.getChildComponentsRecursive( newComponents );
    Document document = targetComponent.getDocument();
    document.refreshPlacements( newComponents );
    model.refreshPlacementAlternatives( action, newComponents );

    // The document is checked after the structural change, as placeSnippet does.
    document.checkDocument();
    return pagearea;
  }


  /**
   * Detaches a pagearea.
   */
  public void detachPagearea( Pagearea pagearea )
  {
    logger.info( "detach pagearea: " + pagearea );
    DocumentHelper.detachPagearea( pagearea );
  }


  /**
   * Detaches a collection of pageareas.
   */
  public void detachPageareas( Collection<Pagearea> pageareas )
  {
    logger.info( "detach pageareas: " + pageareas );
    for (Pagearea pagearea : pageareas)
    {
      // Each pagearea is detached separately in the collection's order, the same way
      // detachPagearea handles one.
      DocumentHelper.detachPagearea( pagearea );
    }
  }


  /**
   * Places a snippet on a page.
   */
  public Snippet placeSnippet( AssetPlacement placement, Page targetPage, Point2D.Double targetOffsetPt ) throws UserCancelledException, Exception
  {
    // Unlike placePagearea, the snippet asset is not added to the model, no placeholders are
    // loaded and the offset is not clamped.
    Asset snippetAsset = placement.getAssetRef().getAsset();
    AssetElement placedElement = snippetAsset.struct().getAssetElementByIndexEx( AssetTyping.AssetRelType.ACTUAL, placement.getAssetElement().getIdx() );

    Snippet snippet = DocumentHelper.placeSnippet( targetPage, placement.getAssetRef(), placedElement, targetOffsetPt );
    targetPage.setStateBits( 2 );

    Document document = targetPage.getDocument();
    // Only the new snippet has its placements refreshed.
    document.refreshPlacements( Collections.singleton( snippet ) );

    document.checkDocument();
    return snippet;
  }

  //////////////////////////////////////////////////////////////////////
  // call of external renderer methods

  /**
   * Commits all changes of the document.
   * @see LayoutEditorRenderer#commitChanges(Document, AssetRef, Iterable)
   */
  public RenderResult callRendererForNewMasterFile( Document document, AssetRef documentAssetRef ) throws Exception
  {
    // Passing null script references commits without any scripts.
    return renderer.commitChanges( document, documentAssetRef, null );
  }


  /**
   * Commits all changes of the document.
   * @see LayoutEditorRenderer#commitChanges(Document, AssetRef, Iterable)
   */
  public RenderResult callRendererForNewMasterFile( Document document, AssetRef documentAssetRef, Iterable<AssetRef> scriptAssetRefs ) throws Exception
  {
    // Same commit, with the given script assets passed to the renderer.
    return renderer.commitChanges( document, documentAssetRef, scriptAssetRefs );
  }


  /**
   * Creates preview images.
   * @see LayoutEditorRenderer#createPagePreviews(Document, AssetRef)
   */
  public List<PagePreview> callRendererForPreviews( Document document, AssetRef documentAssetRef ) throws Exception
  {
    // Previews come straight from the renderer; updatePagePreviews loads them from the file cache
    // instead.
    return renderer.createPagePreviews( document, documentAssetRef );
  }


  /**
   * Applies a new document template.
   * @see LayoutEditorRenderer#applyDocumentTemplate(Document, AssetRef, AssetRef)
   */
  public RenderResult callRendererToApplyDocumentTemplate( Document originalDocument, AssetRef originalDocumentAssetRef, AssetRef targetDocumentAssetRef ) throws Exception
  {
    // The original document and its reference are passed alongside the target template reference.
    return renderer.applyDocumentTemplate( originalDocument, originalDocumentAssetRef, targetDocumentAssetRef );
  }


  /**
   * Updates the geometry of the document.
   * @see LayoutEditorRenderer#updateGeometry(Document, AssetRef)
   */
  public RenderResult callRendererToUpdateGeometry( Document document, AssetRef documentAssetRef ) throws Exception
  {
    // Delegates to the renderer without changing the document first.
    return renderer.updateGeometry( document, documentAssetRef );
  }


  /**
   * Updates the contents of the document.
   * @see LayoutEditorRenderer#updateContent(Document, AssetRef)
   */
  public RenderResult callRendererToUpdateContent( Document document, AssetRef documentAssetRef ) throws Exception
  {
    // Delegates to the renderer without changing the document first.
    return renderer.updateContent( document, documentAssetRef );
  }


  /**
   * @see LayoutEditorRenderer#runScripts(Document, AssetRef, Collection, Collection)
   */
  public RenderResult.ScriptResult callRendererToRunScripts(
    Document document,
    AssetRef documentAssetRef,
    Collection<AssetRef> scriptAssetRefs,
    Collection<Box> boxes ) throws Exception
  {
    // Passes the scripts and the boxes to run them on unchanged to the renderer.
    return renderer.runScripts( document, documentAssetRef, scriptAssetRefs, boxes );
  }


}
