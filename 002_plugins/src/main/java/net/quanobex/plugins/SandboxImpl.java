/*
 * Runs one plugin script. Construction stores the namespace container in the shared bindings. Each
 * execute counts up, creates a new rhino engine on those bindings, evaluates the internal
 * initialisation, then the preamble, then the script at location, and at the end drains the end
 * hooks. createDelayedImplementation executes first if nothing has run yet, then returns a
 * java.lang.reflect.Proxy whose calls go into the engine current at that moment.
 */
package net.quanobex.plugins;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.mozilla.javascript.Context;

/**
 * Runs a plugin script in its own rhino engine, with the bindings and the preamble that its
 * PluginEnvironment prepared.
 */
class SandboxImpl implements Sandbox {

    private final URI location;
    private final Bindings bindings;
    private final PluginProperties properties;
    private final String preamble;
    /**
     * Filled by addEndHook and emptied at the end of each execute.
     */
    private final List<Runnable> endHooks = new LinkedList<Runnable>();

    /**
     * null until the first execute, and replaced by a new engine on every execute.
     */
    private ScriptEngine engine = null;
    private int execution = 0;

    SandboxImpl(PluginEnvironment environment, URI location, Bindings bindings,
                PluginProperties properties, String preamble) {
        this.location = location;
        this.bindings = bindings;
        this.properties = properties;
        this.preamble = preamble;

        // the preamble reads this sandbox as $net_quanobex.runtime.sandbox
        bindings.put(Internal.getReservedObjectName(),
                new NamespaceContainer.$Net_Quanobex(environment, this));
    }

    @Override
    public synchronized void execute() throws PluginExecutionException {
        // Counted before any evaluation, so a script and its end hooks see the current number: 1
        // in the first run. A failed run still counts.
        this.execution++;
        this.engine = new ScriptEngineManager().getEngineByName("rhino");
        this.engine.setBindings(this.bindings, ScriptContext.ENGINE_SCOPE);

        try {
            this.engine.eval(Internal.getInternalObjectName() + Internal.getInternalInitialisation());
            // The preamble runs before the script so that exported accessors such as hooks already
            // reach this sandbox when the script calls them.
            this.engine.eval(this.preamble);
            // Without a location only the initialisation and the preamble run.
            if(null != this.location)
                try(PluginReader reader = new PluginReader(this.location)) {
                    this.engine.eval(reader);
                }
        } catch(ScriptException | IOException e) {
            // Syntax and read errors both surface here, and the finally block still runs the end
            // hooks.
            throw new PluginExecutionException("Failed to execute plugin " + this.location, e);
        } finally {
            // hooks run once, at the end of the execution that added them
            while(!this.endHooks.isEmpty())
                this.endHooks.remove(0).run();
        }
    }

    @Override
    public BasePluginObject getPluginObject() throws PluginExecutionException {
        return (BasePluginObject) this.bindings.get("plugin");
    }

    @Override
    public ScriptEngine getCurrentEngine() {
        return this.engine;
    }

    @Override
    public synchronized <T> T createDelayedImplementation(Class<T> interfaceToImplement, String objectName)
            throws PluginExecutionException {
        // Runs the script only if it never ran. Later calls reuse the engine of the latest
        // execution.
        if(0 == this.execution)
            this.execute();

        Object object;
        try {
            // objectName is evaluated as a script expression. An unknown name raises a
            // ScriptException, and one that yields null is rejected just below.
            object = this.engine.eval(objectName);
        } catch(ScriptException e) {
            throw new PluginExecutionException("No object " + objectName + " in plugin " + this.location, e);
        }
        if(null == object)
            throw new PluginExecutionException("No object " + objectName + " in plugin " + this.location);

        return this.implement(interfaceToImplement, object, null);
    }

    @Override
    public synchronized <T> T createDelayedImplementation(Class<T> interfaceToImplement, Map<Method, String> functionNames)
            throws PluginExecutionException {
        if(0 == this.execution)
            this.execute();

        return this.implement(interfaceToImplement, null, functionNames);
    }

    /**
     * Each method calls the function of the same name on object, or, without an object, the
     * top-level function that functionNames gives; the result is converted to the return type.
     */
    private <T> T implement(Class<T> interfaceToImplement, Object object, Map<Method, String> functionNames) {
        // The engine is captured here, so the proxy keeps calling it even after a later execute
        // replaces this.engine.
        Invocable invocable = (Invocable) this.engine;

        return interfaceToImplement.cast(Proxy.newProxyInstance(
                interfaceToImplement.getClassLoader(),
                new Class<?>[] { interfaceToImplement },
                (proxy, method, args) -> {
                    // A proxy receives null args for a method that takes no parameters.
                    Object[] arguments = (null == args) ? new Object[0] : args;
                    Object result = (null == object)
                            ? invocable.invokeFunction(functionNames.get(method), arguments)
                            : invocable.invokeMethod(object, method.getName(), arguments);
                    // Converts the script's value to the declared return type. For example, a JS
                    // number becomes an int for twice, and a JS array becomes a String[] for
                    // words.
                    return Context.jsToJava(result, method.getReturnType());
                }));
    }

    @Override
    public String getPluginName() {
        // A declared name wins. Without one and without a location the result is null.
        if(null != this.properties.name || null == this.location)
            return this.properties.name;

        // an undeclared name is the file name, as PluginLocator indexes it
        String path = this.location.getSchemeSpecificPart();
        // For example, file:/tmp/d/b.js gives the scheme-specific part /tmp/d/b.js, and the text
        // after the last slash is b.js.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public URI loadedFrom() {
        return this.location;
    }

    @Override
    public int getExecution() {
        return this.execution;
    }

    @Override
    public void addEndHook(Runnable hook) {
        // A hook added after an execution has ended waits for the end of the next one.
        this.endHooks.add(hook);
    }
}
