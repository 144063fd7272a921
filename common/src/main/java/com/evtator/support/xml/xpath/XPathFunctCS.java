/*
 * Provides XPath extension functions in the parser's CS_NS namespace that answer from application
 * data. Each function gets that data through small provider interfaces passed to its constructor.
 * Each function reports its name and argument-count bounds through getKeys, built by the key
 * helper, and computes its value in f from the evaluated arguments and the evaluation context. The
 * two masterdata functions share the records helper, which turns the table name and trailing (key,
 * value) pairs into a cached-tables lookup. The other functions call their provider or, for asset
 * resources, search the argument element; sequence results are built as XPathNodes with external
 * false.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.cache.CachedTablesInterface;
import com.evtator.support.model.AbstractPersistenceManager;
import com.evtator.support.model.DataObject;
import com.evtator.support.permissions.PermissionCheckType;
import com.evtator.support.permissions.PermissionServiceInterface;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The cs: functions reading application data through providers the application gives.
 */
public final class XPathFunctCS {

    private XPathFunctCS() {
    }

    /**
     * Wraps one key in an array; the masterdata functions pass a minimum of 1 and a maximum of -1,
     * since they take any number of (key, value) pairs after the table name.
     */
    private static XPathFunct.XPathFunctionKey[] key(String name, int min, int max) {
        return new XPathFunct.XPathFunctionKey[] { new XPathFunct.XPathFunctionKey(XPathParser.CS_NS, name, min, max) };
    }

    /** The records of a table whose attributes equal the values of the (key, value) argument pairs after the table name. */
    private static Iterable<DataObject> records(CachedTablesInterface tables, XPathContext c, Object[] args) {
        // The first argument is always the table name, converted to a string.
        String table = XPathFunct.assureStringArgument(c, args[0]);
        // With only the table name, every record of the table is returned without filtering.
        if (args.length == 1) {
            return tables.getRecords(table);
        }
        // The table name plus complete pairs gives an odd count, so an even count means a key
        // lacks its value: (t, 'a', 1, 'b') has length 4 and fails, while (t, 'a', 1) has length 3
        // and passes.
        if (args.length % 2 == 0) {
            throw new XPathException("cs:masterdata: key without value");
        }
        List<String> keys = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        // Keys and values are read in step, so index k of keys pairs with index k of values; keys
        // become strings while values keep their own type for the lookup.
        for (int i = 1; i < args.length; i += 2) {
            keys.add(XPathFunct.assureStringArgument(c, args[i]));
            values.add(XPathFunct.assureAnyTypeArgument(c, args[i + 1]));
        }
        return tables.getRecords(table, keys, values);
    }

    /** cs:masterdata(table, (key, value)*): the records of a cached table as elements. */
    public static class CsMasterdataFunction implements XPathFunct.XPathFunction {

        /** What the functions need to know of the running application. */
        public interface ContextInformationInterface {
            int getCurrentUserId();

            AbstractPersistenceManager getOrCreatePersistenceManager(XPathContext context);
        }

        /**
         * Package-visible so the localized subclass can pass the same tables to records.
         */
        final CachedTablesInterface tables;

        public CsMasterdataFunction(CachedTablesInterface tables, ContextInformationInterface info) {
            this.tables = tables;
        }

        @Override
        public XPathFunct.XPathFunctionKey[] getKeys() {
            return key("masterdata", 1, -1);
        }

