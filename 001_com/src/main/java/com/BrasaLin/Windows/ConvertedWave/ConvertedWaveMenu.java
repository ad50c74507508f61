/*
 * Adds a converted-wave menu to a Swing menu bar and sends each item's clicks to one handler in
 * the class. That handler opens the delay-time and shear windows, runs a delay-time action, or
 * starts one of two table passes. The update pass turns each row's layer elevations, velocities
 * and delay times into converted-wave velocity columns in the receiver and shot tables, then saves
 * them to the session database. The convert pass reads those columns back to build a named time
 * column from a scale and an offset entered in a dialog, so it depends on the update pass having
 * filled them. Scratch arrays and column-index arrays are fields shared by both passes, and any
 * exception goes to ExceptionMonitor instead of propagating.
 */
package com.BrasaLin.Windows.ConvertedWave;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.ActionCallback;
import com.BrasaLin.Action.Refraction.DelayTime.DelayTimeAction;
import com.BrasaLin.Refraction.DelayTime.DelayTimeList;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeDialog2;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeDialog3;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeType;
import com.BrasaLin.Windows.Shear.ShearPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class ConvertedWaveMenu implements ActionListener {
	//{{{ Constructor(JMenuBar)
    
	public ConvertedWaveMenu(JMenuBar menubar) {
        // The scratch and column-index arrays hold 20 entries, and computeVelocities writes index
        // layerCount, so a layer count of 20 or more raises an exception that the catch below
        // records.
        menu = new JMenu(strings[11]);
        elevations = new double[20];
        delays = new double[20];
        spacings = new double[20];
        velocities = new double[20];
        rayParams = new double[20];
        elevCols = new int[20];
        dtCols = new int[20];
        velCols = new int[20];
        convVelCols = new int[20];

        dialog = null;

        try {
            menubar.add(menu);
            // The order of these calls sets the order of the items in the menu; actionPerformed
            // tells them apart by object identity, not by position.
            this.dialogItem = this.addItem(this.menu, strings[4]);
            this.picksItem = this.addItem(this.menu, strings[9]);
            this.delayItem = this.addItem(this.menu, strings[8]);
            this.updateItem = this.addItem(this.menu, strings[17]);
            this.convertItem = this.addItem(this.menu, strings[7]);
            this.menu.addSeparator();
            this.shearItem = this.addItem(this.menu, strings[1]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);

        }
    }

    //}}}

    //{{{ addItem(JMenu, String)
    protected JMenuItem addItem(JMenu menu, String s) {
        try {
            JMenuItem item = new JMenuItem(s);
            menu.add(item);
            item.addActionListener(this);
            return item;
        } catch (Exception e) {
        	ExceptionMonitor.add(e);

        }

        // A null return leaves that item field null, and because an event source is never null,
        // that item's branch in actionPerformed is never taken.
        return null;
    }
    //}}}

    //{{{ runDelayAction
    protected void runDelayAction() {
        try {

            JOptionPane.showMessageDialog(null, strings[0], "", JOptionPane.INFORMATION_MESSAGE);

            RefractionSession session = RefractionSession.getInstance();
            DelayTimeList delayList = RefractionSession.getDelayTimeSettings().getDelayTimeList();
            delayList.getLayerCount();
            ActionCallback callback = session.getSelectedActionCallback();
            // Clears the callback's queued actions first, so only the action built below runs.
            callback.clearActions();

            DelayTimeAction action = new DelayTimeAction();
            action.start = true;
            action.test = false;
            action.maxIterations = 200.0;

            action.parameters.string_put(strings[5], strings[18]);
            action.parameters.int_put(strings[10], 12);
            action.parameters.bool_put(strings[14], false);
            action.parameters.bool_put(strings[16], false);
            
            action.plotResults = false;
            action.clipEnabled = false;
            action.clipValue = 100.0;
            action.updateModel = true;
            action.verbose = false;
            action.parameters.bool_put(strings[12], false);
            
 
            callback.execute(action);
            session.refresh();
        } catch (Exception e) {
        	ExceptionMonitor.add(e);

        }
    }
    //}}}

    //{{{ computeVelocities
    protected void computeVelocities(Table_Abstract table) {
        try {
            RefractionSession session = RefractionSession.getInstance();
            DelayTimeList delayList = RefractionSession.getDelayTimeSettings().getDelayTimeList();
            int layerCount = delayList.getLayerCount();

            // The index-0 columns give the surface level: elevation 0 starts the first layer's
            // thickness and velocity 0 is read in. Delay-time columns start at index 1.
            velCols[0] = table.column_indexOfColumn(Pecos.getColNameVel(0));
            elevCols[0] = table.column_indexOfColumn(Pecos.getColNameElev(0));

            for (int i = 1; i <= layerCount; ++i) {
                velCols[i] = table.column_indexOfColumn(Pecos.getColNameVel(i));
                elevCols[i] = table.column_indexOfColumn(Pecos.getColNameElev(i));
                dtCols[i] = table.column_indexOfColumn(Pecos.getConvWave_DT(i));
            }

            for (int j = 0; j < layerCount; ++j) {
                // The table gets one converted-velocity column per layer, numbered from 0, and
                // each is also registered in the database so that updateTable below has a column
                // to write to.
                convVelCols[j] = table.column_append(Pecos.getConvWave_Vel(j), DataType.Double);
                session.getDatabase().addColumnIfMissing(table.name(), Pecos.getConvWave_Vel(j), DataType.Double);
            }

            int flagCol = table.column_indexOfColumn(strings[13]);
            int xCol = table.column_indexOfColumn(strings[3]);
            int yCol = table.column_indexOfColumn(strings[6]);

            // First pass: layer velocities of every row that is not flagged
            for (int k = 0; k < table.row_count(); ++k) {
                if (table.getBool(k, flagCol)) {
                    continue;
                }

                // The per-row arrays are refilled for every row. The thickness of layer i-1 is the
                // elevation above it minus the one below; for example, elevations 100 and 90 give
                // a thickness of 10.
                elevations[0] = table.getDouble(k, elevCols[0]);
                velocities[0] = table.getDouble(k, velCols[0]);

                for (int i = 1; i <= layerCount; i++) {
                    elevations[i] = table.getDouble(k, elevCols[i]);
                    // Delay-time values are scaled by 0.001, so 20 in the column becomes 0.02
                    // here.
                    delays[i] = 0.001D * table.getDouble(k, dtCols[i]);
                    velocities[i] = table.getDouble(k, velCols[i]);
                    spacings[i - 1] = elevations[i - 1] - elevations[i];
                }

                for (int i1 = 0; i1 < layerCount; ++i1) {
                    double velocity = velocities[i1 + 1];
                    double upperTime = 0.0;

                    // time already spent in the layers above
                    for (int k1 = 0; k1 <= i1 - 1; ++k1) {
                        // Sums the time taken by each layer above, using the rayParams values
                        // already computed for this row at lower indices, so these layers must be
                        // processed top-down.
                        double d1 = spacings[k1] * Math.sqrt(velocity * velocity - rayParams[k1] * rayParams[k1])
                                / (velocity * rayParams[k1]);
                        upperTime += d1;
                    }

                    // The clamp keeps the time positive when the layers above already use up the
                    // delay, so the square root below never sees a zero time.
                    double remaining = Math.max(0.001D, delays[i1 + 1] - upperTime);
                    // The result is s*v/sqrt(s^2+(v*t)^2). With thickness 10, velocity 500 and
                    // remaining time 0.02, v*t is 10, the root is about 14.14, and the value is
                    // about 353.6, which is stored as that layer's converted velocity.
                    rayParams[i1] = spacings[i1] * velocity
                            / Math.sqrt(spacings[i1] * spacings[i1] + velocity * velocity * remaining * remaining);
                }

                for (int k1 = 0; k1 < layerCount; ++k1) {
                    table.putDouble(k, convVelCols[k1], rayParams[k1]);
                }
            }

            // Second pass: flagged rows get a distance-weighted average of the other rows
            for (int k1 = 0; k1 < table.row_count(); ++k1) {
                if (!table.getBool(k1, flagCol)) {
                    continue;
                }

                double x = table.getDouble(k1, xCol);
                double y = table.getDouble(k1, yCol);

                for (int i3 = 0; i3 < layerCount; ++i3) {
                    double weightedSum = 0.0;
                    double weightTotal = 1e-20;

                    for (int j3 = 0; j3 < table.row_count(); ++j3) {
                        if (table.getBool(j3, flagCol)) {
                            continue;
                        }

                        double d6 = x - table.getDouble(j3, xCol);
                        double d7 = y - table.getDouble(j3, yCol);
                        double d8 = table.getDouble(j3, convVelCols[i3]);
                        // The weight falls off with squared horizontal distance: a row at the same
                        // point weighs 1, and one 10 units away in x weighs 100/200 = 0.5.
                        double d9 = 100.0D / (100.0D + d6 * d6 + d7 * d7);
                        weightedSum += d8 * d9;
                        weightTotal += d9;
                    }

                    // Starting the weight total at 1e-20 keeps this from dividing by zero; if no
                    // row is unflagged, the flagged row gets 0.
                    double d10 = weightedSum / weightTotal;
                    table.putDouble(k1, convVelCols[i3], d10);
                }
            }

            for (int j3 = 0; j3 < layerCount; ++j3) {
                session.getDatabase().updateTable(table, Pecos.getConvWave_Vel(j3));
            }

        } catch (Exception e) {
        	ExceptionMonitor.add(e);

        }
    }

	//}}}--

    //{{{ updateFromTables
    protected void updateFromTables() {
        try {
            JOptionPane.showMessageDialog(null, strings[19], "", JOptionPane.INFORMATION_MESSAGE);
            RefractionSession session = RefractionSession.getInstance();
            DelayTimeList delayList = RefractionSession.getDelayTimeSettings().getDelayTimeList();
            delayList.getLayerCount();
            // Receiver and shot tables go through the same calculation on their own; neither one's
            // values feed into the other.
            computeVelocities(session.receiverTable());
            computeVelocities(session.shotTable());

        } catch (Exception e) {
        	ExceptionMonitor.add(e);

        }
    }
    //}}}--
    
	//{{{ reset
    protected void reset() {
    }
    //}}}--

    //{{{ computeConvertedWave
    protected void computeConvertedWave(Table_Abstract table) {
        try {

            RefractionSession session = RefractionSession.getInstance();
            // waveDialog must have been set by createWaves before this runs; this method never
            // opens the dialog itself.
            String name = waveDialog.getEnteredName();
            double d1 = waveDialog.getScale();
            double offset = waveDialog.getOffset();
            
            DelayTimeList delayList = RefractionSession.getDelayTimeSettings().getDelayTimeList();
            int layerCount = delayList.getLayerCount();

            velCols[0] = table.column_indexOfColumn(Pecos.getColNameVel(0));
            elevCols[0] = table.column_indexOfColumn(Pecos.getColNameElev(0));
  
            for (int i = 1; i <= layerCount; ++i) {
                velCols[i] = table.column_indexOfColumn(Pecos.getColNameVel(i));
                elevCols[i] = table.column_indexOfColumn(Pecos.getColNameElev(i));
                dtCols[i] = table.column_indexOfColumn(Pecos.getConvWave_DT(i));
            }

            for (int j = 0; j < layerCount; ++j) {
                // These indices come from the same column_append call with the same names that
                // computeVelocities uses, so the velocities read below are the ones it stored.
                convVelCols[j] = table.column_append(Pecos.getConvWave_Vel(j), DataType.Double);
            }

            int j = table.column_append(name, DataType.Double);

            for (int k = 0; k < table.row_count(); ++k) {
                double d6 = 0.0D;

                // travel time through the layers at the converted-wave velocities
                for (int i1 = 0; i1 < layerCount; ++i1) {
                    double d7 = table.getDouble(k, elevCols[i1]);
                    double d8 = table.getDouble(k, elevCols[i1 + 1]);
                    double d4 = table.getDouble(k, convVelCols[i1]);
                    // Each layer adds 1000 times its thickness over its converted velocity.
                    // Elevations 100 and 90 with velocity 500 add 20. A zero velocity gives an
                    // infinite sum in double arithmetic rather than an exception.
                    d6 += 1000.0D * (d7 - d8) / d4;
                }

                double d4 = table.getDouble(k, elevCols[layerCount]);
                double d5 = offset - d4;
                // With offset 50, deepest elevation 90, scale 2000 and a layer sum of 20, the
                // result is 1000*(50-90)/2000 - 20 = -40.
                table.putDouble(k, j, 1000.0D * d5 / d1 - d6);
            }

            // The column is registered in the database before updateTable writes it, as
            // computeVelocities also does for its velocity columns.
            session.getDatabase().addColumnIfMissing(table.name(), name, DataType.Double);
            session.getDatabase().updateTable(table, name);

        } catch (Exception e) {
        	ExceptionMonitor.add(e);
        }
    }

    //}}}

    //{{{ createWaves
    protected void createWaves() {
        try {
            // The dialog is kept in a field because computeConvertedWave reads the name, scale and
            // offset from it. Cancelling leaves both tables unchanged.
            waveDialog = new WaveNameDialog();
            if (!waveDialog.accepted) {
                return;
            }

            RefractionSession session = RefractionSession.getInstance();
            computeConvertedWave(session.receiverTable());
            computeConvertedWave(session.shotTable());
            // Menu items are enabled again only after both tables have their new column.
            session.enableMenuItems();

        } catch (Exception e) {
        	ExceptionMonitor.add(e);

        }
    }
    //}}}

    //{{{ actionPerformed(ActionEvent)
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
            // Each branch returns after handling its item, so one click starts at most one action.
            if (e.getSource() == shearItem) {
                manager.showComponent(ShearPane.class.getName(), strings[15], strings[2], true);

                return;
            }
            
            if (e.getSource() == convertItem) {
                this.createWaves();
                return;
            }
            
            if (e.getSource() == this.updateItem) {
                this.updateFromTables();
                return;
            }
            
            if (e.getSource() == this.delayItem) {
                this.runDelayAction();
                return;
            }
            
            if (e.getSource() == this.picksItem) {
                // A new picks dialog is built on every click, while the one below is created once
                // and then shown again each time.
                new DelayTimeDialog2(DelayTimeType.DelayTimeKind.Picks, true);
                return;
            }
            
            if (e.getSource() != this.dialogItem) {
            	return;
            }
            
            if (dialog == null) {
                dialog = new DelayTimeDialog3(false);
            }

            dialog.showDialog();

        } catch (Exception ex) {
        	ExceptionMonitor.add(ex);

        }
    }
    
  //{{{ Variables

	protected JMenu menu;
	protected JMenuItem dialogItem;
	protected JMenuItem picksItem;
	protected JMenuItem delayItem;
	protected JMenuItem updateItem;
	protected JMenuItem convertItem;
	protected JMenuItem shearItem;
	protected double[] elevations;
	protected double[] delays;
	protected double[] spacings;
	protected double[] velocities;
	protected double[] rayParams;
	protected int[] elevCols;
	protected int[] dtCols;
	protected int[] velCols;
	protected int[] convVelCols;
	protected WaveNameDialog waveDialog;
	protected DelayTimeDialog3 dialog;
    	
	private static int[] keys;
	private static final String[] strings;
	
	// Decodes the string table
	static {
		// The table has 20 slots, which covers the highest index read elsewhere, 19.
		String[] decoded = new String[20];
		int count = 0;
		String encoded = "";
		int length = ""
				.length();
		char chunk = 'd';
		int pos = -1;
		int key = 113;
		boolean lastPart = false;
		// The key array is replaced with three zeros each time the class is loaded, before any
		// string is decoded.
		setKeys(new int[3]);
		while (length > 0) {
			pos++;
			// Every block after the first starts with a character that gives its own length, which
			// the code reads as the next chunk size at that position.
			char[] chars = encoded.substring(pos, pos + chunk).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 113;
						break;
					case 1:
						mask = 73;
						break;
					case 2:
						mask = 82;
						break;
					case 3:
						mask = 51;
						break;
					case 4:
						mask = 37;
						break;
					case 5:
						mask = 14;
						break;
					default:
						mask = 55;
						break;
				}
				// Each character is XORed with the current block key combined with a mask that
				// repeats every seven positions, so decoding depends on where the character sits
				// inside its block.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += chunk) < length) {
				chunk = encoded.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			// continue with the second encoded block
			lastPart = true;
			encoded = "";
			length = ""
					.length();
			chunk = '\b';
			pos = -1;
			key = 43;
		}
		strings = decoded;
	}

    //}}}--
    
	public static void setKeys(int[] keys) {
		// Replaces the shared static array for every instance; nothing here reads it back except
		// getKeys.
		ConvertedWaveMenu.keys = keys;
	}
	    
	public static int[] getKeys() {
		return ConvertedWaveMenu.keys;
	}

}
