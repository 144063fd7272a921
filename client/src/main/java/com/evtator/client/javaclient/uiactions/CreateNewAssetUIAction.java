/*
 * Supplies an asynchronous command that builds a new asset from an optional XML prototype in the
 * command XML, completes its type and application, and checks it in through CheckinNewAction. The
 * menu handler does nothing; all work happens when the MyCommand returned by createCommand is
 * executed. The new asset is stored as the command's result before the check-in starts, and the
 * check-in's final state is reported to the caller's callback on the event dispatch thread.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.util.AsyncCommand;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

public class CreateNewAssetUIAction extends UIAction
{
   public CreateNewAssetUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml)
   {
      super(uiActionController, actionXml, menuItemXml);
   }

   @Override
   public boolean calculateEnabledState()
   {
      return super.calculateEnabledState();
   }
   
   /**
    * Left empty; this action does its work only through the command returned by createCommand.
    */
   @Override
   public void uiActionPerformed(ActionEvent event) throws Exception
   {
   }
   
   @Override
   public AsyncCommand createCommand(AXml commandXml)
   {
      return new MyCommand(commandXml);
   }

   private final class MyCommand implements AsyncCommand
   {
      private final AXml commandXml;
      /**
       * Volatile because execute writes it while getResult may be called from another thread, such
       * as the callback running on the event dispatch thread.
       */
      private volatile Asset result;
      
      MyCommand(AXml commandXml)
      {
         this.commandXml = commandXml;
      }

      @Override
      public void execute(final AsyncCommandCallback callback)
      {
         AXml assetXml = null;
         // The prototype is the asset element inside the param named asset; without it, an empty
         // asset in the session's database is used and a warning is logged.
         AXml paramNd = commandXml.find("cs:param@name", "asset");
         if(paramNd != null)
         {
            assetXml = paramNd.find("asset");
         }
         Asset asset;
         if(assetXml == null)
         {
            logger.warning("Parameter \"asset\" (asset prototype) missing for command \"" + getActionKey() + "\"");
            asset = new Asset();
            asset.setDBName(appSession.getDatabaseName());
         }
         else
         {
            asset = AssetFactory.createAsset(appSession.getDatabaseName(), assetXml.cloneMutableDeep());
         }
         // Marks the whole asset tree as new and transactional before its type and defaults are
         // filled in.
         asset.setTransactionalRecursive(true);
         asset.setNewRecursive(true);
         
         String type = asset.getType();
         String application = asset.getApplication();
         // With a type but no application, the type's default application from the cached type
         // table fills the gap; if that typedef is missing, the application stays null. If both
         // are set, or both missing, neither branch runs.
         if(type != null && application == null)
         {
            AssetTypedef typeDef = appSession.getCachedTables().getEntry(AssetTypedef.newPk(type));
            if(typeDef != null)
            {
               application = typeDef.getDefApplication();
            }
         }
         else if(type == null && application != null)
         {
            // Find the default asset type for the current application
            for(AssetTypedef typeDef : appSession.getCachedTables().getTable(AssetTypedef.class).getRecords())
            {
               // The first typedef whose default application matches supplies the type, so table
               // order decides when several match.
               if(application.equals(typeDef.getDefApplication()))
               {
                  type = typeDef.getAssetType();
                  break;
               }
            }
         }
         
         // Fallbacks for values still missing: a prototype with neither type nor application ends
         // up as type OTHER with application default.
         if(type == null)
         {
            type = Asset.AssetType.OTHER.getDBValue();
         }
         if(application == null)
         {
            application = "default";
         }
         
         asset.setType(type);
         asset.setApplication(application);
         AssetFactory.setNewAssetDefaults(appSession, null, asset);
         if(logger.isLoggable(Level.INFO))
         {
            logger.info("Created new asset " + asset + ":\n" + asset.xml().toStringPretty());
         }
         
         // Set before the check-in starts, so getResult returns the asset even when the check-in
         // is later canceled or fails.
         result = asset;

         // Checks in just this one new asset, with the window as owner and the action's default
         // controller.
         CheckinNewAction action = CheckinNewAction.createInstance(appSession, null, new AssetRef[] { new AssetRef(asset) }, null, false, true);
         action.setOwner(window);
         action.setActionController(defaultActionController);
         
         // An optional dialog-key param passes its value attribute to the check-in as its dialog
         // key; a param without the attribute is ignored.
         AXml paramNode = commandXml.find("cs:param@name", "dialog-key");
         if(paramNode != null)
         {
            String dialogKey = paramNode.getAttr("value");
            if (dialogKey != null) {
               action.setDialogKey(dialogKey);
            }
         }
         
         // The listener asks to run on the event dispatch thread without the action waiting for
         // it, and maps COMPLETED, CANCELED and ERROR to the matching callback method; other
         // states, or a null callback, produce no notice.
         action.addStateListener(new ActionStateListener()
         {
            @Override
            public boolean invokeAndWait()
            {
               return false;
            }

            @Override
            public boolean invokeOnEDT()
            {
               return true;
            }

            @Override
            public void stateChanged(Action action, Action.ActionState newState)
            {
               if(callback != null)
               {
                  if(newState == Action.ActionState.COMPLETED)
                  {
                     callback.commandFinished(MyCommand.this);
                  }
                  if(newState == Action.ActionState.CANCELED)
                  {
                     callback.commandCanceled(MyCommand.this);
                  }
                  if(newState == Action.ActionState.ERROR)
                  {
                     callback.commandFailed(MyCommand.this, action.lastException());
                  }
               }
            }
         });
         ActionManager.execute(action);
      }

      @Override
      public Object getResult()
      {
         return result;
      }
      
   }
}
