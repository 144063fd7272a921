/*
 * Registry of the corpus tables: each add call ties an element name to a data object class, a
 * constructor, an optional sequence, a display column and key columns, and files the resulting
 * definition by name and by class. The single instance SCHEMA_DEF is built eagerly, so all tables
 * exist before any lookup; CorpusDataObject resolves an object's table through both lookups, first
 * by its element name and then by its class. mapRecursive and mapChildren walk an XML tree and
 * create a data object for each element whose name has a table, which CorpusDataObject uses after
 * deserialising and when adding XML valued columns.
 */
package com.evtator.model.corpus.generated;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementFeature;
import com.evtator.model.corpus.impl.AssetElementRelFeature;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.AssetFormat;
import com.evtator.model.corpus.impl.AssetRelTypedef;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.Color;
import com.evtator.model.corpus.impl.Domain1;
import com.evtator.model.corpus.impl.Domain2;
import com.evtator.model.corpus.impl.ExtApp;
import com.evtator.model.corpus.impl.ExtAppMimetype;
import com.evtator.model.corpus.impl.Feature;
import com.evtator.model.corpus.impl.FeatureCategory;
import com.evtator.model.corpus.impl.FeatureValue;
import com.evtator.model.corpus.impl.FeatureValueRel;
import com.evtator.model.corpus.impl.FeatureValueRelDef;
import com.evtator.model.corpus.impl.HolidayCalendar;
import com.evtator.model.corpus.impl.ImageResolution;
import com.evtator.model.corpus.impl.LanguageDef;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.model.corpus.impl.MimetypeAlt;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.Party;
import com.evtator.model.corpus.impl.PartyRole;
import com.evtator.model.corpus.impl.Partyrel;
import com.evtator.model.corpus.impl.PermissionKey;
import com.evtator.model.corpus.impl.PermissionSet;
import com.evtator.model.corpus.impl.PrintRegion;
import com.evtator.model.corpus.impl.QAsset;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.model.corpus.impl.Role;
import com.evtator.model.corpus.impl.RolePermission;
import com.evtator.model.corpus.impl.ScheduleStep;
import com.evtator.model.corpus.impl.ScheduleStepRel;
import com.evtator.model.corpus.impl.ScheduleStepTypedef;
import com.evtator.model.corpus.impl.ScheduleWfMap;
import com.evtator.model.corpus.impl.Sheet;
import com.evtator.model.corpus.impl.ShortUrl;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.model.corpus.impl.StorageKeydef;
import com.evtator.model.corpus.impl.TranslationAbbreviation;
import com.evtator.model.corpus.impl.Unit;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.model.corpus.impl.Workflow;
import com.evtator.model.corpus.impl.WorkflowState;
import com.evtator.model.corpus.impl.WorkflowStep;
import com.evtator.support.model.AbstractPersistenceManager;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectXmlAttr;
import com.evtator.support.model.QTable;
import com.evtator.support.model.SchemaDefinition;
import com.evtator.support.xml.AXml;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * The tables of the corpus data model: element name, data object class, key and display columns.
 */
public final class QSchemaDef implements SchemaDefinition {

    /**
     * Eager static instance: the constructor fills both maps before the field is published, and
     * add is private and called only from the constructor, so the maps are not written after class
     * initialisation.
     */
    public static final QSchemaDef SCHEMA_DEF = new QSchemaDef();

    /**
     * getLocales hands out copies of this array, English first, matching getDefaultLocale.
     */
    private static final Locale[] LOCALES = { Locale.ENGLISH, Locale.GERMAN };

    /**
     * Element name to definition; a second add with the same name would replace the first.
     */
    private final Map<String, TableDefinition> tables = new HashMap<String, TableDefinition>();
    /**
     * Class to definition, keeping the first add for a class, since several element names share
     * XmlAttrColumn.
     */
    private final Map<Class<?>, TableDefinition> tablesByClass = new HashMap<Class<?>, TableDefinition>();

