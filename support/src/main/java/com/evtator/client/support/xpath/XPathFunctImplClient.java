/*
 * Registers the client-side handlers for XPath and expression functions, and defines most of those
 * handlers. Most of them read from the cached tables of the current ApplicationSession, reached
 * through AbstractApplication.getInstance().getSession() or ApplicationSession.getSession(). A
 * cached-table or session failure surfaces as a RuntimeException or XPathException from the
 * calling function. FnSystemProperty answers the evtator-specific system-property names from
 * session, connection and environment state. ClientMatchAssetRelType decides whether a
 * parent/child asset pair fits an asset relation type, with a fallback check for mirrored parents.
 */
package com.evtator.client.support.xpath;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.PersistenceManagerClient;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.rmi.RMIClientConnection;
import com.evtator.client.support.rmi.RMIHostsConfig;
import com.evtator.client.support.util.AssetRelUtil;
import com.evtator.client.support.vfs.VFileSystemFactory;
import com.evtator.model.corpus.impl.AssetRelTypedef;
import com.evtator.model.corpus.impl.PartyRole;
import com.evtator.support.cache.CachedTablesInterface;
import com.evtator.support.expr.AbstractCachedTableLookupFunction;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.AbstractPersistenceManager;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.permissions.PermissionServiceInterface;
import com.evtator.support.transaction.TransactionContext;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;
import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XPathException;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XPathFunct;
import com.evtator.support.xml.xpath.XPathFunctCS;
import com.evtator.support.xml.xpath.XPathNodes;
import com.evtator.support.xml.xpath.XPathParser;
import com.evtator.support.xml.xpath.XslFunct;

import java.net.InetAddress;
import java.util.List;

/**
 * implements the client-specific XPath functions
 */
public final class XPathFunctImplClient {

    /**
     * Registers client-specific expression function handlers.
     */
    public static void registerFunctions() {
        // The cachelookup function is registered in two places. ExprEvaluator gets it by class,
        // and XPathParser gets an instance of it at the line below the FnSystemProperty
        // registration.
        ExprEvaluator.addGlobalFunction("cachelookup", ClientCachedTableLookupFunction.class);

        XPathParser.putStaticFunction(new FnSystemProperty());
        XPathParser.putStaticFunction(new ClientCachedTableLookupFunction());
        // ClientCachedTables and ClientContextInformationProvider have no fields, so giving each
        // function its own new instance behaves the same as sharing one.
        XPathParser.putStaticFunction(new XPathFunctCS.CsMasterdataFunction(new ClientCachedTables(), new ClientContextInformationProvider()));
        XPathParser.putStaticFunction(new XPathFunctCS.CsLocalizedMasterdataFunction(new ClientCachedTables(), new ClientContextInformationProvider()));
        XPathParser.putStaticFunction(new XPathFunctCS.CsUserdomainsFunction(new ClientPartyRoleRecordsProvider()));
        XPathParser.putStaticFunction(new ClientMatchAssetRelType());

        XPathParser.putStaticFunction(new XPathQueryClient.CsGetAssetFunction());
        XPathParser.putStaticFunction(new XPathQueryClient.CsGetResourceAssetFunction());
        XPathParser.putStaticFunction(new XPathQueryClient.CsGetAssetVersionsFunction());

        XPathParser.putStaticFunction(new XPathQueryClient.CsAssetQueryFactory());
        XPathParser.putStaticFunction(new XPathQueryClient.CsAssetIdQueryFactory());
        XPathParser.putStaticFunction(new XPathQueryClient.CsResourceAssetQueryFactory());
        XPathParser.putStaticFunction(new XPathQueryClient.CsCountAssetQueryFactory());
        XPathParser.putStaticFunction(new XPathQueryClient.CsCountResourceAssetQueryFactory());
        // CsAssetRelQueryFactory is registered five times, once for each of the arguments -1, 1,
        // 0, -2 and 2. Each instance is a separate registration.
        XPathParser.putStaticFunction(new XPathQueryClient.CsAssetRelQueryFactory(-1));
        XPathParser.putStaticFunction(new XPathQueryClient.CsAssetRelQueryFactory(1));
        XPathParser.putStaticFunction(new XPathQueryClient.CsAssetRelQueryFactory(0));
        XPathParser.putStaticFunction(new XPathQueryClient.CsAssetRelQueryFactory(-2));
        XPathParser.putStaticFunction(new XPathQueryClient.CsAssetRelQueryFactory(2));
        XPathParser.putStaticFunction(new XPathQueryClient.CsOrderByQueryFactory());

        XPathParser.putStaticFunction(new XPathFunctCS.CsGetAssetResources(new ClientCachedTables(), new ClientContextInformationProvider()));
        // The resolver always throws IllegalArgumentException, so any expression that calls
        // cs:get-icon-key fails on the client. The message points callers to the @z_icon-set-key
        // asset attribute instead.
        XPathParser.putStaticFunction(new XPathFunctCS.CsGetIconKey(new XPathFunctCS.CsGetIconKey.ResourceInformationInterface() {
            @Override
            public String getAssetIconKey(XPathContext context, long assetId) {
                throw new IllegalArgumentException("Function cs:get-icon-key is not implemented on client side. You can use the asset attribute @z_icon-set-key");
            }
        }));
        // The factory ignores the XPath context and always returns the permission service held by
        // AssetPermissionManager.
        XPathParser.putStaticFunction(new XPathFunctCS.CsHasAssetPermission(new XPathFunctCS.CsHasAssetPermission.PermissionServiceFactory() {
            @Override
            public PermissionServiceInterface getOrCreatePermissionService(XPathContext context) {
                return AssetPermissionManager.getPermissionServiceInterface();
            }
        }, new ClientContextInformationProvider()));
    }

