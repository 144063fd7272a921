/*
 * Holds, in public final fields, the settings for installing client plug-ins: which plug-ins to
 * install, which to disable, and the relative directories involved. Each plug-in to install is a
 * PluginAlternatives, a non-empty set of interchangeable names whose first entry is the primary
 * name. The object only carries values, and toString renders every field.
 */
package com.evtator.client.javaclient.layout.indesign;

import java.util.Arrays;
import java.util.List;

/**
 * Information about Client Plug-ins to install.
 */
public final class PluginInstallInfo {
    public final List<PluginAlternatives> evtatorPlugins;
    public final boolean isSubDirAllowed;
    public final List<String> disablePlugins;
    public final String pluginsDirRelPath;
    public final String evtatorPluginDirRelPath;
    public final String pluginsDisabledDirRelPath;

    //------------------------------------------------------------

    /**
     * Plug-in names which all can be used as replacement for each other for one plug-in.
     */
    public static final class PluginAlternatives {
        /** alternative names; the first one is the primary name */
        public final String[] pluginNames;

        //------------------------------------------------------------

        public PluginAlternatives(String... names) {
            // A null or empty array is rejected so that getName() can always read index 0.
            if (names == null || names.length == 0) {
                throw new IllegalArgumentException("no plugin names given");
            }
            // The varargs array is kept without copying, so changes made by a caller who passed an
            // explicit array show up here.
            pluginNames = names;
        }

        public String getName() {
            return pluginNames[0];
        }

        //------------------------------------------------------------

        @Override
        public String toString() {
            // Arrays.toString prints the names in brackets; for example, PluginAlternatives("a",
            // "b") gives "[a, b]".
            return Arrays.toString(pluginNames);
        }
    }

    //------------------------------------------------------------

    public PluginInstallInfo(List<PluginAlternatives> evtatorPlugins, boolean isSubDirAllowed,
            List<String> disablePlugins, String pluginsDirRelPath,
            String evtatorPluginDirRelPath, String pluginsDisabledDirRelPath) {
        // No argument is null-checked and lists are stored as passed, so a caller's later changes
        // to them are visible here, and nulls print as "null" in toString.
        this.evtatorPlugins = evtatorPlugins;
        this.isSubDirAllowed = isSubDirAllowed;
        this.disablePlugins = disablePlugins;
        this.pluginsDirRelPath = pluginsDirRelPath;
        this.evtatorPluginDirRelPath = evtatorPluginDirRelPath;
        this.pluginsDisabledDirRelPath = pluginsDisabledDirRelPath;
    }

    //------------------------------------------------------------

    @Override
    public String toString() {
        return "evtatorPlugins=" + this.evtatorPlugins
                + ", isSubDirAllowed=" + this.isSubDirAllowed
                + ", disablePlugins=" + this.disablePlugins
                + ", pluginsDirRelPath=" + this.pluginsDirRelPath
                + ", evtatorPluginDirRelPath=" + this.evtatorPluginDirRelPath
                + ", pluginsDisabledDirRelPath=" + this.pluginsDisabledDirRelPath;
    }
}
