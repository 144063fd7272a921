/*
 * Wraps an asset, one of its child elements and the element relation leading to it as a single row
 * object for a table. The constructor derives the matching asset relation from the element
 * relation, and isSameElement lets a table find the same row again after its objects are rebuilt.
 * It does this by comparing identifying values (asset id, child asset id, version and index,
 * relation parent and child indexes) instead of object references.
 */
package com.evtator.client.support.planning;

import com.evtator.client.support.applet.misc.IdentifiableElement;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetRel;

import javax.swing.Icon;

public class ElementTableObject implements IdentifiableElement
{
   /** One asset */
   public final Asset asset;
   /** One assetrel */
   public final AssetRel<?> assetRel;
   /** One childelement */
   public final AssetElement childElement;
   /** One elementrel */
   public final AssetElementRel<?> elementRel;
   /** The preview image */
   public Icon preview;
   /** Preview text */
   public String textPreview;
   /** The icon to show */
   public Icon icon;

   public ElementTableObject(Asset asset, AssetElement childElement, AssetElementRel<?> elementRel)
   {
      this.asset = asset;
      this.childElement = childElement;
      this.elementRel = elementRel;
      // Find assetrel from elementrel
      AssetRel<?> foundRel = null;
      // Takes the first parent asset relation whose parent asset is the very same object as the
      // element relation's parent asset and whose type has the same DB value; if none matches,
      // assetRel stays null. elementRel is dereferenced for each relation checked.
      for (AssetRel<?> parentRel : asset.struct().getParentAssetRelIter())
      {
         if (parentRel.getParentAsset() == elementRel.getParentAsset() && parentRel.getType().getDBValue() == elementRel.getType().getDBValue())
         {
            foundRel = parentRel;
            break;
         }
      }
      assetRel = foundRel;
   }

   @Override
   public boolean isSameElement(Object otherElement)
   {
      // otherElement must be an ElementTableObject, otherwise the cast throws ClassCastException.
      ElementTableObject otherTableElement = (ElementTableObject) otherElement;
      // Each part is compared only when this object has it, so a null part here matches anything
      // and the test is not symmetric: with equal assets and child elements, this without
      // elementRel against another with one gives true, and the reverse gives false.
      if (asset != null)
      {
         if (otherTableElement.asset == null || asset.getId() != otherTableElement.asset.getId())
            return false;
      }
      if (childElement != null)
      {
         if (otherTableElement.childElement == null || otherTableElement.childElement.getAssetId() != childElement.getAssetId()
            || otherTableElement.childElement.getAssetVersion() != childElement.getAssetVersion() || otherTableElement.childElement.getIdx() != childElement.getIdx())
            return false;
      }
      if (elementRel != null)
      {
         if (otherTableElement.elementRel == null || otherTableElement.elementRel.getParentIdx() != elementRel.getParentIdx() || otherTableElement.elementRel.getChildIdx() != elementRel.getChildIdx())
            return false;
      }
      return true;
   }

   @Override
   public String toString() {
       return "ElementTableObject: " + childElement;
   }
}
