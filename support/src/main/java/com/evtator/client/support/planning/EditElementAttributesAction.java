package com.evtator.client.support.planning;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;

/**
* Edit attributes of elements.
*/
public class EditElementAttributesAction extends Action
{
   private final static String FIELD_ANNOTATION = "annotation";
   private final static String FIELD_DESCRIPTION = "description";

   /** The assets which elements should be edited. */
   private AssetRef[] assetRefs;

   /** The elements which attributes should be edited. */
   private List<AssetElement> elements;

   /** Edit field name. */
   private String fieldName;

   /** Create new version. */
   private boolean createNewVersion;

   /**
    * Constructs the action.
    *
    * @param appSession  the application session
    * @param assetRefs   the asset references of assets
    * @param elements    the related elements
    * @param fieldName   the characteristic name
    */
   public EditElementAttributesAction(ApplicationSession appSession, AssetRef[] assetRefs, List<AssetElement> elements,
                                      String fieldName, boolean createNewVersion)
   {
      super(appSession);
      this.assetRefs = assetRefs;
      this.elements = elements;
      this.fieldName = fieldName;
      this.createNewVersion = createNewVersion;
      setFetchServerEventsAtEndOfAction(true);
   }

   public EditElementAttributesAction(ApplicationSession appSession, ActionData inputData)
   {
      super(appSession, inputData);

      createNewVersion = inputData.getPropertyBooleanEx("createNewVersion");
      fieldName = inputData.getPropertyStringEx("fieldName");
      setFetchServerEventsAtEndOfAction(true);

      AssetTyping.AssetRelType elemType = AssetTyping.AssetRelType.dbValueOf(inputData.getPropertyStringEx("type"));
      int elemIndex = inputData.getPropertyIntEx("idx");

      assetRefs = inputData.getAssetRefs();

      // Only assets that have an element of the given type at the given index contribute one, so
      // elements may be shorter than assetRefs and indexes need not line up.
      elements = new ArrayList<AssetElement>();
      for (int i = 0; i < assetRefs.length; i++)
      {
         Asset asset = assetRefs[i].getAsset();
         AssetElement elem = asset.struct().getAssetElementByIndex(elemType, elemIndex);
         if (elem != null)
         {
            elements.add(elem);
         }
      }
   }

   @Override
   protected void execute() throws UserCancelledException, Throwable
   {
      if (createNewVersion)
      {
         editAttributesNewVersion();
      }
      else
      {
         editAttributes();
      }
   }

   @Override
   public String getDescription()
   {
      String descr = appSession.getLocalizedString("planning-edit-" + fieldName);
      return descr;
   }

   /**
    * Checks out all assets, lets the user edit, then checks them in with type 0. The dialog runs
    * while the action is hidden and is shown again afterwards.
    */
   private void editAttributesNewVersion() throws UserCancelledException, Throwable
   {
      checkout();
      hide();
      try
      {
         int assetActionType = showDialog();
         // showDialog returns 3 on cancel; throwing here routes through the catch below so the
         // checked-out assets are aborted before the cancel propagates.
         if (assetActionType == 3)
            throw new UserCancelledException();
      }
      catch (Throwable e)
      {
         // Any failure after checkout, including cancel, aborts with action type 3 so no asset
         // stays checked out; the original exception is rethrown afterwards.
         checkinOrAbort(3);
         throw e;
      }
      show(400);
      progressLog("action-editattributes-progress2");
      checkinOrAbort(0);
   }

   private void editAttributes() throws UserCancelledException, Throwable
   {
      // Without a new version the dialog runs first and nothing is checked out, so a cancel needs
      // no cleanup.
      int assetActionType = showDialog();
      if (assetActionType == 3)
         throw new UserCancelledException();

      AssetTransaction assetTransaction = new AssetTransaction(appSession);

      for (int ii = 0; ii < assetRefs.length; ii++)
      {
         AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(assetRefs[ii]);

         AssetAction assetAction = assetApplication.createAssetAction(appSession, assetRefs[ii],
            11, null);

         assetTransaction.add(assetAction);
      }
      // One transaction for all assets, executed once after every asset's action is added.
      ActionManager.execute(assetTransaction);
   }

