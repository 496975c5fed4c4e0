package net.quanobex.plugins;

import java.lang.reflect.Method;
import java.util.Map;

import javax.script.ScriptEngine;

/**
 * A sandbox is the environment that incapsulates
 * the execution, security requirements and also
 * properties the plugin has.
 *
 *
 */

public interface Sandbox
        extends
        SandboxProperties,
        Sandbox_R1,
        RuntimeHooks
{


    // Execution

    void execute() throws PluginExecutionException;
    /**
     * Returns the object bound as "plugin" in this sandbox. PluginEnvironment gives each sandbox
     * its own clone of the template.
     */
    BasePluginObject getPluginObject() throws PluginExecutionException;

    /**
     * This field specifies the current engine being
     * executed; e.g. if asked to, what methods does
     * it provides?
     */
    ScriptEngine getCurrentEngine();


    // implementations


    /**
     * Create an implementation of the desired interface,
     * with all its methods bound to corresponding methods
     * in a sandbox object.
     */
    <T> T createDelayedImplementation(Class<T> interfaceToImplement, String objectName)
            throws PluginExecutionException;

    /**
     * Create an implementation of the desired interface,
     * with its methods bound to the given function names.
     */
    <T> T createDelayedImplementation(Class<T> interfaceToImplement, Map<Method, String> functionNames)
        throws PluginExecutionException;
}
