/*
 * Maps stack names to StackLine objects. Each stack is backed by two files in one folder: a
 * name.stack text file of locations and a name.traces binary file of stacked traces. get loads a
 * stack from those files on first use and caches it, so all callers share the same StackLine. save
 * writes both files back and notifies the listeners. File errors go to ExceptionMonitor instead of
 * being thrown.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The named stacks of a project: each stack's analysis locations ({@link StackLine}) live in a file
 * {@code <name>.stack} of the library's folder. A library always holds at least one stack (the first use creates
 * {@link #DEFAULT_NAME}). Listeners hear when a stack is created or its locations change.
 */
public class StackLibrary {

    public static final String EXTENSION = ".stack";
    public static final String DEFAULT_NAME = "stack";

    /** what happened to a stack */
    public enum StackEvent {
        /** a new stack was created */
        VersionAdded,
        /** a stack's locations changed */
        Changed
    }

    public interface Listener {
        void onStackEvent(String stackName, StackEvent event);
    }

    protected final File folder;
    protected final HashMap<String, StackLine> stacks = new HashMap<String, StackLine>();
    /**
     * Listeners keep the order they were added in and are never held twice.
     */
    protected final ArrayList<Listener> listeners = new ArrayList<Listener>();

    /** a library in the folder (made when missing) */
    public StackLibrary(String folderPath) {
        this.folder = new File(folderPath);
        if (!folder.isDirectory() && !folder.mkdirs())
            ExceptionMonitor.add(new Exception("cannot create the stack folder " + folderPath));
    }

    /** the folder of the stack files */
    public File getFolder() {
        return folder;
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    protected void fire(String name, StackEvent event) {
        // Iterating over a copy lets a listener add or remove listeners during the event, and the
        // catch stops one failing listener from blocking the rest.
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            try {
                listener.onStackEvent(name, event);
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }
    }

    protected File fileOf(String name) {
        return new File(folder, name + EXTENSION);
    }

    /** the names of the stacks, sorted; the default stack is created when there is none */
    public ArrayList<String> getStackNames() {
        ArrayList<String> names = new ArrayList<String>();
        File[] files = folder.listFiles();
        if (files != null)
            for (File f : files)
                if (f.isFile() && f.getName().endsWith(EXTENSION))
                    names.add(f.getName().substring(0, f.getName().length() - EXTENSION.length()));
        // Stacks cached in memory are listed even when their file could not be written.
        for (String name : stacks.keySet())
            if (!names.contains(name))
                names.add(name);
        if (names.isEmpty()) {
            // createStack writes the default stack's file and fires VersionAdded, so merely
            // listing the names may notify listeners.
            createStack(DEFAULT_NAME);
            names.add(DEFAULT_NAME);
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Creates an empty stack of that name (kept when it exists) and tells the listeners; returns the name. Null
     * or empty names give the default stack.
     */
    public String createStack(String name) {
        if (name == null || name.trim().isEmpty())
            name = DEFAULT_NAME;
        // The name is trimmed after the default check, so " a " and "a" name the same stack.
        name = name.trim();
        boolean added = false;
        try {
            // A stack that exists only as a file is not loaded here and fires nothing; get reads
            // it later.
            if (!stacks.containsKey(name) && !fileOf(name).isFile()) {
                StackLine line = new StackLine();
                stacks.put(name, line);
                // If this write throws, the stack stays cached but no event is fired.
                line.write(fileOf(name));
                added = true;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        if (added)
            fire(name, StackEvent.VersionAdded);
        return name;
    }

    /** the locations of the named stack (read from its file when first asked for; a new empty stack when none) */
    public synchronized StackLine get(String name) {
        if (name == null)
            name = getStackNames().get(0);
        StackLine line = stacks.get(name);
        if (line != null)
            return line;
        // A read error leaves the line partly or fully empty, and it is still cached, so later
        // calls do not retry the file.
        line = new StackLine();
        try {
            File file = fileOf(name);
            if (file.isFile())
                line.read(file);
            // Traces are read after the locations because readTraces attaches each trace to a
            // location at the same position.
            if (traceFileOf(name).isFile())
                line.readTraces(traceFileOf(name));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        stacks.put(name, line);
        return line;
    }

    /** writes the named stack's locations to its file and tells the listeners that it changed */
    public void save(String name) {
        // Changed fires even when a write fails. A null name returns from inside the try, so it
        // fires nothing.
        try {
            if (name == null)
                return;
            get(name).write(fileOf(name));
            get(name).writeTraces(traceFileOf(name));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        fire(name, StackEvent.Changed);
    }

    /** tells the listeners that the named stack's locations changed (and keeps them on file) */
    public void fireChanged(String name) {
        // Both files are written before the event, so a listener that rereads them sees the new
        // state.
        save(name);
    }

    /** extension of the file of a stack's stacked traces, beside its {@link #EXTENSION} file */
    public static final String TRACE_EXTENSION = ".traces";

    /** the file of the named stack's stacked traces */
    protected File traceFileOf(String name) {
        return new File(folder, name + TRACE_EXTENSION);
    }
}
