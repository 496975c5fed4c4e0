package net.quanobex.plugins;

/**
 * This class is accessed by the plugin to expose
 * capabilities and request privileges.
 *
 *
 * Note: do not create subclasses that declare
 * public fields, or the namespace in the plugin
 * environment will be polluted in an undefined manner.
 */

public class BasePluginObject
        extends PluginProperties
        implements SandboxAccessor, Cloneable
{
    public int version = 0;

    /**
     * Shallow copy from Object.clone. Subclasses with mutable fields must copy them themselves, as
     * PluginObject does for features.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }


}