    /**
     * The registration order decides which definition tablesByClass keeps for a class registered
     * more than once.
     */
    private QSchemaDef() {
        // Arguments: element name, data object class, constructor from an element, sequence name
        // or null, the noDuplication flag, display column or null, then the key columns, here
        // asset_type alone.
        add("asset_typedef", AssetTypedef.class, AssetTypedef::new, null, false, "name", "asset_type");
        add("asset_rel_typedef", AssetRelTypedef.class, AssetRelTypedef::new, null, false, "name", "key");
        add("domain", Domain1.class, Domain1::new, null, false, "name", "id");
        add("domain2", Domain2.class, Domain2::new, null, false, "name", "id");
        add("ext_app", ExtApp.class, ExtApp::new, null, false, "name", "key");
        // A null display column with two key columns: the record is identified by the ext_app and
        // mimetype pair.
        add("ext_app_mimetype", ExtAppMimetype.class, ExtAppMimetype::new, null, false, null, "ext_app", "mimetype");
        add("feature", Feature.class, Feature::new, null, false, "name", "key");
        add("feature_category", FeatureCategory.class, FeatureCategory::new, null, false, null, "feature", "category");
        add("feature_value_rel", FeatureValueRel.class, FeatureValueRel::new, null, false, null, "parent_feature", "parent_value_key", "child_feature", "child_value_key");
        add("feature_value_rel_def", FeatureValueRelDef.class, FeatureValueRelDef::new, null, false, null, "parent_feature", "child_feature");
        add("holiday_calendar", HolidayCalendar.class, HolidayCalendar::new, null, false, null, "holiday");
        add("image_resolution", ImageResolution.class, ImageResolution::new, null, false, null, "mimetype", "colorspace");
        // Registered with its base class, which is concrete here, so the factory builds
        // IndesignVersionBase objects directly; db_locale below does the same.
        add("indesign_version", IndesignVersionBase.class, IndesignVersionBase::new, null, false, null, "edition");
        add("db_locale", DbLocaleBase.class, DbLocaleBase::new, null, false, null, "locale");
        add("language_def", LanguageDef.class, LanguageDef::new, null, false, "name", "id");
        add("mimetype_alt", MimetypeAlt.class, MimetypeAlt::new, null, false, null, "mimetype", "extension");
        add("mimetype", Mimetype.class, Mimetype::new, null, false, "name", "mimetype");
        // One of the five tables given a sequence name, here party_seq, which is passed on to its
        // TableDefinition.
        add("party", Party.class, Party::new, "party_seq", false, "name", "id");
        add("party_role", PartyRole.class, PartyRole::new, null, false, null, "party_id", "role", "domain", "domain2");
        add("partyrel", Partyrel.class, Partyrel::new, null, false, null, "parent_id", "child_id");
        add("permission_key", PermissionKey.class, PermissionKey::new, null, false, null, "key");
        add("permission_set", PermissionSet.class, PermissionSet::new, null, false, null, "permission_set");
        add("print_region", PrintRegion.class, PrintRegion::new, null, false, "name", "name");
        add("role", Role.class, Role::new, null, false, null, "role");
        add("role_permission", RolePermission.class, RolePermission::new, null, false, null, "role", "permission_set");
        add("schedule_step_typedef", ScheduleStepTypedef.class, ScheduleStepTypedef::new, null, false, "name", "type");
        add("short_url", ShortUrl.class, ShortUrl::new, null, false, null, "shorturl");
        add("storage_keydef", StorageKeydef.class, StorageKeydef::new, null, false, "name", "key");
        add("translation_abbreviation", TranslationAbbreviation.class, TranslationAbbreviation::new, null, false, null, "locale", "text");
        add("unit", Unit.class, Unit::new, null, false, null, "name");
        add("workflow", Workflow.class, Workflow::new, null, false, "name", "id");
        add("workflow_state", WorkflowState.class, WorkflowState::new, null, false, "name", "id");
        add("workflow_step", WorkflowStep.class, WorkflowStep::new, null, false, "name", "wf_id", "wf_step");
        add("color", Color.class, Color::new, null, false, "name", "id");
        add("feature_value", FeatureValue.class, FeatureValue::new, null, false, "name", "feature", "value_key");
        add("user_param", UserParam.class, UserParam::new, "user_param_seq", false, "name", "id");
        add("asset_format", AssetFormat.class, AssetFormat::new, null, false, "name", "name");
        add("sheet", Sheet.class, Sheet::new, null, false, "name", "sorting");
        // Asset's factory is special-cased in newQInstance to return QAsset's shared instance
        // instead of a plain QTable.
        add("asset", Asset.class, Asset::new, "asset_seq", false, "name", "id");
        // Composite key: an asset element is identified by its type together with idx.
        add("asset_element", AssetElement.class, AssetElement::new, null, false, "name", "type", "idx");
        add("storage_item", StorageItem.class, StorageItem::new, "storage_sid_seq", false, "original_name", "sid");
        add("asset_feature", AssetFeature.class, AssetFeature::new, "asset_feature_seq", false, null, "sid");
        add("asset_element_feature", AssetElementFeature.class, AssetElementFeature::new, null, false, null, "sid");
        add("asset_element_rel_feature", AssetElementRelFeature.class, AssetElementRelFeature::new, null, false, null, "sid");
        add("schedule_step", ScheduleStep.class, ScheduleStep::new, null, false, "name", "step");
        add("schedule_step_rel", ScheduleStepRel.class, ScheduleStepRel::new, null, false, null, "prev_step", "next_step");
        add("schedule_wf_map", ScheduleWfMap.class, ScheduleWfMap::new, null, false, null, "step", "wf_id");
        add("child_asset_rel", ChildAssetRel.class, ChildAssetRel::new, null, false, null, "sid");
        add("parent_asset_rel", ParentAssetRel.class, ParentAssetRel::new, null, false, null, "sid");
        add("child_asset_element_rel", ChildAssetElementRel.class, ChildAssetElementRel::new, null, false, null, "sid");
        add("parent_asset_element_rel", ParentAssetElementRel.class, ParentAssetElementRel::new, null, false, null, "sid");
        add("resource_asset", ResourceAsset.class, ResourceAsset::new, null, false, "name", "asset_id");
        // The only registration with noDuplication set to true; being the first XmlAttrColumn
        // entry, it is also the one tablesByClass keeps for that class.
        add("checkedout_info", XmlAttrColumn.class, XmlAttrColumn::new, null, true, null);
        // Later XmlAttrColumn entries go into tables by name only;
        // getTableDefinition(XmlAttrColumn.class) still returns checkedout_info, but for an
        // XmlAttrColumn on an xmldata element, CorpusDataObject's name-first lookup finds xmldata.
        add("xmldata", XmlAttrColumn.class, XmlAttrColumn::new, null, false, null);
        add("actual_notes", XmlAttrColumn.class, XmlAttrColumn::new, null, false, null);
        add("search_xml", XmlAttrColumn.class, XmlAttrColumn::new, null, false, null);
        add("box_xml", XmlAttrColumn.class, XmlAttrColumn::new, null, false, null);
        add("placeholder_group_xml", XmlAttrColumn.class, XmlAttrColumn::new, null, false, null);
        add("params", XmlAttrColumn.class, XmlAttrColumn::new, null, false, null);
        add("match_criteria", XmlAttrColumn.class, XmlAttrColumn::new, null, false, null);
        add("applications", XmlAttrColumn.class, XmlAttrColumn::new, null, false, null);
        add("app_versions", XmlAttrColumn.class, XmlAttrColumn::new, null, false, null);
        // the messages of an asset (message children), read as a whole by its messages window
        add("message", XmlAttrColumn.class, XmlAttrColumn::new, null, false, null);
    }

