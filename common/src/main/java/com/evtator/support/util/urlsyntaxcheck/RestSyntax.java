package com.evtator.support.util.urlsyntaxcheck;

import static com.evtator.support.util.urlsyntaxcheck.UrlSyntaxNode.HttpRequestType.GET;

/**
 * The REST syntax of the server's services:
 * <pre>
 * /service/assets/asset/id/{id}[/version/{v}]/...   an asset (XML)
 *     storage/{key}/file[/{name}]                   a storage item's content
 *     transform;key=..;format=..[/{param}/{value}]* a transformation's result
 * /service/assets/asset/key/{key}/...               an asset by key
 * /service/assets/short/{code}                      an asset by short URL
 * /service/resources/{kind}/...                     resources (icons, schemas, catalogs)
 * /service/filesystem/{fs}/{path}...                files of a server volume
 * </pre>
 */
public class RestSyntax {

    /**
     * A Java type as result means any content, as UrlSyntaxNode describes.
     */
    private static final String CONTENT = "java.io.InputStream";
    /**
     * The tree is built once here and shared by every validator call.
     */
    private static final RestSyntax INSTANCE = new RestSyntax();

    private final UrlSyntaxNode root;

    private RestSyntax() {
        // The root's pattern is never tried; matching starts with its children.
        root = new UrlSyntaxNode("");
        UrlSyntaxNode assets = new UrlSyntaxNode("assets");
        UrlSyntaxNode asset = new UrlSyntaxNode("asset");
        // An id is digits only; a key is any one segment. "id" and "key" are literals, so the
        // order of these two children does not matter.
        asset.add(new UrlSyntaxNode("id").add(assetNode("\\d+")));
        asset.add(new UrlSyntaxNode("key").add(assetNode("[^/]+")));
        assets.add(asset);
        assets.add(new UrlSyntaxNode("short").add(new UrlSyntaxNode("[^/]+").produce(GET, CONTENT)));

        UrlSyntaxNode resources = new UrlSyntaxNode("resources");
        // add returns this node, so the produce applies to the {kind} node itself
        // ("/service/resources/icons" gives XML); the deeper segments give content.
        resources.add(new UrlSyntaxNode("[^/]+").add(anyPath(6)).produce(GET, "application/xml"));

        UrlSyntaxNode filesystem = new UrlSyntaxNode("filesystem");
        // The {fs} segment alone produces nothing; only 1 to 12 segments below it do, and a 13th
        // fails to match.
        filesystem.add(new UrlSyntaxNode("[^/]+").add(anyPath(12)));

        root.add(new UrlSyntaxNode("service").add(assets).add(resources).add(filesystem));
    }

    public static RestSyntax getInstance() {
        return INSTANCE;
    }

    public UrlSyntaxNode getRootNode() {
        return root;
    }

    /** An asset ({id} or {key}) with its versions, storage items and transformations. */
    private static UrlSyntaxNode assetNode(String pattern) {
        // Asset and version get the same storage and transform children, but only the asset gets
        // "version", so versions do not nest.
        UrlSyntaxNode asset = new UrlSyntaxNode(pattern).produce(GET, "application/xml");
        UrlSyntaxNode version = new UrlSyntaxNode("\\d+").produce(GET, "application/xml");
        addAssetParts(asset);
        addAssetParts(version);
        asset.add(new UrlSyntaxNode("version").add(version));
        return asset;
    }

    private static void addAssetParts(UrlSyntaxNode asset) {
        // ".+" takes one segment only, since the validator splits the path at '/' first.
        UrlSyntaxNode file = new UrlSyntaxNode("file").produce(GET, CONTENT).add(new UrlSyntaxNode(".+").produce(GET, CONTENT));
        asset.add(new UrlSyntaxNode("storage").add(new UrlSyntaxNode("[^/]+").add(file)));
        // The matrix parameters (";key=..;format=..") stay inside this one segment; up to 8
        // key/value pairs may follow.
        asset.add(new UrlSyntaxNode("transform(;.*)?").produce(GET, CONTENT).add(keyValues(8)));
    }

    /** Key/value path parameters, up to <code>depth</code> pairs; a file name may end them. */
    private static UrlSyntaxNode keyValues(int depth) {
        // Built from the innermost pair out: keyValues(2) is key, value, key, value, and the last
        // value has no children.
        UrlSyntaxNode value = new UrlSyntaxNode("[^/]+").produce(GET, CONTENT);
        if (depth > 1) {
            value.add(keyValues(depth - 1));
        }
        // The lookahead with a whole-segment match rejects exactly "file" as a key; "files" or
        // "xfile" still match.
        return new UrlSyntaxNode("(?!file$)[^/]+").add(value);
    }

    /** Path segments down to the given depth; each one may be a folder or a file. */
    private static UrlSyntaxNode anyPath(int depth) {
        // A chain of depth nodes, each a producer: anyPath(6) matches 1 to 6 segments and fails on
        // a 7th.
        UrlSyntaxNode node = new UrlSyntaxNode("[^/]+").produce(GET, CONTENT);
        if (depth > 1) {
            node.add(anyPath(depth - 1));
        }
        return node;
    }
}
