/*
 * Wraps one row of resource_asset and reads the per-resource settings kept in its xmldata XML
 * column: target formats, matched by key or by mimetype, and the usages the resource serves.
 * ResourceAssetFilter selects such records by type prefix, by usage and by a domain match against
 * a source or target asset. It converts the accepted records into the caller's item type and
 * collects them, in input order, into a Result that can be sorted in place. createFilter gives the
 * plain variant whose items are the records themselves.
 */
package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.CorpusDataObject;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A record of the resource_asset table.
 */
public class ResourceAsset extends CorpusDataObject<ResourceAsset> implements DTOMetaInfo.DomainDependent {

    private static final long serialVersionUID = 1L;

    public ResourceAsset() {
        this(AXml.createElement("resource_asset"));
    }

    public ResourceAsset(AXml xml) {
        super(xml);
    }

    /**
     * Builds a bare ResourceAsset holding only asset_id and pairs it with the resource_asset
     * primary key definition from the schema.
     */
    public static DataObjectKey<ResourceAsset> newPk(Long assetId) {
        ResourceAsset dto = new ResourceAsset();
        dto.xml().setAttr("asset_id", assetId);
        return new DataObjectKey<ResourceAsset>(dto, QSchemaDef.SCHEMA_DEF.getTableDefinition("resource_asset").getPrimaryKey());
    }

    /**
     * A new DomainAccess is built from domain and domain2 on each call; the filter compares it
     * with the domains of the source or target asset.
     */
    public DomainAccess getDomainAccess() {
        return new DomainAccess(xml().getAttr("domain"), xml().getAttr("domain2"));
    }

    public String getDisplayName() {
        return getDisplayName(Locale.getDefault());
    }

    /** Type prefixes of resource assets. */
    public static final class ResourceType {
        public static final String TRANSFORMATION = "module.transformation";
        public static final String SCRIPT_INDESIGN = "module.script.indesign";
        public static final String SCRIPT_INCOPY = "module.script.incopy";

        private ResourceType() {
        }
    }

    /**
     * Selects resource assets by type, usage and the domains of a source or target asset, and
     * turns the selected ones into T.
     */
    public abstract static class ResourceAssetFilter<T> {
        /**
         * A null type or usage means that criterion is not checked. Both domain flags start false,
         * so domain matching is off until it is enabled, and a flag set without its asset also
         * checks nothing.
         */
        private String type;
        private String usage;
        private Asset sourceAsset;
        private Asset targetAsset;
        private boolean checkDomainOnSourceAsset;
        private boolean checkDomainOnTargetAsset;

        /**
         * convert maps an accepted record to the item type; toResourceAsset must map an item back
         * so that acceptsT can check it again.
         */
        protected abstract T convert(ResourceAsset ra);

        protected abstract ResourceAsset toResourceAsset(T t);

        /** Whether the resource asset the item was made from is accepted. */
        public boolean acceptsT(T t) {
            return accepts(toResourceAsset(t));
        }

        public ResourceAssetFilter<T> setType(String type) {
            this.type = type;
            return this;
        }

        public ResourceAssetFilter<T> setResourceUsage(String usage) {
            this.usage = usage;
            return this;
        }

        public ResourceAssetFilter<T> setSourceAsset(Asset asset) {
            this.sourceAsset = asset;
            return this;
        }

        public ResourceAssetFilter<T> setTargetAsset(Asset asset) {
            this.targetAsset = asset;
            return this;
        }

        public ResourceAssetFilter<T> setCheckDomainOnSourceAsset(boolean check) {
            this.checkDomainOnSourceAsset = check;
            return this;
        }

        public ResourceAssetFilter<T> setCheckDomainOnTargetAsset(boolean check) {
            this.checkDomainOnTargetAsset = check;
            return this;
        }

