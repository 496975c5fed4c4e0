package net.quanobex.plugins;

import java.io.IOException;
import java.io.LineNumberReader;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Collects exported objects, imported packages and a template plugin object, and copies them into
 * each new sandbox. Exports made after createSandbox do not reach sandboxes that already exist.
 */
public class PluginEnvironment {


    // internal
    private final Map<String, Object> exportedObjects;
    private BasePluginObject pluginObject;
    /**
     * Script text each sandbox runs first. It starts by wiring plugin.sandboxGetter and grows with
     * every exportPackage call and every SandboxAccessor export.
     */
    private StringBuilder preamble;

    private List<String> acceptedTypes = null;
    /**
     * Plugins declaring a higher apiVersion than this are rejected in checkForSupport.
     */
    private int maxApi = API.VERSION;

    // sniffing
    private static int linesToCheckForSupport = 1;

    public PluginEnvironment() {
        exportedObjects = new HashMap<String, Object>();
        pluginObject = null;

        preamble = new StringBuilder();
        // Gives the plugin object a Callable that returns the runtime's sandbox when invoked
        // inside the script.
        preamble.append("plugin.sandboxGetter = new java.util.concurrent.Callable({ call: function() {")
                .append(" return ")
                .append(Internal.getRuntimeObjectName())
                .append(".sandbox; } });\n");
    }

    /**
     * Creates a sandbox in this environment for the
     * plugin at the given location
     */
    public Sandbox createSandbox(URI location) throws PluginException {
        // the default scripte engine we support
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("rhino");
        
        // check for compatibility + generic properties
        PluginProperties pluginProperties;
        // A null location skips sniffing and the type and API checks. Default properties named
        // "none" with an empty type are used instead.
        if(null != location)
            pluginProperties = this.checkForSupport(location);
        else {
            pluginProperties = new PluginProperties();
            pluginProperties.apiVersion = API.VERSION;
            pluginProperties.name = "none";
            pluginProperties.type = "";
        }


        // install plugin object, if any
        if(null == this.pluginObject)
            pluginObject = new PluginObject();

        /*
         * Now set all variables..
         */
        // clone plugin object
        try {
            // Each sandbox gets its own clone, and the stored plugin object stays as a template.
            BasePluginObject clone = (BasePluginObject) pluginObject.clone();

            Bindings eng_bindings = engine.createBindings();

            // add exported objects
            for(String name : this.exportedObjects.keySet())
                eng_bindings.put(name, this.exportedObjects.get(name));
            // Put after the exported objects so "plugin" always names the clone. exportObject also
            // refuses that name.
            eng_bindings.put("plugin", clone);

            return new SandboxImpl(
                    this, location, eng_bindings,
                    pluginProperties,
                    preamble.toString());

        }catch(CloneNotSupportedException s) {
            // BasePluginObject implements Cloneable, so this is reached only if a subclass refuses
            // cloning.
            assert(false);
            throw new IllegalStateException("Incorrect implementation");
        }
    }

    /**
     * This method exports an object to the scripting environment;
     * this object may conform with the Sandbox Contract, and will
     * be provided access to the Sandbox itself
     *
     * @param name the variable name
     * @param value the object to expose
     */
    public void exportObject(String name, Object value) {

        if(null==name)
            throw new IllegalArgumentException("Can't export an object witha null name");

        // Case-sensitive check, so "Plugin" is accepted.
        if(name.equals("plugin")) // exact case
            throw new IllegalArgumentException("Can't export an object named plugin, use setPluginObject() instead");

        // Re-exporting a name replaces the earlier value. A SandboxAccessor still appends another
        // preamble line on every export.
        this.exportedObjects.put(name, value);

        if(value instanceof SandboxAccessor)
            enableSandboxAccess(name, (SandboxAccessor)value);
    }

    /**
     * Import a package
     * Note that this only registers the package to be imported
     * in the scripting environment -- it obviously won't inject all
     * the classes in the environment, unless you truly need that.
     *
     * Note that currently we ignore how rhino will resolve names,
     * we just import that package.
     */
    public void exportPackage(Package pkg) {
        if(null==pkg)
            throw new IllegalArgumentException("Can't export a null package");
        // Only appends an importPackage line, which sandboxes created afterwards run. Repeated
        // calls append duplicates.
        this.preamble.append("importPackage(" + pkg.getName() + ");\n");
    }

    /**
     * Imports a package -- at the moment, just register the package and let
     * rhino's importPackage() decide at runtime what to do.
     */
    public void exportPackage(String packageName) {
        if(null==packageName)
            throw new IllegalArgumentException("Can't export a null-named package");
        // do we really need the class? Just for checking existence..
        Package pkg = Package.getPackage(packageName);

        // Package.getPackage returns null for a package no class loader has defined yet, so a real
        // but unused package is rejected here.
        if(null==pkg)
            throw new IllegalArgumentException("Failed to find package " + packageName);
        this.exportPackage(pkg);
    }

    /**
     * This functions sets the plugin object with
     * the capabilities and requirements the plugin
     * describes.
     */
    public void setPluginObject(BasePluginObject object) {
        this.pluginObject = object;
    }

