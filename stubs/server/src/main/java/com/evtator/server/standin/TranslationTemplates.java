package com.evtator.server.standin;

import com.evtator.server.rmi.RMIServerException;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * The commands of the client's translation area that the stand-in server answers, from the store's
 * translation-memory.xml: its translation elements (one a language of a segment set:
 * segment_id, locale = a language_def id, segment = the segment's xml) are the translation memory,
 * its dictionary elements (term_id, locale, term) the terminology.
 */
final class TranslationTemplates implements TemplateSet {

    static final String MEMORY_FILE = "translation-memory.xml";

    @Override
    public Integer run(Command cmd, String template, int step) throws Exception {
        Store store = cmd.session.server.store;
        switch (template != null ? template : "") {
        case "translation.dict-query":
            lookup(store, cmd.cmdXml().find("trans"), false);
            return CMD_FINISHED;
        case "translation.tm-query":
            lookup(store, cmd.cmdXml().find("trans"), true);
            return CMD_FINISHED;
        case "translation.tm-update":
            updateMemory(store, cmd.cmdXml().find("trans"));
            return CMD_FINISHED;
        case "translation.query":
            query(store, cmd.cmdXml());
            return CMD_FINISHED;
        case "translation.get-translation":
            getEntries(store, cmd.cmdXml().find("translation"));
            return CMD_FINISHED;
        case "translation.delete-translation":
            deleteEntries(store, cmd.cmdXml().findAll("data"));
            return CMD_FINISHED;
        case "translation.update-translation":
            updateEntries(store, cmd.cmdXml().find("data"), cmd.session.user("id", "0"));
            return CMD_FINISHED;
        case "translation.get-content":
            cmd.setSlot("content", content(store, ((AXml) cmd.slot("data")).find("assets.asset")));
            return CMD_FINISHED;
        case "translation.store-content":
            storeContent(store, ((AXml) cmd.slot("data")).find("assets.asset"), (AXml) cmd.slot("content"));
            return CMD_FINISHED;
        case "spell_checker.check-spelling":
        case "spell_checker.get-spelling-suggestions":
            checkSpelling(store, cmd.cmdXml().find("data"));
            return CMD_FINISHED;
        case "spell_checker.learn-spelling":
            learnSpelling(store, cmd.cmdXml().find("data"));
            return CMD_FINISHED;
        case "dictionary.dictionary-email":
            suggestTerm(store, cmd.cmdXml().find("param"), cmd.session.login);
            return CMD_FINISHED;
        default:
            return null;
        }
    }

    private static final int CMD_FINISHED = com.evtator.server.rmi.CommandStates.CMD_FINISHED;

    /**
     * translation.get-content: the text of the asset's master file as a root element.
     */
    static AXml content(Store store, AXml request) throws IOException, RMIServerException {
        AXml master = master(store, request);
        return AXml.createElement("root").setTextValue(
                Files.readString(store.file(master.get("@filesys_name"), master.get("@relpath"))));
    }

    /**
     * translation.store-content: the content slot's text written to the asset's master file; the
     * data slot's asset answered with the stored asset.
     */
    static void storeContent(Store store, AXml request, AXml content) throws IOException, RMIServerException {
        AXml master = master(store, request);
        if (content == null) {
            throw new RMIServerException("invalidParameter", "No content given.");
        }
        Files.writeString(store.file(master.get("@filesys_name"), master.get("@relpath")), content.getTextValue());
        AXml asset = store.readAsset(request.getInt("@id", 0));
        for (String name : asset.getAttrNames()) {
            request.setAttr(name, asset.getAttr(name));
        }
    }

    private static AXml master(Store store, AXml request) throws IOException, RMIServerException {
        AXml asset = request != null ? store.readAsset(request.getInt("@id", 0)) : null;
        AXml master = null;
        for (AXml item : asset != null ? asset.findAll("storage_item") : new ArrayList<AXml>()) {
            if ("master".equals(item.get("@key"))) {
                master = item;
            }
        }
        if (master == null) {
            throw new RMIServerException("invalidParameter", "No master file for the asset.");
        }
        return master;
    }

    // ------------------------------------------------------------ the store's memory

    static AXml readMemory(Store store) throws IOException {
        AXml memory = store.readXml(MEMORY_FILE);
        return memory != null ? memory : AXml.createElement("translation-memory");
    }

    static void writeMemory(Store store, AXml memory) throws IOException {
        Path file = store.resolve(MEMORY_FILE);
        Path temp = file.resolveSibling(MEMORY_FILE + ".tmp");
        Files.write(temp, memory.toBytes("UTF-8"));
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /** "translation" entries are segments, "dictionary" entries terms. */
    private static String idAttr(String kind) {
        return "translation".equals(kind) ? "segment_id" : "term_id";
    }

    private static String kindOf(String target) {
        return "terminology".equals(target) ? "dictionary" : "translation";
    }

    /**
     * The language_def id of a language given by id or by its tm_locale (the client sends both);
     * the value itself if no language_def names it.
     */
    static String language(Store store, String value) throws IOException {
        AXml tables = store.readXml("tables.xml");
        for (AXml def : tables != null ? tables.findAll("data.language_defs.language_def") : new ArrayList<AXml>()) {
            if (value != null && (value.equals(def.get("@id")) || value.equalsIgnoreCase(def.get("@tm_locale")))) {
                return def.get("@id");
            }
        }
        return value;
    }

    /** The plain text of an entry: a term, or the text of a segment's xml. */
    static String text(AXml entry) {
        if (entry.getNodeName().equals("dictionary")) {
            return entry.get("@term", "");
        }
        try {
            return allText(CXmlUtil.parse(entry.get("@segment", "<seg/>")));
        } catch (SAXException | IOException ex) {
            return entry.get("@segment", "");
        }
    }

    private static String allText(AXml xml) {
        if (xml.getNodeType() != 1 && xml.getNodeType() != 9) {
            String value = xml.getTextValue();
            return value != null ? value : "";
        }
        StringBuilder sb = new StringBuilder();
        for (AXml child = xml.getFirstChild(); child != null; child = child.getNextSibling()) {
            sb.append(allText(child));
        }
        return sb.toString();
    }

    /** The entries of a kind by set id, in store order. */
    private static Map<String, List<AXml>> sets(AXml memory, String kind) {
        Map<String, List<AXml>> sets = new LinkedHashMap<>();
        for (AXml entry : memory.findAll(kind)) {
            sets.computeIfAbsent(entry.get("@" + idAttr(kind)), k -> new ArrayList<>()).add(entry);
        }
        return sets;
    }

    private static AXml inLanguage(List<AXml> set, String language) {
        for (AXml entry : set) {
            if (entry.get("@locale", "").equals(language)) {
                return entry;
            }
        }
        return null;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /**
     * How alike two texts are, 0 to 1: 1 for the same words, else the share of common words
     * (2 * common / (words of a + words of b)).
     */
    static float relevance(String a, String b) {
        List<String> wa = words(a);
        List<String> wb = words(b);
        if (wa.isEmpty() || wb.isEmpty()) {
            return 0f;
        }
        if (wa.equals(wb)) {
            return 1f;
        }
        List<String> rest = new ArrayList<>(wb);
        int common = 0;
        for (String word : wa) {
            if (rest.remove(word)) {
                common++;
            }
        }
        return Math.min(0.99f, 2f * common / (wa.size() + wb.size()));
    }

    /** True if the words of term stand in a row among the words of text. */
    private static boolean contains(String text, String term) {
        List<String> wt = words(text);
        List<String> wterm = words(term);
        return !wterm.isEmpty() && java.util.Collections.indexOfSubList(wt, wterm) >= 0;
    }

    // ------------------------------------------------------------ commands

    /**
     * translation.dict-query and translation.tm-query: each trans-unit of trans (its source in
     * trans@source-language) gets the target of the set whose source is the same text, and alt
     * elements (source, target, @relevance) for the other sets in both languages: terms standing
     * in the source or holding it, segments at least trans@match-limit alike (all but perfect
     * matches left out with trans@onlyPerfectMatches); at most trans@limit of them.
     */
    static void lookup(Store store, AXml trans, boolean memory) throws IOException, SAXException, RMIServerException {
        if (trans == null) {
            throw new RMIServerException("invalidParameter", "No trans element given.");
        }
        String kind = memory ? "translation" : "dictionary";
        String from = language(store, trans.get("@source-language"));
        String to = language(store, trans.get("@target-language"));
        int limit = trans.getInt("@limit", 20);
        float matchLimit = trans.getBoolean("@onlyPerfectMatches", false) ? 1f : trans.getFloat("@match-limit", 0.5f);
        Map<String, List<AXml>> sets = sets(readMemory(store), kind);
        if (trans.get("@domain") == null) {
            trans.setAttr("domain", "root.");
        }
        for (AXml unit : trans.findAll("trans-unit")) {
            unit.remove("target");
            unit.remove("alt");
            AXml sourceXml = unit.find("source");
            String source = sourceXml != null ? (memory ? allText(sourceXml) : sourceXml.getTextValue()) : "";
            int found = 0;
            for (Map.Entry<String, List<AXml>> set : sets.entrySet()) {
                AXml src = inLanguage(set.getValue(), from);
                AXml dst = inLanguage(set.getValue(), to);
                if (src == null || dst == null || found >= limit) {
                    continue;
                }
                String srcText = text(src);
                float rel = relevance(source, srcText);
                if (rel == 1f && unit.find("target") == null) {
                    if (!memory) {
                        sourceXml.setAttr("id", set.getKey());
                    }
                    answer(unit.appendNewChild("target"), dst, memory);
                    found++;
                } else if (memory ? rel >= Math.max(matchLimit, 0.01f) && rel < 1f
                        : !srcText.isEmpty() && (contains(source, srcText) || contains(srcText, source))) {
                    AXml alt = unit.appendNewChild("alt");
                    alt.setAttr("relevance", memory ? rel : Math.max(rel, 0.01f));
                    answer(alt.appendNewChild("source"), src, memory).setAttr("id", set.getKey());
                    answer(alt.appendNewChild("target"), dst, memory);
                    found++;
                }
            }
        }
    }

    /** Fills a source or target element with a term's text or the content of a segment's xml. */
    private static AXml answer(AXml element, AXml entry, boolean memory) throws IOException, SAXException {
        if (!memory) {
            return element.setTextValue(entry.get("@term", ""));
        }
        AXml segment = CXmlUtil.parse(entry.get("@segment", "<seg/>"));
        for (AXml child = segment.getFirstChild(); child != null; child = child.getNextSibling()) {
            element.appendChild(child.cloneMutableDeep());
        }
        return element;
    }

    /**
     * translation.tm-update: each trans-unit's target (xml) becomes the trans@target-language
     * segment of the set whose trans@source-language segment has the source's text, of a new set
     * holding both if none has.
     */
    static void updateMemory(Store store, AXml trans) throws IOException, RMIServerException {
        if (trans == null) {
            throw new RMIServerException("invalidParameter", "No trans element given.");
        }
        String from = language(store, trans.get("@source-language"));
        String to = language(store, trans.get("@target-language"));
        synchronized (TranslationTemplates.class) {
            AXml memory = readMemory(store);
            for (AXml unit : trans.findAll("trans-unit")) {
                AXml source = unit.find("source");
                AXml target = unit.find("target");
                if (source == null || target == null) {
                    continue;
                }
                String id = null;
                for (Map.Entry<String, List<AXml>> set : sets(memory, "translation").entrySet()) {
                    AXml src = inLanguage(set.getValue(), from);
                    if (src != null && relevance(text(src), allText(source)) == 1f) {
                        id = set.getKey();
                        break;
                    }
                }
                if (id == null) {
                    id = nextId(memory, "translation");
                    store(memory, "translation", id, from, source.toString());
                }
                store(memory, "translation", id, to, target.toString());
            }
            writeMemory(store, memory);
        }
    }

    private static String nextId(AXml memory, String kind) {
        int max = 499;
        for (AXml entry : memory.findAll(kind)) {
            max = Math.max(max, entry.getInt("@" + idAttr(kind), 0));
        }
        return String.valueOf(max + 1);
    }

    /** Sets the entry of a set in a language, adding it if there is none. */
    private static AXml store(AXml memory, String kind, String id, String language, String value) {
        AXml entry = null;
        for (AXml e : memory.findAll(kind)) {
            if (id.equals(e.get("@" + idAttr(kind))) && language.equals(e.get("@locale"))) {
                entry = e;
            }
        }
        if (entry == null) {
            entry = memory.appendNewChild(kind);
            entry.setAttr(idAttr(kind), id);
            entry.setAttr("locale", language);
        }
        entry.setAttr("translation".equals(kind) ? "segment" : "term", value);
        return entry;
    }

    /**
     * translation.query: the sets of query@target whose entry in query@language is at least
     * query@match-limit alike the query's text (all of them for no text), at most query@limit, as
     * results.result (@id, @relevance, the entry's text or segment content).
     */
    static void query(Store store, AXml cmdXml) throws IOException, SAXException, RMIServerException {
        AXml query = cmdXml.find("query");
        if (query == null) {
            throw new RMIServerException("invalidParameter", "No query element given.");
        }
        String kind = kindOf(query.get("@target"));
        String language = language(store, query.get("@language"));
        String text = query.getTextValue().trim();
        float matchLimit = query.getFloat("@match-limit", 0.5f);
        int limit = query.getInt("@limit", 50);
        cmdXml.remove("results");
        AXml results = cmdXml.appendNewChild("results");
        for (Map.Entry<String, List<AXml>> set : sets(readMemory(store), kind).entrySet()) {
            AXml entry = inLanguage(set.getValue(), language);
            if (entry == null || results.count("result") >= limit) {
                continue;
            }
            float rel = text.isEmpty() ? 0f : Math.max(relevance(text, text(entry)), contains(text(entry), text) ? 0.5f : 0f);
            if (rel < matchLimit || (!text.isEmpty() && rel == 0f)) {
                continue;
            }
            AXml result = results.appendNewChild("result");
            result.setAttr("id", set.getKey());
            result.setAttr("relevance", Math.round(rel * 100) + "%");
            result.setAttr("domain", entry.get("@domain", "root."));
            result.setAttr("domain2", entry.get("@domain2", "root."));
            answer(result, entry, kind.equals("translation"));
        }
    }

    /**
     * translation.get-translation: the entries of set translation@id of translation@target in
     * language translation@locale (operator "=") or in the other languages ("!="), added to the
     * request element.
     */
    static void getEntries(Store store, AXml request) throws IOException, RMIServerException {
        if (request == null || request.get("@id") == null) {
            throw new RMIServerException("invalidParameter", "No translation@id given.");
        }
        String kind = kindOf(request.get("@target"));
        String language = language(store, request.get("@locale"));
        boolean other = "!=".equals(request.get("@operator")) || "<>".equals(request.get("@operator"));
        for (AXml entry : sets(readMemory(store), kind).getOrDefault(request.get("@id"), new ArrayList<>())) {
            if (entry.get("@locale", "").equals(language) != other) {
                request.appendChild(entry.cloneMutableDeep());
            }
        }
    }

    /**
     * translation.delete-translation: each data element's entry (segment_id or term_id, locale)
     * is deleted, with data@delete-set the whole set.
     */
    static void deleteEntries(Store store, List<AXml> data) throws IOException {
        synchronized (TranslationTemplates.class) {
            AXml memory = readMemory(store);
            for (AXml d : data) {
                String kind = kindOf(d.get("@target"));
                AXml key = d.find(kind);
                if (key == null) {
                    continue;
                }
                String id = key.get("@" + idAttr(kind));
                String language = language(store, key.get("@locale"));
                for (AXml entry : new ArrayList<>(memory.findAll(kind))) {
                    if (entry.get("@" + idAttr(kind), "").equals(id)
                            && (d.getBoolean("@delete-set", false) || entry.get("@locale", "").equals(language))) {
                        entry.remove();
                    }
                }
            }
            writeMemory(store, memory);
        }
    }

    /** The attributes an entry keeps when stored. */
    private static final Set<String> ENTRY_ATTRS = new HashSet<>(Arrays.asList("segment_id", "term_id", "locale", "segment",
        "term", "domain", "domain2", "modified_by", "modified_date"));

    /**
     * translation.update-translation: each translation or dictionary element of data replaces the
     * entry of its set (segment_id or term_id) and language (locale) or is added; without an id
     * it starts a new set. Each is stamped with the session's user and the time it is stored.
     */
    static void updateEntries(Store store, AXml data, String userId) throws IOException, RMIServerException {
        if (data == null) {
            throw new RMIServerException("invalidParameter", "No data element given.");
        }
        synchronized (TranslationTemplates.class) {
            AXml memory = readMemory(store);
            for (AXml entry = data.getFirstChildElement(); entry != null; entry = entry.getNextSiblingElement()) {
                String kind = entry.getNodeName();
                if (!kind.equals("translation") && !kind.equals("dictionary")) {
                    continue;
                }
                String value = entry.get("translation".equals(kind) ? "@segment" : "@term", "").trim();
                if (text(entry).trim().isEmpty() || entry.get("@locale") == null) {
                    throw new RMIServerException("invalidParameter", "The entry has no text or no language.");
                }
                if (kind.equals("translation")) {
                    value = segmentXml(value);
                }
                String id = entry.get("@" + idAttr(kind), "");
                if (id.isEmpty()) {
                    id = nextId(memory, kind);
                }
                AXml stored = store(memory, kind, id, language(store, entry.get("@locale")), value);
                for (String attr : ENTRY_ATTRS) {
                    String v = entry.get("@" + attr);
                    if (v != null && stored.get("@" + attr) == null) {
                        stored.setAttr(attr, v);
                    }
                }
                stored.setAttr("modified_by", userId);
                stored.setAttr("modified_date", new SimpleDateFormat(GeneralTemplates.TIMESTAMP_FORMAT).format(new Date()));
            }
            writeMemory(store, memory);
        }
    }

    /** The segment as xml: as given if it is, else as the text of a seg element. */
    private static String segmentXml(String segment) {
        try {
            CXmlUtil.parse(segment);
            return segment;
        } catch (SAXException | IOException ex) {
            return AXml.createElement("seg").setTextValue(segment).toString();
        }
    }

    /** dictionary.dictionary-email: keeps the suggested term (param@dictionary-term) as a suggestion in the memory. */
    static void suggestTerm(Store store, AXml param, String login) throws IOException, RMIServerException {
        String term = param != null ? param.get("@dictionary-term", "").trim() : "";
        if (term.isEmpty()) {
            throw new RMIServerException("invalidParameter", "No term to suggest.");
        }
        synchronized (TranslationTemplates.class) {
            AXml memory = readMemory(store);
            AXml suggestion = memory.appendNewChild("suggestion");
            suggestion.setAttr("term", term);
            suggestion.setAttr("annotation", param.get("@annotation", ""));
            suggestion.setAttr("by", login);
            writeMemory(store, memory);
        }
    }

    // ------------------------------------------------------------ spell checking

    /**
     * The words known in a language: the store's spelling/&lt;spellcheck_locale&gt;.txt (one a line)
     * and the words of the memory's segments and terms of that language. Null if the language has
     * no spellcheck_locale.
     */
    private static Map<String, String> knownWords(Store store, String language) throws IOException {
        Path file = spellingFile(store, language);
        if (file == null) {
            return null;
        }
        List<String> texts = new ArrayList<>(Files.exists(file) ? Files.readAllLines(file) : List.of());
        for (AXml entry = readMemory(store).getFirstChildElement(); entry != null; entry = entry.getNextSiblingElement()) {
            if (language.equals(language(store, entry.get("@locale")))) {
                texts.add(text(entry));
            }
        }
        // each word in lower case, to the form it was first written in
        Map<String, String> known = new LinkedHashMap<>();
        for (String text : texts) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\p{L}+").matcher(text);
            while (m.find()) {
                known.putIfAbsent(m.group().toLowerCase(Locale.ROOT), m.group());
            }
        }
        return known;
    }

    private static Path spellingFile(Store store, String language) throws IOException {
        AXml tables = store.readXml("tables.xml");
        for (AXml def : tables != null ? tables.findAll("data.language_defs.language_def") : new ArrayList<AXml>()) {
            if (def.get("@id", "").equals(language) && !def.get("@spellcheck_locale", "").isEmpty()) {
                return store.resolve("spelling", def.get("@spellcheck_locale") + ".txt");
            }
        }
        return null;
    }

    /**
     * spell_checker.check-spelling and .get-spelling-suggestions: data@value checked in
     * data@asset-language; each unknown word as data.result.word (@value, @offset in the text)
     * with up to five known words at most two edits away as its suggestions.
     */
    static void checkSpelling(Store store, AXml data) throws IOException, RMIServerException {
        if (data == null) {
            throw new RMIServerException("invalidParameter", "No data element given.");
        }
        String language = language(store, data.get("@asset-language"));
        Map<String, String> known = knownWords(store, language);
        if (known == null) {
            throw new RMIServerException("spell-checking-no-locale", "No spell checking locale for language " + language + ".");
        }
        AXml result = data.create("result");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\p{L}+").matcher(data.get("@value", ""));
        while (m.find()) {
            String word = m.group().toLowerCase(Locale.ROOT);
            if (known.containsKey(word)) {
                continue;
            }
            AXml wordXml = result.create("word<*>").setAttr("value", m.group()).setAttr("offset", m.start());
            known.keySet().stream().filter(k -> edits(k, word) <= 2)
                    .sorted((x, y) -> edits(x, word) != edits(y, word) ? edits(x, word) - edits(y, word) : x.compareTo(y))
                    .limit(5).forEach(k -> wordXml.create("suggestion<*>").setAttr("value", known.get(k)));
        }
    }

    /** spell_checker.learn-spelling: adds the words of data@value to the language's word list. */
    static void learnSpelling(Store store, AXml data) throws IOException, RMIServerException {
        String language = language(store, data != null ? data.get("@asset-language") : null);
        Path file = spellingFile(store, language);
        if (file == null) {
            throw new RMIServerException("spell-checking-no-locale", "No spell checking locale for language " + language + ".");
        }
        Files.createDirectories(file.getParent());
        Files.write(file, (String.join("\n", words(data.get("@value", ""))) + "\n").getBytes("UTF-8"),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    /** The edit distance of two words. */
    private static int edits(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int diag = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int up = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diag + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diag = up;
            }
        }
        return row[b.length()];
    }
}
