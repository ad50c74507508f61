/*
 * Once for all tests, fills a project with a points table of 20 rows on a 5 by 4 grid that lie on
 * a known plane, except for one outlier. The first test builds the main frame and clicks the
 * regression item of its table analysis menu. It finds the regression pane in the frame's
 * component tree, checks that the table is listed, fits FitModelThree robustly to the queried
 * columns and has the pane draw the fit. The other two tests need no project: they compare plain
 * and robust FitModelThree fits on a 3 by 3 grid with an outlier, and check FitModelOne on exact
 * plane data.
 */
package com.BrasaLin.Windows.JDBC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.FitModelOne;
import com.BrasaLin.Math.FitModelThree;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.MainFrame;
import com.BrasaLin.Windows.ApplicationFrames.WorkstationData;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;

import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * As the main frame joins it: the table analysis menu opens the regression panel on the project's
 * tables, and a plane is fitted to a table the test puts into the project.
 */
class TableAnalysisJobTest
{
	/**
	 * The frame's shared data: it sets the single layout style and stores itself in instance
	 * before its home path is set.
	 */
	static class Data extends WorkstationData
	{
		Data()
		{
			layoutStyle = SharedApplicationData.layoutSingle;
			instance = this;
		}
	}

	/** z = 5 + 0.5 x - 0.25 y at the points of a 5 x 4 grid */
	static double plane(double x, double y)
	{
		// For example, plane(200, 150) = 5 + 100 - 37.5 = 67.5, the value the grid point i = 2, j
		// = 1 would have without its +500.
		return 5 + 0.5 * x - 0.25 * y;
	}

	@BeforeAll
	static void projectWithATable() throws Exception
	{
		// A fresh temporary home per run, so the project "fits" is created in an empty folder.
		Path home = Files.createTempDirectory("statics_fits");
		new Data().setHomePath(home.toString());
		RefractionSession session = RefractionSession.getInstance();
		assertTrue(session.createProject("fits"));
		DatabaseConnection db = session.getDatabase();
		// The table is created with plain SQL in the project database, so the regression pane can
		// only learn of it from the database's own table list.
		db.executeUpdate("CREATE TABLE points (x DOUBLE, y DOUBLE, z DOUBLE)");
		try (PreparedStatement insert = db.getConnection().prepareStatement("INSERT INTO points (x, y, z) VALUES (?, ?, ?)"))
		{
			for (int i = 0; i < 5; i++)
				for (int j = 0; j < 4; j++)
				{
					// The spacing is 100 in x and 150 in y, so x runs 0..400 and y runs 0..450
					// over the 20 rows.
					double x = 100 * i, y = 150 * j;
					insert.setDouble(1, x);
					insert.setDouble(2, y);
					// one outlier that a robust fit must ignore
					insert.setDouble(3, i == 2 && j == 1 ? plane(x, y) + 500 : plane(x, y));
					insert.executeUpdate();
				}
		}
	}

