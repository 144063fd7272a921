/*
 * Wraps a table record held as AXml in a DataObject without schema typing, so its base class, base
 * element name and QTable are all null.
 */
package com.evtator.client.support.data;

import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

public class CustomRecord extends DataObject<CustomRecord> {
  public CustomRecord(AXml record) {
    super(record);
  }

  public Class getBaseClass() {
    return null;
  }
  public String getBaseElementName() {
    return null;
  }
  @Override
  public QTable getQTable() {
    return null;
  }
}
