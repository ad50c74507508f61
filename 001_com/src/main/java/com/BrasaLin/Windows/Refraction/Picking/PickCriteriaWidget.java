/*
 * Builds a vertical Swing panel where the user picks which traces of an ensemble take part in
 * picking: every trace, traces whose header number matches a chosen shot or trace entry, or traces
 * whose chosen header value lies between a minimum and a maximum. Radio buttons, combos, text
 * fields and the nested column selector all feed one broadcaster, which tells listeners that the
 * criteria changed, with this panel as the source and a null payload. countSelectedTraces counts
 * the traces the current mode would take, and in the shot and trace modes it also clears flags on
 * those traces as it goes. applySelection first marks every trace pickable and displayed, then
 * narrows those flags for the selected mode. The updating flag lets the programmatic setters
 * change controls without the combo item listener broadcasting again, and all labels and parameter
 * keys are read by index from a static string table.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.DelayTime.DelayTimeList;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.HybridGLI.HybridShiftApplier;
import com.BrasaLin.Windows.Ensemble.PickPlaneSelectionWidget;
import com.BrasaLin.Windows.Shared.LayoutOptions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Shared UI panel for choosing which traces of an ensemble take part in picking:
 *   - All traces
 *   - Traces matching the selected shot number
 *   - Traces matching the selected trace number
 *   - Traces whose chosen header value lies between a minimum and a maximum
 */
public class PickCriteriaWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ItemListener, MouseListener
{
    /**
     * Holds the four mode radios, so selecting one deselects the others and exactly one mode is
     * active at a time.
     */
    protected ButtonGroup radioGroup;
    protected JRadioButton allRadio;
    protected JRadioButton rangeRadio;
    protected JRadioButton shotRadio;
    protected JRadioButton traceRadio;
    /**
     * Row holding the shot label and combo. In the shot combo, index 0 means every shot, and index
     * n matches traces whose shot header equals n.
     */
    protected LinearLayoutWidget shotRow;
    protected JComboBox<String> shotCombo;
    /**
     * Row holding the trace label and combo. Indexes follow the same rule as the shot combo: 0
     * matches every trace, and n matches a header value of n.
     */
    protected LinearLayoutWidget traceRow;
    protected JComboBox<String> traceCombo;
    /**
     * Container for the column selector and the min/max row. It is enabled only while the range
     * radio is selected.
     */
    protected LinearLayoutWidget rangePanel;
    /**
     * Supplies the table and column whose header value is tested in range mode. Changes on its
     * listener are relayed through handleGenericObjectListener.
     */
    protected PickPlaneSelectionWidget selectionHelper;
    protected JTextField minField;
    protected JTextField maxField;
    protected LayoutOptions formBuilder;
    /**
     * Listeners registered here receive (this, null) whenever any control or setter reports a
     * change to the criteria.
     */
    protected GenericObjectListener broadcaster;
    protected PickPlaneEnum pickPlane;
    /**
     * Set to true while a setter changes controls in code. Only itemStateChanged checks it, so
     * combo changes made by a setter do not broadcast a second time.
     */
    protected boolean updating;

    /**
     * Table of up to 30 strings, read by fixed index for button labels, combo formats, header
     * table/column names and parameter keys. The static block below fills it once, when the class
     * loads.
     */
    private static final String[] lookupStrings;
    //Populated by static initializer.