    /**
     * This functions sets which plugin types this
     * environment is able to execute.
     *
     * This null is a special value to indicate no particular type
     * is required.
     */
    public void setAcceptedTypes(String... typeNames) {
        // Null accepts any type. An empty array accepts none, since contains then always fails.
        if(null != typeNames)
            for(String s : typeNames)
                if(null == s)
                    throw new IllegalArgumentException("The set of plugin types must be either null, or a set of non-null values");

        // empty array warning
        this.acceptedTypes = (null != typeNames) ? Arrays.asList(typeNames) : null;
    }

    /**
     * Add a sandbox field by setting preamble
     */
    private void enableSandboxAccess(String name, SandboxAccessor sa) {

        try {
            // getField sees only public fields, declared or inherited, so sandboxGetter must be
            // public.
            sa.getClass().getField("sandboxGetter");
        }catch(NoSuchFieldException fnf) {
            throw new IllegalArgumentException("object " + name + " must comply with the contract of SandboxAccessor");
        }

        // add field
        preamble.append(name).append(".sandboxGetter=new java.util.concurrent.Callable({ call: function() {")
                .append(" return ")
                .append(Internal.getRuntimeObjectName())
                .append(".sandbox")
                .append("; } });\n");
    }

    /**
     * Check for support; incapsulation of semantics
     * by running a preliminar sniffer on the file.
     *
     * The result is semi-whitelisting, semi blacklisting.
     */
    PluginProperties checkForSupport(URI location) throws PluginException {
        assert(null != location);

        // Now we begin to check if we can support the plugin
        PluginProperties pps = fetchPluginProperties(location);
        // fetchPluginProperties returns null on a read failure or an unparsable version.
        if(null == pps)
            throw new PluginExecutionException("Failed while inspecting plugin " + location);

        // check type
        if(null != this.acceptedTypes)
            if(!this.acceptedTypes.contains(pps.type))
                throw new UnsupportedTypeException(pps.type);

        // check API
        if(pps.apiVersion > this.maxApi)
            throw new UnsupportedAPIException(pps.apiVersion);

        // The type is checked before the API, so a plugin failing both reports its type.
        return pps;
    }

    /**
     * This returns the properties this script has,
     * e.g. the API version requested
     *
     * This requires limited handling of the sandbox, it works as long as there's a plugin object,
     * and it shouldn't interfere with real plugin execution, thanks to having a dummy sandbox.
     */
    static PluginProperties fetchPluginProperties(URI location) {
        // Sniffs the script in a throwaway Rhino engine holding a decoy plugin object, then reads
        // back type, apiVersion and name.
        assert(null != location);

        // TODO check required objects
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("rhino");
        try {
            // this is a `decoy' value
            engine.eval("var plugin={ type: null, apiVersion: null, name: null };");

        } catch(ScriptException sex) {
            assert(false);
            throw new IllegalStateException("Unknown error encountered");
        }

        Object _type, _apiVersion, _name;
        _type = _apiVersion = _name = null;
        try  {
            LineNumberReader lnr = new LineNumberReader(new PluginReader(location));

            try {
                String line;
                // Stops once all three fields are found, the input ends or the line limit is
                // passed.
                while((null == _type || null == _apiVersion || null == _name) &&
                        null!=(line = lnr.readLine()))
                {

                    // getLineNumber counts the lines read so far, so with a limit of 1 only the
                    // first line is evaluated.
                    if(lnr.getLineNumber()>linesToCheckForSupport)
                        break;

                    try {
                        // Each line is evaluated on its own. A statement spread over several lines
                        // fails and is skipped.
                        engine.eval(line);

                        // should have our stuff.
                        if(null == _type) _type = engine.eval("plugin.type;");
                        // A field is read again only while it is still null, so a later line
                        // cannot override a value already found.
                        if(null == _apiVersion) _apiVersion = engine.eval("plugin.apiVersion;");
                        if(null == _name) _name = engine.eval("plugin.name;");

                    }catch (ScriptException sex) {
                        // ignored, the line could not be evaluated
                    }

                }

            } finally {
                // Closes the reader on every exit from the loop, including exceptions.
                lnr.close();
            }

        }
        catch(IOException ioe) {
            // Unreadable plugins give null, which checkForSupport turns into
            // PluginExecutionException.
            return null;
        }

        // get null types right
        if(null == _type) _type = "";
        // A missing type becomes "" and a missing version 0. The name may stay null, for the
        // locator to replace with the file name.
        if(null == _apiVersion) _apiVersion = 0;


        // Rhino returns Doubles, so this is a hack..
        try {
            PluginProperties pps = new PluginProperties();
            // Rhino numbers arrive as Double, so "2.0" parses and truncates to 2. A non-numeric
            // value makes the whole result null.
            pps.apiVersion = Double.valueOf(_apiVersion.toString()).intValue();
            pps.type = _type.toString();
            pps.name = (null != _name)?_name.toString():null;
            return pps;
        }catch(NumberFormatException nfe) {
            return null;
        }
    }
    

    //-- errors

    static class UnsupportedTypeException extends PluginException {
        public UnsupportedTypeException(String tname) {
            super("Plugin has unsupported type (" + tname+")");
        }
    }


    static class UnsupportedAPIException extends PluginException {
        public  UnsupportedAPIException(int requestedVersion) {
            super("Plugin has unsupported API (" + requestedVersion +")");
        }
    }
}
