/*
 * Decides whether a relation typedef's match criteria accept a given parent and child asset during
 * either the priority pass or the non-priority pass.
 */
package com.evtator.client.support.util;

import com.evtator.client.support.assetquery.ClientAssetFilter;
import com.evtator.client.support.assetquery.ClientXmlQueryBuilder;
import com.evtator.model.corpus.impl.AssetRelTypedef;
import com.evtator.support.model.QOp;
import com.evtator.support.xml.AXml;

/**
 * Utility class for assets relations.
 * 
 *
 */
public class AssetRelUtil {

  /**
   * Returns true when filters matches and processing should be carried out.
   * 
   * @param assetRelTypeDef
   * @param parentAsset
   * @param childAsset
   * @param priorityMatchCriterium 
   * @return
   */
  @SuppressWarnings("deprecation")
  public static boolean checkFilters(AssetRelTypedef assetRelTypeDef, AXml parentAsset, AXml childAsset, boolean priorityMatchCriterium) {
    // Without criteria, or with criteria that hold no "entry", the result depends only on the
    // pass: true for the non-priority pass and false for the priority pass.
    AXml matchCriteria = assetRelTypeDef.getMatchCriteria();
    if (matchCriteria != null && matchCriteria.find("entry") != null) {
      // The first entry whose priority flag equals the requested pass, and whose queries accept
      // the assets, makes the result true. For example, a call with false skips every entry marked
      // priority="true".
      for (AXml entry : matchCriteria.findAll("entry")) {
        // Entries without a priority attribute count as non-priority entries
        if (priorityMatchCriterium != entry.getAttrBoolean("priority", false)) {
          continue;
        }
        AXml parentQueryXml = entry.find("parent-query");
        // A missing query or a null asset skips that check, so an entry with neither query matches
        // any pair in its pass.
        if (parentQueryXml != null && parentAsset != null) {
          QOp query = new ClientXmlQueryBuilder().buildQuery(parentQueryXml);
          ClientAssetFilter filter = new ClientAssetFilter(query, new ClientXmlQueryBuilder.AssetQBuilder());
          if (!filter.filter(parentAsset)) {
            continue;
          }
        }
        AXml childQueryXml = entry.find("child-query");
        if (childQueryXml != null && childAsset != null) {
          QOp query = new ClientXmlQueryBuilder().buildQuery(childQueryXml);
          ClientAssetFilter filter = new ClientAssetFilter(query, new ClientXmlQueryBuilder.AssetQBuilder());
          if (!filter.filter(childAsset)) {
            continue;
          }
        }
        return true;
      }
      // Entries exist but none matched. This gives false even in the non-priority pass, for
      // example when every entry is a priority entry.
      return false;
    } else {
      return !priorityMatchCriterium;
    }
  }

}
