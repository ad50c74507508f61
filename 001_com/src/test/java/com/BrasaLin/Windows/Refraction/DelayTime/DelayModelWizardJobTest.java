package com.BrasaLin.Windows.Refraction.DelayTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayAnchor;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModelPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelInputPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelNamePanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.OutputPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeWizardData;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.FunctionPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelType;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.NodeType;

import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A delay-time model is made as the model wizard dialog makes it (a free weathering layer over a base, the
 * values set through the settings dialog's function panel) and saved; the model window (DelayMenu's
 * delayTimePanel3Item opens DelayTimePanel3 by class name) lists and loads it, and its wizard writes the statics of
 * the model to a datum into both station tables and the project database.
 */
class DelayModelWizardJobTest {

	static final double SURFACE = 100.0, WEATHERING_DEPTH = 10.0, WEATHERING_VELOCITY = 500.0;
	static final double DATUM = 80.0, REPLACEMENT_VELOCITY = 2000.0;

	@BeforeAll
	static void project() throws Exception {
		SharedApplicationData.singleton().setHomePath(Files.createTempDirectory("delay_model_home").toString());
		RefractionSession session = RefractionSession.getInstance();
		assertTrue(session.createProject("modelwizard"));
		DatabaseConnection database = session.getDatabase();
		for (String name : new String[] { RefractionSession.SHOT_TABLE, RefractionSession.RECEIVER_TABLE }) {
			Table_Memory table = new Table_Memory(name);
			table.column_append(RefractionSession.STATION_COLUMNS[0], DataType.Int);
			for (int c = 1; c < RefractionSession.STATION_COLUMNS.length; c++)
				table.column_append(RefractionSession.STATION_COLUMNS[c], DataType.Double);
			int n = name.equals(RefractionSession.SHOT_TABLE) ? 3 : 5;
			table.row_countset(n);
			for (int i = 0; i < n; i++) {
				table.putInt(i, 0, i + 1);
				table.putDouble(i, 1, 25.0 * i);
				table.putDouble(i, 2, 0.0);
				table.putDouble(i, 3, SURFACE + i);
			}
			database.dropTable(name);
			database.createTable(table);
			database.exportRows(table, 0);
		}
		session.refresh();
	}

	@Test
	void modelIsSavedLoadedInTheWindowAndItsWizardWritesTheStatics() throws Exception {
		// the model wizard dialog's model: a free layer 10 m thick at 500 m/s over a base
		DelayModel store = DelayModel.getCurrent();
		DelayAnchor weathering = new DelayAnchor(ModelType.Free, store);
		DelayAnchor base = new DelayAnchor(ModelType.Base, store);
		store.addCollection(weathering);
		store.addCollection(base);
		FunctionPanel elevation = new FunctionPanel(weathering, NodeType.Elevation, true);
		setText(elevation, "constantField", Double.toString(-WEATHERING_DEPTH));
		assertTrue(elevation.apply());
		FunctionPanel velocity = new FunctionPanel(weathering, NodeType.Velocity, false);
		setText(velocity, "constantField", Double.toString(WEATHERING_VELOCITY));
		assertTrue(velocity.apply());
		FunctionPanel baseVelocity = new FunctionPanel(base, NodeType.Velocity, false);
		setText(baseVelocity, "constantField", Double.toString(REPLACEMENT_VELOCITY));
		assertTrue(baseVelocity.apply());
		assertTrue(weathering.isComplete());
		store.save("weathering", false);
		assertTrue(DelayModel.isModelName("weathering"));
		Exception taken = assertThrows(Exception.class, () -> new DelayModel().save(" weathering ", false));
		assertTrue(taken.getMessage().contains("exists already"), "another model does not overwrite it");

		// the window by class name, as the component host opens it
		DelayTimePanel3 window = (DelayTimePanel3) Class.forName(DelayTimePanel3.class.getName())
				.getDeclaredConstructor().newInstance();
		assertNotNull(window.currentModel, "the window loads the saved model");
		assertEquals("weathering", window.currentModel.getName());
		assertEquals(2, window.currentModel.getAnchorCount());
		assertEquals(ModelType.Base, window.currentModel.getAnchor(1).getMode());
		assertEquals(SURFACE + 2 - WEATHERING_DEPTH, window.currentModel.getAnchor(0).readElevation(2, false), 1e-9);
		assertEquals(2, window.tree.getModel().getChildCount(window.currentModel));

		// its wizard's pages, as runModelWizard steps through them: name, base of layer 1, datum at a fixed
		// elevation with the replacement velocity of the base, summary
		DelayTimeWizardData wizard = new DelayTimeWizardData(window.currentModel);
		ModelNamePanel namePage = new ModelNamePanel(wizard);
		DelayModelPanel modelPage = new DelayModelPanel(wizard);
		ModelInputPanel datumPage = new ModelInputPanel(wizard);
		OutputPage outputPage = new OutputPage(wizard);
		((JTextField) field(namePage, "nameField")).setText("weathering");
		namePage.canAdvance(); // keeps the name; its message text is the hidden text (null format)
		namePage.onLeave();
		String column = wizard.modelName;
		assertTrue(column.endsWith("weathering"));
		// a custom offset below zero, which the check box's handler accepts, is kept when the page is left
		JCheckBox custom = (JCheckBox) field(modelPage, "_enableCheck");
		custom.doClick();
		setText(modelPage, "_offsetField", "-5.0");
		modelPage.onLeave();
		assertEquals(-5.0, wizard.offset, 1e-9);
		custom.doClick();
		modelPage.onShow();
		((JComboBox<?>) field(modelPage, "_typeCombo")).setSelectedIndex(DelayTimeWizardData.ModelKind.LayerSurface.ordinal());
		modelPage.onLeave();
		assertEquals(DelayTimeWizardData.ModelKind.LayerSurface, wizard.modelKind);
		assertEquals(1, wizard.layerIndex);
		datumPage.onShow();
		((JTextField) field(datumPage, "fixedValueField")).setText(Double.toString(REPLACEMENT_VELOCITY));
		((JTextField) field(datumPage, "elevationField")).setText(Double.toString(DATUM));
		datumPage.onLeave();
		outputPage.onShow();
		assertTrue(outputPage.canAdvance());
		wizard.commit();
		window.currentModel.rename(column, column);

		RefractionSession session = RefractionSession.getInstance();
		assertTrue(session.reloadSession());
		for (Table_Abstract table : new Table_Abstract[] { session.shotTable(), session.receiverTable() }) {
			int index = table.column_indexOfColumn(column);
			assertTrue(index >= 0, "the statics are stored in " + table.name());
			for (int row = 0; row < table.row_count(); row++) {
				double surface = SURFACE + row;
				double bottom = surface - WEATHERING_DEPTH;
				double expected = -(1000.0 * WEATHERING_DEPTH / WEATHERING_VELOCITY
						+ 1000.0 * (bottom - DATUM) / REPLACEMENT_VELOCITY);
				assertEquals(expected, table.getDouble(row, index), 1e-6);
			}
		}
		assertTrue(new DelayModel("weathering").getExtraNames().contains(column));
	}

	static void setText(Object panel, String name, String text) throws Exception {
		((JTextField) field(panel, name)).setText(text);
	}

	static Object field(Object panel, String name) throws Exception {
		java.lang.reflect.Field f = panel.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(panel);
	}
}
