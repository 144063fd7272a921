/*
 * Holds the state of one text editor taken from the component context: the asset, its read-only
 * flag and the MIME type of its master storage item. It also reads that item's local file as UTF-8
 * text for the editor.
 */
package com.evtator.client.javaclient.texteditor;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileURL;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class TextEditorModel
{
   private AssetRef assetRef;
   /**
    * Final and false, so isNewAsset answers false for every model.
    */
   private final boolean newAsset = false;
   private boolean readOnly;
   private String mimeType;

   public TextEditorModel(ComponentContext context)
   {
      // Unboxing needs the readOnly property to be set; assetRef must also be set, since its asset
      // is read right away.
      readOnly = (Boolean) context.getProperty("readOnly");

      assetRef = (AssetRef) context.getProperty("assetRef");
      StorageItem masterStorage = assetRef.getAsset().struct().getStorageItem("master");
      mimeType = masterStorage != null ? masterStorage.getMimetype() : "text/plain";
   }

   public AssetRef getAssetRef()
   {
      return assetRef;
   }

   public String readText()
   {
      // Without a master item it returns a space and a newline. Otherwise each line is read and
      // re-appended with '\n', so a file without a final newline gains one and CRLF endings become
      // '\n'. An IOException is rethrown unchecked.
      StorageItem storage = assetRef.getAsset().struct().getStorageItem("master");
      if (storage == null) {
         return " \n";
      }
      FileURL localFile = storage.getLocalFile();
      StringBuilder builder = new StringBuilder();
      try {
         Reader fr = new InputStreamReader(new FileInputStream(localFile), "UTF-8");
         BufferedReader br = new BufferedReader(fr);
         String s;
         while((s = br.readLine()) != null) {
            builder.append(s).append('\n');
         }
         fr.close();
      } catch(IOException e) {
         throw new RuntimeException(e);
      }
      return builder.toString();
   }

   /**
    * Checked out is taken as the opposite of read-only.
    */
   public boolean isCheckedOut() {
      return !readOnly;
   }

   public boolean isNewAsset()
   {
      return newAsset;
   }

   public boolean isReadOnly()
   {
      return readOnly;
   }

   public String getMimeType()
   {
      return mimeType;
   }

}