    //Decodes the lookup string table.
    static {
    	String[] decoded = new String[30];
        int count = 0;

        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\005';
        int position = - 1;

        outer:
        do {
            if (encodedLength == 0) { lookupStrings = decoded; break; }
            int key = 40;

        	position++;

            // Each chunk starts with a length of 5. After a chunk, the length of the next one is
            // read from the character that follows it in the encoded text.
            String chunk = encoded.substring(position, position + chunkLength);
            int mode = - 1;

            do
            {
                char chars[] = chunk.toCharArray();

                for (int charIndex = 0; chars.length > charIndex; charIndex++)
                {
                    char original = chars[charIndex];
                    int mask;

                    // Each character is XORed with the current key and with a mask chosen by its
                    // position modulo 7, so the masks repeat every seven characters.
                    switch(charIndex % 7)
                    {
                    case 0: // '\0'
                        mask = 106;
                        break;

                    case 1: // '\001'
                        mask = 37;
                        break;

                    case 2: // '\002'
                        mask = 52;
                        break;

                    case 3: // '\003'
                        mask = 61;
                        break;

                    case 4: // '\004'
                        mask = 29;
                        break;

                    case 5: // '\005'
                        mask = 110;
                        break;

                    default:
                        mask = 99;
                        break;
                    }

                    chars[charIndex] = (char)(original ^ key ^ mask);
                }

                // Interning the decoded values means equal strings share one instance across the
                // program.
                String value = new String(chars).intern();
                switch(mode)
                {
                case 0: // '\0'
                    decoded[count++] = value;
                    if((position += chunkLength) < encodedLength)
                    {
                        // The character right after a finished chunk gives the length of the next
                        // chunk, and decoding continues from the position after it.
                        chunkLength = encoded.charAt(position);
                    } else
                    {
                        lookupStrings = decoded;
                        break outer;
                    }
                    break;

                default:
                    decoded[count++] = value;
                    if((position += chunkLength) < encodedLength)
                    {
                        chunkLength = encoded.charAt(position);
                        continue outer;
                    }
                    encoded = "";
                    encodedLength = encoded.length();
                    chunkLength = '\t';
                    position = - 1;
                    break;
                }
                key = 30;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                mode = 0;
            } while(true);
        } while(true);
    }

    
    //==================== Constructor ======================//

    public PickCriteriaWidget(String heading)
    {
        // Vertical layout with a spacing argument of 3, titled with the caller's heading.
        super(LinearLayoutWidget.Direction.Vertical, 3, heading);

        RefractionSession[] refractionSession = RefractionContext.getSessions();

        String[] strings = lookupStrings;
        allRadio = new JRadioButton(strings[25]);

        rangeRadio = new JRadioButton(strings[19]);

        shotRadio = new JRadioButton(strings[20]);

        traceRadio = new JRadioButton(strings[11]);

        radioGroup = new ButtonGroup();
        // Shot is the default plane. setPickPlane later replaces it and forwards the new plane to
        // the selection helper.
        pickPlane = PickPlaneEnum.Shot;
        shotCombo = new JComboBox<String>();
        traceCombo = new JComboBox<String>();

        minField = new JTextField("");

        maxField = new JTextField(strings[26]);

        formBuilder = new LayoutOptions();
        broadcaster = new GenericObjectListener();
        updating = false;

        try
        {
            // The listener is registered right after construction, so any change made inside the
            // column selector reaches this panel and is broadcast again.
            selectionHelper = new PickPlaneSelectionWidget(3, strings[9]);
            selectionHelper.getListener().addListener(this);

            radioGroup.add(allRadio);

            radioGroup.add(rangeRadio);
            radioGroup.add(shotRadio);
            radioGroup.add(traceRadio);

            // JTextField fires an action event when Enter is pressed, so confirming a min or max
            // value also broadcasts a change.
            minField.addActionListener(this);
            maxField.addActionListener(this);

            allRadio.addActionListener(this);
            rangeRadio.addActionListener(this);
            shotRadio.addActionListener(this);
            traceRadio.addActionListener(this);

            addComponent(allRadio, 0);
            // The "all" mode is selected at start, which matches the range panel being disabled
            // further down.
            allRadio.setSelected(true);

            createGapLabel(20);

            addComponent(shotRadio, 0);

            shotRow = createHorizontal(0, null, 0);

            shotRow.addComponent(new JLabel(strings[18]), 0);

            shotRow.addComponent(shotCombo, 10);
            // The first entry sits at index 0, which counting and applying treat as a wildcard.
            // The entry formatted with index 3, for example, sits at combo index 3 and matches
            // traces whose header reads 3.
            shotCombo.addItem(strings[29]);

            for(int index = 1; index < 10; index++)
            {
                shotCombo.addItem(String.format(lookupStrings[1], index));

                if(refractionSession ==  null)
                	break;
            }

            shotCombo.setSelectedIndex(0);
            // The item listener is added only after the first selection has been set, so building
            // the panel fires no broadcast.
            shotCombo.addItemListener(this);

            createGapLabel(20);

            addComponent(traceRadio, 0);
            traceRow = createHorizontal(0, null, 0);

            traceRow.addComponent(new JLabel(strings[3]), 0);

            traceRow.addComponent(traceCombo, 10);
            traceCombo.addItem(strings[23]);

            for(int index = 1; index < 10; index++)
            {
                traceCombo.addItem(String.format(lookupStrings[10], index));

                if(refractionSession ==  null)
                	break;
            }

            traceCombo.setSelectedIndex(0);
            // As with the shot combo, the listener comes after the initial selection so that
            // setting it stays silent.
            traceCombo.addItemListener(this);

            createGapLabel(20);

            addComponent(rangeRadio, 0);

            rangePanel = createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null, 0);

            rangePanel.addComponent(selectionHelper, 0);

            LinearLayoutWidget row = rangePanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);