    /**
     * Resolves the evtator specific system properties on client side.
     */
    private static final class FnSystemProperty extends XslFunct.AbstractFnSystemProperty {

        /**
         * The connection and transaction context are looked up only while the session is online.
         * Offline, both stay null, so party-id, server-name, server-version and vfs-version
         * resolve to null. Any property name not matched below also returns null. For example,
         * "evtator:laf-background" returns "dark" under a dark look and feel and "bright"
         * otherwise.
         */
        @Override
        protected String getEvtatorProperty(XPathContext context, String propertyName) {
            ApplicationSession appSession = ApplicationSession.getSession();
            TransactionContext ctx = null;
            RMIClientConnection conn = null;
            // Without this check, calling getRMIConnection while offline could fail before the
            // property name is even examined. The check also lets the properties that need no
            // connection still resolve when offline.
            if (appSession.isOnline()) {
                conn = appSession.getRMIConnection();
                ctx = conn.getTransactionContext();
            }

            if ("evtator:party-id".equals(propertyName)) {
                // The user id is returned as a decimal string, so user id 42 yields "42". The
                // result is null when no transaction context exists.
                return (ctx != null) ? String.valueOf(ctx.getUserId()) : null;
            } else if ("evtator:is-admin-mode".equals(propertyName)) {
                return String.valueOf(AppEnvironment.isAdminMode());
            } else if ("evtator:url-prefix".equals(propertyName)) {
                return appSession.getEvtatorUrlPrefix();
            } else if ("evtator:browser-url-prefix".equals(propertyName)) {
                return appSession.getBrowserUrlPrefix();
            } else if ("evtator:client-type".equals(propertyName)) {
                return (AbstractApplication.getInstance().getClientType().getName());
            } else if ("evtator:client-version".equals(propertyName)) {
                return (AbstractApplication.getInstance().getVersion());
            } else if ("evtator:laf-icon-set".equals(propertyName)) {
                return AppEnvironment.getIconSetName();
            } else if ("evtator:laf-background".equals(propertyName)) {
                return AppEnvironment.isDarkLookAndFeel() ? "dark" : "bright";
            } else if ("evtator:server-name".equals(propertyName)) {
                return (conn != null) ? conn.getServerName() : null;
            } else if ("evtator:server-version".equals(propertyName)) {
                return (conn != null) ? conn.getServerVersion() : null;
            } else if ("evtator:host-name".equals(propertyName)) {
                return propertyOfHostName();
            } else if ("evtator:vfs-version".equals(propertyName)) {
                // A virtual filesystem definition must exist on the connected host. The definition
                // itself is not read; its presence only decides whether the OS driver version from
                // VFileSystemFactory is returned.
                if (conn != null && conn.getHost() != null) {
                    RMIHostsConfig.VirtualFilesystemDef vfs = conn.getHost().getVirtualFsDef();
                    return (vfs != null) ? VFileSystemFactory.getOSDriverVersion() : null;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * Resolves the local host name through InetAddress.
         */
        private String propertyOfHostName() {
            try {
                return InetAddress.getLocalHost().getHostName();
            } catch (Throwable e) {
                // Throwable is caught so that name-resolution problems yield a null property
                // instead of aborting the expression.
                return null; // do not fail on IP/DNS configuration problems
            }
        }
    }

    /**
     * 'cachelookup' function: direct cached table XML attribute code lookup
     */
    public static final class ClientCachedTableLookupFunction extends AbstractCachedTableLookupFunction {

        /**
         * Wraps every record of the named table in a new element named after the table plus "s",
         * so table "country" produces a "countrys" element. Each child is the cloneMutableDeep
         * result of a record's XML. An empty table gives an element with no children. A missing
         * table or cache throws RuntimeException.
         */
        @SuppressWarnings({ "deprecation" })
        @Override
        public AXml lookup(String tableName) {

            ApplicationSession appSession = AbstractApplication.getInstance().getSession();
            CachedTables tables = appSession.getCachedTables();
            if (tables == null) {
                throw new RuntimeException("'cachelookup' function: cached tables not found");
            }
            CachedTable<?> table = tables.getTable(tableName);
            if (table == null) {
                throw new RuntimeException("'cachelookup' function: cached table not found: " + tableName);
            }

            AXml result = AXml.createElement(tableName + "s");
            for (Object rec : table.getRecords()) {
                DataObject<?> dto = (DataObject)rec;
                result.appendChild(dto.xml().cloneMutableDeep());
            }

            return result;
        }

        /**
         * Scans the records in table order and returns the XML of the first record that the
         * inherited matches accepts for the given key/value pairs, or null when none does. Unlike
         * the single-argument overload, this returns the record's own XML, not a clone.
         */
        @SuppressWarnings({ "deprecation" })
        @Override
        public Object lookup(String tableName, String[] keys, Object[] values) {

            ApplicationSession appSession = AbstractApplication.getInstance().getSession();
            CachedTables tables = appSession.getCachedTables();
            if (tables == null) {
                throw new RuntimeException("'cachelookup' function: cached tables not found");
            }
            CachedTable<?> table = tables.getTable(tableName);
            if (table == null) {
                throw new RuntimeException("'cachelookup' function: cached table not found: " + tableName);
            }

            for (Object rec : table.getRecords()) {
                DataObject<?> dto = (DataObject)rec;
                if (matches(dto.xml(), keys, values)) {
                    return dto.xml();
                }
            }

            return null;
        }
    }

    /**
     * Provider of master data records for the master data XPath functions.
     */
    public static final class ClientCachedTables implements CachedTablesInterface {

        /**
         * Shared table lookup for the master-data functions. It throws XPathException, not
         * RuntimeException, when the cache or the named table is absent.
         */
        private CachedTable<?> getCachedTable(String tableName) {

            ApplicationSession appSession = AbstractApplication.getInstance().getSession();
            CachedTables tables = appSession.getCachedTables();
            if (tables == null) {
                throw new XPathException("'master-data' function: cached tables not found");
            }
            CachedTable<?> table = tables.getTable(tableName);
            if (table == null) {
                throw new XPathException("'master-data' function: cached table not found: " + tableName);
            }
            return table;
        }

        /**
         * The unchecked cast treats the table's records as DataObjects. This mirrors the explicit
         * per-record DataObject cast used by cachelookup.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Iterable<DataObject> getRecords(String tableName) {

            CachedTable<?> table = getCachedTable(tableName);
            return (Iterable<DataObject>) table.getRecords();
        }

        /**
         * Keys and values are paired by index, so values must hold at least keys.size() entries. A
         * record is kept only if every pair compares equal (opCompare returns 0) with the record's
         * attribute object. An XPathException from a comparison counts as a mismatch rather than
         * propagating. With empty key and value lists, every record passes. The parameters are
         * final because the anonymous filter captures them.
         */
        @Override
        public Iterable<DataObject> getRecords(String tableName, final List<String> keys, final List<?> values) {

            Iterable<DataObject> records = getRecords(tableName);
            Iterable<DataObject> attributeFilteredRecords = IterableFj.filter(records, new FunctionalJava.F<DataObject, Boolean>() {
                @Override
                public Boolean f(DataObject dto) {
                    AXml xml = dto.xml();
                    for (int index = 0; index < keys.size(); index++) {
                        String key = keys.get(index);
                        Object attrObject = xml.getAttrObject(key);
                        Object value = values.get(index);
                        try {
                            if (XPathFunct.opCompare(value, attrObject) != 0) {
                                return false;
                            }
                        } catch (XPathException e) {
                            return false;
                        }
                    }
                    return true;
                }
            });
            return attributeFilteredRecords;
        }

        /**
         * Resolves a single record by key directly through CachedTables.getEntry, without fetching
         * a named table first. Only a missing cache is reported as an XPathException.
         */
        @Override
        public DataObject getRecord(DataObjectKey dtoKey) {

            ApplicationSession appSession = AbstractApplication.getInstance().getSession();
            CachedTables tables = appSession.getCachedTables();
            if (tables == null) {
                throw new XPathException("'master-data' function: cached tables not found");
            }
            return tables.getEntry(dtoKey);
        }
    }

    /**
     * Context information provider in client application runtime scenario for usage by the <tt>cs:masterdata</tt>
     * and the <tt>cs:loc-masterdata</tt> expression functions.
     */
    public static final class ClientContextInformationProvider implements XPathFunctCS.CsMasterdataFunction.ContextInformationInterface {

        /**
         * The user id comes from the current session, not from any XPath context.
         */
        @Override
        public int getCurrentUserId() {
            ApplicationSession appSession = AbstractApplication.getInstance().getSession();
            return appSession.getUserID();
        }

        /**
         * The context is ignored, and each call creates a fresh PersistenceManagerClient.
         */
        @Override
        public AbstractPersistenceManager getOrCreatePersistenceManager(XPathContext context) {
            return new PersistenceManagerClient();
        }
    }

    /**
     * Extracts the <tt>party_role</tt> records from client side cached tables for usage by the
     * <tt>cs:user-domains</tt> expression function.
     */
    public static final class ClientPartyRoleRecordsProvider implements XPathFunctCS.CsUserdomainsFunction.PartyRoleRecordsProvider {

        /**
         * Keeps only PartyRole records whose party id equals partyId. For partyId 7, a record with
         * getPartyId() == 7 is kept and one with 8 is dropped. The instanceof test also drops any
         * record of another type.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Iterable<DataObject> getPartyIdFilteredRecords(final int partyId) {

            ApplicationSession appSession = AbstractApplication.getInstance().getSession();
            CachedTables tables = appSession.getCachedTables();
            if (tables == null) {
                throw new XPathException("'user-domains' function: cached tables not found");
            }
            CachedTable<?> partyRoleTable = tables.getTable(PartyRole.class);
            if (partyRoleTable == null) {
                throw new XPathException("'user-domains' function: cached table party_role not found.");
            }
            Iterable<DataObject> records = (Iterable<DataObject>) partyRoleTable.getRecords();
            Iterable<DataObject> attributeFilteredRecords = IterableFj.filter(records, new FunctionalJava.F<DataObject, Boolean>() {
                @Override
                public Boolean f(DataObject dto) {
                    if (dto instanceof PartyRole && ((PartyRole)dto).getPartyId() == partyId) {
                        return true;
                    }
                    return false;
                }
            });
            return attributeFilteredRecords;
        }
    }

    /**
     * Implements match-asset-rel-type in the evtator function namespace, taking exactly three
     * arguments: a relation type name, a parent node and a child node. Either node may be empty.
     */
    private static final class ClientMatchAssetRelType implements XPathFunct.XPathFunction {
        @Override
        public XPathFunct.XPathFunctionKey[] getKeys() {
            return new XPathFunct.XPathFunctionKey[] {
                    new XPathFunct.XPathFunctionKey("http://www.evtator.com/xml/3.0.0/xpath-functions", "match-asset-rel-type", 3, 3) };
        }

        @Override
        public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
            // The first argument is coerced to a string type name. The node arguments may be null,
            // in which case null assets are passed on to the filter checks.
            XPathFunct.assureArgumentCount(this, 3, args);
            final String reltype = XPathFunct.assureStringArgument(context, args[0]);
            AXml parentAsset = null;
            Node parent = XPathFunct.assureNodeArgumentOrNull(args[1]);
            if (parent != null) {
                // Proxy nodes are unwrapped to their implementation before the cast. A node that
                // is not an AXml causes a ClassCastException.
                if (parent instanceof XPathNodes.ProxyNode) {
                    parent = ((XPathNodes.ProxyNode)parent).getNodeImpl();
                }
                parentAsset = (AXml)parent;
            }
            AXml childAsset = null;
            Node child = XPathFunct.assureNodeArgumentOrNull(args[2]);
            if (child != null) {
                if (child instanceof XPathNodes.ProxyNode) {
                    child = ((XPathNodes.ProxyNode)child).getNodeImpl();
                }
                childAsset = (AXml)child;
            }

            // The cache is not checked for null here. An unknown relation type name simply yields
            // false.
            final AssetRelTypedef assetRelTypeDef = ApplicationSession.getSession().getCachedTables().getEntry(AssetRelTypedef.newPk(reltype));
            if (assetRelTypeDef == null) {
                return Boolean.FALSE;
            }
            // This is a two-stage decision. If the filters pass with the flag true, the result is
            // true. Otherwise the check is repeated with the flag false. A pass on that second
            // check still becomes false if any cached relation typedef passes the flag-true check
            // for the same pair. Example: typedef A fails with true and passes with false, while
            // typedef B passes with true, so the result is false.
            boolean match = AssetRelUtil.checkFilters(assetRelTypeDef, parentAsset, childAsset, true);
            if (!match) { // parent doesn't fit, maybe there is a suitable 'parent mirror'
                match = AssetRelUtil.checkFilters(assetRelTypeDef, parentAsset, childAsset, false);
                if (match) {
                    CachedTable<AssetRelTypedef> table = ApplicationSession.getSession().getCachedTables().getTable(AssetRelTypedef.class);
                    final Iterable<AssetRelTypedef> applicableAssetRelTypeDefs = table.getRecords();
                    for (final AssetRelTypedef applicableAssetRelTypeDef : applicableAssetRelTypeDefs) {
                        if (AssetRelUtil.checkFilters(applicableAssetRelTypeDef, parentAsset, childAsset, true)) {
                            match = false;
                            break;
                        }
                    }
                }
            }

            // The primitive result is autoboxed to a Boolean, matching the Boolean.FALSE returned
            // for an unknown type.
            return match;
        }
    }

}