    /**
     * Builds the factory and definition for one table and files them; called only from the
     * constructor.
     */
    private void add(final String nodeName, final Class<?> dtoClass, final Function<AXml, DataObject<?>> create,
            String sequence, boolean noDuplication, String displayColumn, String... keyColumns) {
        // Each table gets its own factory capturing nodeName, dtoClass and create, so instances
        // are built through the given constructor reference.
        DTOFactory factory = new DTOFactory() {
            // Cached QTable, filled on the first getQInstance call.
            private QTable qTable;

            @Override
            @SuppressWarnings("unchecked")
            public Class<? extends DataObject<?>> getDTOClass() {
                return (Class<? extends DataObject<?>>) dtoClass;
            }

            @Override
            public DataObject<?> newDTOInstance() {
                // A new record starts from a fresh element named after the table, so
                // getBaseElementName and lookup by element name find this definition.
                return create.apply(AXml.createElement(nodeName));
            }

            @Override
            public DataObject<?> newDTOInstance(AXml xml) {
                // Binds the data object to the given element instead of a new one.
                return create.apply(xml);
            }

            @Override
            @SuppressWarnings("unchecked")
            public synchronized <T extends QTable> T getQInstance() {
                if (qTable == null) {
                    qTable = newQInstance();
                }
                return (T) qTable;
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T extends QTable> T newQInstance() {
                // Asset tables use QAsset's singleton; every other table gets a new anonymous
                // QTable per call, which is why getQInstance caches it.
                if (dtoClass == Asset.class) {
                    return (T) QAsset.getInstance();
                }
                // tables.get runs when this method is called, not while add runs, so it finds the
                // definition even though that is stored only after the factory is built.
                return (T) new QTable(tables.get(nodeName)) {
                };
            }
        };
        TableDefinition def = new TableDefinition(nodeName, factory, sequence, noDuplication, displayColumn, keyColumns);
        tables.put(nodeName, def);
        tablesByClass.putIfAbsent(dtoClass, def);
    }

    @Override
    public TableDefinition getTableDefinition(String nodeName) {
        // Exact, case-sensitive name lookup; an unregistered name gives null, which
        // CorpusDataObject and mapChildren treat as having no table.
        return tables.get(nodeName);
    }

    /** The table of the data object class (or of its nearest superclass that has one), or null. */
    public TableDefinition getTableDefinition(Class<?> dtoClass) {
        // Walks up the class chain, so a subclass without its own entry inherits the nearest
        // ancestor's table; e.g. a subclass of Color resolves to color, and Object at the top
        // matches nothing.
        for (Class<?> c = dtoClass; c != null; c = c.getSuperclass()) {
            TableDefinition def = tablesByClass.get(c);
            if (def != null) {
                return def;
            }
        }
        return null;
    }

    /** The locales the multilingual columns are held in. */
    public Locale[] getLocales() {
        // A copy, so callers cannot reorder or replace the shared locales.
        return LOCALES.clone();
    }

    public Locale getDefaultLocale() {
        return Locale.ENGLISH;
    }

    /** Creates the data objects of the element and of the elements below it that have a table. */
    public static DataObject<?> mapRecursive(AXml xml) {
        // The root is passed on whatever its name; only its descendants are filtered by having a
        // table.
        DataObject<?> dto = AbstractPersistenceManager.createDataObjectForNode(SCHEMA_DEF, xml);
        mapChildren(xml);
        return dto;
    }

    static void mapChildren(AXml xml) {
        // An element whose data object is a DataObjectXmlAttr keeps its children unmapped; its
        // subtree is not walked at all.
        if (xml.getDataInterface() instanceof DataObjectXmlAttr) {
            return;
        }
        // A child without a table is skipped with its whole subtree, so a tabled element nested
        // under an untabled one stays unmapped.
        for (AXml child : xml.findAll()) {
            if (SCHEMA_DEF.getTableDefinition(child.getNodeName()) != null) {
                AbstractPersistenceManager.createDataObjectForNode(SCHEMA_DEF, child);
                // Recursion goes as deep as the XML nesting of tabled elements.
                mapChildren(child);
            }
        }
    }
}
