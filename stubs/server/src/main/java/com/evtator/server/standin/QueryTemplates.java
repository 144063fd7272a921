package com.evtator.server.standin;

import com.evtator.server.rmi.CommandStates;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The commands of the client's query area that the stand-in server answers. */
final class QueryTemplates implements TemplateSet, CommandStates {

    private static final Pattern RELATIVE_DATE = Pattern.compile("n-(\\d+)\\.(\\d+)\\.(\\d+)-(\\d+):(\\d+):(\\d+)");

    @Override
    public Integer run(Command cmd, String template, int step) throws Exception {
        switch (template != null ? template : "") {
        case "client.common.update-tables":
        case "client.common.update-master-data":
            // the records (user_param, party, partyrel ...) are the children of the elements the
            // client appended to the command xml (user_params, data)
            AXml cmdXml = cmd.cmdXml();
            cmdXml.remove("result");
            AXml result = AXml.createElement("result");
            for (AXml holder = cmdXml.getFirstChildElement(); holder != null; holder = holder.getNextSiblingElement()) {
                updateRecords(cmd, holder, result);
            }
            cmdXml.appendChild(result);
            return CMD_FINISHED;
        default:
            return null;
        }
    }

    /**
     * Applies the records that are the children of holder to the tables of the store's tables.xml (a
     * record of table t goes to data.ts): the new flag inserts it (a new @id if the table keys by
     * id), the deleted flag removes the row, others replace the row's attributes and the child elements they give.
     * A row is found by @id, else by all attributes the record gives. Each stored record goes to
     * result with the ref id it came with; every session gets a CacheManager refresh event of it.
     */
    static void updateRecords(Command cmd, AXml holder, AXml result) throws IOException {
        Store store = cmd.session.server.store;
        synchronized (store) {
            AXml tables = store.readXml("tables.xml");
            AXml data = tables.find("data");
            List<AXml> events = new ArrayList<>();
            for (AXml record = holder.getFirstChildElement(); record != null; record = record.getNextSiblingElement()) {
                String name = record.getNodeName();
                AXml table = data.find(name + "s") != null ? data.find(name + "s") : data.create(name + "s");
                AXml row = findRow(table, record);
                AXml stored;
                String kind;
                if (DXml.isDeleted(record)) {
                    if (row != null) {
                        row.remove();
                    }
                    stored = plain(record, true);
                    kind = "removed";
                } else if (DXml.isNew(record) || row == null) {
                    stored = plain(record, false);
                    if ((name.equals("user_param") || name.equals("party")) && record.getAttrInt("id", -1) <= 0) {
                        stored.setAttr("id", nextId(table));
                    }
                    table.appendChild(stored.cloneMutableDeep());
                    kind = "new";
                } else {
                    AXml changed = plain(record, false);
                    row.removeAttributes();
                    for (String attr : changed.getAttrNames()) {
                        row.setAttr(attr, changed.getAttr(attr));
                    }
                    for (AXml child = changed.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
                        row.remove(child.getNodeName());
                        row.appendChild(child.cloneMutableDeep());
                    }
                    stored = row.cloneMutableDeep();
                    kind = "modified";
                }
                stored.setAttr("rowid", row != null && row.getAttr("rowid") != null ? row.getAttr("rowid") : rowId(stored));
                AXml answer = stored.cloneMutableDeep();
                DXml.setRefId(answer, DXml.getRefId(record));
                result.appendChild(answer);
                AXml event = AXml.createElement("event");
                event.setAttr("target", "CacheManager");
                event.setAttr("method", "refresh");
                event.setAttr("server", cmd.session.server.setting("server-name", "stand-in"));
                event.appendNewChild("param").setTextValue(name);
                event.appendNewChild("param").setTextValue(cmd.session.getLocale() != null ? cmd.session.getLocale().toString() : "en");
                event.appendNewChild("param").setTextValue(name);
                event.appendNewChild("cache").appendNewChild(kind).appendChild(stored);
                events.add(event);
                cmd.log(kind + " " + name + ": " + stored.getAttr("id"));
            }
            Files.write(store.resolve("tables.xml"), tables.toBytes("UTF-8"));
            for (Session session : cmd.session.server.sessions) {
                for (AXml event : events) {
                    session.events.add(event.cloneMutableDeep());
                }
            }
        }
    }

    /** The row of the table the record names: the one of its @id, else the one holding all its attributes. */
    private static AXml findRow(AXml table, AXml record) {
        AXml key = plain(record, true);
        for (AXml row = table.getFirstChildElement(); row != null; row = row.getNextSiblingElement()) {
            boolean match = key.getAttrNames().length > 0;
            for (String attr : key.getAttr("id") != null ? new String[] { "id" } : key.getAttrNames()) {
                match &= key.getAttr(attr).equals(row.getAttr(attr));
            }
            if (match) {
                return row;
            }
        }
        return null;
    }

