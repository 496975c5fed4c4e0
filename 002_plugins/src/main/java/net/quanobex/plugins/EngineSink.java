/*
 * Wraps another ScriptEngine and forwards calls to it, printing debug traces to standard error for
 * three of them: eval of a plain script string, put, and setBindings. The other eval overloads,
 * get, and the bindings and context calls pass straight through without logging.
 */
package net.quanobex.plugins;

import java.io.PrintStream;
import java.io.Reader;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;

class EngineSink implements ScriptEngine {

    private final ScriptEngine engine;
    /**
     * System.err is read once, when the instance is built, so a later System.setErr does not
     * redirect this sink's traces.
     */
    private final PrintStream err = System.err;

    public EngineSink(ScriptEngine engine) {

        this.engine = engine;
    }

    @Override
    public Object eval(String script, ScriptContext context) throws ScriptException {
        return engine.eval(script, context);
    }

    @Override
    public Object eval(Reader reader, ScriptContext context) throws ScriptException {
        return engine.eval(reader, context);
    }

    @Override
    public Object eval(String script) throws ScriptException {
        // The trace is printed before evaluation, so it appears even if eval throws. No newline is
        // added after the script, so the end marker follows its last character directly.
        err.printf("//[D] eval(String):\n%s//[EOS]\n", script);
        return engine.eval(script);
    }

    @Override
    public Object eval(Reader reader) throws ScriptException {
        return engine.eval(reader);
    }

    @Override
    public Object eval(String script, Bindings n) throws ScriptException {
        return engine.eval(script, n);
    }

    @Override
    public Object eval(Reader reader, Bindings n) throws ScriptException {
        return engine.eval(reader, n);
    }

    @Override
    public void put(String key, Object value) {
        err.printf("//[D] put('%s', %s)\n", key, value);
        engine.put(key, value);
    }

    @Override
    public Object get(String key) {
        return engine.get(key);
    }

    @Override
    public Bindings getBindings(int scope) {
        return engine.getBindings(scope);
    }

    @Override
    public void setBindings(Bindings bindings, int scope) {
        // Any scope other than ENGINE_SCOPE is labelled GLOBAL_SCOPE; for example, a scope value
        // of 300 prints GLOBAL_SCOPE. Null bindings print only the header and end marker, and are
        // still forwarded.
        err.printf("//[D] setBindings() scope=%s:\n", scope==ScriptContext.ENGINE_SCOPE ? "ENGINE_SCOPE" : "GLOBAL_SCOPE");
        if(null != bindings)
            for(String key : bindings.keySet())
                err.printf("  %s=%s\n", key, bindings.get(key));
        err.println("//[EOL]");

        engine.setBindings(bindings, scope);
    }

    @Override
    public Bindings createBindings() {
        return engine.createBindings();
    }

    @Override
    public ScriptContext getContext() {
        return engine.getContext();
    }

    @Override
    public void setContext(ScriptContext context) {
        engine.setContext(context);
    }

    @Override
    public ScriptEngineFactory getFactory() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
