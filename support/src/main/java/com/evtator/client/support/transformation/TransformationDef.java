/*
 * Wraps a transformation resource asset and answers questions about it from the asset's XML data.
 * The constructor builds optional source and target XPath filters from two attributes of that
 * data. isApplicable then combines a domain-access check with those filters. The format and
 * mimetype lookups read the asset's target-formats.format entries. The static finders scan every
 * ResourceAsset in the session's cached table, keep those whose type starts with the
 * transformation type, and wrap each match in a new TransformationDef.
 */
package com.evtator.client.support.transformation;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.util.ExprParseErrorHandlerImpl;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.support.expr.ExprParseErrorHandler;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.DataObject;
import com.evtator.support.util.LogErrorHandler;
import com.evtator.support.util.XPathXmlFilter;
import com.evtator.support.xml.AXml;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

public class TransformationDef {

    /**
     * The wrapped asset; key, name, type, usage and all XML lookups delegate to it.
     */
    public final ResourceAsset resourceAsset;
    /**
     * Null means no source filter, and isApplicable then skips that check.
     */
    public final XPathXmlFilter sourceFilterOpt;
    /**
     * Null means no destination filter, and isApplicable then skips that check.
     */
    public final XPathXmlFilter destFilterOpt;

    public TransformationDef(ResourceAsset resourceAsset, ExprParseErrorHandler errorHandler) {
        this.resourceAsset = resourceAsset;
        // Parse errors in the filter expression go to the given handler, which is attached only
        // when a filter was built.
        this.sourceFilterOpt = XPathXmlFilter.fromExpression(getExprStr("source-asset-filter"));
        if (this.sourceFilterOpt != null)
            this.sourceFilterOpt.setErrorHandler(errorHandler);
        this.destFilterOpt = XPathXmlFilter.fromExpression(getExprStr("target-asset-filter"));
        if (this.destFilterOpt != null)
            this.destFilterOpt.setErrorHandler(errorHandler);
    }

    /** Same as {@link ResourceAsset#getKey()}. */
    public String getKey() {
        return resourceAsset.getKey();
    }

    /** Same as {@link ResourceAsset#getDisplayName(String)}. */
    public String getName() {
        // The name is localized with the session's locale, so the order sortByName produces
        // depends on the current session.
        return resourceAsset.getDisplayName(ApplicationSession.getSession().getLocale());
    }

    /** Same as {@link ResourceAsset#getType()}. */
    public String getType() {
        return resourceAsset.getType();
    }

    /** Get an expression attribute of the transformation's XML-data.
     * @param nodeName The name of the attribute.
     * @return Attribute value or <code>null</code> if not present. */
    private String getExprStr(String nodeName) {
        // Without XML data this returns null, and the constructor hands that null to
        // XPathXmlFilter.fromExpression.
        AXml xmldata = resourceAsset.getXmldata();
        if (xmldata == null)
            return null;
        return xmldata.getAttr(nodeName);
    }

    public boolean isApplicable(AssetRef sourceAsset, AssetRef destinationAsset) {
        // A null destination ref passes a null destination, so only the domain and source checks
        // apply; sourceAsset is dereferenced unchecked and must not be null.
        Asset destAsset = destinationAsset != null ? destinationAsset.getAsset() : null;
        return isApplicable(sourceAsset.getAsset(), destAsset);
    }

