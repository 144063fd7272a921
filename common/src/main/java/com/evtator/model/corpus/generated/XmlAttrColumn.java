package com.evtator.model.corpus.generated;

import com.evtator.support.model.DataObjectXmlAttr;
import com.evtator.support.xml.AXml;

/**
 * The element of an XML valued column (such as xmldata or checkedout_info): one value as a whole.
 */
public class XmlAttrColumn extends CorpusDataObject<XmlAttrColumn> implements DataObjectXmlAttr {

    private static final long serialVersionUID = 1L;

    /**
     * Being a DataObjectXmlAttr, QSchemaDef.mapChildren maps no elements inside it.
     */
    public XmlAttrColumn(AXml xml) {
        super(xml);
    }
}
