/*
 * Gathers the names of all compiled classes on the classpath, from directories named classes and
 * from jar files whose names begin with soldebex. It then loads each class in the three project
 * packages and runs its static initialiser with the test's own class loader. Failures are
 * collected rather than thrown, so a single run reports every class that failed.
 */
package com.BrasaLin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Loads and initialises every class that the build compiled, in both parts, and names each class whose
 * static initialiser throws (the string tables are decoded there).
 */
class AllClassesLoadTest {

    @Test
    void everyCompiledClassInitialises() throws IOException {
        List<String> names = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(entry);
            // Only a directory named exactly classes is walked, so a test-classes directory on the
            // path is passed over.
            if (file.isDirectory() && file.getName().equals("classes")) {
                Path root = file.toPath();
                try (Stream<Path> paths = Files.walk(root)) {
                    paths.map(p -> root.relativize(p).toString())
                            .filter(p -> p.endsWith(".class"))
                            .forEach(p -> names.add(p));
                }
            } else if (file.isFile() && file.getName().startsWith("soldebex")) {
                try (JarFile jar = new JarFile(file)) {
                    jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).forEach(names::add);
                }
            }
        }
        List<String> failed = new ArrayList<>();
        ClassLoader loader = getClass().getClassLoader();
        int loaded = 0;
        for (String path : names) {
            // Walked paths use the platform separator and jar entries use slashes, so both become
            // dots once the suffix is gone: com/BrasaLin/A$B.class becomes com.BrasaLin.A$B.
            String name = path.substring(0, path.length() - ".class".length()).replace('/', '.').replace('\\', '.');
            if (!name.startsWith("com.BrasaLin.") && !name.startsWith("com.SoldeBex.") && !name.startsWith("com.solvofen.")) {
                continue;
            }
            try {
                // Passing true runs the static initialiser. Catching Throwable also puts errors
                // such as ExceptionInInitializerError into the list.
                Class.forName(name, true, loader);
                loaded++;
            } catch (Throwable t) {
                failed.add(name + ": " + t);
            }
        }
        // If the scan found almost nothing, the failure list would be empty and the next check
        // would pass without testing anything.
        assertTrue(loaded > 100, "too few classes found: " + loaded);
        assertTrue(failed.isEmpty(), "classes whose initialiser throws:\n" + String.join("\n", failed));
    }
}
