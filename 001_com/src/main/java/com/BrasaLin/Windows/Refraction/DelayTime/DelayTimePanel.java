package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Refraction.DelayTime.DelayTimeAction;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Refraction.Picking.PickingModeDialog;
import com.BrasaLin.Windows.Shared.Notifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class DelayTimePanel extends LinearLayoutWidget
	implements ActionListener, Messenger.Listener, Notifier.Listener, GenericObjectListener.Listener, ItemListener, ApplicationFrame
	{
	protected JButton addButton;
	protected JButton refreshButton;
	protected ArrayList<DelayRow> rows = new ArrayList<DelayRow>();
	
	protected PickingModeDialog pickingPanel;
	
	private static final String[] textTable;
	
	//== decode text table ==
	static
		{
		String[] table = new String[7];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u000e';
		int key = 25;
		boolean secondPart = false;
		int pos = -1;
		while(packedLength > 0)
			{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for(int n=0; n<chars.length; n++)
				{
				int mask;
				switch(n % 7)
					{
					case 0: mask = 107; break;
					case 1: mask = 1; break;
					case 2: mask = 68; break;
					case 3: mask = 107; break;
					case 4: mask = 31; break;
					case 5: mask = 90; break;
					default: mask = 94; break;
					}
				chars[n] = (char)(chars[n] ^ (key ^ mask));
				}
			table[count++] = new String(chars).intern();
			pos += chunkLength;
			if(pos < packedLength)
				{
				chunkLength = packed.charAt(pos);
				continue;
				}
			if(secondPart)
				break;
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u001a';
			key = 14;
			secondPart = true;
			pos = -1;
			}
		textTable = table;
		}
	
	//===============================
	//== HistogramPanel ==
	//===============================
	protected class HistogramPanel extends JPanel implements MouseMotionListener
		{
		public RefractionModel.Result data = null;
		public boolean painted = false;
		public int xp[] = new int[100];
		public Color background;
		public GenericObjectListener selectionBroadcaster = new GenericObjectListener();
		public int selectedIndex = 0;
		private static final String axisLabel;
		
		//== decode axis label ==
		static
			{
			char[] chars = "".toCharArray();
			for(int n=0; n<chars.length; n++)
				{
				int mask;
				switch(n % 7)
					{
					case 0: mask = 8; break;
					case 1: mask = 50; break;
					case 2: mask = 111; break;
					case 3: mask = 73; break;
					case 4: mask = 8; break;
					case 5: mask = 27; break;
					default: mask = 114; break;
					}
				chars[n] = (char)(chars[n] ^ (87 ^ mask));
				}
			axisLabel = new String(chars).intern();
			}
		
		//== constructor ==
		public HistogramPanel()
			{
			addMouseMotionListener(this);
			}
		
		//== mouseDragged ==
		@Override
		public void mouseDragged(MouseEvent e)
			{
			}
		
		//== mouseMoved ==
		@Override
		public void mouseMoved(MouseEvent e)
			{
			try
				{
				if(painted == false)
					return;
				
				int min = 100000;
				selectedIndex = 0;
					
				for(int i=0; i<xp.length; i++)
					{
					if(Math.abs(e.getX() - xp[i]) < min)
						{
						min = Math.abs(e.getX() - xp[i]);
						selectedIndex = i;
						}
					}
				
				selectionBroadcaster.broadcast(this, null);
				}
			catch(Exception ex)
				{
				ExceptionMonitor.add(ex);
				}
			}
		
		//== paintComponent ==
		@Override
		public void paintComponent(Graphics g0)
			{
			try
				{
				painted = false;
				Dimension d = getSize();
				Graphics2D g = (Graphics2D)g0;
				
				g.setColor(background);
				g.fillRect(0, 0, d.width, d.height);
				
				if(data==null)
					return;
				
				final int ox = 90;
				final int oy = 40;
				
				int sx = (d.width - ox) / data.counts.length;
				sx = Math.max(sx, 5);
				int bx = sx-3;
				if(bx%2==0)
					bx++;
				int bc = bx/2;
				int skip = sx - bx;
				
				int max = data.getMaxValue();
				
				int logScale = 10;
				while(max>logScale)
					logScale = logScale*10;
				int miny = d.height - oy;
				int maxy = miny - 7;
				int top = 7;
				double scy = (top-maxy)/Math.log10(logScale);
				double oy0 = maxy;
				int fh = g.getFontMetrics().getHeight();
				
				//== draw log scale ==
				for(int iii=1; iii<=logScale; iii*=10)
					{
					int y = (int)(Math.log10(iii)*scy + oy0);
					g.setColor(Color.LIGHT_GRAY);
					g.drawLine(ox, y, d.width, y);
					
					String n = Integer.toString(iii);
					int w = g.getFontMetrics().stringWidth(n);
					g.setColor(Color.black);
					g.drawString(n, ox-w-3, y + 4);
					}
				g.setColor(Color.LIGHT_GRAY);
				g.drawLine(ox, 0, ox, d.height - oy);
				g.drawLine(ox, d.height - oy, d.width, d.height - oy);
				
				//== draw points ==
				if(xp.length!=data.counts.length)
					xp = new int[data.counts.length];
				int xLabelPos = -9999;
				int xpos = ox+1 + sx/2;
				for(int i=0; i<data.counts.length; i++)
					{
					xp[i] = xpos;
					
					if(data.counts[i] >= 1)
						{
						int y = (int)(Math.log10(data.counts[i])*scy + oy0);
						g.setColor(Color.BLUE);
						for(int iii=-bc; iii<=bc; iii++)
							g.drawLine(xpos+iii, d.height - oy, xpos+iii, y);
						}
					
					//== draw x axis labels ==
					String n = Integer.toString(i+1);
					int skipWidth = 12;
					int w = g.getFontMetrics().stringWidth(n);
					int xposStart = xpos - w/2;
					if(xposStart > xLabelPos)
						{
						g.setColor(Color.black);
						g.drawString(n, xposStart, d.height - oy + 2+fh);
						xLabelPos = xposStart + w + skipWidth;
						}
					
					xpos += sx;
					}
				
				//== draw axis label ==
				g.setColor(Color.black);
				g.drawString(axisLabel, d.width/2, d.height - 3);
				
				painted = true;
				}
			catch(Exception e)
				{
				ExceptionMonitor.add(e);
				}
			}
		}
	
	//===============================
	//== DelayRow ==
	//===============================
	protected class DelayRow extends LinearLayoutWidget
		{
		public HistogramPanel graph = new HistogramPanel();
		public ComboStringListWrapper optionCombo = new ComboStringListWrapper();
		public JComboBox<String> countCombo = new JComboBox<String>();
		public ButtonGroup radioGroup = new ButtonGroup();
		public JRadioButton primaryRadio = new JRadioButton(rowText[0]);
		public JRadioButton secondaryRadio = new JRadioButton(rowText[9]);
		public JButton applyButton;
		public JTextField valueField = new JTextField(rowText[3]);
		public JLabel indexLabel = new JLabel(" ");
		public JLabel totalLabel = new JLabel(" ");
		public JLabel remainingLabel = new JLabel(" ");
		public JLabel percentLabel = new JLabel(" ");
		private static final String[] rowText;
		
		//== decode row text table ==
		static
			{
			String[] table = new String[15];
			int count = 0;
			String packed = "";
			int packedLength = packed.length();
			char chunkLength = '\u0014';
			int key = 83;
			boolean secondPart = false;
			int pos = -1;
			while(packedLength > 0)
				{
				pos++;
				char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
				for(int n=0; n<chars.length; n++)
					{
					int mask;
					switch(n % 7)
						{
						case 0: mask = 26; break;
						case 1: mask = 113; break;
						case 2: mask = 19; break;
						case 3: mask = 20; break;
						case 4: mask = 9; break;
						case 5: mask = 60; break;
						default: mask = 118; break;
						}
					chars[n] = (char)(chars[n] ^ (key ^ mask));
					}
				table[count++] = new String(chars).intern();
				pos += chunkLength;
				if(pos < packedLength)
					{
					chunkLength = packed.charAt(pos);
					continue;
					}
				if(secondPart)
					break;
				packed = "";
				packedLength = packed.length();
				chunkLength = '\t';
				key = 50;
				secondPart = true;
				pos = -1;
				}
			rowText = table;
			}
	
		//== constructor ==
		public DelayRow(final Color color, ActionListener actionListener)
			{
			super(LinearLayoutWidget.Direction.Horizontal, 0, null);
			try
				{
				LinearLayoutWidget leftPanel = createVertical(0, null, 0);
				LinearLayoutWidget optionsPanel;
				
				//-- option and count selection --
				optionsPanel = leftPanel.createVertical(0, rowText[1], 0);
				optionsPanel.addComponent(optionCombo, 0);
				optionsPanel.addComponent(countCombo, 0);
				
				//-- radio selection --
				optionsPanel = leftPanel.createVertical(0, rowText[4], 0);
				optionsPanel.addComponent(primaryRadio, 0);
				optionsPanel.addComponent(secondaryRadio, 0);
				radioGroup.add(primaryRadio);
				radioGroup.add(secondaryRadio);
				secondaryRadio.setSelected(true);
				primaryRadio.addActionListener(actionListener);
				secondaryRadio.addActionListener(actionListener);
				
				//-- summary labels --
				optionsPanel = leftPanel.createVertical(0, rowText[8], 0);
				optionsPanel.addComponent(indexLabel, 0);
				optionsPanel.addComponent(totalLabel, 0);
				optionsPanel.addComponent(remainingLabel, 0);
				optionsPanel.addComponent(percentLabel, 0);
					
				//-- apply button and value field --
				optionsPanel = leftPanel.createVertical(0, rowText[5], 0);
				applyButton = optionsPanel.createButton(rowText[12], actionListener, 0);
				optionsPanel.addComponent(new JLabel(rowText[6]), 0);
				optionsPanel.addComponent(valueField, 0);
				
				leftPanel.addStretch(10);
				
				addComponent(graph, 10);
				graph.background = color;
				}
			catch(Exception e)
				{
				ExceptionMonitor.add(e);
				}
			}
		
		//== updateSummary ==
		public void updateSummary(int x)
			{
			try
				{
				clearSummary();
		
				if(graph.data==null)
					return;
				
				x = Math.max(x, 0);
				x = Math.min(x, graph.data.counts.length - 1);
				
				int sum1 = 0;
				int sum2 = 0;
				int i=0;
				for(; i<=x; i++)
					sum1 += graph.data.counts[i];
				for(i=x+1; i<graph.data.counts.length; i++)
					sum2 += graph.data.counts[i];
				int sum3 = sum1 + sum2;
				
				double p1 = sum1*100.0 / (0.001 + sum3);
				double p2 = sum2*100.0 / (0.001 + sum3);
				
				String s2 = Tools_Strings.getString(p1, 3);
				
				indexLabel.setText(rowText[2] + Integer.toString(x+1));
				totalLabel.setText(rowText[13] + Integer.toString(sum1));
				remainingLabel.setText(rowText[10] + Integer.toString(sum2));
				percentLabel.setText(rowText[7] + s2);
				}
			catch(Exception e)
				{
				ExceptionMonitor.add(e);
				}
			}
		
		//== clearSummary ==
		public void clearSummary()
			{
			indexLabel.setText(rowText[14]);
			totalLabel.setText(rowText[11]);
			remainingLabel.setText(rowText[11]);
			percentLabel.setText(rowText[11]);
			}
		}
	
	//=====================================
	//== DelayTimePanel (main panel) ==
	//=====================================
	public DelayTimePanel()
		{
		super(LinearLayoutWidget.Direction.Vertical, 0, null);
		
		try
			{
			LinearLayoutWidget rowPanel = createHorizontal(3, null, 0);
			
			addButton = rowPanel.createButton(textTable[5], this, 0);
			refreshButton = rowPanel.createButton(textTable[6], this, 0);
			
			rowPanel.addStretch(10);
			rowPanel = createVertical(3, null, 10);
			
			for(int i=0; i<2; i++)
				{
				Color color = new Color(255, 255, 245);
				if(i%2==0)
					color = new Color(245, 255, 255);
				
				DelayRow row = new DelayRow(color, this);
				rowPanel.addComponent(row, 10);
				
				//== preferred option ==
				row.optionCombo.setPreferredSelected(textTable[2]);
	
				//== add items to count combo ==
				for(int j=1; j<10; j++)
					row.countCombo.addItem(textTable[4] + Integer.toString(j));
				row.countCombo.setSelectedIndex(0);
				
				rows.add(row);
				row.countCombo.addItemListener(this);
				row.optionCombo.listener().addListener(this);
				row.graph.selectionBroadcaster.addListener(this);
				}
			
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			Messenger.singleton().addListener(this);
			loadOptions();
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}
	
	//== loadOptions ==
	protected void loadOptions()
		{
		try
			{
			RefractionModel model = RefractionSession.getInstance().getModel();
			ArrayList<String> names = model.getOptionNames();
			
			for(DelayRow row : rows)
				{
				row.optionCombo.setStringArray(names);
				}
			
			updateGraphs();
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}
	
	//== updateGraphs ==
	protected void updateGraphs()
		{
		try
			{
			RefractionModel model = RefractionSession.getInstance().getModel();
			
			for(DelayRow row : rows)
				{
				String name = row.optionCombo.getSelectedString();
				int n = row.countCombo.getSelectedIndex() + 1;
				boolean type = row.primaryRadio.isSelected();
				row.graph.data = model.compute(name, n, type);
				row.graph.repaint();
				row.clearSummary();
				}
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}
	
	//== handleGenericObjectListener ==
	public void handleGenericObjectListener(Object sender, Object data)
		{
		try
			{
			int index = -9999;
			for(DelayRow row : rows)
				if(sender==row.graph)
					index = row.graph.selectedIndex;
			
			if(index >= 0)
				for(DelayRow row : rows)
					row.updateSummary(index);
			else
				updateGraphs();
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}
	
	@Override
	public void onNotified(Notifier source, String name)
		{
		}
	
	//== actionPerformed ==
	@Override
	public void actionPerformed(ActionEvent evt)
		{
		try
			{
			RefractionModel model = RefractionSession.getInstance().getModel();
			
			if(evt.getSource() == addButton)
				{
				DelayTimeAction action = new DelayTimeAction();
				RefractionSession refractionSession = RefractionSession.getInstance();
				refractionSession.runAction(action);
				return;
				}
			
			if(evt.getSource() == refreshButton)
				{
				loadOptions();
				return;
				}
			
			for(DelayRow row : rows)
				{
				if(evt.getSource() == row.applyButton)
					{
					//== extract info from row ==
					String optionName  = row.optionCombo.getSelectedString();
					int n = row.countCombo.getSelectedIndex()+1;
					boolean firstState = row.primaryRadio.isSelected();
					
					//== build action ==
					RefractionModel.Result result = model.compute(optionName, n, firstState);
					if(result == null)
						return;
					float velocity = (float)Tools_Widget.extractDouble(row.valueField, 20.0, 5.0, 1000.0);
					DelayTimeAction action = new DelayTimeAction();
					action.primary = firstState;
					action.count = n;
					action.optionName = optionName;
					action.velocity = velocity;
					
					//== do we need picking params? ==
					if(RefractionSession.getInstance().getPickPlane() != null)
						{
						action.pickPlane = RefractionSession.getInstance().getPickPlane();
						
						try
							{
							if(pickingPanel == null)
								pickingPanel = new PickingModeDialog(true);
							pickingPanel.showDialog();
							
							action.firstRadioSelected = pickingPanel.firstRadio.isSelected();
							action.pickChecked = pickingPanel.pickCheck.isSelected();
							action.optionChecked = pickingPanel.optionCheck.isSelected();
							action.thirdChecked = pickingPanel.thirdCheck.isSelected();
							}
						catch(Exception e)
							{
							ExceptionMonitor.add(e);
							}
						}
					
					//== send to current session ==
					RefractionSession refractionSession = RefractionSession.getInstance();
					refractionSession.runAction(action);
					updateGraphs();
					return;
					}
				}
			
			updateGraphs();
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}
	
	//== itemStateChanged ==
	@Override
	public void itemStateChanged(ItemEvent arg0)
		{
		try
			{
			updateGraphs();
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	public void handleMessenger(Messenger.Message message, Object sender, Object data)
		{
		}
	
	//== get ==
	@Override
	public String getTitle()
		{return textTable[3];}
	@Override
	public String getSubtitle()
		{return textTable[0];}
	@Override
	public String getDescription()
		{return textTable[1];}
	@Override
	public boolean isClosable()
		{return true;}
	}
