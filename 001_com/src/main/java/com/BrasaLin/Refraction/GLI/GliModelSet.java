/*
 * Keeps a list of GliModel objects at map locations, with at most one of them marked active, and
 * serves them as a Paintable map layer. selectAt either picks the nearest existing model within a
 * radius or appends a new one, and every mutating call sets the changed flag, which needsRender
 * reports once and then clears. save writes one "model" line per model followed by that model's
 * "branch" lines. load parses that format back, attaching each branch line to the most recent
 * model line, and makes the first model active.
 */
package com.BrasaLin.Refraction.GLI;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;

/**
 * The GLI models of a project at their control locations, one of them active (being edited). As a map layer it
 * draws each location, the active one larger and in its model colour. {@link #save(String)} / {@link #load(String)}
 * keep the set in a text file ({@link #FILE_NAME}) of a model folder.
 */
public class GliModelSet implements Paintable {

    public static final String FILE_NAME = "gli_models.txt";

    /**
     * Handed out as is by getModels, so callers that edit it directly must call refresh for the
     * layer to be drawn again.
     */
    protected final ArrayList<GliModel> models = new ArrayList<>();
    protected GliModel active;
    /**
     * Starts true so the first needsRender call draws the layer.
     */
    protected boolean changed = true;

    public ArrayList<GliModel> getModels() {
        return models;
    }

    public GliModel getActiveModel() {
        return active;
    }

    public void clear() {
        models.clear();
        active = null;
        changed = true;
    }

    /** the content changed: the map layer is drawn again */
    public void refresh() {
        changed = true;
    }

    public void add(GliModel model) {
        models.add(model);
        changed = true;
    }

    /**
     * Makes the model nearest to (x, y) within {@code radius} the active one, or, when none is that close, adds a new
     * model there (with the location's value) and makes it active.
     */
    public GliModel selectAt(double x, double y, double value, double radius) {
        GliModel nearest = null;
        // Starting at radius lets only models within that distance qualify. Because the test is
        // <=, a model exactly at the radius counts, and on equal distances the later model in the
        // list wins: with radius 10 and two models both at distance 8, the second is chosen.
        double best = radius;
        for (GliModel m : models) {
            double d = Math.hypot(m.x - x, m.y - y);
            if (d <= best) {
                best = d;
                nearest = m;
            }
        }
        // When nothing lies within the radius, the new model is appended with the given value, so
        // each selection on an empty spot grows the set.
        if (nearest == null) {
            nearest = new GliModel(x, y, value);
            models.add(nearest);
        }
        active = nearest;
        changed = true;
        return nearest;
    }

    /** the valid models, for gridding */
    public ArrayList<GliModel> validModels() {
        ArrayList<GliModel> valid = new ArrayList<>();
        for (GliModel m : models)
            if (m.isValid())
                valid.add(m);
        return valid;
    }

    /** writes the models (location, value, branches) into the folder */
    public void save(String folder) throws IOException {
        File dir = new File(folder);
        // mkdirs is tried only when the folder is not already a directory.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create the folder " + folder);
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, FILE_NAME)))) {
            for (GliModel m : models) {
                // Fields are separated by single spaces in Double's string form, which load's
                // whitespace split and parseDouble read back.
                out.println("model " + m.x + " " + m.y + " " + m.value);
                for (GliModel.Branch b : m.getBranches())
                    out.println("branch " + b.intercept + " " + b.velocity + " " + b.startOffset + " " + b.endOffset);
            }
        }
    }

    /** reads the models of a folder written by {@link #save(String)} (replacing the set's models) */
    public void load(String folder) throws IOException {
        // Clearing comes before the file check, so a missing file leaves the set empty with no
        // active model.
        clear();
        File file = new File(folder, FILE_NAME);
        if (!file.isFile())
            throw new IOException("no GLI models in " + folder);
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            GliModel current = null;
            for (String line; (line = in.readLine()) != null;) {
                // Trimming first keeps leading blanks from producing an empty first word; a blank
                // line gives an empty w[0] and matches neither keyword.
                String[] w = line.trim().split("\\s+");
                if (w[0].equals("model") && w.length >= 4) {
                    current = new GliModel(Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                            Double.parseDouble(w[3]));
                    models.add(current);
                } else if (w[0].equals("branch") && w.length >= 5 && current != null) {
                    current.getBranches().add(new GliModel.Branch(Double.parseDouble(w[1]),
                            Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
                }
            }
        }
        // The first model read becomes active; unlike clear and add, load does not touch the
        // changed flag after reading.
        active = models.isEmpty() ? null : models.get(0);
    }

    @Override
    public boolean needsRender(int layer) {
        // Reading the flag also clears it, so each change is reported to the renderer once.
        boolean value = changed;
        changed = false;
        return value;
    }

    @Override
    public int getPassCount(int layer) {
        return 0;
    }

    @Override
    public void prepare(DrawContext context) {
    }

    @Override
    public void paint(DrawContext context, int layer) {
        Graphics2D g = context.graphics;
        if (g == null || context.transform == null)
            return;
        for (GliModel m : models) {
            int px = context.transform.toPixelX(m.x), py = context.transform.toPixelY(m.y);
            // The active model is drawn with radius 6 in its own colour; the others use radius 4,
            // dark gray when valid and light gray when not.
            int r = m == active ? 6 : 4;
            g.setColor(m == active ? m.color : m.isValid() ? Color.DARK_GRAY : Color.LIGHT_GRAY);
            g.fillOval(px - r, py - r, 2 * r, 2 * r);
        }
    }

    @Override
    public void expandBounds(Range_Double xRange, Range_Double yRange, int layer) {
        for (GliModel m : models) {
            xRange.expandRange(m.x);
            yRange.expandRange(m.y);
        }
    }

    @Override
    public void expandValueRange(Range_Double range, int layer) {
        for (GliModel m : models)
            range.expandRange(m.value);
    }

    /** resets every model ({@link GliModel#reset()}): their branches are fitted anew (another layer count) */
    public void reset() {
        for (GliModel m : models)
            m.reset();
        changed = true;
    }
}
