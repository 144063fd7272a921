package com.evtator.client.javaclient.notes.core;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.javaclient.notes.NoteContext;
import com.evtator.client.javaclient.notes.controllers.Blockable;
import com.evtator.client.javaclient.notes.core.asset.CheckOutAbortAction;
import com.evtator.client.javaclient.notes.core.asset.NoteAssetApplication;
import com.evtator.client.javaclient.notes.core.asset.NoteCheckoutAction;
import com.evtator.client.javaclient.notes.core.asset.UpdateAction;
import com.evtator.client.javaclient.notes.core.asset.UpdateAssetRetainVersionAction;
import com.evtator.client.javaclient.notes.model.Note;
import com.evtator.client.javaclient.notes.model.NoteModel;
import com.evtator.client.javaclient.notes.model.NoteSelectionModel;
import com.evtator.client.javaclient.notes.util.NotesHelper;
import com.evtator.client.javaclient.notes.view.NotesViewMainWindow;
import com.evtator.client.javaclient.notes.view.layout.NoteSelectionFrame;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.support.util.Check;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class NotesCore
{
    // For debugging
    public static int debugFirstTimeNoteLoaded = -1;
    public static final String NOTHING = "-1";
    
    private Logger logger;

    // max allowed note_views opened by evtator
    private static final int MAX_WINDOWS = 3;

    private AssetRef      asset;
    private NoteModel     noteModel;
    private NoteContext   context;
    private NoteSelectionModel       selectionModel;
    
    // the one and only
    private NotesViewMainWindow theApplicationWindow;
    
    // when doing assetActions all blockable controllers must be blocked. see NoteActionCallback, ActionCallback, Blockable, NoteModel for details.
    private List<Blockable> blockableControllers = new ArrayList<Blockable>(10);

    
    
    // keep it private so nobody can create one manually, use createInstance(), please
    private NotesCore(ApplicationSession appSession, AssetRef asset)
    {
        logger = Logger.getLogger(getClass().getName());
        
        // create and prefill the note-context
        this.context = new NoteContext();
        this.context.setAsset(asset);
        this.context.setAppSession(appSession);
        
        this.asset = asset;
        
        // create the one and only noteModel, with data if available
        this.noteModel = createNoteModel();
        
        this.selectionModel = new NoteSelectionModel(new NoteSelectionFrame());

        // create and show the one and only note-window
        theApplicationWindow = NotesViewMainWindow.createInstance(noteModel, selectionModel, context, this);
        
        // listen for note-asset updates
        NoteAssetUpdateListener updateListener = new NoteAssetUpdateListener();
        // Each instance adds its own listener to the shared asset manager, and it is never removed
        // here.
        JavaClientApplication.getInstance().getAssetManager().addListener(updateListener);
        
        // register AssetApplication for note
        AssetApplicationManager.getInstance().registerAssetApplication("note1234", new NoteAssetApplication());
    }
    
    
    /**
     * Create a NoteCore and opens a window for each asset of the selection.
     * If an asset is already opened no new window will be opened for it.
     * 
     * Must be called from event dispatch thread
     */
    public static synchronized void createInstance(ApplicationSession appSession, AssetSelection assetSelection)
    {
        // Only logs when called off the event dispatch thread; it carries on anyway.
        if (!SwingUtilities.isEventDispatchThread())
        {
            Logger.getLogger(NotesCore.class.getName()).severe("Not on EDT");
        }
        
        assetSelection.size();

        AssetRef[] assets = assetSelection.getAssets();
        
        for (AssetRef aAsset : assets)
        {
            // avoid multiple opened note-windows on one asset only
            if (!isAlreadyOpen(aAsset))
            {
                new NotesCore(appSession, aAsset);
            }
        }
    }

    /**
     * Checks if opens a note-window for this asset.
     * If any, show it.
     * 
     * @param aAsset
     * @return true if a window to this asset is already shown. Also if so the window is set to front.
     */
    private static boolean isAlreadyOpen(AssetRef aAsset)
    {
        for (NotesViewMainWindow aWindow : WindowRegistry.getWindows(NotesViewMainWindow.class))
        {
            if (aWindow.hasThisAsset(aAsset))
            {
                aWindow.showWindow();
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Creates the noteModel from the notes of the asset,
     * or returns the already created noteModel.
     * <p>
     * Should only be called once.
     */
    private NoteModel createNoteModel()
    { 
        // Leaves noteModel null if the asset is null, as the Check call only reports and does not
        // stop execution.
        if (noteModel == null)
        {
            Check.notNull(asset, "asset may not be null", new Object[0]);
            
            if (asset != null)
            {
                List<Note> noteList = NotesHelper.assetToNoteList(asset);
                noteModel = new NoteModel(context, noteList, this);
            }
        }
        return noteModel;
    }
    
    /**
     * Updates the one and only notes-model with updated data.
     */
    private void updateNoteModel()
    {
        // ignore updates while the note model is locked
        if (noteModel.isLocked())
        {
            return;
        }
        
        logger.info("updating note model");
        
        List<Note> noteList = NotesHelper.assetToNoteList(asset);
        
        noteModel.setNoteData(noteList);
    }

    /**
     * Receives all updates of evtator's assetManager. So receives notes deleted in any other window or user.
     * See whether this deletion/update belongs to the opened asset. If so update also the notemodel.
     */
    private class NoteAssetUpdateListener implements AssetEventListener
    {
        @Override
        public void assetsNew(AssetRef[] assets)
        {
        }

        @Override
        public void assetsChanged(AssetRef[] assetRefs)
        {
            AssetRef assetRemoved = itsMine(assetRefs);
            if (assetRemoved == null)
                return;
            
            receiveNoteAssetEvent(assetRemoved);
        }

        @Override
        public void assetsAssigned(long[] assetIDs, int[] partyIDs)
        {
        }

        @Override
        public void assetsRemoved(AssetRef[] assetRefs)
        {
            AssetRef assetRemoved = itsMine(assetRefs);
            if (assetRemoved == null)
                return;
            
            receiveNoteAssetEvent(assetRemoved);
        }
        
        /**
         * does this events belongs to this asset?
         * @param assetRefs
         * @return the first updated asset that can be mine.
         */
        private AssetRef itsMine(AssetRef[] assetRefs)
        {
            for (AssetRef assetRef : assetRefs)
            {
                // Matches by id only, so a changed or removed ref replaces the stored asset, and
                // the first match in the array wins.
                if (assetRef.getId() == asset.getId())
                    return assetRef;
            }
            return null;
        }
    }
    
    public void updateAssetIncreaseVersion()
    {
        logger.finer("");
        UpdateAction.executeAction(context, noteModel, theApplicationWindow, new ActionCallback[]{new NoteActionCallback(this)});
    }
    
    public void updateAssetRetainVersion()
    {
        logger.finer("");
        UpdateAssetRetainVersionAction.executeAction(context, noteModel, theApplicationWindow, new ActionCallback[]{new NoteActionCallback(this)});
    }
    
    public void checkoutAsset(ActionCallback checkoutCallback)
    {
        logger.finer("");
        // The NoteActionCallback is placed first, so controllers are unblocked before the caller's
        // callback runs.
        NoteCheckoutAction.executeAction(context, noteModel, theApplicationWindow, new ActionCallback[]{new NoteActionCallback(this), checkoutCallback});
    }
    
    public void abortCheckoutAsset()
    {
        logger.finer("");
        CheckOutAbortAction.executeAction(context, noteModel, theApplicationWindow, new ActionCallback[]{new NoteActionCallback(this)});
    }
    
    public void registerBlockableController(Blockable controller)
    {
        logger.finer(controller.getClass().getName());
        blockableControllers.add(controller);
    }
    
    void blockControllers()
    {
        logger.finer("");
        for (Blockable aController : blockableControllers)
        {
            logger.finer(aController.getClass().getName());
            aController.block();
        }
    }
    
    void unblockControllers()
    {
        logger.finer("");
        for (Blockable aController : blockableControllers)
        {
            logger.finer(aController.getClass().getName());
            aController.unblock();
        }
    }
    
    /**
     * This method must be called always when the note_asset has been updated.
     */
    public void receiveNoteAssetEvent(AssetRef assetRef)
    {
        // Only logs the wrong thread; the model is still updated from it.
        if (!SwingUtilities.isEventDispatchThread())
        {
            logger.severe("Not on EDT");
        }
        
        logger.info("Received asset-event");
        this.asset = assetRef;
        updateNoteModel();
    }

}
