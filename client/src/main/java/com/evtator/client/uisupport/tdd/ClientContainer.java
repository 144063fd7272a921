/*
 * Registers client-side implementations of the shared service interfaces in a container, so code
 * written against those interfaces runs on the client's session, cache and server connection. The
 * constructor registers the instances and adds two trait builders; init() must then attach the
 * event bridge to the application's "AssetEvent" stream and start the repository, and destroy()
 * detaches both again. The context is rebuilt from the current ApplicationSession on every call.
 * Asset queries go to the server as one synchronous RMI command and are parsed into an in-memory
 * list, while table lookups read the session's cached tables.
 */
package com.evtator.client.uisupport.tdd;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUpdate;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.server.rmi.RMICommand;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.cache.CachedTablesInterface;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.model.QSelect;
import com.evtator.support.model.SchemaDefinition;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.util.tdd.aggregate.asset.AssetInfoTraitBuilder;
import com.evtator.support.util.tdd.aggregate.asset.AssetQueryService;
import com.evtator.support.util.tdd.aggregate.asset.AssetRepository;
import com.evtator.support.util.tdd.aggregate.asset.AssetRepositoryImpl;
import com.evtator.support.util.tdd.container.Context;
import com.evtator.support.util.tdd.container.ServerEventService;
import com.evtator.support.util.tdd.container.impl.SimpleContainerBase;
import com.evtator.support.util.tdd.permissions.PermissionService;
import com.evtator.support.util.tdd.permissions.PermissionTraitBuilder;
import com.evtator.support.util.tdd.permissions.impl.SimplePermissionService;
import com.evtator.support.util.tdd.trait.TraitService;
import com.evtator.support.util.tdd.trait.impl.SimpleTraitService;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.xpath.XPathException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class ClientContainer extends SimpleContainerBase
{
    private static Logger             logger               = Logger.getLogger(AssetRepositoryImpl.class.getName());

    private static final String       CMD_ASSET_QUERY      = "asset.query";
    /**
     * Passed as the timeout to executeSync for every asset query.
     */
    private static final long         TIMEOUT              = 60000L;
    /**
     * The query's search XML travels in the "data" slot, and the response is read from the
     * "result" slot.
     */
    private static final String       SLOT_DATA            = "data";
    private static final String       SLOT_RESULT          = "result";

    public ClientContainer() throws Exception
    {
        // Registration happens here rather than in init(), so getInstance can resolve these during
        // construction; init() and destroy() later cast back to the concrete
        // ServerEventServiceImpl and AssetRepositoryImpl registered here.
        addInstance(AssetQueryService.class, new ClientAssetQueryService());
        addInstance(CachedTablesInterface.class, new CachedTablesImpl());
        addInstance(PermissionService.class, new SimplePermissionService(this));
        addInstance(ServerEventService.class, new ServerEventServiceImpl());
        addInstance(AssetRepository.class, new AssetRepositoryImpl(this));

        // The cast requires the TraitService registered by the base container to be a
        // SimpleTraitService; any other implementation fails with ClassCastException.
        SimpleTraitService traitService = (SimpleTraitService) getInstance(TraitService.class);
        traitService.addTratiBuild(new AssetInfoTraitBuilder(this));
        traitService.addTratiBuild(new PermissionTraitBuilder(this));
    }

    public void init()
    {
        // Hooks the bridge to application events before the repository starts, so the repository's
        // init runs with the event listener already attached.
        ServerEventServiceImpl eventService = (ServerEventServiceImpl) getInstance(ServerEventService.class);
        eventService.init();

        AssetRepositoryImpl repository = (AssetRepositoryImpl) getInstance(AssetRepository.class);
        repository.init();
    }

    @Override
    public void destroy()
    {
        // The base container is torn down first, then the event bridge unregisters from the
        // application and the repository is destroyed.
        super.destroy();

        ServerEventServiceImpl eventService = (ServerEventServiceImpl) getInstance(ServerEventService.class);
        eventService.destory();

        AssetRepositoryImpl repository = (AssetRepositoryImpl) getInstance(AssetRepository.class);
        repository.destroy();
    }

    @Override
    public void setContext(Context context)
    {
    }

    @Override
    public Context getContext()
    {
        // A fresh Context is returned on each call and reads the user ID and locale live, so it
        // follows session changes; setContext stores nothing.
        return new Context()
        {

            @Override
            public int getUserId()
            {
                return ApplicationSession.getSession().getUserID();
            }

            @Override
            public Locale getLocale()
            {
                return ApplicationSession.getSession().getLocale();
            }

        };
    }

    /**
     * Receives batches from the application under "AssetEvent" (between init and destory) and
     * forwards each batch unchanged to every registered container listener.
     */
    public class ServerEventServiceImpl implements ServerEventService, com.evtator.client.support.application.ServerEventListener
    {
        /**
         * Copy-on-write lets listeners add or remove themselves while notifyListener iterates; a
         * notification in progress uses the snapshot taken when it began.
         */
        private List<ServerEventService.ServerEventListener> listeners = new CopyOnWriteArrayList<>();

        public void init()
        {
            AbstractUIApplication app = AbstractUIApplication.getInstance();
            app.addServerEventListener("AssetEvent", this);
        }

        @Override
        public void addServerEventListener(ServerEventService.ServerEventListener listener)
        {
            listeners.add(listener);
        }

        @Override
        public void removeServerEventListener(ServerEventService.ServerEventListener listener)
        {
            listeners.remove(listener);
        }

        @Override
        public Iterable<ServerEventService.ServerEventListener> getListeners()
        {
            // Returns the live list, not a copy.
            return listeners;
        }

        public void handleServerEvents(ServerEvent[] events)
        {
            notifyListener(events);
        }

        public void notifyListener(ServerEvent... events)
        {
            for (ServerEventService.ServerEventListener listener : listeners)
            {
                listener.handleServerEvents(events);
            }
        }

        public void destory()
        {
            AbstractUIApplication app = AbstractUIApplication.getInstance();
            app.removeServerEventListener("AssetEvent", this);
        }
    }

    /**
     * Listener registration is a no-op here, so AssetEventListeners passed to this service receive
     * nothing from it.
     */
    private class ClientAssetQueryService implements AssetQueryService
    {

        @Override
        public void addAssetEventListener(AssetEventListener listener)
        {
        }

        @Override
        public void removeAssetEventListener(AssetEventListener listener)
        {
        }

        @Override
        public Asset getAsset(long id, int version, int currversion, int ccn)
        {
            try
            {
                // The key combines id, version, currversion and ccn; a missing entry and any
                // exception both yield null, so callers cannot tell the two apart.
                AssetRef assetRef = ClientAssetCache.getInstance().getSync(new AssetCacheKey(id, version, currversion, ccn));
                if (assetRef == null)
                {
                    return null;
                }
                return assetRef.getAsset();
            } catch (Exception e)
            {
                return null;
            }
        }

        @Override
        public Iterable<Asset> queryAssets(XMLAssetQueryBase query) throws Exception
        {
            ApplicationSession session = ApplicationSession.getSession();
            // The command is created with an empty request; the actual payload is sent by
            // executeSync below.
            RMICommand rmiCommand = session.getRMIConnection().getRMIConnection().createRMICommand(CMD_ASSET_QUERY, new RMIRequest()).getRMICommand();
            RMIRequest request = new RMIRequest();
            request.setSlot(SLOT_DATA, query.getSearchXml());
            request.expectResultSlots(SLOT_RESULT);
            // executeSync blocks until the response or the timeout and returns the response
            // request, which replaces the outgoing one.
            request = rmiCommand.executeSync(request, TIMEOUT);
            // The whole result is parsed eagerly here, before the Iterable is returned.
            return new QueryResultIterable(request.getXmlSlot(SLOT_RESULT));
        }

        @Override
        public Iterable<Asset> queryAssets(QSelect query) throws Exception
        {
            // Only XML-based queries are supported on the client.
            throw new UnsupportedOperationException();
        }

    }

    private class CachedTablesImpl implements CachedTablesInterface
    {
        /**
         * Failures are reported as XPathException naming the 'master-data' function, so a missing
         * cache or table surfaces as an expression error.
         */
        private CachedTable<?> getCachedTable(String tableName)
        {
            ApplicationSession appSession = AbstractApplication.getInstance().getSession();
            CachedTables tables = appSession.getCachedTables();
            if (tables == null)
            {
                throw new XPathException("'master-data' function: cached tables not found");
            }

            CachedTable<?> table = tables.getTable(tableName);
            if (table == null)
            {
                throw new XPathException("'master-data' function: cached table not found: " + tableName);
            }

            return table;
        }

        @Override
        public Iterable<DataObject> getRecords(String tableName)
        {
            CachedTable table = getCachedTable(tableName);
            return table.getRecords();
        }

        @Override
        public Iterable<DataObject> getRecords(String tableName, final List<String> keys, final List<?> values)
        {
            // Keys and values are paired by index, and a record is kept only if every named
            // attribute equals its value under ExprEvaluator.isEqual. For example, keys [a, b]
            // with values [1, 2] keep only records with a=1 and b=2; empty keys keep every record.
            Iterable<DataObject> records = getRecords(tableName);
            Iterable<DataObject> attributeFilteredRecords = IterableFj.filter(records, new FunctionalJava.F<DataObject, Boolean>()
            {
                @Override
                public Boolean f(DataObject dto)
                {
                    AXml xml = dto.xml();
                    for (int index = 0; index < keys.size(); index++)
                    {
                        String key = keys.get(index);
                        Object attrObject = xml.getAttrObject(key);
                        Object value = values.get(index);
                        if (!ExprEvaluator.isEqual(attrObject, value))
                        {
                            return false;
                        }
                    }
                    return true;
                }
            });

            return attributeFilteredRecords;
        }

        @Override
        public <T extends DataObject<T>> T getRecord(DataObjectKey<T> key)
        {
            // A null key yields null without touching the cache.
            if (key == null)
            {
                return null;
            }

            SchemaDefinition.ColumnDefinition[] keyColumns = key.getKeyDefinition().getColumns();
            String[] attrNames = new String[keyColumns.length];
            Object[] values = new Object[keyColumns.length];
            for (int i = 0; i < keyColumns.length; i++)
            {
                attrNames[i] = keyColumns[i].getAttrName();
                values[i] = key.get().xml().getAttrObject(keyColumns[i].getAttrName());
            }

            // The table is chosen from the key object's base element name, and the lookup itself
            // is delegated to the table's getEntry.
            CachedTable cachedTable = getCachedTable(key.get().getBaseElementName());
            return (T) cachedTable.getEntry(key);
        }
    }

    /**
     * Holds every asset of one query result in memory, so it can be iterated repeatedly with the
     * same contents.
     */
    protected class QueryResultIterable implements Iterable<Asset>
    {
        List<Asset> assets = new ArrayList<>();

        protected QueryResultIterable(AXml resultXml)
        {
            // Starts at the first "assets.asset" element and walks its following siblings via
            // findNext until null; an empty result gives an empty list.
            AXml assetXml = resultXml.find("assets.asset");
            while (assetXml != null)
            {
                Asset asset = new Asset().setDBName("dummy");
                // A deep mutable clone is filled into the asset, so the asset gets its own copy of
                // the nodes rather than the response's nodes.
                AssetUpdate.fromXml(asset, assetXml.cloneMutableDeep());
                assets.add(asset);
                assetXml = assetXml.findNext();
            }
        }

        @Override
        public Iterator<Asset> iterator()
        {
            return assets.iterator();
        }
    }

}
