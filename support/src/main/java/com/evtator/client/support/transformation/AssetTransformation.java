package com.evtator.client.support.transformation;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.layout.commands.LayoutCommand;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.ShortUrl;
import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.util.List;

/**
 * Representation of an asset transformation.
 */
public interface AssetTransformation {

    /**
     * Controls whether and how a transformation is configured and run.
     */
    public enum Mode {
        /**
         * Don't do conversion.
         */
        NO_CONVERSION,

        /**
         * Display dialog for configuration etc.
         */
        SHOW_CONFIG_DIALOG,

        /**
         * Runs without user configuration, but may still show dialogs when needed.
         */
        AUTOMATIC_ALLOW_DIALOGS,
        /**
         * Runs without user configuration and must not show any dialog.
         */
        AUTOMATIC_NO_DIALOGS,
    }

    /**
     * Identifies the resource asset that performs the transformation.
     */
    String getKey();

    String getFormat();

    String getMimetype();

    boolean isMetaDataUsed();

    String getDisplayName();

    /**
     * Thrown by configure when the transformation cannot be set up for the given input.
     */
    public class ConfigurationFailedException extends Exception {
        public ConfigurationFailedException(String message) {
            super(message);
        }
    }

    /**
     * Execute configuration of the asset transformation.
     *
     * @param action
     * @param input
     * @throws ConfigurationFailedException if configuration failed (e.g. missing input parameter, etc.)
     * @throws UserCancelledException if user cancelled the configuration dialog if object must be configured
     * @throws IOException
     */
    void configure(Action action, TransformationInput input)
            throws ConfigurationFailedException, UserCancelledException, IOException;

    /**
     * Execute the transformation.
     *
     * @param action
     * @param input
     * @return result of transformation, may be <code>null</code>
     * @throws Exception
     * @throws UserCancelledException if user cancelled the configuration
     */
    TransformationOutput convert(Action action, TransformationInput input)
            throws Exception, UserCancelledException;

    /**
     * Returns the URL that calls this asset transformation.
     *
     * @param input the current input
     * @param includeAssetName if <code>true</code>, asset name and extension are included as last part of URL (nice for a save dialog)
     * @return short URL for this transformation, or <code>null</code> if it could not be created
     */
    ShortUrl toURL(TransformationInput input, boolean includeAssetName);

    /**
     * Internal use, check if element rel contains settings for this transformation.
     */
    boolean isEqualTo(AssetElementRel<?> elementRel);

    /**
     * Internal use, compare two transformations.
     *
     * <B>Important:</b> both transformations must belong to the same input.
     */
    boolean isEqualTo(AssetTransformation other);

    /**
     * Internal use, set url, mime type etc. into element rel.
     */
    void storeSettingsIntoElementRel(ChildAssetElementRel elementRel);

    /**
     * Returns the current transformation settings as XML.
     */
    AXml toXml();

    /**
     * Returns true if this is a transformation that is only used be layout groups
     */
    boolean isForLayoutGroup();

    /**
     * Tells whether the result may be accessed through the virtual file system.
     */
    boolean canUseVFS();

    /**
     * Create commands of a {@link #isForLayoutGroup() layout group transformation}.
     *
     * @param action context action
     * @param input the current input
     * @return commands of a layout group transformation, or <code>null</code> if this is a normal asset transformation
     * @throws Exception
     */
    List<LayoutCommand> createCommands(Action action, TransformationInput input)
            throws Exception;

}
