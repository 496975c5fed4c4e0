package net.quanobex.plugins;

/**
 * This class provides version information for this
 * Plugin API. The plugin API and implementation
 * themselves follow versioning guidelines, whereas
 * the plugin system conforms to the provided API.
 *
 */

public final class API {


    /**
     * The API version is used as follows:
     *        major.minor.patch
     *
     * A major version will result in reduced re-usability of
     * existing plugins.
     *
     * Minor versions guarantee existing plugins will still work,
     * but might grant access to expanded features.
     *
     * Patch-level revisions might fix bugs.
     */
    public static final int VERSION = 1,
                            REVISION = 1,
                            AGE = 0;

    /**
     * Simpler/lower minor revisions will be supported by
     * this implementation of the Plugin API.
     */
    public static final int MIN_SUPPORTED_VERSION = 1;



}
