/*
 * Fills a folder with scripts that declare their type, name and API version on the first line. It
 * scans the folder with a locator that accepts two types, then checks which scripts were indexed
 * and how getFirst and getAll match their criteria.
 */
package net.quanobex.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLocatorTest {

    @TempDir
    Path dir;

    private void script(String fileName, String firstLine) throws IOException {
        // The declarations go on the first line and an unrelated statement follows.
        Files.writeString(this.dir.resolve(fileName), firstLine + "\nvar x = 1;\n");
    }

    @Test
    void findsAndSelectsScriptsInAFolder() throws IOException {
        script("a.js", "plugin.type = \"backend\"; plugin.name = \"alpha\";");
        script("b.js", "plugin.type = \"backend\";");
        script("c.js", "plugin.type = \"tool\"; plugin.name = \"gamma\";");
        script("d.js", "plugin.type = \"other\"; plugin.name = \"delta\";");
        // Declares one API version above what this build supports.
        script("e.js", "plugin.type = \"tool\"; plugin.name = \"eps\"; plugin.apiVersion = " + (API.VERSION + 1) + ";");
        script("f.txt", "plugin.type = \"tool\";");

        PluginEnvironment env = new PluginEnvironment();
        env.setAcceptedTypes("backend", "tool");
        PluginLocator locator = new PluginLocator(env, this.dir.toUri());
        locator.scan();

        // d.js has a type that isn't accepted, e.js a higher API, f.txt isn't a script
        assertEquals(3, locator.foundPlugins());
        assertEquals(3, locator.list().size());
        assertNull(locator.getFirst(null, "delta", null));
        assertNull(locator.getFirst(null, "eps", null));

        // getFirst needs every criterion, getAll any of them
        assertEquals("alpha", locator.getFirst("backend", "alpha", "a.js").getPluginName());
        assertNull(locator.getFirst("tool", "alpha", null));
        assertNull(locator.getFirst("backend", null, "c.js"));
        // b.js declares no name, so it is found under its file name.
        assertTrue(locator.getFirst(null, "b.js", null).loadedFrom().getPath().endsWith("/b.js"));
        assertEquals("b.js", locator.getFirst(null, "b.js", null).getPluginName());
        assertEquals(2, locator.getAll("backend", null, null).size());
        // Matches either backend or the file c.js: the two backends plus gamma make 3.
        assertEquals(3, locator.getAll("backend", null, "c.js").size());
        // Scripts left out by the scan match nothing, even by their own name and file.
        assertTrue(locator.getAll(null, "delta", "d.js").isEmpty());
    }
}
