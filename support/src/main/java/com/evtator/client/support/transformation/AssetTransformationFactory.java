package com.evtator.client.support.transformation;

/**
 * Creates transformations either from a key and target format or by parsing a stored
 * transformation URL.
 */
public interface AssetTransformationFactory {

    /**
     * Creates a new asset transformation.
     *
     * @param key transformation key
     * @param format target format
     * @throws IllegalArgumentException if key or format is not valid.
     */
    AssetTransformation createTransformation(String key, String format);

    /**
     * Creates a new asset transformation from given URL.
     * <p>For example, the following URL defines transformation with key <code>adjust</code>, format <code>pdf</code>
     * and mimetype <code>application/pdf</code>:
     * <p><code>evtator:///service/assets/asset/id/555;convert.image(rim=36,12,24,24;wiz=power)/transform;
     * key=adjust;format=pdf;mimetype=application/pdf</code>
     *
     * @param url
     * @return the new transformation
     */
    AssetTransformation createTransformationFromUrl(String url);
}
