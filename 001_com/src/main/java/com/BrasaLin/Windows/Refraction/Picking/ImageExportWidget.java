package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.AxisRenderer;
import com.BrasaLin.Windows.Java2D.LayerEntry;
import com.BrasaLin.Windows.Java2D.PlotRenderer;
import com.BrasaLin.Windows.Java2D.RangeInputWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsemblePlot;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSettingsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.SpacingMode;
import com.BrasaLin.Windows.Java2D.Paintables.EnsemblePaintable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class ImageExportWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{
	protected JLabel statusLabel = new JLabel(" ");
	protected JButton exportButton;
	protected JTextField nameField = new JTextField(strings[2]);
	protected JTextField widthField = new JTextField(strings[6]);
	protected JTextField heightField = new JTextField(strings[4]);
	protected JProgressBar progressBar = new JProgressBar();

	public RangeInputWidget xRange;
	public RangeInputWidget yRange;
	public EnsembleWorker_Sequence worker;
	public PickingSettingsWidget settings;
	public EnsembleSettingsWidget ensembleSettings;
	public TraceTableWidget traceTable;
	public PickCriteriaWidget criteria;
	public GroupingWidget grouping;
	public PickPanel pickPanel;
	public PickPlaneComboBox planeCombo;

	public ImageExportWidget()
	{
		super(Direction.Vertical, 0, null);
		try
		{
			createGapLabel(12);
			String label = strings[8];
			addComponent(new JLabel(label), 0);

			createGapLabel(12);
			GridLayoutWidget grid = createGridLayoutWidget(0, 0);
			grid.addSimple(0, new JLabel(strings[5]), nameField);
			grid.addSimple(1, new JLabel(strings[1]), widthField);
			grid.addSimple(2, new JLabel(strings[13]), heightField);

			createGapLabel(12);
			addComponent(statusLabel, 0);

			createGapLabel(12);
			exportButton = createButton(strings[12], this, 0);

			addComponent(progressBar, 0);

			addStretch(10);

			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); };
	}

	public void updateStatus()
	{
		try
		{
				statusLabel.setText(" ");
				exportButton.setEnabled(false);
				if ( planeCombo.getSelectedPlane() != PickPlaneEnum.Shot )
				{
					Color color = Color.red;
					statusLabel.setForeground(color);
					statusLabel.setText(strings[15]);
				}
				else if ( grouping.isNoGroupingSelected() == false )
				{
					Color color = Color.red;
					statusLabel.setForeground(color);
					statusLabel.setText(strings[0]);
				}
				else
				{
					Color color = Color.blue;
					statusLabel.setForeground(color);
					statusLabel.setText(strings[3]);
					exportButton.setEnabled(true);
				}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); };
	}

	public void registerListeners()
	{
		try
		{
			grouping.getListener().addListener(this);
			planeCombo.getListeners().addListener(this);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); };
	}

	@Override public void handleGenericObjectListener(Object sender, @SuppressWarnings("unused") Object data)
	{
		try
		{
			updateStatus();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); };
	}

	public void exportImages()
	{
		final RefractionSession[] sessions = RefractionSessions.getSessions();
		try
		{
			final String destinationName = nameField.getText();
			final RefractionSession session = RefractionSession.getInstance();
			String parent = session.projectPath();
			final String exportRoot = Tools_FileSystem.confirmSubDirectoryExists(parent, strings[11]);
			parent = Tools_FileSystem.confirmSubDirectoryExists(exportRoot, destinationName);
			Tools_FileSystem.deletePathIfExists(parent);
			parent = Tools_FileSystem.confirmSubDirectoryExists(exportRoot, destinationName);
			final Table_Abstract shotTable = session.shotTable();
			final int shotColumn = shotTable.column_indexOfColumn(strings[14]);
			final int skipColumn = shotTable.column_indexOfColumn(strings[7]);
			final int shotCount = shotTable.row_count();
			progressBar.setMaximum(shotCount);
			progressBar.setValue(0);
			progressBar.paintImmediately(0, 0, 400, 24);
			final int width = Tools_Widget.extractInteger(widthField, 500, 300, 2000);
			final int height = Tools_Widget.extractInteger(heightField, 500, 300, 2000);
			final int axisPlotSpaceHorizontal = 60;
			final int axisPlotSpaceVertical = 40;
			final PlotRenderer topAxisRenderer = new PlotRenderer();
			final AxisRenderer axisRenderer = new AxisRenderer();
			final BufferedImage plotImage = new BufferedImage(width + axisPlotSpaceHorizontal, height + axisPlotSpaceVertical, BufferedImage.TYPE_INT_ARGB);
			final EnsemblePlot plot = new EnsemblePlot(width, height);
			plot.axes.setXRange(xRange.isRangeEnabled(), xRange.getMin(), xRange.getMax());
			plot.axes.setYRange(yRange.isRangeEnabled(), yRange.getMin(), yRange.getMax());
			final EnsemblePaintable paintable = new EnsemblePaintable();
			// the group range with trace header spacing is also applied when no sessions are available
			boolean useTraceHeader = true;
			if ( pickPanel.isFirstSelected() == true )
			{
				paintable.setSpacingMode(SpacingMode.UniformSpacing);
				useTraceHeader = sessions == null;
			}
			if ( useTraceHeader )
			{
				paintable.setGroupRange(pickPanel.getGroupStart(), pickPanel.getGroupEnd());
				paintable.setSpacingMode(SpacingMode.TraceHeader);
			}
			final LayerEntry layerEntry = new LayerEntry();
			layerEntry.source = paintable;
			layerEntry.layer = -9999;
			plot.canvas.getLayers().add(layerEntry);
			ensembleSettings.applyTo(paintable);
			final Ensemble sourceEnsemble = new Ensemble();
			final Ensemble workingEnsemble = new Ensemble();
			for ( int d = 0; d < shotCount; d++ )
			{
				progressBar.setValue(d);
				progressBar.paintImmediately(0, 0, 400, 24);
				sourceEnsemble.clearTraces(false);
				final int shot = shotTable.getInt(d, shotColumn);
				boolean skipped = shotTable.getBool(d, skipColumn);
				if ( sessions == null ) { return; }
				if ( skipped == false )
				{
					session.ensemble_Shot(sourceEnsemble, shot, true);
					sourceEnsemble.resetAllKillFlags();
					sourceEnsemble.copyToOtherEnsemble(workingEnsemble);
					workingEnsemble.pickPlotData().clearRequiredList();
					final Ensemble ensemble = worker.work(workingEnsemble);
					pickPanel.applyDictionary(ensemble.dictionary());
					criteria.setDictionary(ensemble.dictionary());
					traceTable.setEnsemble(ensemble);
					criteria.applySelection(ensemble);
					settings.applyToEnsemble(ensemble);
					if ( pickPanel.isFirstSelected() == true ) { pickPanel.sortEnsemble(ensemble); }
					paintable.setEnsemble(ensemble);
					plot.render();
					final BufferedImage plotImage2 = plot.canvas.getImage();
					final BufferedImage topImage = topAxisRenderer.render(width, axisPlotSpaceVertical, plot.axes.getX(), plot.axes.getMaxX());
					final BufferedImage leftImage = axisRenderer.render(axisPlotSpaceHorizontal, height, plot.axes.getY(), plot.axes.getMaxY());
					final Graphics2D g = plotImage.createGraphics();
					g.drawImage(topImage, axisPlotSpaceHorizontal, 0, null);
					g.drawImage(leftImage, 0, axisPlotSpaceVertical, null);
					g.drawImage(plotImage2, axisPlotSpaceHorizontal, axisPlotSpaceVertical, null);
					final String command = String.format(strings[9], parent, shot);
					final File name = new File(command);
					ImageIO.write(plotImage, strings[10], name);
				}
			}
			progressBar.setValue(0);
			progressBar.paintImmediately(0, 0, 400, 24);
			System.gc();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); };
	}

	@Override public void actionPerformed(ActionEvent event) { try { Object source = event.getSource();
	if ( source == exportButton ) { exportImages(); } else { return; } }
	catch(Exception ex) { ExceptionMonitor.add(ex); } };
	private static final String[] strings;

	// decodes the packed string table
	static
	{
		String[] decoded = new String[16];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u001b';
		int position = -1;
		outer:
		while ( true )
		{
			if ( packedLength == 0 ) { strings = decoded; break; }
			int key = 94;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int mode = -1;
			while ( true )
			{
				char[] chars = chunk.toCharArray();
				for ( int index = 0; index < chars.length; index++ )
				{
					int mask;
					switch ( index % 7 )
					{
						case 0: mask = 12; break;
						case 1: mask = 11; break;
						case 2: mask = 58; break;
						case 3: mask = 15; break;
						case 4: mask = 60; break;
						case 5: mask = 31; break;
						default: mask = 76; break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch ( mode )
				{
					case 0:
						decoded[count++] = value;
						if ( (position += chunkLength) < packedLength )
						{
							chunkLength = packed.charAt(position);
							break;
						}
						strings = decoded;
						break outer;
					default:
						decoded[count++] = value;
						if ( (position += chunkLength) < packedLength )
						{
							chunkLength = packed.charAt(position);
							continue outer;
						}
						packed = "";
						packedLength = "".length();
						chunkLength = '\u0006';
						position = -1;
						break;
				}
				key = 102;
				position++;
				chunk = packed.substring(position, position + chunkLength);
				mode = 0;
			}
		}
	}
}
