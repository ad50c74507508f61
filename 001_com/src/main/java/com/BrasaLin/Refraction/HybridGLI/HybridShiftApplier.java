/*
 * Grids a set of maps for one named hybrid model from the GLI models stored in that model's
 * folder, and keeps them by name for later lookup. createMap is the only call that fills state. It
 * clears the maps and the delay-time list, resolves the folder, and seeds a new folder from the
 * session. It then loads the delay layers and the model set, and adds velocity maps, thickness
 * maps and one summed-depth map. getMapNames and findMap only read what the last createMap call
 * left; an early return of 0 leaves both empty.
 */
package com.BrasaLin.Refraction.HybridGLI;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.DelayTime.DelayTimeList;
import com.BrasaLin.Refraction.GLI.GliModel;
import com.BrasaLin.Refraction.GLI.GliModelSet;

/**
 * The basemaps of a hybrid GLI / delay-time model (a folder of the project's hybrid model directory holding GLI
 * models and a delay-time layer list): {@link #createMap(String, double)} grids, from the model's GLI models, the
 * velocity and the thickness of each layer and the weathering depth (limited to a maximum depth) on the project's
 * bin grid; the maps are then found by name.
 */
public class HybridShiftApplier {

    public static final String DELAY_FILE = "delay_layers.txt";
    /**
     * Name prefixes: the layer number, starting at 1, is appended to them, so the first layer
     * gives "velocity 1" and "thickness 1"; the weathering map name stands alone.
     */
    public static final String VELOCITY_MAP = "velocity ";
    public static final String THICKNESS_MAP = "thickness ";
    public static final String WEATHERING_MAP = "weathering depth";

    /**
     * Never null, because the setter turns null into "".
     */
    protected String preferredSelection = "";
    protected String modelName = "";
    /**
     * Insertion order is kept, so getMapNames lists the velocity maps first, then the thickness
     * maps, then the weathering map.
     */
    protected final LinkedHashMap<String, Guard> maps = new LinkedHashMap<>();
    /**
     * One instance is reused and cleared by every createMap call, so a caller holding it sees the
     * next model's layers.
     */
    protected final DelayTimeList delayTimes = new DelayTimeList();

    /** the model that the views select first (the last one created or opened) */
    public String getPreferredSelection() {
        return preferredSelection;
    }

    public void setPreferredSelection(String name) {
        preferredSelection = name == null ? "" : name;
    }

    /** the delay-time layers of the model (read from its folder by {@link #createMap}) */
    public DelayTimeList getDelayTimeList() {
        return delayTimes;
    }

    public ArrayList<String> getMapNames() {
        // A copy is returned, so callers can change the list without touching the map set.
        return new ArrayList<>(maps.keySet());
    }

    public Guard findMap(String name) {
        // A null name returns null without a lookup; an unknown name also gives null.
        return name == null ? null : maps.get(name);
    }

    /**
     * Reads the hybrid model of that name from the hybrid model directory and grids its maps; a model without a
     * folder there gets one with a copy of the project's GLI models first (as a new hybrid model does). A maximum
     * depth of zero or less leaves the weathering depth unlimited. Returns the number of maps.
     */
    public int createMap(String name, double maxDepth) throws Exception {
        // Cleared before any check, so an early return of 0 leaves nothing from the previously
        // gridded model.
        maps.clear();
        modelName = name == null ? "" : name;
        delayTimes.clear();
        RefractionSession session = RefractionSession.getInstance();
        // The model name is appended to the data-directory string with no separator added here.
        File folder = new File(session.getDataDirectory() + modelName);
        // True only when this call created the folder; a failed mkdirs leaves it false, and the
        // directory check below then returns 0.
        boolean made = !modelName.isEmpty() && !folder.exists() && folder.mkdirs();
        // An empty name, or a path that exists but is not a directory, ends with all state
        // cleared.
        if (modelName.isEmpty() || !folder.isDirectory()) {
            return 0;
        }
        // Only a newly made folder is seeded, so the GLI models of an existing hybrid model are
        // never overwritten.
        if (made)
            session.getGliModels().save(folder.getPath());
        preferredSelection = modelName;
        File delayFile = new File(folder, DELAY_FILE);
        // The delay-layer file is optional; without it the list stays empty.
        if (delayFile.isFile())
            delayTimes.load(delayFile.getPath());
        GliModelSet set = new GliModelSet();
        // Without the model-set file the set stays empty, so no maps are made.
        if (new File(folder, GliModelSet.FILE_NAME).isFile())
            set.load(folder.getPath());
        ArrayList<GliModel> valid = set.validModels();
        // The layer count is the smallest velocity count of all valid models, so index k exists in
        // every model; models with 3 and 4 velocities give 3 layers.
        int layers = Integer.MAX_VALUE;
        for (GliModel m : valid)
            layers = Math.min(layers, m.velocities().length);
        // The minimum over an empty list would stay at Integer.MAX_VALUE and drive the loop below,
        // so it is reset to 0.
        if (valid.isEmpty())
            layers = 0;
        for (int k = 0; k < layers; k++) {
            Guard velocity = session.createGuard();
            for (GliModel m : valid)
                velocity.addPoint(m.x, m.y, (float) m.velocities()[k], 1f);
            maps.put(VELOCITY_MAP + (k + 1), velocity);
        }
        // The deepest layer gets no thickness map, so a single-layer model yields only its
        // velocity map.
        if (layers > 1) {
            Guard depth = session.createGuard();
            for (int k = 0; k < layers - 1; k++) {
                Guard thickness = session.createGuard();
                for (GliModel m : valid)
                    thickness.addPoint(m.x, m.y, (float) m.thicknesses()[k], 1f);
                maps.put(THICKNESS_MAP + (k + 1), thickness);
            }
            for (GliModel m : valid) {
                // Example with 3 layers: thicknesses 5 and 12 sum to 17, and a maxDepth of 10 caps
                // the sum at 10.
                double total = 0.0;
                for (int k = 0; k < layers - 1; k++)
                    total += m.thicknesses()[k];
                if (maxDepth > 0.0)
                    total = Math.min(total, maxDepth);
                depth.addPoint(m.x, m.y, (float) total, 1f);
            }
            maps.put(WEATHERING_MAP, depth);
        }
        // With 3 layers this is 3 velocity + 2 thickness + 1 weathering = 6; with 1 layer it is 1.
        return maps.size();
    }
}
