/*
 * Checks that PluginClassLoader finds an IPlugin implementation inside a jar and refuses jars that
 * hold none. Each test builds a new jar in a temporary folder with jar(), copying compiled class
 * files from the test class path. It then opens a loader on that jar's URL and calls loadPlugin
 * inside try-with-resources, so the loader is always closed afterwards.
 */
package com.SoldeBex.Plugins;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;

class PluginClassLoaderTest {

    /** A plug-in whose class file the test packs into a jar. */
    public static class SamplePlugin implements IPlugin {
        IPluginConfigService service;
        int calls;
        public void addFBPTraceHeaderValues(Ensemble ensemble) { calls++; }
        public IPluginConfigService getConfigService() { return service; }
        public void setConfigService(IPluginConfigService value) { service = value; }
        /**
         * Only this method gives a visible result, so the first test uses it to prove that the
         * loaded object behaves as this class: "a.sample" gives true.
         */
        public boolean quickCheckFile(String path) { return path.endsWith(".sample"); }
        public void openDataset(String path) { calls++; }
        public void closeDataset(String path) { calls++; }
        public boolean populateDictionary(boolean invert) { return !invert; }
        public EnsembleHeaderDictionary getDictionary() { return null; }
        public long readEnsemble(Ensemble ensemble) { return 0; }
        public Table_Memory getHeaderTable() { return new Table_Memory(); }
        public void resetTrackers() { calls++; }
        public int getIndexShotLine() { return -1; }
        public int getIndexReceiverLine() { return -1; }
        public void addAdditionalHeader(String type, String headerName, String key) { calls++; }
    }

    /**
     * Builds a jar holding a manifest and the class files of the given classes, and returns its
     * path.
     */
    private static Path jar(Path dir, String pluginClassAttribute, Class<?>... classes) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // A null attribute leaves the plug-in class entry out of the manifest, so the loader has
        // to find the class without being told its name.
        if (pluginClassAttribute != null)
            manifest.getMainAttributes().putValue(PluginClassLoader.PLUGIN_CLASS_ATTRIBUTE, pluginClassAttribute);
        // System.nanoTime in the name keeps two jars made in the same test and folder from
        // overwriting each other.
        Path path = dir.resolve("plugin" + System.nanoTime() + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(path.toFile()), manifest)) {
            for (Class<?> c : classes) {
                // Entry names follow the class file layout: the nested class
                // com.SoldeBex.Plugins.PluginClassLoaderTest$SamplePlugin becomes
                // com/SoldeBex/Plugins/PluginClassLoaderTest$SamplePlugin.class.
                String entry = c.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(entry));
                // The bytes come from the class loader that loaded the class, so the jar holds the
                // same compiled code the test itself runs.
                try (InputStream in = c.getClassLoader().getResourceAsStream(entry)) {
                    in.transferTo(out);
                }
            }
        }
        return path;
    }

    @Test
    void findsThePluginClassInTheJar(@TempDir Path tmp) throws Exception {
        // The test class goes in beside the plug-in as a class that does not implement IPlugin,
        // and the loader must pass over it.
        Path path = jar(tmp, null, PluginClassLoaderTest.class, SamplePlugin.class);
        try (PluginClassLoader loader = new PluginClassLoader(path.toUri().toURL())) {
            IPlugin plugin = loader.loadPlugin();
            assertTrue(plugin.quickCheckFile("a.sample"));
        }
    }

    @Test
    void refusesJarsWithoutPlugin(@TempDir Path tmp) throws Exception {
        // Two failing cases: a jar with no IPlugin class at all, and a jar whose manifest names
        // String, which is not a plug-in. Both must make loadPlugin throw; the exception type is
        // not checked.
        Path empty = jar(tmp, null, PluginClassLoaderTest.class);
        try (PluginClassLoader loader = new PluginClassLoader(empty.toUri().toURL())) {
            assertThrows(Exception.class, loader::loadPlugin);
        }
        // No classes are passed, so this jar holds only the manifest.
        Path wrongName = jar(tmp, String.class.getName());
        try (PluginClassLoader loader = new PluginClassLoader(wrongName.toUri().toURL())) {
            assertThrows(Exception.class, loader::loadPlugin);
        }
    }
}