            row.addComponent(new JLabel(strings[5]), 0);

            row.addComponent(minField, 10);
            row.addComponent(new JLabel(strings[6]), 0);

            row.addComponent(maxField, 10);
            // Starts disabled because "all" is selected. actionPerformed switches the panel's
            // enabled state whenever a radio button is clicked.
            rangePanel.setEnabled(rangeRadio.isSelected());

            addStretch(10);

            // Runs after every child row has been added, with -2 as the size change, so it is
            // applied to the fully built panel.
            Tools_FontChanger.changeSizeOfFont(this, - 2, null, true);

            // The two combos are registered with formBuilder, so applyParameters and resetForm
            // restore or clear their selections together with the rest of the form.
            formBuilder.addParameter(strings[15], shotCombo, 0);

            formBuilder.addParameter(strings[13], traceCombo, 0);

            formBuilder.addSection(strings[7], 0);

            // All four radios are registered under the same key, strings[12].
            formBuilder.addParameter(strings[12], allRadio);

            formBuilder.addParameter(strings[12], shotRadio);

            formBuilder.addParameter(strings[12], traceRadio);

            formBuilder.addParameter(strings[12], rangeRadio);

            // The column selector is registered with two extra strings taken from the table.
            formBuilder.addParameter(strings[22], selectionHelper, strings[21], strings[27]);

            formBuilder.addParameter(strings[28], minField, "");

