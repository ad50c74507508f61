/*
 * Replaces the core's shared application data singleton with this subclass, and adds a way to
 * launch another main class of the same installation in a separate Java process. The launcher
 * installs it at start-up, before the main frame is built.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The workstation's shared application data: as the core's, and it starts other programs of this installation
 * (such as the SEG-Y program) in a second Java VM.
 */
public class WorkstationData extends SharedApplicationData {

    protected WorkstationData() {
        super(null);
    }

    /** Makes this the application data that {@link SharedApplicationData#singleton()} hands out. */
    public static synchronized SharedApplicationData install() {
        // Installs at most once: later calls keep the existing instance and return it.
        if (!(instance instanceof WorkstationData))
            instance = new WorkstationData();
        return instance;
    }

    /**
     * The command that runs a main class of this program with this program's class path, home folder and
     * preferences root, and the given heap.
     */
    public static List<String> javaCommand(String applicationName, int heapSizeMb) {
        // Example: ("Main", 2048) gives java.home/bin/java, -Xms2048m, -Xmx2048m, the -D options
        // for whichever of the two properties are set, -cp, this class path, and Main. The
        // starting and maximum heap sizes are equal.
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-Xms" + heapSizeMb + "m");
        command.add("-Xmx" + heapSizeMb + "m");
        // the second program uses the same home folder and preferences as this one
        for (String property : new String[] { "user.home", "java.util.prefs.userRoot" })
            if (System.getProperty(property) != null)
                command.add("-D" + property + "=" + System.getProperty(property));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(applicationName);
        return command;
    }

    @Override
    public void startAnotherApplication(String applicationName, int heapSizeMb) {
        try {
            // inheritIO sends the child's output to this process's console; the child is not
            // waited for, and a failed start is only reported.
            new ProcessBuilder(javaCommand(applicationName, heapSizeMb)).inheritIO().start();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
