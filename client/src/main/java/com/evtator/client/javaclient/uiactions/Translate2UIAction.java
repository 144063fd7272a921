/*
 * Opens translation windows for the selected assets, one window per asset, in either normal or
 * training mode depending on the action XML. The enabled state requires every selected asset to be
 * online, from the session's database, a layout or handled text asset, and to have a language. In
 * normal mode each asset needs a parent variant relation, and in training mode it must have none.
 * Training mode also asks the user for a target language that has a TM locale before any window
 * opens.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.translation2.Translation2AssetApplication;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.PermissionManager;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTableUtil;
import com.evtator.client.support.incopyeditor.IncopyEditorAssetAction;
import com.evtator.client.support.layout.LayoutSupport;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.LanguageDef;
import com.evtator.support.xml.AXml;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Action that opens translation window for the selected assets.
 */
public class Translate2UIAction extends AssetUIAction
{
    /**
     * Read once from the is-training-mode attribute of the action XML and never changed
     * afterwards.
     */
    private boolean isTrainingMode = false;

    public Translate2UIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
        isTrainingMode = actionXml.getBoolean("@is-training-mode", false); // true for train machine translation action
    }

    @Override
    public boolean calculateEnabledState()
    {
        // Selection-wide conditions come first. These include translation permission on all
        // selected assets and a writable window. An empty selection never reaches the per-asset
        // loop.
        if (getAssetSelection() != null 
                && getAssetSelection().isEnabled()
                && getAssetSelection().isOnline()
                && !isLocked() 
                && !getAssetSelection().isEmpty()
                && AssetPermissionManager.getPermissionTranslation(getAssetSelection().getAssets())
                && !window.isReadOnly()
           )
        {
            String sessionDBName = appSession.getDatabaseName();
            AssetRef[] assets = getAssetSelection().getAssets();
            // Any single asset that fails a check disables the action for the whole selection.
            for (int i = 0; i < assets.length; i++)
            {
                if (!assets[i].getAsset().getDBName().equals(sessionDBName))
                {
                    return false;
                }
                if (!LayoutSupport.isLayoutAsset(assets[i]) && !isHandledTextAsset(assets[i]))
                {
                    return false;
                }
                // check language defined
                if (assets[i].getAsset().getLanguage() == null)
                {
                    return false;
                }
                if (!isTrainingMode)
                {
                    // In normal mode the asset must have a parent asset linked by a VARIANT
                    // relation.
                    if (!assets[i].getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelType.VARIANT).exists())
                    {
                        return false;
                    }
                }
                else
                {
                    // we don't allow this action for training mode when a target asset variant already exists 
                    if (assets[i].getAsset().struct().getParentAssetRelIter(AssetTyping.AssetRelType.VARIANT).exists())
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean isHandledTextAsset(AssetRef assetRef)
    {
        // An asset without a master storage item is never handled. Otherwise it must qualify as a
        // rich-text or structure editor asset.
        if (assetRef.getAsset().struct().getStorageItem("master") == null)
            return false;
        return IncopyEditorAssetAction.isRichTextEditorAsset(assetRef.getAsset()) ||
                IncopyEditorAssetAction.isStructureEditorAsset(assetRef);
    }

    public void uiActionPerformed(ActionEvent event) throws Exception
    {
        logger.finer("uiActionPerformed");
        
        // The empty-selection, app_translation_all permission and lock checks are repeated at
        // execution time, and the method returns silently if any fails.
        AssetRef[] assets = getAssetSelection().getAssets();
        if (assets.length == 0)
        {
            return;
        }
        
        if (!PermissionManager.getPermission(appSession, "app_translation_all") || isLocked())
        {
            return;
        }
                
        openWindow(assets, isTrainingMode, appSession, window);
    }

    /**
     * Static, so it can be called without an action. parentWindow may be null, in which case
     * dialogs get no owner component.
     */
    public static void openWindow(AssetRef[] assets, boolean isTrainingMode, ApplicationSession appSession, AppWindow parentWindow)
    {
        Window parentWindowComponent = parentWindow != null ? parentWindow.getWindowComponent() : null;
        
        String trainingTargetAssetLanguage = null;
        String trainingTargetLocale = null;

        if (isTrainingMode)
        {
            // Determine the language shared by all assets, if there is one
            String assetsLanguage = null;

            // The labelled block lets a mismatch leave both the loop and the block at once. For
            // example, languages de, de give de, while de, fr give null, meaning no language is
            // excluded.
            find_common_language: {

                for (AssetRef asset : assets)
                {
                    if (assetsLanguage == null)
                    {
                        assetsLanguage = asset.getAsset().getLanguage();
                    }
                    else if (!assetsLanguage.equals(asset.getAsset().getLanguage()))
                    {
                        // Fehler - multiple assets for different languages
                        assetsLanguage = null;
                        break find_common_language;
                    }
                }

            }
            
            // message "no target languages defined" and cancel if no target languages have TM locales defined
            // otherwise prompt for one
            // if assetLanguage is not null, then it must be excluded from target languages
            List<LanguageDef> languageDefs = CachedTableUtil.getCachedTableRecordsSorted(LanguageDef.class);
            ListItemOption.ItemList<LanguageDef> languages = ListItemOption.ItemList.create();
            for (LanguageDef ld : languageDefs)
            {
                // A language is offered only if it has a TM locale and differs from the assets'
                // common language. The source language is not offered as a training target.
                if (ld.getTmLocale() != null && (assetsLanguage == null || !assetsLanguage.equals(ld.getId())))
                {
                    languages.addValue(ld, MiscUtil.dflt(ld.getName(), ""));
                }
            }
            
            ListItemOption<LanguageDef> option = languages.createOption();
            
            // With no eligible target language, an error dialog is shown and no window opens.
            if (option.getOptions().size() == 0)
            {
                String title = appSession.getLocalizedString("error");
                String message = appSession.getLocalizedString("translation2-no-target-languages");
                DialogFactory.showErrorDialog(title, message, parentWindowComponent);
                return;
            }
            else
                // prompt for target language
            {
                String title = appSession.getLocalizedString("translation2-select-target-language-title");
                String message = appSession.getLocalizedString("translation2-select-target-language-message");
    
                boolean ok = DialogFactory.showSelectDialog(appSession, title, message, option, parentWindowComponent);
                // The chosen language and locale are read before the OK result is checked. A
                // cancelled dialog or a choice without a locale still returns before any window
                // opens.
                trainingTargetAssetLanguage = option.getValue().getId();
                trainingTargetLocale = option.getValue().getTmLocale();
                if (!ok || trainingTargetLocale == null)
                {
                    return;
                }
            }
        }

        // open one application window per asset
        Translation2AssetApplication assetApplication = Translation2AssetApplication.getInstance();
        // In normal mode the training target language and locale are both null. Every asset gets
        // its own window with the same settings.
        for (int i = 0; i < assets.length; i++)
        {
            assetApplication.openWindow(assets[i], parentWindow, isTrainingMode, trainingTargetAssetLanguage, trainingTargetLocale);
        }
    }

}