    /** A copy of the record without its flags (prefixed attributes, also of its children), flat or deep. */
    private static AXml plain(AXml record, boolean flat) {
        return strip(flat ? record.cloneMutableFlat() : record.cloneMutableDeep());
    }

    private static AXml strip(AXml xml) {
        for (String attr : xml.getAttrNames()) {
            if (attr.indexOf(':') >= 0 || attr.startsWith("xmlns")) {
                xml.remove("@" + attr);
            }
        }
        for (AXml child = xml.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
            strip(child);
        }
        return xml;
    }

    /**
     * Gives the children of a stored asset the sorting of its child_asset_rels in their
     * parent_asset_rel of the same parent and type, as both sides stand for one relation; while the
     * parent is checked out its children relate to its working copy (parent_currversion -2) too,
     * until it is checked in or aborted. The children so changed are added to the command's changed
     * assets.
     */
    static void syncParentRels(Command cmd, AXml parent) throws IOException {
        Store store = cmd.session.server.store;
        for (AXml rel : parent.findAll("child_asset_rel")) {
            AXml child = store.readAsset(rel.getInt("@child_asset", 0));
            boolean changed = false;
            AXml copyRel = null;
            for (AXml back : child != null ? child.findAll("parent_asset_rel") : new ArrayList<AXml>()) {
                if (parent.get("@id").equals(back.get("@parent_asset")) && rel.get("@type", "").equals(back.get("@type", ""))) {
                    copyRel = back.getInt("@parent_currversion", 0) == -2 ? back : copyRel;
                    if (!rel.get("@sorting", "").equals(back.get("@sorting", ""))) {
                        back.setAttr("sorting", rel.get("@sorting"));
                        changed = true;
                    }
                }
            }
            boolean checkedOut = parent.getInt("@state", 1) == 2;
            if (child != null && checkedOut == (copyRel == null)) {
                if (checkedOut) {
                    copyRel = child.appendNewChild("parent_asset_rel");
                    for (String name : rel.getAttrNames()) {
                        if (!name.contains(":") && !name.equals("sid")) {
                            copyRel.setAttr(name, rel.getAttr(name));
                        }
                    }
                    copyRel.setAttr("parent_currversion", -2);
                } else {
                    copyRel.remove();
                }
                changed = true;
            }
            if (changed) {
                child.setAttr("ccn", child.getInt("@ccn", 0) + 1);
                stamp(cmd, child);
                store.writeAsset(child);
                // the key of the current version, as the client registers it (version 0)
                AXml key = ((AXml) cmd.slot("changed")).find("assets").appendNewChild("asset");
                key.setAttr("id", child.get("@id")).setAttr("version", 0).setAttr("currversion", 0).setAttr("ccn", child.get("@ccn"));
            }
        }
    }

    /** Marks the asset as modified now by the session's user (modified_by, modified_date). */
    static void stamp(Command cmd, AXml asset) {
        asset.setAttr("modified_by", cmd.session.user("id", "1"));
        asset.setAttr("modified_date", DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now().withNano(0)));
    }

    /**
     * A date the client gives relative to now, "n-DD.MM.YYYY-hh:mm:ss" (days, months, years,
     * hours, minutes, seconds back), as the stored dates are written (yyyy-MM-ddTHH:mm:ss); other
     * values as they are.
     */
    static String absoluteDate(String value) {
        Matcher m = value != null ? RELATIVE_DATE.matcher(value) : null;
        if (m == null || !m.matches()) {
            return value;
        }
        LocalDateTime date = LocalDateTime.now().withNano(0).minusDays(Long.parseLong(m.group(1))).minusMonths(Long.parseLong(m.group(2)))
            .minusYears(Long.parseLong(m.group(3))).minusHours(Long.parseLong(m.group(4))).minusMinutes(Long.parseLong(m.group(5)))
            .minusSeconds(Long.parseLong(m.group(6)));
        return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(date);
    }

    /**
     * The row id the client's cached tables key a record by: its table and @id, else its table
     * and all its attribute values in the order of their names.
     */
    static String rowId(AXml row) {
        StringBuilder id = new StringBuilder(row.getNodeName());
        String[] names = row.getAttr("id") != null ? new String[] { "id" } : row.getAttrNames();
        java.util.Arrays.sort(names);
        for (String name : names) {
            if (!name.equals("rowid") && !name.equals("tcn") && name.indexOf(':') < 0) {
                id.append('-').append(row.getAttr(name));
            }
        }
        return id.toString();
    }

    /** One more than the highest @id of the table's rows. */
    private static int nextId(AXml table) {
        int id = 1;
        for (AXml row = table.getFirstChildElement(); row != null; row = row.getNextSiblingElement()) {
            id = Math.max(id, row.getAttrInt("id", 0) + 1);
        }
        return id;
    }
}
