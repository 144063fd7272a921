package com.evtator.server.standin;

import com.evtator.server.rmi.CommandStates;
import com.evtator.server.rmi.RMIServerException;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The commands (templates) the stand-in server answers. Each step returns the command's new
 * state: {@link CommandStates#CMD_FINISHED} when done, {@link CommandStates#CMD_COMPLETED} when
 * a further step may follow.
 */
final class Templates implements CommandStates {

    /** The value attributes of an asset_feature, in the order they are read. */
    private static final String[] FEATURE_VALUES = { "value_key", "value_string", "value_long", "value_double",
        "value_asset_id", "value_date" };

    private Templates() {
    }

    static int run(Command cmd, String template, int step) throws Exception {
        cmd.log("step " + step + " of " + template);
        Store store = cmd.session.server.store;
        String definition = template != null ? cmd.session.server.setting("definition." + template, null) : null;
        if (definition != null) {
            cmd.setSlot("", readDefinition(store, definition));
            return CMD_FINISHED;
        }
        switch (template != null ? template : "") {
        case "client.common.localized-strings":
            cmd.setSlot("data", localizedStrings(store, cmd.session.server.setting("localized-strings", "client.properties"),
                    cmd.session.getLocale()));
            return CMD_FINISHED;
        case "client.common.tables":
            cmd.setSlot("data", tables(cmd.session.server, cmd.cmdXml(), cmd.session.getLocale()));
            return CMD_FINISHED;
        case "client.common.list-server-actions":
            listServerActions(store, cmd.cmdXml());
            return CMD_FINISHED;
        case "client.common.refresh-events":
            return refreshEvents(cmd, step);
        case "asset.query":
            cmd.setSlot("result", query(store, (AXml) cmd.slot("data")));
            return CMD_FINISHED;
        case "asset.read-attributes":
        case "asset.read-attributes-cached":
            cmd.setSlot("data", readAssets(store, (AXml) cmd.slot("data")));
            return CMD_FINISHED;
        case "asset.execute":
            return execute(cmd, store);
        default:
            for (TemplateSet set : TemplateSet.AREAS) {
                Integer state = set.run(cmd, template, step);
                if (state != null) {
                    return state;
                }
            }
            throw new RMIServerException("unknownCommand", "The stand-in server has no command \"" + template + "\".");
        }
    }

    private static AXml readDefinition(Store store, String name) throws IOException, RMIServerException {
        InputStream in = store.openDefinition(name);
        if (in == null) {
            throw new RMIServerException("notFound", "No definition " + name + " in the store or on the class path.");
        }
        return Store.parse(in);
    }

    /** The text of <base>_<language>.properties, else of <base>.properties; "" if none. */
    private static String localizedStrings(Store store, String file, Locale locale) throws IOException {
        String base = file.endsWith(".properties") ? file.substring(0, file.length() - 11) : file;
        String[] names = { base + "_" + (locale != null ? locale.getLanguage() : "") + ".properties", base + ".properties" };
        for (String name : names) {
            try (InputStream in = store.openDefinition(name)) {
                if (in != null) {
                    return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                }
            }
        }
        return "";
    }

    /**
     * The store's tables.xml; if the command names tables (params.param.filter@step) only those
     * children of its data element are kept (matched by element name or @name). Parties and roles it
     * lacks are taken from the users of the settings.
     */
    private static AXml tables(StandInServer server, AXml cmdXml, Locale locale) throws IOException {
        AXml tables = server.store.readXml("tables.xml");
        if (tables == null) {
            tables = AXml.createElement("tables");
            tables.create("data");
        }
        userTables(server, tables.find("data"));
        for (AXml data : tables.findAll("data")) {
            // the store holds the tables in the session's language
            if (data.getAttr("locale") == null) {
                data.setAttr("locale", locale != null ? locale.toString() : "en");
            }
        }
        Set<String> names = new HashSet<>();
        for (AXml filter : cmdXml.findAll("params.param.filter")) {
            names.add(filter.get("@step"));
        }
        AXml data = tables.find("data");
        for (AXml table = data != null ? data.getFirstChildElement() : null; table != null; table = table.getNextSiblingElement()) {
            for (AXml row = table.getFirstChildElement(); row != null; row = row.getNextSiblingElement()) {
                row.setAttr("rowid", row.getAttr("rowid", QueryTemplates.rowId(row)));
            }
        }
        if (!names.isEmpty() && data != null) {
            List<AXml> drop = new ArrayList<>();
            for (AXml table = data.getFirstChildElement(); table != null; table = table.getNextSiblingElement()) {
                if (!names.contains(table.getNodeName()) && !names.contains(table.get("@name"))) {
                    drop.add(table);
                }
            }
            drop.forEach(AXml::remove);
        }
        return tables;
    }

    /**
     * Adds the tables of parties and roles that data lacks: the users (user.LOGIN.password) as
     * party, party_role and role records; partyrel, role_permission and permission_key empty.
     */
    private static void userTables(StandInServer server, AXml data) {
        if (data == null) {
            return;
        }
        for (String name : new String[] { "partyrels", "role_permissions", "permission_keys" }) {
            if (data.find(name) == null) {
                data.create(name);
            }
        }
        if (data.find("partys") != null) {
            return;
        }
        AXml parties = data.create("partys");
        AXml roles = data.find("party_roles") == null ? data.create("party_roles") : AXml.createElement("party_roles");
        AXml roleNames = data.find("roles") == null ? data.create("roles") : AXml.createElement("roles");
        Set<String> known = new HashSet<>();
        for (String key : new TreeSet<>(server.config.stringPropertyNames())) {
            if (!key.startsWith("user.") || !key.endsWith(".password")) {
                continue;
            }
            String login = key.substring(5, key.length() - 9);
            AXml party = parties.create("party<*>");
            party.setAttr("id", server.user(login, "id"));
            party.setAttr("login", login);
            party.setAttr("name", login);
            party.setAttr("display_name", login);
            party.setAttr("active", "true");
            party.setAttr("visible", "true");
            AXml role = roles.create("party_role<*>");
            role.setAttr("party_id", server.user(login, "id"));
            role.setAttr("role", server.user(login, "role"));
            role.setAttr("domain", server.user(login, "domain"));
            role.setAttr("domain2", server.user(login, "domain2"));
            if (known.add(server.user(login, "role"))) {
                roleNames.create("role<*>").setAttr("role", server.user(login, "role"));
            }
        }
    }

    /** Adds the cmd elements of the store's server-actions.xml as result.cmd to the command xml. */
    private static void listServerActions(Store store, AXml cmdXml) throws IOException {
        AXml result = cmdXml.create("result");
        AXml actions = store.readXml("server-actions.xml");
        for (AXml action = actions != null ? actions.find("cmd") : null; action != null; action = action.findNext("cmd")) {
            result.appendChild(action.cloneMutableDeep());
        }
    }

    /**
     * Step 0 answers at once, each further step waits until events are queued for the session;
     * the events go to the command xml's event-queue.
     */
    private static int refreshEvents(Command cmd, int step) throws InterruptedException {
        AXml queue = AXml.createElement("event-queue");
        AXml event = step == 0 ? cmd.session.events.poll() : cmd.session.events.take();
        for (; event != null; event = cmd.session.events.poll(0, TimeUnit.MILLISECONDS)) {
            queue.appendChild(event);
        }
        synchronized (cmd) {
            AXml cmdXml = cmd.cmdXml();
            cmdXml.remove("event-queue");
            cmdXml.appendChild(queue);
        }
        return CMD_COMPLETED;
    }

    /**
     * The stored assets that match the query's conditions, sorted by its sortorders, from
     * @start-row at most @limit of them; assets@row-count and @has-more-rows tell how many matched.
     * Each asset of expand-assets gets its children (child_asset_rel) as expand-assets-{id}-{version}.
     * The conditions of an expand-filter (the filter element of a stored filter) restrict both.
     */
    private static AXml query(Store store, AXml searchXml) throws IOException {
        List<AXml> found = new ArrayList<>();
        Set<String> tree = LayoutTemplates.tree(store, searchXml.find("tree"));
        AXml filter = searchXml.find("expand-filter") != null ? searchXml.find("expand-filter").getFirstChildElement() : null;
        for (AXml asset : AssetTemplates.queryAssets(store, searchXml)) {
            if ((tree == null || tree.contains(asset.get("@id"))) && matchesAll(searchXml, asset) && (filter == null || matchesAll(filter, asset))) {
                found.add(asset);
            }
        }
        List<AXml> orders = searchXml.findAll("sortorders.order");
        for (int i = orders.size() - 1; i >= 0; i--) {
            String by = orders.get(i).get("@by");
            Comparator<AXml> order = Comparator.comparing(a -> first(values(a, by)), Comparator.nullsLast(Templates::compare));
            if (by != null) {
                found.sort(orders.get(i).getBoolean("@ascending", true) ? order : order.reversed());
            }
        }
        int start = Math.max(0, searchXml.getInt("@start-row", 0));
        int limit = searchXml.getInt("@limit", -1);
        int end = limit < 0 ? found.size() : Math.min(found.size(), start + limit);
        AXml result = AXml.createElement("result");
        AXml assets = result.create("assets");
        for (int i = start; i < end; i++) {
            assets.appendChild(found.get(i));
        }
        assets.setAttr("row-count", found.size());
        assets.setAttr("has-more-rows", end < found.size());
        for (AXml expand : searchXml.findAll("expand-assets.asset")) {
            AXml parent = store.readAsset(expand.getInt("@id", 0));
            AXml children = result.appendNewChild("expand-assets-" + expand.get("@id") + "-" + expand.get("@version", "0"));
            for (AXml rel : parent != null ? parent.findAll("child_asset_rel") : new ArrayList<AXml>()) {
                AXml child = store.readAsset(rel.getInt("@child_asset", 0));
                if (child != null && (filter == null || matchesAll(filter, child))) {
                    // children of a checked-out working copy (-2) relate to that copy
                    for (AXml parentRel : expand.getInt("@currversion", 0) == -2 ? child.findAll("parent_asset_rel") : new ArrayList<AXml>()) {
                        if (parentRel.getInt("@parent_asset", 0) == parent.getInt("@id", 0)) {
                            parentRel.setAttr("parent_currversion", -2);
                        }
                    }
                    children.appendChild(child.setAttr("asset-rel-type", rel.get("@subtype")));
                }
            }
        }
        return result;
    }

    /** The child conditions of parent that this evaluator knows all hold. */
    private static boolean matchesAll(AXml parent, AXml asset) {
        for (AXml node = parent.getFirstChildElement(); node != null; node = node.getNextSiblingElement()) {
            Boolean match = matches(node, asset);
            if (match != null && !match) {
                return false;
            }
        }
        return true;
    }

    /**
     * condition (@name @op @value, @sepchar splitting the value into alternatives), expr (@lhs @op
     * @rhs, "@attr" naming an asset attribute), and, or, not; null for empty conditions, an empty or and other
     * elements (a tree part is applied by {@link LayoutTemplates#tree}). "!=" and "<>" are the negation of "=", a missing op is "like".
     */
    private static Boolean matches(AXml node, AXml asset) {
        String op = node.get("@op", "like").toLowerCase(Locale.ROOT);
        boolean negate = op.equals("!=") || op.equals("<>");
        switch (node.getNodeName().toLowerCase(Locale.ROOT)) {
        case "condition":
            if (XMLAssetQueryBase.isEmptyCondition(node)) {
                return null;
            }
            List<String> actual = values(asset, node.get("@name"));
            if (XMLAssetQueryBase.isUnaryOperator(op)) {
                return actual.isEmpty() == op.equals("isnull");
            }
            String sep = node.get("@sepchar");
            for (String value : sep != null ? node.get("@value").split(Pattern.quote(sep)) : new String[] { node.get("@value") }) {
                value = QueryTemplates.absoluteDate(value);
                for (String a : actual) {
                    if (compare(a, negate ? "=" : op, value)) {
                        return !negate;
                    }
                }
            }
            return negate;
        case "expr":
            return compare(operand(asset, node.get("@lhs")), negate ? "=" : op, operand(asset, node.get("@rhs"))) != negate;
        case "and":
            return matchesAll(node, asset);
        case "or":
            if (node.getFirstChildElement() == null) {
                return null; // an empty or (e.g. no domain to match) restricts nothing
            }
            for (AXml child = node.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
                if (Boolean.TRUE.equals(matches(child, asset))) {
                    return true;
                }
            }
            return false;
        case "not":
            return !matchesAll(node, asset);
        default:
            return null;
        }
    }

    private static String operand(AXml asset, String operand) {
        return operand != null && operand.startsWith("@") ? asset.get(operand) : operand;
    }

    private static String first(List<String> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The asset's values of a feature key as the data model holds them: "@attr", "ns:asset.column" and a
     * plain "column" (a sort order's) an attribute of the asset, "ns:function.name" (a server function,
     * e.g. my-tasks) the asset's attribute of that name, "ns:table.column" that of its table children (e.g. storage_item),
     * other keys (and those of a table the asset has no rows of, e.g. evtator:test.key) the value of its asset_feature
     * children of that feature.
     */
    private static List<String> values(AXml asset, String key) {
        List<String> values = new ArrayList<>();
        String name = key.substring(key.indexOf(':') + 1);
        int dot = name.indexOf('.');
        if (key.startsWith("@") || name.startsWith("asset.") || name.startsWith("function.") || name.equals(key) && dot < 0) {
            values.add(asset.get(key.startsWith("@") ? key : "@" + name.substring(dot + 1)));
        } else if (dot > 0 && asset.find(name.substring(0, dot)) != null) {
            for (AXml row : asset.findAll(name.substring(0, dot))) {
                values.add(row.get("@" + name.substring(dot + 1)));
            }
        } else {
            for (AXml feature : asset.findAll("asset_feature")) {
                for (int i = 0; key.equals(feature.get("@feature")) && i < FEATURE_VALUES.length; i++) {
                    if (feature.get("@" + FEATURE_VALUES[i]) != null) {
                        values.add(feature.get("@" + FEATURE_VALUES[i]));
                        break;
                    }
                }
            }
        }
        values.removeIf(v -> v == null);
        return values;
    }

    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException ex) {
            return a.compareToIgnoreCase(b);
        }
    }

    /** Numbers compare as numbers, text ignoring case; like patterns take * or % and ? or _. */
    private static boolean compare(String actual, String op, String value) {
        if (actual == null || value == null) {
            return false;
        }
        int cmp = compare(actual, value);
        switch (op) {
        case "<":
            return cmp < 0;
        case "<=":
            return cmp <= 0;
        case ">":
            return cmp > 0;
        case ">=":
            return cmp >= 0;
        case "like":
            String regex = ("\\Q" + value + "\\E").replaceAll("[*%]", "\\\\E.*\\\\Q").replaceAll("[?_]", "\\\\E.\\\\Q");
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(actual).matches();
        default:
            return cmp == 0;
        }
    }

    /**
     * The stored assets of data.assets.asset (by @id), each keeping the ref id of the request;
     * assets not stored (e.g. deleted) are left out, and so is a working copy (@currversion -2) of
     * an asset not checked out.
     */
    private static AXml readAssets(Store store, AXml dataXml) throws IOException {
        AXml result = AXml.createElement("data");
        AXml assets = result.create("assets");
        for (AXml request : dataXml != null ? dataXml.findAll("assets.asset") : new ArrayList<AXml>()) {
            AXml asset = store.readAsset(request.getInt("@id", 0));
            int version = request.getInt("@version", 0);
            if (asset != null && version > 0 && version != asset.getInt("@version", 0)) {
                // an older version, as the history query lists it (versions/<id>/<version>.xml)
                asset = store.readXml("versions", request.get("@id"), version + ".xml");
            }
            if (asset != null && request.getInt("@currversion", 0) == -2) {
                // the checked-out working copy, only while the asset is checked out
                asset = asset.getInt("@state", 1) == 2 ? asset.setAttr("currversion", -2) : null;
            }
            if (asset != null) {
                DXml.setRefId(asset, DXml.getRefId(request));
                assets.appendChild(asset);
            }
        }
        return result;
    }

    /**
     * One step of an asset transaction: prepares storing (laid over the stored asset, see
     * {@link EditorTemplates#prepareAsset}) or deleting (corpus:asset-cmd="delete") the assets of the
     * data slot and answers them; data@done commits: stores them, answers the
     * changed assets and sends an AssetEvent of each to the sessions.
     */
    private static int execute(Command cmd, Store store) throws IOException {
        AXml dataXml = (AXml) cmd.slot("data");
        AXml changed = (AXml) cmd.slot("changed");
        if (changed == null) {
            changed = AXml.createElement("changed");
            changed.create("assets");
            cmd.setSlot("changed", changed);
        }
        if (dataXml == null || dataXml.getBoolean("@done", false)) {
            for (AXml asset : cmd.pendingAssets) {
                if (asset.getBoolean("@corpus:delete", false)) {
                    store.deleteAsset(asset.getInt("@id", 0));
                } else {
                    QueryTemplates.stamp(cmd, asset);
                    store.writeAsset(asset);
                    QueryTemplates.syncParentRels(cmd, asset);
                }
            }
            // the own session too: its client refreshes the assets it holds from the event
            for (Session other : cmd.session.server.sessions) {
                for (AXml event : cmd.pendingEvents) {
                    other.events.add(event.cloneMutableDeep());
                }
            }
            return CMD_FINISHED;
        }
        AXml result = AXml.createElement("data");
        AXml assets = result.create("assets");
        for (AXml request : dataXml.findAll("assets.asset")) {
            AXml asset = request.cloneMutableDeep();
            String assetCmd = asset.get("@corpus:asset-cmd");
            String function = asset.get("@corpus:function");
            Integer refId = DXml.getRefId(asset);
            asset.remove("@corpus:asset-cmd");
            asset.remove("@corpus:function");
            DXml.setRefId(asset, null);
            AXml marked = "delete".equals(assetCmd) ? AssetTemplates.deletionMark(store, asset) : null;
            boolean answered = false;
            if (marked == null && "delete".equals(assetCmd)) {
                // its delete event names the stored version with a ccn after the last one, as the clients hold it
                AXml stored = store.readAsset(asset.getInt("@id", 0));
                if (stored != null) {
                    asset.setAttr("version", stored.get("@version")).setAttr("ccn", stored.getInt("@ccn", 0) + 1);
                }
                // its relations go from the related assets too
                for (AXml rel = stored != null ? stored.getFirstChildElement() : null; rel != null; rel = rel.getNextSiblingElement()) {
                    LayoutTemplates.unrelate(cmd, store, rel);
                }
                cmd.pendingAssets.add(AXml.createElement("asset").setAttr("id", asset.get("@id")).setAttr("corpus:delete", true));
            } else {
                int pendingBefore = cmd.pendingAssets.size();
                RegionTemplates.takeElementFeatures(cmd, store, asset);
                PlanningTemplates.relateNew(cmd, store, asset);
                AXml prepared = marked == null ? EditorTemplates.prepareAsset(cmd, store, asset, assetCmd, function) : null;
                answered = prepared != null;
                if (answered) {
                    LayoutTemplates.unrelateDeleted(cmd, store, asset);
                    PlanningTemplates.relateChanged(store, asset);
                    asset = prepared;
                } else {
                    asset = marked != null ? marked : AssetTemplates.prepare(store, asset, assetCmd);
                    cmd.pendingAssets.add(LayoutTemplates.merge(cmd, store, asset.cloneMutableDeep()));
                }
                if (cmd.pendingAssets.size() > pendingBefore) {
                    AssetTemplates.logHistory(cmd.pendingAssets.get(cmd.pendingAssets.size() - 1), function, cmd.session.login);
                }
            }
            // a working copy (-2) changes the current version (0) too
            for (String currversion : asset.getInt("@currversion", 0) == -2 ? new String[] { "-2", "0" } : new String[] { asset.get("@currversion", "0") }) {
                AXml key = changed.find("assets").appendNewChild("asset");
                for (String attr : new String[] { "id", "version", "ccn" }) {
                    key.setAttr(attr, asset.get("@" + attr));
                }
                key.setAttr("currversion", currversion);
                if (currversion.equals("-2")) {
                    key.setAttr("version", 0); // a key of a copy not checked in names it by its currversion
                }
                AXml event = AXml.createElement("event");
                event.setAttr("target", "AssetEvent");
                // a deletion mark keeps the asset: its clients get a change, only a physical deletion a delete
                event.setAttr("method", marked == null && "delete".equals(assetCmd) ? "delete" : "change-asset");
                event.setAttr("ccn", asset.getInt("@ccn", 0));
                event.setAttr("server", cmd.session.server.setting("server-name", "stand-in"));
                for (String attr : new String[] { "id", "version" }) {
                    event.appendNewChild("param").setTextValue(asset.get("@" + attr, "0"));
                }
                event.appendNewChild("param").setTextValue(currversion);
                cmd.pendingEvents.add(event);
            }
            // as the asset command answers it, else the stored attributes with the request's own child elements
            AXml answer = asset.cloneMutableFlat();
            for (AXml child = (answered ? asset : request).getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
                answer.appendChild(child.cloneMutableDeep());
            }
            DXml.setRefId(answer, refId);
            assets.appendChild(answer);
            cmd.log("asset " + assetCmd + ": " + asset.get("@id"));
        }
        cmd.setSlot("data", result);
        return CMD_COMPLETED;
    }
}
