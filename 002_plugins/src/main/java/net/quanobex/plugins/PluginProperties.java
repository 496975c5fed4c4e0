package net.quanobex.plugins;

/**
 * This class incapsulates properties this plugin has,
 * e.g. its API version.
 *
 */

public class PluginProperties extends SandboxAccessorImpl {
    // note: make sure this is consistent with Sandbox_R1 requirements
    public int apiVersion = API.VERSION;
    /**
     * Sniffing sets type to "" when missing. name may stay null until PluginLocator fills in the
     * file name.
     */
    public String type, name;
    public Object  properties;

    /**
     * Package-private, so instances are created only within this package.
     */
    PluginProperties() {}

    @Override
    public String toString() {
        return String.format("PluginProperties{ name=%s, type=%s, apiVersion=%d }",
                this.name, this.type, this.apiVersion);
    }
}
