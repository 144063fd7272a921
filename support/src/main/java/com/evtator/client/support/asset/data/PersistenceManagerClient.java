/*
 * Client persistence manager bound to the generated schema definition. It marks objects
 * transactional when they are made persistent or initialised.
 */
package com.evtator.client.support.asset.data;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.AbstractPersistenceManager;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectXmlAttr;
import com.evtator.support.model.QTable;
import com.evtator.support.model.SchemaDefinition;

/**
 * Client side implementation of {@link AbstractPersistenceManager}. 
 */
public class PersistenceManagerClient extends AbstractPersistenceManager
{
	public PersistenceManagerClient()
	{
		super(QSchemaDef.SCHEMA_DEF);
	}

	@Override
	public void makePersistent(DataObject<?> dataObject)
	{
		dataObject.setTransactional(true);
		dataObject.setNew(true);
		// For non-attribute objects, primary keys are cleared when the table definition has a
		// sequence. A missing ref id gets the next one, and an existing ref id is kept.
		if (!(dataObject instanceof DataObjectXmlAttr))
		{
			QTable table = dataObject.getQTable();
			if (table != null)
			{
				SchemaDefinition.TableDefinition tableDef = dataObject.getQTable().tableDef;
				if (tableDef.getSequence() != null)
					dataObject.clearPrimaryKeys();
			}
			
			if (dataObject.getRefId() == null) 
				dataObject.setRefId(DataObject.nextRefID());
		}
	}
	
	@Override
	protected void initDataObject(DataObject<?> dto)
	{
		super.initDataObject(dto);
		dto.setTransactional(true);
	}
	
}
