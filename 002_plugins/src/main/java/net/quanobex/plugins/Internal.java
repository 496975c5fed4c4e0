package net.quanobex.plugins;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

class Internal {

    /**
     * Key of the script-side map that holds the stored values, e.g.
     * $net_quanobex.runtime.internal.$_.
     */
    private static String mapName = "$_";

    static String getReservedObjectName() {
        return "$net_quanobex";
    }

    static String getRuntimeObjectName() {
        return Internal.getReservedObjectName() + ".runtime";
    }

    static String getInternalObjectName() {
        return Internal.getRuntimeObjectName() + ".internal";
    }

    static String getInternalObjectFieldName(String name) {
        // Builds a dotted path, e.g. "x" gives "$net_quanobex.runtime.internal.x".
        return Internal.getInternalObjectName() + "." + name;
    }

    /**
     * Returns only the right-hand side of an assignment, starting with "=", and the caller
     * supplies the target. Placeholder 2 is the map key and 1 its full path, so set and get both
     * use $net_quanobex.runtime.internal.$_[n].
     */
    static String getInternalInitialisation() {
        return String.format(
                "= {\n" +
                " %2$s: {},\n" +
                " set: function(n,v) {\n" +
                "  %1$s[n] = v;\n" +
                "  return v;\n" +
                " },\n" +
                " get: function(n) {\n" +
                "  return %1$s[n];\n" +
                " }\n" +
                "};", Internal.getInternalObjectFieldName(mapName), mapName
        );
    }

    static void setInternalValue(ScriptEngine engine, String name, Object value) throws ScriptException {
        assert(null != engine);
        assert(null != name);
        try {

            // Finds the internal object by evaluating its name, then calls its script-side set.
            // This needs an Invocable engine with the initialisation already evaluated.
            assert(engine instanceof Invocable);
            ((Invocable)engine).invokeMethod(
                    engine.eval(Internal.getInternalObjectName()),
                    "set", name, value
            );
        }catch (NoSuchMethodException nsme) {
            // A missing set function is reported as ScriptException, so callers handle only one
            // exception type.
            throw new ScriptException("Internal error while storing internal variable: "+ nsme.getMessage());
        }
    }

    static Object getInternalValue(ScriptEngine engine, String name) throws ScriptException {
        assert(null != engine);
        assert(null != name);
        try {
            assert(engine instanceof Invocable);
            // Mirrors setInternalValue but calls the script-side get. An unknown name yields
            // whatever the map holds for it.
            return ((Invocable)engine).invokeMethod(
                    engine.eval(Internal.getInternalObjectName()),
                    "get", name
            );
        }catch (NoSuchMethodException nsme) {
            throw new ScriptException("Internal error while accessing internal variable: "+ nsme.getMessage());
        }
    }
}
