package com.evtator.client.javaclient.assettable;

import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutQueryService;
import com.evtator.client.javaclient.layout.framemaker.FrameMakerApplication;
import com.evtator.client.javaclient.layout.incopy.InCopyApplication;
import com.evtator.client.javaclient.layout.indesign.InDesignApplication;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layout.LayoutDragTransferable;
import com.evtator.client.support.mac.CocoaUtil;
import com.evtator.client.support.transformation.AssetTransformation;
import com.evtator.client.support.transformation.AssetTransformationUtil;
import com.evtator.client.support.transformation.TransformationInput;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.client.support.vfs.VirtualFs;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.dnd.DnDContext;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.misc.GenericTransferable;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ShortUrl;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileURL;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the transferable content of an asset drag.
 */
public class AssetTransferable extends GenericTransferable implements Transferable {
	
	/** java logging */
	protected static final Logger logger = Logger.getLogger(AssetTransferable.class.getName());

	
	/**
	 * A JVM local object flavor carrying this transferable.
	 */
	public static final DataFlavor ASSET_TREE_NODE_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref",
			"AssetTreeNode");

	/** This flavor offers the assets as a list of REST URIs */
	public static final DataFlavor EVTATOR_REST_URI_LIST_FLAVOR = new DataFlavor(
		"text/x-evtator-rest-uri-list; charset=UTF-8; class=java.io.InputStream",
		"evtator REST URI list"); 

	/** The token of a evtator drag */
	public static final String DRAG_TOKEN = "evtator Drag";


	protected final DockableComponent dockableComponent;

	/** The Window containing the dragging or dropping asset component */
	private final AppWindowBase appWindow;

	/** The AssetRef array that is carried in this DataFlavor. */
	protected AssetRef[] draggedAssets;

	protected AssetSelectionNode[] assetSelectionNodes;

	/** XML of all draggedAssets */
	protected AXml xml;

	/** The layout application given for drags from layout windows */
	private LayoutApplication layoutAssetApplication;


	static {
		/* Register the native clipboard names of the layout drag token flavors */
		SystemFlavorMap fm = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
		// These native names must match what the layout applications expect for the drag token
		// flavors on each platform.
		if (AppEnvironment.isWindows()) {
			fm.setNativesForFlavor(LayoutDragTransferable.EVTATOR_DRAG_TOKEN_FLAVOR, new String[] { "Evtator-Drag" });
			fm.setNativesForFlavor(LayoutDragTransferable.EVTATOR_MULTIDRAG_TOKEN_FLAVOR, new String[] { "Evtator-Multi-Drag" });
		}
		if (AppEnvironment.isMacintosh()) {
			fm.setNativesForFlavor(LayoutDragTransferable.EVTATOR_DRAG_TOKEN_MAC_FLAVOR, new String[] { "Coware" });
			fm.setNativesForFlavor(LayoutDragTransferable.EVTATOR_MULTIDRAG_TOKEN_MAC_FLAVOR, new String[] { "Evtator" });
		}
	}


	/**
	 * Creates a new transferable object by getting the assets from dockable component's context.
	 * @param dc dockable component 
	 */
	public AssetTransferable(DockableComponent dc) {
		// The window's current asset selection is used, keeping its multi-tree structure.
		this(dc, dc.getContext().getController().getAppWindow().getSelections().get(AssetSelection.class));
	}

	/**
	 * Carry the given assets as arrays. This does not consider multi-selections.
	 * @param dc Dockable Component
	 * @param assets Assets to carry
	 */
	public AssetTransferable(DockableComponent dc, AssetRef[] assets) {
		this.dockableComponent = dc;
		this.appWindow = dc.getContext().getController().getAppWindow();
		// The array is copied, so later changes to the caller's array do not change the drag.
		this.draggedAssets = new AssetRef[assets.length];
		this.assetSelectionNodes = new AssetSelectionNode[assets.length];
		for (int i = 0; i < assets.length; i++) {
			draggedAssets[i] = assets[i];
			assetSelectionNodes[i] = new AssetSelectionNode(assets[i]);
		}
		this.xml = createDragXml();
		initTransferData();
	}

	/**
	 * Constructor for drag from outside components
	 * @param appWindow AppWindowBase
	 * @param assets Array of assets
	 */
	public AssetTransferable(AppWindowBase appWindow, AssetRef[] assets) {
		this.dockableComponent = null;
		this.appWindow = appWindow;
		this.draggedAssets = new AssetRef[assets.length];
		this.assetSelectionNodes = new AssetSelectionNode[assets.length];
		for (int i = 0; i < assets.length; i++) {
			draggedAssets[i] = assets[i];
			assetSelectionNodes[i] = new AssetSelectionNode(assets[i]);
		}
		this.xml = createDragXml();
		initTransferData();
	}

	/**
	 * Constructor for drag from outside components in layout windows
	 * @param appWindow AppWindowBase
	 * @param layoutAssetApplication LayoutApplication
	 */
	public AssetTransferable(AppWindow appWindow, LayoutApplication layoutAssetApplication) {
		this.dockableComponent = null;
		this.appWindow = appWindow;
		// This constructor leaves draggedAssets, assetSelectionNodes and xml null, so code below
		// must tolerate a null draggedAssets.
		this.layoutAssetApplication = layoutAssetApplication;
		initTransferData();
	}

	/**
	 * Carry the assets of the given selection.
	 * @param dc Dockable Component
	 * @param assetSelection Assets to carry in its multi-tree structure
	 */
	public AssetTransferable(DockableComponent dc, AssetSelection assetSelection) {
		this.dockableComponent = dc;
		this.appWindow = dc.getContext().getController().getAppWindow();
		this.draggedAssets = assetSelection.getAssets();
		this.assetSelectionNodes = assetSelection.getAllNodes();
		this.xml = createDragXml();
		initTransferData();
	}


	private void initTransferData() {
		try {
			// the standard java asset transfer
			addTransferData(ASSET_TREE_NODE_FLAVOR, this);

			// FrameMaker drag and drop needs a file as well
			if (isFrameMakerApplication()) {
				List<File> fileList = getFrameMakerAppFileList();
				logger.info("Adding file list flavor of FrameMaker: " + fileList);
				addTransferData(DataFlavor.javaFileListFlavor, fileList);
			} else {
				/*
				 * Files from the virtual file system are only offered when
				 * neither ALT nor CMD is pressed.
				 */
				boolean transferDataAdded = false;
				int modifiers = DnDContext.getModifiers();
				boolean altOrCmdPressed = ((modifiers & InputEvent.META_MASK) == InputEvent.META_MASK)
					|| ((modifiers & InputEvent.META_DOWN_MASK) == InputEvent.META_DOWN_MASK)
					|| ((modifiers & InputEvent.ALT_MASK) == InputEvent.ALT_MASK)
					|| ((modifiers & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK);

				ApplicationSession appSession = ApplicationSession.getSession();
				VirtualFs virtualFs = null;
				// The virtual file system is only used when online and without ALT or CMD, which
				// lets the user force the evtator layout drag instead of plain files.
				if (appSession.isOnline() && !altOrCmdPressed) {
					virtualFs = VFileSystemFactory.getOrCreateVirtualFs();
				}
				if (appSession.isOnline() && virtualFs != null) {
					List<File> fileList = getVirtualFilesystemFileList(virtualFs);
					if (fileList.size() > 0) {
						if (logger.isLoggable(Level.INFO)) {
							logger.info("Adding files: " + fileList);
						}
						addTransferData(DataFlavor.javaFileListFlavor, fileList);
						transferDataAdded = true;
					}
					// The Cocoa promised files handler is reset so no handler left from an earlier
					// drag serves this one.
					if (AppEnvironment.isMacintosh()) {
						// reset the Cocoa promised files drag handler
						CocoaUtil.setPromisedFilesDropHandler(null);
					}
				}

				// ... and last but not least (if no other drag handler has produced data) we init the layout drag
				if (transferDataAdded == false
						&& AbstractApplication.getInstance().isValidLayoutDrag(appSession, draggedAssets)) {
					logger.fine("Adding drag token for layout drag.");
					addLayoutTransferData(
						LayoutDragTransferable.EVTATOR_DRAG_TOKEN_MAC_FLAVOR,
						LayoutDragTransferable.EVTATOR_DRAG_TOKEN_FLAVOR,
						"CoWare");
					// A single asset needs only the plain drag token; with more than one, the
					// multi-drag flavor also carries the assets' layout transfer data.
					if (draggedAssets.length > 1) {
						addLayoutTransferData(LayoutDragTransferable.EVTATOR_MULTIDRAG_TOKEN_MAC_FLAVOR, LayoutDragTransferable.EVTATOR_MULTIDRAG_TOKEN_FLAVOR,
							LayoutDragTransferable.createLayoutTransferData(draggedAssets));
					}
					if ((AppEnvironment.isMacintosh())) {
						// activate drag token in mac drag&drop
						CocoaUtil.activateEvtatorDragToken();
					}
				} else {
					// On the Mac the drag token is switched off explicitly so that a token
					// activated by an earlier drag is not offered again.
					if (AppEnvironment.isMacintosh()) {
						CocoaUtil.deactivateEvtatorDragToken();
					}
				}
			}
		} catch (IOException e) {
			// Failure to create drag files is turned into an unchecked exception, so the
			// transferable is never built half-initialised.
			throw new RuntimeException("Failed to init transfer data", e);
		}
	}

	/**
	 * Creates the REST URI list (one REST URI per line).
	 * @param assets Assets
	 * @return REST URI list
	 */
	private String createRestUriList(AssetRef[] assets) {
		StringBuilder buf = new StringBuilder();
		for (AssetRef assetRef : assets) {
			// Lines are separated with CRLF and there is no trailing separator; an empty array
			// gives an empty string.
			if (buf.length() > 0) {
				buf.append("\r\n");
			}
			buf.append(toRestUrl(assetRef));
		}
		return buf.toString();
	}

	/**
	 * Creates the REST URI.
	 * accepts a single asset reference.
	 * @param assetRef Asset reference
	 * @return REST URI
	 */
	private Object toRestUrl(AssetRef assetRef) {
		StringBuilder buf = new StringBuilder();
		buf.append(ApplicationSession.getSession().getBrowserUrlPrefix());
		// Example: asset id 42 with a master "a.pdf" gives prefix +
		// "assets/asset/id/42/storage/master/file/42.pdf".
		buf.append("assets/asset/id/").append(assetRef.getId());
		StorageItem master = getFirstStorageItem(assetRef, "master");
		if (master != null) {
			String extension = FileURL.getFileExtension(master.getRelpath());
			buf.append("/storage/master/file/");
			buf.append(assetRef.getId()).append(extension);
		}
		return buf.toString();
	}

	private StorageItem getFirstStorageItem(AssetRef asset, String key) {
		AssetElement element = asset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
		if (element == null) {
			return null;
		}
		// The root element is searched first, then only the first child in sequence, and finally
		// the asset itself; the first hit wins.
		StorageItem storageItem = element.struct().getStorageItemIter(key).first();
		if (storageItem == null) {
			element = element.struct().getFirstInChildSequence();
			if (element != null) {
				storageItem = element.struct().getStorageItemIter(key).first();
			}
			if (storageItem == null) {
				storageItem = asset.struct().getStorageItem(key);
			}
		}
		return storageItem;
	}


	private void addLayoutTransferData(DataFlavor macFlavor, DataFlavor winFlavor, String dataStr) {
		if (AppEnvironment.isMacintosh()) {
			addTransferData(macFlavor, dataStr, "UTF-8");
		} else {
			addTransferData(winFlavor, dataStr, "UTF-8");
		}
	}

	private boolean isFrameMakerApplication() {
		LayoutQueryService layoutService = appWindow.getService(LayoutQueryService.class);
		if (layoutService != null && layoutService.getLayoutApplication() instanceof FrameMakerApplication) {
			return true;
		}
		if (layoutAssetApplication != null && layoutAssetApplication instanceof FrameMakerApplication) {
			return true;
		}
		return false;
	}


	private static final String USE_EVTATOR_DRAG = "USE_EVTATOR_DRAG";


	private List<File> getVirtualFilesystemFileList(VirtualFs virtualFs) throws IOException {
		List<File> fileList = new ArrayList<File>();
		if (virtualFs != null && virtualFs.isMounted()) {
			if (draggedAssets != null) {
				LayoutQueryService layoutService = appWindow.getService(LayoutQueryService.class);

				boolean preferOPI = ApplicationSession.getSession().getUserPreferencesXml().getBoolean("asset@prefer-opi-file-attachment-in-asset-drag", false);
				for (AssetRef assetRef : draggedAssets) {
					Asset asset = assetRef.getAsset();
					List<StorageItem> storages = new ArrayList<StorageItem>();
					String storageKey = "master";
					String alternativeStorageKey = null;
					// With the OPI preference set, OPI files are offered and master is the
					// fallback; otherwise only master is looked up.
					if (preferOPI) {
						storageKey = "opi";
						alternativeStorageKey = "master";
					}
					collectStorages(asset, storageKey, alternativeStorageKey, storages);
					// When neither the master nor the OPI storage exists, a "dummy" storage is
					// tried.
					if (storages.isEmpty()) { // try dummy
						if (asset.struct().getStorageItem("dummy") != null) {
							collectStorages(asset, "dummy", null, storages);
						}
					}

					// determine if we have to fall back to default transferable
					boolean mustSearchForTransformation = false;
					boolean mustNotPlaceMasterStorageItem = false;

					if (layoutService != null) {
						for (StorageItem storage : storages) {
							if ("text/xml".equals(storage.getMimetype())) {
								mustNotPlaceMasterStorageItem = true;
							}
						}
						LayoutApplication layoutApp = layoutService.getLayoutApplication();

						if (LayoutSupport.isFrameAsset(asset)) {
							// A frame asset anywhere in the drag discards all files collected so
							// far, so no file list is offered and the layout drag token may be
							// used instead.
							return Collections.emptyList();
						}

						// look for a transformation if there are no storages or a storage cannot be placed directly
						mustSearchForTransformation = storages.isEmpty();
						for (StorageItem storage : storages) {
							if ("text/xml".equals(storage.getMimetype())
									|| (Asset.AssetType.TEXT.hasMainType(asset.getType())
										&& !layoutApp.isTextMimetype(storage.getMimetype()))
									|| LayoutSupport.isMicrosoftExcelMimetype(storage.getMimetype())
									|| LayoutSupport.isMicrosoftWordMimetype(storage.getMimetype())) {
								mustSearchForTransformation = true;
								break;
							}
						}
					}


					if (mustSearchForTransformation) {
						String restUrl = findTransformationUrl(layoutService, assetRef);
						// Identity comparison is intended: only the USE_EVTATOR_DRAG constant
						// itself means the drag must fall back, so an equal string from a
						// transformation URL is never mistaken for it.
						if (restUrl == USE_EVTATOR_DRAG) {
							// the transformation requires the evtator drag
							return Collections.emptyList();
						}

						if (restUrl != null) {
							fileList.add(virtualFs.resolveFileForRestURL(
								restUrl,
								VirtualFs.ResolveOption.register, VirtualFs.ResolveOption.invalidateCached));
							// A transformation URL replaces the asset's storage files, so the
							// storage loop below is skipped for this asset.
							continue;
						}
					}
					if (mustNotPlaceMasterStorageItem) {
						// XML storages cannot be placed directly; if no transformation URL was
						// found, the whole file list is dropped rather than placing the raw XML.
						return Collections.emptyList();
					}
					for (StorageItem storage : storages) {
						fileList.add(virtualFs.resolveFileForStorage(storage, VirtualFs.ResolveOption.register));
					}
				}
			}
			return fileList;
		}
		return fileList;
	}


	private void collectStorages(Asset asset, String storageKey, String alternativeStorageKey, List<StorageItem> storages) {
		AssetElement element = asset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
		if (element != null) {
			DataObjectIterable<StorageItem> iter = element.struct().getStorageItemIter(storageKey);
			// With a preferred and an alternative key, the alternative is used per element only
			// when that element has no storage for the preferred key.
			if (alternativeStorageKey != null && !iter.exists()) {
				iter = element.struct().getStorageItemIter(alternativeStorageKey);
			}
			for (StorageItem storage : iter) {
				storages.add(storage);
			}
			// Child elements are walked in sequence, so a multi-page asset yields one storage per
			// page in page order.
			element = element.struct().getFirstInChildSequence();
			while (element != null) {
				iter = element.struct().getStorageItemIter(storageKey);
				if (alternativeStorageKey != null && !iter.exists()) {
					iter = element.struct().getStorageItemIter(alternativeStorageKey);
				}
				for (StorageItem storage : iter) {
					storages.add(storage);
				}
				element = element.struct().getNextInSequence();
			}
		}
	}


	private String findTransformationUrl(LayoutQueryService layoutService, AssetRef sourceAssetRef) {
		LayoutApplication layoutApplication = layoutService.getLayoutApplication();
		// Only InDesign and InCopy get transformations; for other layout applications null is
		// returned and storages are placed directly.
		if ((layoutApplication instanceof InDesignApplication) || (layoutApplication instanceof InCopyApplication)) {
			// Transformations depend on the target document as well as the source asset.
			AssetRef documentAssetRef = layoutApplication.getCurrentDocumentAssetRef();
			// find transformations with same usage and where mimetype is text
			List<AssetTransformation> transformations = AssetTransformationUtil.getTransformationsByUsageAndMimetypes(
					sourceAssetRef.getAsset(),
					documentAssetRef.getAsset(),
					"evtator:indesign-content-transformation",
					Arrays.asList(layoutApplication.getTextMimetypes()));
			if (!transformations.isEmpty()) {
				// Several matching transformations cannot be chosen between here, so the evtator
				// drag has to decide.
				if (transformations.size() > 1) {
					// more than one transformation, we must use evtator drag
					return USE_EVTATOR_DRAG;
				}

				AssetTransformation transformation = transformations.get(0);
				if (transformation.canUseVFS()) {
					// A layout group transformation for the same pair of assets takes precedence,
					// so the single content transformation is only returned as a URL when none
					// exists.
					if (AssetTransformationUtil.getTransformationsByUsage(
							sourceAssetRef.getAsset(),
							documentAssetRef.getAsset(),
							"evtator:indesign-layout-group-transformation").isEmpty()) {
						// accept URL
						TransformationInput input = new TransformationInput(sourceAssetRef, documentAssetRef);
						ShortUrl url = transformation.toURL(input, true);
						return url.getShorturl();
					} else {
						// we must use evtator drag
						return USE_EVTATOR_DRAG;
					}
				} else {
					// we must use evtator drag
					return USE_EVTATOR_DRAG;
				}
			}
		}
		return null;
	}


	/**
	 *
	 * @return vFileList The transfer List of all vFiles to put into the Transferable
	 * @throws IOException in case transfer source files cannot be created physically
	 */
	private List<File> getFrameMakerAppFileList() throws IOException {
		// copy the drag item resource into the temp directory
		String fileName = getFramemakerDragFileName();
		File file = new File(System.getProperty("java.io.tmpdir"), fileName);
		// The resource is copied only once per temp directory; an existing file is reused and not
		// refreshed.
		if (!file.exists()) {
			file.deleteOnExit();
			URL url = FrameMakerApplication.class.getResource(fileName);
			Check.notNull(url, "FrameMaker drag item not found: {0}", fileName);
			InputStream is = url.openConnection().getInputStream();
			OutputStream os = new FileOutputStream(file);
			byte[] b = new byte[1024];
			int l = is.read(b);
			// Stops on 0 as well as -1; the byte buffer size only limits each read.
			while (l > 0) {
				os.write(b, 0, l);
				l = is.read(b);
			}
			os.close();
			is.close();
		}
		List<File> fileList = Collections.singletonList(file);
		return fileList;
	}


	/**
	 * For FrameMaker documents we don't use the standard .jpg drag item but
	 * a drag item with .fm.
	 * @return String name of file resource in drag directory
	 */
	private String getFramemakerDragFileName() {
		if (draggedAssets != null) {
			for (AssetRef assetRef : draggedAssets) {
				Asset asset = assetRef.getAsset();
				StorageItem masterStorage = asset.struct().getStorageItem("master");
				// A single FrameMaker master among the dragged assets makes the whole drag use the
				// .fm token.
				if (masterStorage != null && "application/vnd.framemaker".equals(masterStorage.getMimetype())) {
					return "csdragdocumenttoken.fm";
				}
			}
		}
		return "csdragtoken.jpg";
	}


	private AXml createDragXml() {
		AXml resultXML = AXml.createElement("assets");
		DXml.addNamespaceDecl(resultXML);
		for (AssetRef assetRef : draggedAssets) {
			AXml childElement = resultXML.create("asset<*>");
			Asset asset = assetRef.getAsset();
			childElement.put("@dbname", asset.getDBName());
			childElement.put("@id", asset.getId());
			childElement.put("@version", asset.getVersion());
			childElement.put("@currversion", asset.getCurrversion());
			childElement.put("@type", asset.getType());
			childElement.put("@name", asset.getName());
		}
		return resultXML;
	}


	public AppWindowBase getWindow() {
		return appWindow;
	}

	/**
	 * Returns null for drag outside of a dockable component.
	 * @return DockableComponent
	 */
	public DockableComponent getDockableComponentOpt() {
		return dockableComponent;
	}

	public AXml getXml() {
		return xml;
	}

	public AssetSelectionNode[] getAssetSelectionNodes() {
		return assetSelectionNodes;
	}

	public AssetRef[] getTransferAssets() {
		return draggedAssets;
	}
}