        public boolean accepts(ResourceAsset ra) {
            // The type check is a prefix test. With type "module.script", records of type
            // module.script.indesign and module.script.incopy pass, while module.transformation
            // and records with no type fail.
            if (type != null && (ra.getType() == null || !ra.getType().startsWith(type))) {
                return false;
            }
            // The usage check passes only when xmldata lists a usage entry with that key, so a
            // record without xmldata fails.
            if (usage != null && !ra.isForUsage(usage)) {
                return false;
            }
            // Domains are compared only when the flag is set and the asset is present; the target
            // asset follows the same rule on the return line.
            if (checkDomainOnSourceAsset && sourceAsset != null && !ra.getDomainAccess().getMatchDomain(sourceAsset.getDomainAccess(), false)) {
                return false;
            }
            return !checkDomainOnTargetAsset || targetAsset == null || ra.getDomainAccess().getMatchDomain(targetAsset.getDomainAccess(), false);
        }

        /** The accepted resource assets, in the order of the records. */
        public Result<T> filter(Iterable<ResourceAsset> records) {
            // The list is handed to Result as it is, so a later Result.sort reorders this same
            // list.
            List<T> list = new ArrayList<T>();
            for (ResourceAsset ra : records) {
                if (accepts(ra)) {
                    list.add(convert(ra));
                }
            }
            return new Result<T>(list);
        }
    }

    /** The result of a filter. */
    public static final class Result<T> extends IterableFj<T> {
        private final List<T> list;

        Result(List<T> list) {
            super(list);
            this.list = list;
        }

        /**
         * Sorts the held list in place with Collections.sort and returns this result, so the call
         * can be chained after filter.
         */
        public Result<T> sort(Comparator<? super T> comparator) {
            Collections.sort(list, comparator);
            return this;
        }
    }

    public static ResourceAssetFilter<ResourceAsset> createFilter() {
        return new ResourceAssetFilter<ResourceAsset>() {
            @Override
            protected ResourceAsset convert(ResourceAsset ra) {
                return ra;
            }

            @Override
            protected ResourceAsset toResourceAsset(ResourceAsset ra) {
                return ra;
            }
        };
    }

    /** The key of the target format with the mimetype, or null. */
    public String getFormatForMimetype(String mimetype) {
        // Looks in xmldata for a target-formats format entry whose mimetype attribute equals the
        // argument and returns that entry's key; without xmldata the result is null.
        AXml format = getXmldata() == null ? null : getXmldata().find("target-formats.format@mimetype", mimetype);
        return format != null ? format.getAttr("key") : null;
    }

    /** The mimetype of the target format, or null. */
    public String getDestinationFormatMimetype(String format) {
        AXml f = getXmldata() == null ? null : getXmldata().find("target-formats.format@key", format);
        return f != null ? f.getAttr("mimetype") : null;
    }

    /** The mimetype of the first target format, or null. */
    public String getDefaultDestinationFormatMimetype() {
        return getXmldata() == null ? null : getXmldata().get("target-formats.format@mimetype");
    }

    public boolean isSupportedFormat(String format) {
        // True only when a format with that key also has a mimetype attribute; an entry that lacks
        // one counts as unsupported.
        return getDestinationFormatMimetype(format) != null;
    }

    public boolean isSupportedMimetype(String mimetype) {
        // Likewise, true only when the entry found by mimetype carries a key attribute.
        return getFormatForMimetype(mimetype) != null;
    }

    public boolean isForUsage(String usage) {
        return getXmldata() != null && getXmldata().find("usages.usage@key", usage) != null;
    }


    public long getAssetId() {
        return xml().getAttrLong("asset_id");
    }

    public Long getAssetIdO() {
        return longO("asset_id");
    }

    public String getDomain() {
        return xml().getAttr("domain");
    }

    public String getDomain2() {
        return xml().getAttr("domain2");
    }

    public String getKey() {
        return xml().getAttr("key");
    }

    public String getName() {
        return xml().getAttr("name");
    }

    public String getType() {
        return xml().getAttr("type");
    }

    public AXml getXmldata() {
        // Read through xmlColumn from the xmldata column; every format and usage lookup above goes
        // through it and treats null as nothing configured.
        return xmlColumn("xmldata");
    }
}