   /**
    * Shows the dialog for editing all field/character depending element attributes
    * <p/>
    * <table border="1">
    * <tr>
    * <td><b>Return value</b></td>
    * <td><b>Description</b></td>
    * </tr>
    * <tr>
    * <td>3</td>
    * <td>If the user cancels the dialog</td>
    * </tr>
    * <tr>
    * <td>0</td>
    * <td>If the dialog was confirmed.</td>
    * </tr>
    * </table>
    *
    * @return the action to do on the asset
    * @throws UserCancelledException the user cancelled the dialog
    * @throws Throwable exception occurred during dialog show
    */
   private int showDialog() throws UserCancelledException, Throwable
   {
      // Deep copy needed cause of changing the structure of the element xml in dialog. So if asset is
      // not to be updated, old element can be used.
      AXml[] elemXmls = new AXml[elements.size()];
      for (int i = 0; i < elemXmls.length; i++)
      {
         AssetElement elem = elements.get(i);
         AXml elemXml = elem.xml().cloneMutableDeep();
         elemXml.addNamespaceDecl("http://www.evtator.com/xml/3.0.0/", "corpus");
         elemXml.addNamespaceDecl("http://www.evtator.com/xml/3.0.0/", "new-val");
         elemXml.addNamespaceDecl("http://www.evtator.com/xml/3.0.0/", "new-fct");
         elemXmls[i] = elemXml;
      }

      ActionData data = new ActionData();
      data.setAssetRefs(assetRefs);
      data.setXmlEditorDialog("dialog-planning-edit-" + fieldName, elemXmls);
      data.setProperty("dialogReadonly", false);
      data.setProperty("assetpreview", true);
      data.setProperty("isInternetExplorer", false);
      data = pauseAction(data);

      if (data.isCanceled())
         return 3;

      // Get edited element xml, replace into structure and call actual editor to replace values.
      AXml[] updatedElemXml = data.getContentXml();
      // Relies on the returned XML array having the same order and length as elements; index i
      // maps back to elements.get(i).
      for (int i = 0; i < updatedElemXml.length; i++)
      {
         AssetElement elem = elements.get(i);
         AXml elemXml = elem.xml();
         // Identity comparison: only a returned XML object different from the current one is
         // merged in. The element is reinitialised, marked transactional, and its XML replaced in
         // place.
         if (updatedElemXml[i] != elem.xml())
         {
            elem.init(updatedElemXml[i]);
            elem.setTransactional(true); // Set element like it is in lock.
            elemXml.replace(updatedElemXml[i]);
         }

         // The edited annotation or description is also copied to the structure's actual element,
         // when one exists; other field names copy nothing.
         AssetElement actualElem = elements.get(i).struct().getActualElement();
         if (actualElem != null)
         {
            if (FIELD_ANNOTATION.equals(fieldName))
            {
               actualElem.setAnnotation(elem.getAnnotation());
            }
            else if (FIELD_DESCRIPTION.equals(fieldName))
            {
               actualElem.setDescription(elem.getDescription());
            }
         }
      }
      return 0;
   }

   private void checkout() throws Throwable
   {
      AssetTransaction assetTransaction = new AssetTransaction(appSession);

      for (int ii = 0; ii < assetRefs.length; ii++)
      {
         AssetApplication assetApplication = AssetApplicationManager.getInstance().getDefaultAssetApplication();
         AssetAction assetAction = assetApplication.createAssetAction(appSession, assetRefs[ii], 2, null);
         // Limits the checkout to attributes only; set before executing so the transaction handles
         // only attribute data.
         assetRefs[ii].getAsset().setIsOnlyAttributes(true);
         assetTransaction.add(assetAction);
      }

      checkCanceled();
      setIndeterminateProgress(true);
      progressLog("action-editattributes-progress1");
      executeNextEx(assetTransaction);
   }

   /**
    * Runs checkin (0) or abort (3) for all assets. A transaction ending in ERROR is turned into a
    * thrown exception. On failure of a non-abort, it recurses once with 3; an abort that fails is
    * not retried, which prevents endless recursion.
    */
   private void checkinOrAbort(int assetActionType) throws Throwable
   {
      AssetTransaction assetTransaction = new AssetTransaction(appSession);

      for (int i = 0; i < assetRefs.length; i++)
      {
         AssetApplication assetApplication = AssetApplicationManager.getInstance().getDefaultAssetApplication();
         AssetAction assetAction = assetApplication.createAssetAction(appSession, assetRefs[i], assetActionType, null);
         assetRefs[i].getAsset().setIsOnlyAttributes(true);
         assetTransaction.add(assetAction);
      }
      progressLog("action-editattributes-progress2");
      try
      {
         executeNextEx(assetTransaction);
         if (assetTransaction.getState() == Action.ActionState.ERROR)
            throw assetTransaction.lastException();
      }
      catch (Throwable e)
      {
         // on failure, abort the transaction unless this already was an abort
         if (assetActionType != 3)
         {
            checkinOrAbort(3);
         }
         throw e;
      }
   }
}
