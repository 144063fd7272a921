/*
 * Supplies CustomRecord objects for cached tables that have no schema table definition. Only
 * getDTOClass and the AXml-taking constructor work; every other factory method throws
 * IllegalArgumentException.
 */
package com.evtator.client.support.data;

import com.evtator.support.model.QTable;
import com.evtator.support.model.SchemaDefinition;
import com.evtator.support.xml.AXml;

public class CustomRecordFactory implements SchemaDefinition.DTOFactory {
  
  public CustomRecordFactory() {}

  @Override
  public Class<CustomRecord> getDTOClass() {
    return CustomRecord.class;
  }

  @Override
  public CustomRecord newDTOInstance() {
    // A CustomRecord needs its record xml, so an empty instance cannot be made.
    throw new IllegalArgumentException("not supported");
  }

  @Override
  public CustomRecord newDTOInstance(AXml xml) {
    return new CustomRecord(xml);
  }

  public <T extends QTable> T getQInstance() {
    throw new IllegalArgumentException("not supported");
  }

  public <T extends QTable> T newQInstance() {
    throw new IllegalArgumentException("not supported");
  }

}