    public boolean isApplicable(Asset sourceAsset, Asset destinationAsset) {
        // check source domains.
        DomainAccess domainAccess = new DomainAccess(resourceAsset.getDomain(), resourceAsset.getDomain2());
        // The source asset must be accessible from the transformation's two domains; this runs
        // before either filter.
        if (!domainAccess.canAccess(sourceAsset.getDomainAccess(), false))
            return false;
        // check the source filter
        if (sourceFilterOpt != null && !sourceFilterOpt.accepts((DataObject) sourceAsset))
            return false;
        // check the destination filter if destination is set
        if (destFilterOpt != null && destinationAsset != null) {
            // A destination filter can reject only when a destination is given, so a missing
            // destination never makes the transformation inapplicable.
            if (!destFilterOpt.accepts((DataObject) destinationAsset))
                return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Unlike getName, this uses the display name without a session locale.
        return resourceAsset.getDisplayName();
    }

    public String getMimetypeForFormat(String format) {
        AXml xmlData = resourceAsset.getXmldata();
        if (xmlData == null)
            return null;
        // A null format yields the value at the format mimetype path, which is the same value
        // getDefaultMimetype returns.
        if (format == null)
            return xmlData.get("target-formats.format@mimetype");
        // find picks the format element whose key attribute equals the argument; for format "pdf",
        // an entry with key="pdf" yields its mimetype attribute, and no match yields null.
        AXml formatXml = xmlData.find("target-formats.format@key", format);
        return formatXml != null ? formatXml.getAttr("mimetype") : null;
    }

    public String getFormatForMimetype(String mimetype) {
        AXml xmlData = resourceAsset.getXmldata();
        if (xmlData == null)
            return null;
        // A null mimetype yields the same value as getDefaultFormat.
        if (mimetype == null)
            return xmlData.get("target-formats.format@key");
        // This is the reverse of getMimetypeForFormat: the entry is matched by mimetype and its
        // key is returned.
        AXml formatXml = xmlData.find("target-formats.format@mimetype", mimetype);
        return formatXml != null ? formatXml.getAttr("key") : null;
    }

    public String getDefaultFormat() {
        AXml xmlData = resourceAsset.getXmldata();
        if (xmlData == null)
            return null;
        return xmlData.get("target-formats.format@key");
    }

    public String getDefaultMimetype() {
        AXml xmlData = resourceAsset.getXmldata();
        if (xmlData == null)
            return null;
        return xmlData.get("target-formats.format@mimetype");
    }

    public boolean isSupportedFormat(String format) {
        // A format counts as supported only if its entry carries a mimetype attribute.
        return getMimetypeForFormat(format) != null;
    }

    public boolean isSupportedMimetype(String mimetype) {
        return getFormatForMimetype(mimetype) != null;
    }

    public boolean isSupportedMimetype(Iterable<String> mimetypes) {
        // Returns on the first supported entry, and an empty iterable gives false; a null element
        // falls back to the default-format lookup.
        for (String mimetype : mimetypes) {
            if (isSupportedMimetype(mimetype))
                return true;
        }

        return false;
    }

    public boolean isMetaTransformation() {
        // The same usage string makes TransformationFactoryRegistry return the layout-group
        // factory.
        return this.resourceAsset.isForUsage("evtator:indesign-layout-group-transformation");
    }

    public boolean isForUsage(String usage) {
        return this.resourceAsset.isForUsage(usage);
    }

    /**
     * Sort a list of transformation definitions according to their names and current locale.
     * @param result The list of results.
     */
    public static void sortByName(List<TransformationDef> result) {
        Collections.sort(result, new Comparator<TransformationDef>() {
            // Collator.getInstance uses the JVM default locale, while the compared names come from
            // the session locale.
            private Collator collator = Collator.getInstance();

            @Override
            public int compare(TransformationDef t1, TransformationDef t2) {
                return collator.compare(t1.getName(), t2.getName());
            }
        });
    }

    protected static Iterable<ResourceAsset> getAllResourceAssets() {
        // The finders see exactly the records this cached table holds at call time.
        CachedTable<ResourceAsset> table = ApplicationSession.getSession().getCachedTables().getTable(ResourceAsset.class);
        return table.getRecords();
    }

    public static TransformationDef getTransformationDefByKey(String key) {
        // A single logging error handler is shared by every definition built in this call.
        Logger logger = Logger.getLogger(TransformationDef.class.getName());
        ExprParseErrorHandler errorHandler = new ExprParseErrorHandlerImpl(new LogErrorHandler(logger));
        for (ResourceAsset ra : getAllResourceAssets()) {
            // Returns a new wrapper for the first transformation whose key matches, or null; a
            // null key throws here because key.equals is called on it.
            if (ra.getType().startsWith(ResourceAsset.ResourceType.TRANSFORMATION) && key.equals(ra.getKey()))
                return new TransformationDef(ra, errorHandler);
        }
        return null;
    }

    /**
     * Returns all configured asset transformations for the specified usage.
     *
     * @param usage The usage.
     * @return The matching asset transformations.
     */
    public static Iterable<TransformationDef> getTransformationDefsByUsage(String usage) {
        Logger logger = Logger.getLogger(TransformationDef.class.getName());
        ExprParseErrorHandler errorHandler = new ExprParseErrorHandlerImpl(new LogErrorHandler(logger));
        List<TransformationDef> result = new ArrayList<TransformationDef>();
        for (ResourceAsset ra : getAllResourceAssets()) {
            // Each call builds fresh wrappers, so filters are re-parsed every time and nothing is
            // cached.
            if (ra.getType().startsWith(ResourceAsset.ResourceType.TRANSFORMATION) && ra.isForUsage(usage)) {
                result.add(new TransformationDef(ra, errorHandler));
            }
        }
        return result;
    }

    public static Iterable<TransformationDef> getTransformationDefsByMimetypes(Iterable<String> mimetypes) {
        if (!IterableFj.exists(mimetypes)) {
            // Returns an immutable empty set, while a non-empty result is a mutable ArrayList.
            return Collections.emptySet();
        }

        Logger logger = Logger.getLogger(TransformationDef.class.getName());
        ExprParseErrorHandler errorHandler = new ExprParseErrorHandlerImpl(new LogErrorHandler(logger));
        // The list is allocated only on the first match, so a scan with no matches returns the
        // empty set.
        List<TransformationDef> result = null;
        for (ResourceAsset ra : getAllResourceAssets()) {
            if (ra.getType().startsWith(ResourceAsset.ResourceType.TRANSFORMATION)) {
                // A resource that supports several of the given mimetypes is added only once.
                for (String mimetype : mimetypes) {
                    // This check uses ResourceAsset's own isSupportedMimetype, not the one in this
                    // class.
                    if (ra.isSupportedMimetype(mimetype)) {
                        TransformationDef transformDef = new TransformationDef(ra, errorHandler);
                        if (result == null) {
                            result = new ArrayList<TransformationDef>();
                        }
                        result.add(transformDef);
                        // The break keeps a resource to one entry; with mimetypes [a, b] that are
                        // both supported, the resource is added once, on a.
                        break;
                    }
                }
            }
        }
        if (result == null) {
            return Collections.emptySet();
        }
        return result;
    }

    /**
     * Returns all asset transformations that support the specified output format.
     *
     * @param format The format.
     * @return The matching asset transformations.
     */
    public static Iterable<TransformationDef> getTransformationDefsByFormat(String format) {
        Logger logger = Logger.getLogger(TransformationDef.class.getName());
        ExprParseErrorHandler errorHandler = new ExprParseErrorHandlerImpl(new LogErrorHandler(logger));
        List<TransformationDef> result = null;
        for (ResourceAsset ra : getAllResourceAssets()) {
            // Only the given format is checked here, not the default format.
            if (ra.getType().startsWith(ResourceAsset.ResourceType.TRANSFORMATION) && ra.isSupportedFormat(format)) {
                TransformationDef transformDef = new TransformationDef(ra, errorHandler);
                if (result == null) {
                    result = new ArrayList<TransformationDef>();
                }
                result.add(transformDef);
            }
        }
        if (result == null) {
            return Collections.emptySet();
        }
        return result;
    }
}
