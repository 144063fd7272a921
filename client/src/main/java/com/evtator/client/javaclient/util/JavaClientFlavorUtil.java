/*
 * Three static helpers read drag payloads. One gives the asset tree transferable, one gives its
 * asset array, and one gives asset IDs from evtator-asset URIs found in the dragged text. The drop
 * handler calls the first and third while choosing how to treat a drop.
 */
package com.evtator.client.javaclient.util;

import com.evtator.client.javaclient.assettable.AssetTransferable;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.dnd.FlavorUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extracts evtator-specific payloads from drag-and-drop transferables. Failures are logged or
 * swallowed and reported as null.
 */
public class JavaClientFlavorUtil extends FlavorUtil {
    
    private static Logger logger = Logger.getLogger(JavaClientFlavorUtil.class.getName());
    
    public static AssetTransferable getAssetQueryTransferable (Transferable transferable)
    {
        // Check its kind.
        
        DataFlavor[] flavors = transferable.getTransferDataFlavors ();        
        // Flavors are matched by identity with the constant, so an equal but distinct DataFlavor
        // instance is not recognized. A failed read is logged and the loop goes on; null is
        // returned if no read succeeds.
        for (int i = 0; i < flavors.length; i++)
        {
            if (flavors[i] == AssetTransferable.ASSET_TREE_NODE_FLAVOR)
            {
                try
                {
                    AssetTransferable assetQueryTransferable = (AssetTransferable) transferable.getTransferData (AssetTransferable.ASSET_TREE_NODE_FLAVOR);
                    return assetQueryTransferable;                    
                }
                catch (Exception e)
                {
                    logger.log(Level.WARNING, "Error in getAssetQueryTransferable", e);
                }                
            }            
        }
        return null;
    }


   public static AssetRef[] getTransferAssets (Transferable t)
    {
        try 
        {
            // Any exception, including an unsupported flavor, and any payload that isn't an
            // AssetTransferable all give null without logging.
            Object o = t.getTransferData (AssetTransferable.ASSET_TREE_NODE_FLAVOR);
            if (!(o instanceof AssetTransferable))
                return null;
            AssetRef[] assetRefs = ((AssetTransferable)o).getTransferAssets();
            return assetRefs;
        }
        catch (Exception e) { }
        return null;
    }

   public static List<Long> getSearchAssetIds (Transferable transferable) 
   {
       String text = null;
       try {
           // Text is read through stringFlavor first; if that is unsupported or fails,
           // getTransferText is tried instead.
           if(transferable.isDataFlavorSupported(DataFlavor.stringFlavor)){
               text = (String)transferable.getTransferData(DataFlavor.stringFlavor);
           }
       } 
       catch (Exception e)
       {
           logger.log(Level.WARNING, "Error while getting text using stringFlavor", e);
       }
       if (text == null) {
           text = getTransferText(transferable);
       }

       // Null is returned only when no text was found. Text without matching URIs gives an empty
       // list, which the drop handler treats as "no search".
       if (text != null) {
           // Each non-blank line, trimmed, is parsed as one URI; lines with another scheme are
           // skipped.
           StringTokenizer st = new StringTokenizer(text, "\n\r");
           List<Long> assetIDList = new ArrayList<Long>();
           ApplicationSession appSession = ApplicationSession.getSession();
           String uriStr = null;
           while (st.hasMoreTokens()) {
               uriStr = st.nextToken().trim();
               if (uriStr.length() > 0) {
                   try {
                       URI uri = new URI(uriStr);
                       if ("evtator-asset".equals(uri.getScheme())) {
                           String spec = uri.getSchemeSpecificPart();
                           // Expects "evtator-asset:<db>:<id>". The split is on the first colon,
                           // so for "evtator-asset:db:42" dbName is "db" and the ID is "42".
                           int idx = spec.indexOf(':');
                           // A part with no colon carries no database name, so the line is
                           // skipped.
                           if (idx < 0) {
                               continue;
                           }
                           String dbName =spec.substring(0, idx);
    
                           // URIs naming a different database than the current session's are
                           // ignored.
                           if (!MiscUtil.isEqual(appSession.getDatabaseName(), dbName)) {
                               continue;
                           }
                           String assetIdStr =spec.substring(idx + 1);
                           try {
                               long assetId = Long.parseLong(assetIdStr);
                               assetIDList.add(assetId);
                           } catch (NumberFormatException exc) {
                               logger.warning("Cannot parse asset ID '" + assetIdStr + "'");
                           }
                       }
                   } catch (Exception ex) {
                       // A line that isn't a valid URI is logged and parsing continues with the
                       // next line.
                       logger.log(Level.WARNING, "Cannot handle uri '" + uriStr + "'");
                   }
               }
           }
           return assetIDList;
       }
       return null;
   }        
}
