package net.quanobex.plugins;

import java.net.URI;

/**
 * Properties of the plugin a sandbox holds.
 */
public interface SandboxProperties {

    /**
     * The name the plugin declares, as sniffed from its script.
     */
    String getPluginName();

    /**
     * The location the plugin script was loaded from, or null.
     */
    URI loadedFrom();
}
