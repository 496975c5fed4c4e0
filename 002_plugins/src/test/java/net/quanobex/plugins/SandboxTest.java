/*
 * Runs scripts through sandboxes made by PluginEnvironment. It covers proxies backed by a script
 * object or by top-level functions, a script error, and the effect of exported objects, a package,
 * a sandbox accessor and end hooks over two executions.
 */
package net.quanobex.plugins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.quanobex.plugins.utils.Hooks;

class SandboxTest {

    public interface Calculator {
        int twice(int n);
        String[] words(String text);
    }

    @TempDir
    Path dir;

    /**
     * Each script begins by declaring the type calc.
     */
    private URI script(String text) throws IOException {
        return Files.writeString(this.dir.resolve("s.js"), "plugin.type = \"calc\";\n" + text).toUri();
    }

    @Test
    void delayedImplementationsCallTheScript() throws Exception {
        Sandbox sandbox = new PluginEnvironment().createSandbox(script(
                "var calc = { twice: function(n) { return n * 2; }, words: function(t) { return t.split(' '); } };\n" +
                "function half(n) { return n / 2; }\n"));

        Calculator byObject = sandbox.createDelayedImplementation(Calculator.class, "calc");
        assertEquals(42, byObject.twice(21));
        assertArrayEquals(new String[] { "a", "b" }, byObject.words("a b"));

        // twice is mapped to the top-level function half, so twice(42) returns 42 / 2 = 21.
        Calculator byName = sandbox.createDelayedImplementation(Calculator.class,
                Map.of(Calculator.class.getMethod("twice", int.class), "half"));
        assertEquals(21, byName.twice(42));
        // Both implementations share one lazy execution.
        assertEquals(1, sandbox.getExecution());

        // calc has no counterpart named nothing, so the lookup fails.
        assertThrows(PluginExecutionException.class,
                () -> sandbox.createDelayedImplementation(Calculator.class, "nothing"));
    }

    @Test
    void scriptErrorIsAPluginExecutionException() throws Exception {
        Sandbox sandbox = new PluginEnvironment().createSandbox(script("var x = ;\n"));
        assertThrows(PluginExecutionException.class, sandbox::execute);
    }

    @Test
    void exportsReachTheSandboxAndEndHooksRunOncePerExecution() throws Exception {
        List<Object> seen = new ArrayList<Object>();
        // Its sandboxGetter stays null until a preamble sets it, which is why getSandbox gives
        // null before the first run.
        SandboxAccessorImpl accessor = new SandboxAccessorImpl();
        PluginEnvironment env = new PluginEnvironment();
        env.exportObject("seen", seen);
        env.exportObject("accessor", accessor);
        env.exportObject("hooks", new Hooks());
        // Exporting the package lets the script name LanguageExtensions without its package.
        env.exportPackage(Hooks.class.getPackage());
        Sandbox sandbox = env.createSandbox(script(
                "seen.add(new LanguageExtensions() instanceof Packages.net.quanobex.plugins.utils.LanguageExtensions);\n" +
                "hooks.addEndHook(function() { seen.add(plugin.execution()); });\n"));

        assertNull(accessor.getSandbox());
        sandbox.execute();
        sandbox.execute();

        assertSame(sandbox, accessor.getSandbox());
        // Each execution adds true, then its execution number from the end hook, which arrives
        // from JS as a Double. Two runs give [true, 1.0, true, 2.0], so no hook fired twice.
        assertEquals(List.of(true, 1.0, true, 2.0), seen);
        assertSame(sandbox, sandbox.getPluginObject().getSandbox());
    }
}
