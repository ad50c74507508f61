/*
 * Lets the user type a project name and checks it as it changes. Every document change of the text
 * field runs changed, which first recolours the status line below: red for an unusable name, blue
 * for an existing project, black for a new one. It then broadcasts the trimmed name. The folder is
 * the module's root path joined with the name, so one name points to different folders under
 * Statics and Geometry.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Field for the name of a project folder in one of the program's project folders (refraction statics projects or
 * geometry projects, {@link Module}). Below the name it shows the folder the name stands for and whether a project
 * of that name exists already. Each change of the name is broadcast on {@link #getListeners()}.
 */
public class PathSelectWidget extends LinearLayoutWidget implements DocumentListener {

    /** the project folders a name can be chosen in */
    public enum Module {
        Statics("Statics project"),
        Geometry("Geometry project");

        public final String label;

        Module(String label) {
            this.label = label;
        }

        /** the folder that holds the projects of this kind, null when the program has no home folder */
        public String rootPath() {
            // Any module other than Geometry uses the statics path.
            return this == Geometry ? SharedApplicationData.geometryProjectPath()
                    : SharedApplicationData.staticsProjectPath();
        }

        /** the labels of the kinds, in their order */
        public static String[] labels() {
            Module[] modules = values();
            String[] labels = new String[modules.length];
            // The labels come in declaration order: "Statics project", then "Geometry project".
            for (int i = 0; i < modules.length; i++)
                labels[i] = modules[i].label;
            return labels;
        }

        /**
         * Filled once, when the enum class initializes after its constants exist.
         */
        private static String[] strings = labels();

        /** the labels of the kinds as the export dialogs read them (never null) */
        public static String[] getStrings() {
            return strings;
        }

        private static int stringRequests;

        /** the callers' guard asks for other labels; the labels stay as they are (only the requests are counted) */
        public static void setStrings(String[] value) {
            stringRequests++;
        }
    }

    /** which project folder the name is chosen in */
    public Module module;

    protected final JTextField nameField = new JTextField();
    protected final JLabel pathLabel = new JLabel(" ");
    protected final GenericObjectListener listeners = new GenericObjectListener();

    public PathSelectWidget(int spacing, Module module) {
        // A null module gives no title and falls back to Statics.
        super(Direction.Vertical, spacing, module == null ? null : module.label);
        this.module = module == null ? Module.Statics : module;
        try {
            addHorzPair(new JLabel("Name"), 0, nameField, 10);
            addComponent(pathLabel, 0);
            nameField.getDocument().addDocumentListener(this);
            // Called directly so the label is right before any typing; later changes arrive
            // through the document listener.
            updateLabel();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public GenericObjectListener getListeners() {
        return listeners;
    }

    /** the project name as typed (trimmed) */
    public String getPath() {
        // Trimmed, so "  a " and "a" name the same folder, and a name of only spaces counts as
        // empty.
        return nameField.getText().trim();
    }

    public void setPath(String name) {
        // A null name becomes empty. setText goes through the document, so the label update and
        // the broadcast follow.
        nameField.setText(name == null ? "" : name);
    }

    /** the folder that the name stands for, null when there is no project folder or no valid name */
    public String getFolder() {
        String root = module.rootPath();
        // An invalid name gives null, which also makes projectExists false.
        if (root == null || !hasValidPath())
            return null;
        return new File(root, getPath()).getPath();
    }

    /** true when a project of this name exists already */
    public boolean projectExists() {
        String folder = getFolder();
        // Only an existing directory counts; a plain file of that name does not.
        return folder != null && new File(folder).isDirectory();
    }

    /**
     * True when the name can be a folder name: not empty, no separators or characters that file systems refuse, not
     * "." or "..", and the program has a project folder of this kind.
     */
    public boolean hasValidPath() {
        String name = getPath();
        if (name.isEmpty() || name.equals(".") || name.equals(".."))
            return false;
        for (char c : name.toCharArray())
            if (c < ' ' || "/\\:*?\"<>|".indexOf(c) >= 0)
                return false;
        String root = module.rootPath();
        // The root check comes after the name checks, so a good name still fails when the program
        // has no project folder of this kind.
        return root != null && !root.isEmpty();
    }

    protected void updateLabel() {
        // Validity is tested first because getFolder returns null for invalid names.
        if (!hasValidPath()) {
            pathLabel.setForeground(Color.red);
            pathLabel.setText(getPath().isEmpty() ? "Enter a name" : "Not a usable name");
        } else if (projectExists()) {
            pathLabel.setForeground(Color.blue);
            pathLabel.setText("Existing project: " + getFolder());
        } else {
            pathLabel.setForeground(Color.black);
            pathLabel.setText("New project: " + getFolder());
        }
    }

    protected void changed() {
        try {
            updateLabel();
            // Runs after the label update and also broadcasts invalid names, so listeners have to
            // check hasValidPath themselves.
            listeners.broadcast(this, getPath());
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        // All three document events go to changed, so any edit gives one label update and one
        // broadcast.
        changed();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        changed();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        changed();
    }
}
