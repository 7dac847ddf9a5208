/*
 * Tests how AppConfig builds its shared settings: which files and class-path resources it reads
 * and in what order, how system properties override them, how integer lookups fall back or throw,
 * and how a server address is rebuilt from the settings. Each test changes the file list, a system
 * property or the thread's context class loader, then calls reload() before reading getInstance(),
 * and the after-each hook restores the default file so the tests stay independent.
 */
package app.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.NoSuchElementException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppConfigTest {

    @TempDir
    Path dir;

    /**
     * Runs after every test, clearing the port property and reloading the default file so no test
     * sees settings left by an earlier one.
     */
    @AfterEach
    void restoreDefaults() {
        System.clearProperty("server.port");
        AppConfig.setConfigFileLocation("config/application.properties");
        AppConfig.reload();
    }

    @Test
    void settingsComeFromTheDefaultFileAndSystemPropertiesWin() {
        assertEquals("localhost", AppConfig.getInstance().getConfig("server.host"));
        // The property is only seen after reload(), and the test expects it to beat the file's
        // 8080.
        System.setProperty("server.port", "9090");
        AppConfig.reload();
        assertEquals("9090", AppConfig.getInstance().getConfig("server.port"));
    }

    @Test
    void integersFallBackToTheDefaultOrThrowWhenMissing() {
        AppConfig config = AppConfig.getInstance();
        assertEquals(8080, config.getIntConfig("server.port"));
        assertEquals(5, config.getIntConfig("no.such.key", 5));
        // With no default, a missing key must raise NoSuchElementException, while the two-argument
        // form returns 5.
        assertThrows(NoSuchElementException.class, () -> config.getIntConfig("no.such.key"));
    }

    @Test
    void chosenFilesLoadInOrderSkippingMissingAndBrokenOnes() throws Exception {
        Path first = Files.writeString(dir.resolve("first.properties"), "shared=first\n");
        // The escape is malformed, so this file cannot be parsed, and loading is expected to skip
        // it rather than fail.
        Path broken = Files.writeString(dir.resolve("broken.properties"), "x=\\uZZZZ\n");
        Path second = Files.writeString(dir.resolve("second.properties"), "shared=second\nonly=second\n");
        // The earlier file wins for "shared", the later file still adds "only", and the last name
        // exists only as a class-path resource.
        AppConfig.setConfigFileLocation(first.toString(), dir.resolve("missing.properties").toString(),
                broken.toString(), second.toString(), "resource-only.properties");
        AppConfig.reload();
        AppConfig config = AppConfig.getInstance();
        assertEquals("first", config.getConfig("shared"));
        assertEquals("second", config.getConfig("only"));
        assertEquals("fromresource", config.getConfig("name"));
        // Null because the default file is no longer among the chosen locations.
        assertNull(config.getConfig("server.host"));

        // With no locations at all, no file settings remain after reload().
        AppConfig.setConfigFileLocation();
        AppConfig.reload();
        assertNull(AppConfig.getInstance().getConfig("shared"));
    }

    @Test
    void aResourceInsideAJarIsLoaded() throws Exception {
        Path jar = dir.resolve("settings.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("injar/application.properties"));
            out.write("name=injar\n".getBytes());
        }
        // Saved and restored in finally so later tests resolve resources through the usual class
        // path.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()})) {
            Thread.currentThread().setContextClassLoader(loader);
            AppConfig.setConfigFileLocation("injar/application.properties");
            AppConfig.reload();
            assertEquals("injar", AppConfig.getInstance().getConfig("name"));
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    @Test
    void addConfigsFromFileFillsTheCallersConfiguration() {
        CompositeConfiguration own = new CompositeConfiguration();
        AppConfig.addConfigsFromFile(own, "config/application.properties");
        assertEquals("http", own.getString("server.protocol"));
    }

    @Test
    void contextParamsKeepWhatWasAdded() {
        AppConfig.addContextParamProperty("tenant", "demo");
        assertEquals("demo", AppConfig.getContextParamsOverride().get("tenant"));
    }

    @Test
    void serverAddressTakesSchemeHostAndPortFromTheSettings() throws Exception {
        String endpoint = "https://remote.example:9443/api/items?id=7";
        // The endpoint's scheme, host and port are replaced by the configured http, localhost and
        // 8080, while its path and query are kept.
        assertEquals("http://localhost:8080/api/items?id=7",
                AppConfig.getInstance().getServerConfigAddress(endpoint));
        assertEquals(URI.create("http://localhost:8080/api/items?id=7"),
                AppConfig.getInstance().getServerConfigURI(endpoint));
    }
}
