package net.quanobex.plugins;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is accessed by the plugin to expose
 * capabilities and request privileges.
 *
 *
 * Note: do not create subclasses that declare
 * public fields, or the namespace in the plugin
 * environment will be polluted in an undefined manner.
 */

public class PluginObject
        extends BasePluginObject {
    
    /**
     * This can be used to advertise supported
     * features, e.g. to restrict the usage of 
     * certain APIs
     */
    public Set<String> features = new HashSet<String>();
    
    
    
    /**
     * Returns the ID of the current execution, as reported
     * by the sandbox.
     */
    public int execution() {
        // getSandbox may be null before a sandbox exists, and then this call fails.
        return this.getSandbox().getExecution();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {

        PluginObject clone =  (PluginObject)super.clone();
        // Copies features so a clone and its template never share one set. The strings themselves
        // are shared.
        clone.features = new HashSet<String>(this.features);

        return clone;
    }
}