        @Override
        public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
            // Each record's XML form is collected in the order the lookup gives; a lookup with no
            // records yields an empty sequence.
            List<Object> l = new ArrayList<>();
            for (DataObject<?> r : records(tables, context, args)) {
                l.add(r.xml());
            }
            return new XPathNodes(l, false);
        }
    }

    /** cs:loc-masterdata(table, (key, value)*): the display names of the records in the context's locale. */
    public static class CsLocalizedMasterdataFunction extends CsMasterdataFunction {

        /**
         * Takes the same providers as the parent; only the registered name and the value taken
         * from each record differ.
         */
        public CsLocalizedMasterdataFunction(CachedTablesInterface tables, ContextInformationInterface info) {
            super(tables, info);
        }

        @Override
        public XPathFunct.XPathFunctionKey[] getKeys() {
            return key("loc-masterdata", 1, -1);
        }

        @Override
        public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
            List<Object> l = new ArrayList<>();
            for (DataObject<?> r : records(tables, context, args)) {
                // The locale comes from the evaluation context, so the same expression can give
                // different strings in different contexts.
                l.add(r.getDisplayName(context.getLocale()));
            }
            return new XPathNodes(l, false);
        }
    }

    /** cs:user-domains(party-id): the distinct domains of the party's roles. */
    public static class CsUserdomainsFunction implements XPathFunct.XPathFunction {

        /** The party_role records of a party. */
        public interface PartyRoleRecordsProvider {
            Iterable<DataObject> getPartyIdFilteredRecords(int partyId);
        }

        private final PartyRoleRecordsProvider provider;

        public CsUserdomainsFunction(PartyRoleRecordsProvider provider) {
            this.provider = provider;
        }

        @Override
        public XPathFunct.XPathFunctionKey[] getKeys() {
            return key("user-domains", 1, 1);
        }

        @Override
        public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
            // The party id is converted as a number and then truncated by intValue, so 42.9
            // becomes 42.
            int partyId = XPathFunct.assureNumericArgument(context, args[0]).intValue();
            // The LinkedHashSet drops repeated domains but keeps the order of first appearance:
            // roles with domains A, B, A give A, B.
            Set<Object> domains = new LinkedHashSet<>();
            for (DataObject<?> r : provider.getPartyIdFilteredRecords(partyId)) {
                String d = r.xml().getAttr("domain");
                // Roles without a domain attribute are skipped instead of adding null to the
                // result.
                if (d != null) {
                    domains.add(d);
                }
            }
            return new XPathNodes(domains, false);
        }
    }

    /** cs:get-asset-resources(asset): the storage items (resources) of the asset element. */
    public static class CsGetAssetResources implements XPathFunct.XPathFunction {

        public CsGetAssetResources(CachedTablesInterface tables, CsMasterdataFunction.ContextInformationInterface info) {
        }

        @Override
        public XPathFunct.XPathFunctionKey[] getKeys() {
            return key("get-asset-resources", 1, 1);
        }

        @Override
        public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
            List<Object> l = new ArrayList<>();
            // An empty argument yields an empty sequence without being converted to an element;
            // otherwise the argument must convert to an AXml, and every storage_item that findAll
            // returns is collected.
            if (!XPathType.items(args[0]).isEmpty()) {
                for (AXml s : XPathFunct.assureAXmlArgument(args[0]).findAll("storage_item")) {
                    l.add(s);
                }
            }
            return new XPathNodes(l, false);
        }
    }

    /** cs:get-icon-key(asset-id): the key of the asset's icon. */
    public static class CsGetIconKey implements XPathFunct.XPathFunction {

        /** Finds the icon key of an asset. */
        public interface ResourceInformationInterface {
            String getAssetIconKey(XPathContext context, long assetId);
        }

        private final ResourceInformationInterface info;

        public CsGetIconKey(ResourceInformationInterface info) {
            this.info = info;
        }

        @Override
        public XPathFunct.XPathFunctionKey[] getKeys() {
            return key("get-icon-key", 1, 1);
        }

        @Override
        public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
            // When the argument gives no id, the result is an empty sequence and the provider is
            // not called; otherwise the provider's string is returned as the value.
            Long id = XPathFunct.assureLongArgumentOrNull(context, args[0]);
            return id == null ? new XPathNodes() : info.getAssetIconKey(context, id);
        }
    }

    /**
     * cs:has-asset-permission(asset-ids, permission-keys[, 'any']): whether the user has all (or
     * any) of the permissions on every asset.
     */
    public static class CsHasAssetPermission implements XPathFunct.XPathFunction {

        /** Gives the permission service for an evaluation. */
        public interface PermissionServiceFactory {
            PermissionServiceInterface getOrCreatePermissionService(XPathContext context);
        }

        private final PermissionServiceFactory factory;

        public CsHasAssetPermission(PermissionServiceFactory factory, CsMasterdataFunction.ContextInformationInterface info) {
            this.factory = factory;
        }

        @Override
        public XPathFunct.XPathFunctionKey[] getKeys() {
            return key("has-asset-permission", 2, 3);
        }

        @Override
        public Object f(XPathExpr parentExpr, XPathContext context, Object[] args) {
            // Items that are asset elements contribute their id attribute, and any other item must
            // itself be numeric, so (<asset id="7"/>, 9) gives ids [7, 9].
            List<Long> ids = new ArrayList<>();
            for (Object o : XPathType.items(args[0])) {
                Object v = o instanceof AXml && "asset".equals(((AXml) o).getNodeName()) ? ((AXml) o).getAttr("id") : o;
                ids.add(XPathFunct.assureNumericArgument(context, v).longValue());
            }
            List<String> keys = new ArrayList<>();
            // Each permission key item is reduced to its string value.
            for (Object o : XPathType.items(args[1])) {
                keys.add(XPathType.toStringValue(o));
            }
            // The third argument is compared ignoring case, so 'any' or 'ANY' selects ANY; any
            // other text, or no third argument, selects ALL.
            PermissionCheckType type = args.length > 2 && "any".equalsIgnoreCase(XPathFunct.assureStringArgument(context, args[2]))
                    ? PermissionCheckType.ANY : PermissionCheckType.ALL;
            // The permission service is fetched from the factory for this context on each call,
            // and its answer is returned unchanged as the function value.
            return factory.getOrCreatePermissionService(context).checkPermissionsByAssetIds(type, ids, keys);
        }
    }
}