	/**
	 * Depth-first search that tests the root itself first and then its children in getComponents
	 * order; it returns the first match, or null if the tree holds none.
	 */
	static <T> T find(Component root, Class<T> type)
	{
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof Container)
			for (Component child : ((Container) root).getComponents())
			{
				T found = find(child, type);
				if (found != null) return found;
			}
		return null;
	}

	@Test
	void regressionPanelOpensOnTheProjectTablesAndFitsAPlane() throws Exception
	{
		MainFrame[] frame = new MainFrame[1];
		// The frame is built on the event thread, and the array carries it out of the lambda.
		SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
		JMenuBar bar = frame[0].getJMenuBar();
		TableAnalysisMenu menu = null;
		// Looks through every top-level menu; if more than one were a TableAnalysisMenu, the last
		// one would win.
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (bar.getMenu(i) instanceof TableAnalysisMenu) menu = (TableAnalysisMenu) bar.getMenu(i);
		assertNotNull(menu, "the main frame has the table analysis menu");
		// invokeAndWait returns only after the click's handler has run on the event thread, so the
		// component search below sees whatever the click added.
		SwingUtilities.invokeAndWait(menu.regressionItem::doClick);
		RegressionSplitPane pane = find(frame[0].getContentPane(), RegressionSplitPane.class);
		assertNotNull(pane, "the regression panel opens in the main frame");

		// The table list is read only after reloadTables has run on the event thread.
		SwingUtilities.invokeAndWait(pane::reloadTables);
		boolean offered = false;
		for (int i = 0; i < pane.tableList.getItemCount(); i++)
			offered |= "points".equalsIgnoreCase(String.valueOf(pane.tableList.getItemAt(i)));
		assertTrue(offered, "the project's tables are offered");

		// the fit of the panel's third kind on the table's columns
		Table_Abstract table = RefractionSession.getInstance().getDatabase().queryTable("points", "SELECT x, y, z FROM points", 0);
		assertEquals(20, table.row_count());
		double[] x = new double[20], y = new double[20], z = new double[20];
		for (int r = 0; r < 20; r++)
		{
			x[r] = table.getDouble(r, 0);
			y[r] = table.getDouble(r, 1);
			z[r] = table.getDouble(r, 2);
		}
		FitModelThree fit = new FitModelThree();
		fit.setData(x, y, z);
		// The third argument true asks for the robust fit, as the outlier test below contrasts it
		// with false; only then can the slopes match to 1e-6 despite the +500 point.
		fit.compute(100, 50, true);
		assertTrue(fit.fitted);
		assertEquals(0.5, fit.coefficientX, 1e-6);
		assertEquals(-0.25, fit.coefficientY, 1e-6);
		assertEquals(5, fit.intercept, 1e-4);

		// the panel draws the fitted surface
		pane.fitterThree = fit;
		SwingUtilities.invokeAndWait(pane::redrawChart);
		BufferedImage image = pane.chartPanel.getCanvas().renderImage(300, 200);
		// Pixels are sampled every 5 in each direction, 60 by 40 = 2400 samples. More than 100 of
		// them must differ from the colour at (0, 0).
		int background = image.getRGB(0, 0), differing = 0;
		for (int px = 0; px < 300; px += 5)
			for (int py = 0; py < 200; py += 5)
				if (image.getRGB(px, py) != background) differing++;
		assertTrue(differing > 100, "the gridded plane fills the plot");
		// The frame is disposed on the event thread, so no window remains open after the test.
		SwingUtilities.invokeAndWait(frame[0]::dispose);
	}

	@Test
	void leastSquaresPlaneIsPulledByAnOutlierUnlessRobust()
	{
		// A 3 by 3 grid at spacing 100; index 4 is its centre (100, 100).
		double[] x = {0, 100, 200, 0, 100, 200, 0, 100, 200}, y = {0, 0, 0, 100, 100, 100, 200, 200, 200};
		double[] z = new double[9];
		for (int i = 0; i < 9; i++)
			z[i] = plane(x[i], y[i]) + (i == 4 ? 300 : 0);
		FitModelThree plain = new FitModelThree();
		plain.setData(x, y, z);
		plain.compute(0, 50, false);
		// The plain fit lets the raised centre shift its intercept by more than 10 from the true
		// 5.
		assertTrue(Math.abs(plain.intercept - 5) > 10, "ordinary least squares follows the outlier");
		FitModelThree robust = new FitModelThree();
		robust.setData(x, y, z);
		robust.compute(0, 50, true);
		// At the centre the plane gives 5 + 50 - 25 = 30, and the robust fit must return it to
		// within 1e-6, so the raised point has no effect there.
		assertEquals(plane(100, 100), robust.interpolateAt(100, 100), 1e-6);
	}

	@Test
	void localPlaneFitsReproduceAPlane()
	{
		double[] x = {0, 100, 200, 0, 100, 200, 0, 100, 200}, y = {0, 0, 0, 100, 100, 100, 200, 200, 200};
		double[] z = new double[9];
		for (int i = 0; i < 9; i++)
			z[i] = plane(x[i], y[i]);
		FitModelOne fit = new FitModelOne();
		fit.setData(x, y, z);
		fit.setParameters(2.0, 30, 6);
		// The plane gives 5 + 25 - 42.5 = -12.5 at (50, 170), so the expected value is -10.5,
		// exactly the first parameter above the plane.
		assertEquals(plane(50, 170) + 2.0, fit.interpolateAt(50, 170), 1e-6);
	}
}