            formBuilder.addParameter(strings[16], maxField, strings[4]);
        }
        catch(Exception failureException)
        {
            // A failure while building the panel is only logged. The widget is still returned,
            // with any controls that were not reached left unattached.
            ExceptionMonitor.add(failureException);
        }
    }


    //==================== Class Functions ======================//

    //Predicates

    public boolean isShotSelected()
    {
        // True only in shot mode. Trace mode and range mode both return false.
        return shotRadio.isSelected();
    }


    //==================== Class Functions ======================//

    //Command Functions

    public void applyParameters(ParameterTree paramTree)
    {
        try
        {
            // Loads the saved values for every control registered in the constructor from the
            // subtree stored under the table key strings[24].
            formBuilder.load(paramTree.ParameterTree_get(lookupStrings[24]));
        }
        catch(Exception failureException)
        {
            ExceptionMonitor.add(failureException);
        }
    }


    public void resetForm()
    {
        try
        {
            // Resets every control registered with formBuilder.
            formBuilder.reset();
        }
        catch(Exception failureException)
        {
            ExceptionMonitor.add(failureException);
        }
    }


    /**
     * Returns how many traces of the ensemble the current mode selects. It returns 0 for a null
     * ensemble, when there are no delay-time layers, when a needed header entry is missing, or
     * when an exception is caught and logged.
     */
    public int countSelectedTraces(Ensemble ensemble)
    {
        RefractionSession[] refractSess = RefractionContext.getSessions();

        try
        {
            if(ensemble == null)
                return 0;

            if(allRadio.isSelected())
            {
                // In "all" mode the count is simply the ensemble's trace count, and no trace flags
                // are touched.
                return ensemble.traceCount();
            }

            if(traceRadio.isSelected())
            {
                HybridShiftApplier dataShift = RefractionSession.getInstance().getHybridShiftApplier();
                // Trace mode needs at least one delay-time layer in the hybrid shift applier.
                // Without one, nothing is counted.
                if(dataShift.getDelayTimeList().getLayerCount() < 1)
                    return 0;

                DelayTimeList refractionStatics = dataShift.getDelayTimeList();

                String[] strings = lookupStrings;
                // Applies the delay-time list to the ensemble under a table string before the
                // header entry is checked, so the header the test reads may be created by this
                // step.
                refractionStatics.applyTo(ensemble, strings[8]);

                if(!ensemble.dictionary().containsEntry(strings[0], strings[14]))
                    return 0;

                // The combo index is the target number, and 0 means any value of at least 1.
                int targetShot = traceCombo.getSelectedIndex();

                EnsembleHeaderDictionary dictHeader = ensemble.dictionary();
                strings = lookupStrings;

                int shotField = dictHeader.getEntryIndex(strings[21], strings[14]);
                int numberToPick = 0;

                for(int index = 0; index < ensemble.traceCount(); index++)
                {
                    EnsembleTrace trace = ensemble.trace(index);
                    int traceShot = trace.header().getInt(shotField);

                    try
                    {
                        // Counting also clears each trace's pickable flag. applySelection sets the
                        // flags again later.
                        trace.paintInfo.pickable = false;

                        if(refractSess == null)
                            return traceShot;

                        // Only header values of 1 or more count. With target 0, values 1, 2 and 5
                        // all count. With target 2, only the value 2 counts, while 0 and negative
                        // values are never counted.
                        if(traceShot >= 1 && (traceShot == targetShot || targetShot == 0))
                            numberToPick++;
                    }
                    catch(Exception relayedException)
                    {
                        throw wrapException(relayedException);
                    }

                    if(refractSess ==  null)
                    	break;
                }

                return numberToPick;
            }
            else
            if(shotRadio.isSelected())
            {
                // Shot mode reads its layers from the session's delay-time settings, not from the
                // hybrid shift applier that trace mode uses.
                DelayTimeSettings delaySettings = RefractionSession.getDelayTimeSettings();

                if(delaySettings.getDelayTimeList().getLayerCount() < 1)
                    return 0;

                EnsembleHeaderDictionary dictEnsHeader = ensemble.dictionary();

                String[] lookups = lookupStrings;
                if(!dictEnsHeader.containsEntry(lookups[21], lookups[2]) )
                {
                	return 0;
                }

                // The selected shot combo index is the target shot, with 0 standing for every shot
                // of 1 or more.
                int selectedShot = shotCombo.getSelectedIndex();
                EnsembleHeaderDictionary dictionary = ensemble.dictionary();

                String[] strings = lookupStrings;
                int shotField = dictionary.getEntryIndex(strings[21], strings[17]);
                int numberToPick = 0;

                for(int index = 0; index < ensemble.traceCount(); index++)
                {
                    EnsembleTrace trace = ensemble.trace(index);
                    int traceShot = trace.header().getInt(shotField);

                    try
                    {
                        // In shot mode each trace is hidden and made unpickable first. Only
                        // matching traces are shown again, so the display after counting holds
                        // only the chosen shot.
                        trace.paintInfo.pickable = false;
                        trace.paintInfo.displayed = false;

                        if(refractSess == null)
                            return traceShot;

                        if(traceShot >= 1 && (traceShot == selectedShot || selectedShot == 0))
                        {
                        	numberToPick++;
                        	trace.paintInfo.displayed = true;
                        }
                    }
                    catch(Exception relayedException)
                    {
                        throw wrapException(relayedException);
                    }

                    if(refractSess == null)
                    	break;
                }

                return numberToPick;
            }
            else
            if(rangeRadio.isSelected())
            {
                // The range test reads the table and column currently chosen in the selection
                // helper.
                String title = selectionHelper.getSelectedTable();
                String header = selectionHelper.getSelectedColumn();

                if(!ensemble.dictionary().containsEntry(title, header))
                    return 0;

                int index = ensemble.dictionary().getEntryIndex(title, header);
                // Both fields are read with Tools_Widget.extractDouble, passing 0.0 and ±1.0E30 as
                // its further arguments.
                double min_val = Tools_Widget.extractDouble(minField, 0.0D, -1.0E+030D, 1.0E+030D);
                double max_val = Tools_Widget.extractDouble(maxField, 0.0D, -1.0E+030D, 1.0E+030D);

                int numberToPick = 0;

                for(int i = 0; i < ensemble.traceCount(); i++)
                {
                    EnsembleTrace trace = ensemble.trace(i);
                    double val = trace.header().getDouble(index);

                    try
                    {
                        // comparison is 1 above min, 0 at min and -1 below, so the check that
                        // follows accepts min ≤ val ≤ max with both ends included. With min 10 and
                        // max 20, the values 10 and 20 count and 25 does not. If min is greater
                        // than max, no trace counts.
                        int comparison = val > min_val ? 1 : val == min_val ? 0 : -1;

                        if(refractSess == null)
                            return comparison;

                        if(comparison >= 0 && val <= max_val)
                            numberToPick++;
                    }
                    catch(Exception relayedException)
                    {
                        throw wrapException(relayedException);
                    }

                    if(refractSess ==  null)
                    	break;
                }

                return numberToPick;
            }

            // Reached only if no radio is selected, which the button group does not normally allow
            // once "all" has been set.
            return 0;
        }
        catch(Exception relayedException)
        {
            // Any exception thrown inside a branch, including one from the per-trace loops, ends
            // up here and makes the method return 0.
            ExceptionMonitor.add(relayedException);
        }

        return 0;
    }


    /**
     * Writes the current criteria into each trace's pickable and displayed flags. Every trace is
     * first reset to pickable and displayed, and the mode branches then narrow those flags.
     */
    public void applySelection(Ensemble ensemble)
    {
        RefractionSession[] refractSess = RefractionContext.getSessions();

        int index;

        try
        {
            if(ensemble == null)
                return;

            index = 0;

            // Resetting first means "all" mode, and any branch that returns early, leaves every
            // trace pickable and visible.
            for(; index < ensemble.traceCount(); index++)
            {
                EnsembleTrace trace = ensemble.trace(index);

                try
                {
                    trace.paintInfo.pickable = true;
                    trace.paintInfo.displayed = true;
                }
                catch(Exception relayedException)
                {
                	throw wrapException(relayedException);
                }

                if(refractSess == null)
                	break;
            }

            if(traceRadio.isSelected())
            {
                HybridShiftApplier dataShift = RefractionSession.getInstance().getHybridShiftApplier();

                // With no layers, the panel falls back to "all" and returns. setSelected does not
                // fire action events, so this switch is not broadcast.
                if(dataShift.getDelayTimeList().getLayerCount() < 1)
                {
                    allRadio.setSelected(true);
                    return;
                }

                DelayTimeList refractionStatics = dataShift.getDelayTimeList();

                String label = lookupStrings[14];
                // The delay-time list is applied under strings[14], the same column that is then
                // looked up in table strings[21].
                refractionStatics.applyTo(ensemble, label );

                if(!ensemble.dictionary().containsEntry(lookupStrings[21], label))
                	return;

                int shotField = ensemble.dictionary().getEntryIndex(lookupStrings[21], lookupStrings[14]);
                int targetShot = traceCombo.getSelectedIndex();

                index = 0;

                for(; index < ensemble.traceCount(); index++)
                {
                    EnsembleTrace trace = ensemble.trace(index);
                    int traceShot = trace.header().getInt(shotField);

                    try
                    {
                        // Each trace is made unpickable first and only matching traces are picked
                        // again. In trace mode displayed stays true, so unmatched traces remain
                        // visible.
                        trace.paintInfo.pickable = false;

                        if(traceShot >= 1 && (traceShot == targetShot || targetShot == 0))
                            trace.paintInfo.pickable = true;
                    }
                    catch(Exception relayedException)
                    {
                        throw wrapException(relayedException);
                    }

                    if(refractSess ==  null)
                    	break;

                }

                return;
            }

            if(shotRadio.isSelected())
            {
                DelayTimeSettings delaySettings = RefractionSession.getDelayTimeSettings();
                // Same fallback as trace mode: with no delay-time layers the panel selects "all"
                // and leaves the traces as reset.
                if(delaySettings.getDelayTimeList().getLayerCount() < 1)
                {
                    allRadio.setSelected(true);
                    return;
                }

                EnsembleHeaderDictionary dictionary = ensemble.dictionary();
                if(!dictionary.containsEntry(lookupStrings[21], lookupStrings[17] ) )
                	return;

                int shotField = ensemble.dictionary().getEntryIndex(lookupStrings[21], lookupStrings[17]);
                int targetShot = shotCombo.getSelectedIndex();

                index = 0;

                for(; index < ensemble.traceCount(); index++)
                {
                    EnsembleTrace trace = ensemble.trace(index);
                    int traceShot = trace.header().getInt(shotField);

                    try
                    {
                        trace.paintInfo.pickable = false;
                        // Shot mode hides traces as well as blocking them, so only the chosen shot
                        // stays on screen.
                        trace.paintInfo.displayed = false;

                        if(traceShot >= 1 && (traceShot == targetShot || targetShot == 0))
                        {
                            trace.paintInfo.pickable = true;
                            trace.paintInfo.displayed = true;
                        }
                    }
                    catch(Exception relayedException)
                    {
                        throw wrapException(relayedException);
                    }

                    if(refractSess == null)
                    	break;
                }

                return;
            }

            // Range mode changes only pickable. Every trace stays displayed from the reset at the
            // start.
            if(rangeRadio.isSelected())
            {
                String record = selectionHelper.getSelectedTable();
                String key = selectionHelper.getSelectedColumn();

                if(!ensemble.dictionary().containsEntry(record, key))
                    return;

                int index_ = ensemble.dictionary().getEntryIndex(record, key);
                double min_val = Tools_Widget.extractDouble(minField, 0.0D, -1.0E+030D, 1.0E+030D);
                double max_val = Tools_Widget.extractDouble(maxField, 0.0D, -1.0E+030D, 1.0E+030D);

                index = 0;

                for(; index < ensemble.traceCount(); index++)
                {
                    EnsembleTrace trace = ensemble.trace(index);
                    double traceValue = trace.header().getDouble(index_);

                    try
                    {
                        // The inclusive test matches countSelectedTraces, so applying and counting
                        // agree for the same min and max.
                        trace.paintInfo.pickable = traceValue >= min_val && traceValue <= max_val;
                    }
                    catch(Exception relayedException)
                    {
                        throw wrapException(relayedException);
                    }

                    if(refractSess == null)
                    	break;
                }

                return;
            }
        }
        catch(Exception relayedException)
        {
        	ExceptionMonitor.add(relayedException);
        }
    }


    //==================== Class Functions ======================//

    //Modifier/Initializer/Event Handling

	@Override
	public void mouseClicked(MouseEvent arg0)
    {
    }


	@Override
	public void mouseEntered(MouseEvent arg0)
    {
    }


	@Override
	public void mouseExited(MouseEvent arg0)
    {
    }


	@Override
	public void mousePressed(MouseEvent arg0)
    {
    }


	@Override
	public void mouseReleased(MouseEvent arg0)
    {
    }


    /**
     * Hands the ensemble's header dictionary to the column selector, which uses it to offer the
     * table and column choices for range mode.
     */
    public void setDictionary(EnsembleHeaderDictionary dictionary)
    {
        try
        {
            selectionHelper.setDictionary(dictionary);
        }
        catch(Exception failureException)
        {
        	ExceptionMonitor.add(failureException);
        }
    }


    /**
     * Callers subscribe here to hear about every change to the criteria, whether made by the user
     * or by a setter with its broadcast flag set.
     */
    public com.SoldeBex.Shared.GenericObjectListener getBroadcaster()
    {
        return broadcaster;
    }


    /**
     * Sets both combos to the same index after checking only the shot combo's item count. Indexes
     * outside that count are ignored without error.
     */
    public void selectIndex(int indexValue)
    {
        try
        {
            if(indexValue < 0 || indexValue >= shotCombo.getItemCount())
                return;

            // updating is not set here, so each combo whose selection actually changes fires
            // itemStateChanged and broadcasts, giving up to two notifications.
            shotCombo.setSelectedIndex(indexValue);
            traceCombo.setSelectedIndex(indexValue);
        }
        catch(Exception failureException)
        {
            ExceptionMonitor.add(failureException);
        }
    }


    /**
     * Stores the plane and passes it on to the column selector.
     */
    public void setPickPlane(PickPlaneEnum plane)
    {
        try
        {
            pickPlane = plane;
            selectionHelper.setPlane(plane);
        }
        catch(Exception failureException)
        {
            ExceptionMonitor.add(failureException);
        }
    }


    /**
     * Fills range mode from code: it selects the given table and column, writes min and max into
     * the text fields and selects the range radio. It broadcasts only when oppOnChange is true.
     */
    public void setRangeCriteria(String record, String key, double min_val, double max_val, boolean oppOnChange)
    {
        try
        {
            try
            {
                updating = true;
                selectionHelper.setPreferredSelections(record, key);
                minField.setText(Double.toString(min_val));
                maxField.setText(Double.toString(max_val));
                // setSelected fires no action event, so actionPerformed does not run here.
                rangeRadio.setSelected(true);

                if(oppOnChange)
                    broadcaster.broadcast(this, null);
            }
            catch(Exception relayedException)
            {
                throw wrapException(relayedException);
            }

            // updating is cleared on both the normal path and the error path, so later combo
            // changes broadcast again.
            updating = false;
        }
        catch(Exception e)
        {
        	ExceptionMonitor.add(e);
            updating = false;
        }
    }


    /**
     * Switches to "all" mode and broadcasts only when flag is true. updating is cleared again
     * after the catch, whichever path ran.
     */
    public void selectAllTraces(boolean flag)
    {
        try
        {
            try
            {
                updating = true;
                allRadio.setSelected(true);

                if(flag)
                    broadcaster.broadcast(this, null);
            }
            catch(Exception relayedException)
            {
                throw wrapException(relayedException);
            }

            updating = false;
        }
        catch(Exception failureException)
        {
            ExceptionMonitor.add(failureException);
        }

        updating = false;
    }


    /**
     * Switches to shot mode and resets the shot combo to its wildcard entry 0. Because updating is
     * set, that combo change does not broadcast, and only flag decides whether listeners hear
     * about it.
     */
    public void selectShotMode(boolean flag)
    {
        try
        {
            try
            {
                updating = true;
                shotRadio.setSelected(true);
                shotCombo.setSelectedIndex(0);

                if(flag)
                    broadcaster.broadcast(this, null);
            }
            catch(Exception e)
            {
                throw wrapException(e);
            }

            updating = false;
        }
        catch(Exception failureException)
        {
            ExceptionMonitor.add(failureException);
        }

        updating = false;
    }


    //==================== Interface Functions ======================//

    //PUBLIC Functions

    //ActionListener Interface

    @Override
    public void actionPerformed(ActionEvent arg0)
    {
        try
        {
            // Called for radio clicks and for Enter in the min/max fields. It enables the range
            // controls only while range mode is selected, then reports the change.
            rangePanel.setEnabled(rangeRadio.isSelected());
            broadcaster.broadcast(this, null);
        }
        catch(Exception failureException)
        {
            ExceptionMonitor.add(failureException);
        }
    }


    //ItemListener Interface

    @Override
    public void itemStateChanged(ItemEvent arg0)
    {
        try
        {
            // Combo selections made by the setters are ignored here, so those setters control
            // whether a broadcast happens.
            if(updating)
                return;

            broadcaster.broadcast(this, null);
        }
        catch(Exception failureException)
        {
            ExceptionMonitor.add(failureException);
        }
    }


    //GenericObjectListener.Listener Interface

    @Override
    public void handleGenericObjectListener(Object arg0, Object arg1)
    {
        try
        {
            // Relays changes from the column selector with this panel as the source, so listeners
            // see a single sender for every change to the criteria.
            broadcaster.broadcast(this, null);
        }
        catch(Exception failureException)
        {
            ExceptionMonitor.add(failureException);
        }
    }


    //==================== Class Functions ======================//

    //Supporting functions
    
    private static Exception wrapException(Exception exception)
    {
        return exception;
    }

}
