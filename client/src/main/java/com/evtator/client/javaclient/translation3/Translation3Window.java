/*
 * A frame-based application window for translation editing that owns a Translation3Model for its
 * lifetime. init registers an asset listener with the application's asset manager and adds a
 * Translation3Service. cleanupOnClose removes that listener and disposes the model, so the model
 * must not be used after the window closes. commitEntry fires the commit-segment action through
 * whichever ActionMapService the docked components have registered. ApplyTMEntryMessage carries a
 * TM entry and a commit flag from the TM pane to the translation pane.
 */
package com.evtator.client.javaclient.translation3;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.javaclient.translation3.translationpanel.TranslationPanelController;
import com.evtator.client.javaclient.util.AssetApplicationWindowAssetEventListener;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.translation3.Translation3Model;
import com.evtator.client.support.translation3.TranslationMemory;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.ActionMapService;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.util.Map;

import javax.swing.Action;

public class Translation3Window extends AbstractWindow
{
	/**
	 * Window keys distinguish the window variants; TranslationDockableComponent checks the
	 * metadata key to report a story with no source segments.
	 */
	public static final String WINDOW_KEY_CONTENT_TRANSLATION_WITHOUT_MEMORY = "translation-content-without-memory";
	public static final String WINDOW_KEY_CONTENT_TRANSLATION = "translation-content";
	public static final String WINDOW_KEY_TRANSLATION_METADATA = "translation-metadata";
	
	private final Translation3Model model;
	/**
	 * Stays null until init runs; the null check in cleanupOnClose covers a window closed before
	 * init.
	 */
	private AssetEventListener assetEventListener;
	
	public static class ApplyTMEntryMessage
	{
		public final TranslationMemory.TMEntry tmEntry;
		/**
		 * When true, the receiver commits the segment right after applying the entry.
		 */
		public final boolean commit;
		public ApplyTMEntryMessage( TranslationMemory.TMEntry tmEntry, boolean commit )
		{
			this.tmEntry = tmEntry;
			this.commit = commit;
		}
	}
	
	public Translation3Window( String windowKey, Translation3Model model )
	{
		super( windowKey );
		this.model = model;
	}

	@Override
	protected WindowImpl createWindowComponent()
	{
		return new FrameImpl( this );
	}

	@Override
	protected void init( Map<String, Object> properties )
	{
		assetEventListener = new AssetApplicationWindowAssetEventListener( getAppWindow(), model.assetRef, false, model.readOnly );
		JavaClientApplication.getInstance().getAssetManager().addListener( assetEventListener );
		registerService( Translation3Service.class, new Translation3Service() );
	}

	public Translation3Model getModel()
	{
		return model;
	}
	
	@Override
	protected void cleanupOnClose()
	{
		if ( assetEventListener != null ) {
			JavaClientApplication.getInstance().getAssetManager().removeListener( assetEventListener );
		}
		// The model is disposed before the superclass cleanup.
		model.dispose();
		super.cleanupOnClose();
	}
	
	public void commitEntry()
	{
		ActionMapService actionMap = getService( ActionMapService.class );
		Action a = null;
		if (actionMap != null)
		{
			// The enum's string form is passed because the service looks actions up by string;
			// TranslationDockableComponent's service parses it back into the enum.
			a = actionMap.getAction( TranslationPanelController.ActionKey.COMMIT_SEGMENT.toString() );
		}
		if (a != null)
		{
			// The action is called directly with a null event; when there is no service or no
			// action, the call does nothing.
			a.actionPerformed( null );
		}
	}
}
