package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionManager;

public class ChoiceDialog extends javax.swing.JDialog implements java.awt.event.ActionListener
{
	public static class ChoiceOption
	{
		public String title="",buttonText="",hint="";
	}
	public static class OptionBuilder
	{
		public OptionBuilder(){}
		public void addOption(String title,String hint,String buttonText)
		{try{
			ChoiceOption opt=new ChoiceOption();
			opt.title=title;
			opt.buttonText=buttonText;
			opt.hint=hint;
			options.add(opt);
		}catch(Exception ex){ExceptionMonitor.add(ex);}}
		public java.util.ArrayList <ChoiceOption> options=new java.util.ArrayList <ChoiceOption>();
	}
	protected class OptionRow
	{
		public ChoiceOption option;
		public LinearLayoutWidget panel;
		public javax.swing.JLabel label;
		public javax.swing.JButton button;
	}
	protected java.util.ArrayList <OptionRow> rows=new java.util.ArrayList <OptionRow>();
	protected javax.swing.JCheckBox dontShowAgainCheck=new javax.swing.JCheckBox (strings[1]);
	public ChoiceDialog(String msg,java.awt.Frame ownerFrame,String title,OptionBuilder builder)
	{
		super(ownerFrame,title,true);
		try
		{
			getContentPane().setLayout(new java.awt.BorderLayout ());
			LinearLayoutWidget psg=LinearLayoutWidget.vert(5,null);
			if(msg!=null) psg.createLabel(msg,0,0).setBorder(javax.swing.BorderFactory.createRaisedBevelBorder());
			java.awt.Color 
				color1=new java.awt.Color (255,255,255),
				color2=new java.awt.Color (255,255,255);
			int optionIndex=0;
			for(ChoiceOption opt : builder.options)
			{
				OptionRow row=new OptionRow();
				row.option=opt;
				row.panel= psg.createVertical(3,opt.title,0);
				if(opt.hint!=null)
					row.label=row.panel.createLabel(opt.hint,0,0);
				row.button=row.panel.createButton(opt.buttonText,this,0);
				rows.add(row);
				optionIndex++;
			}
			psg.addComponent(dontShowAgainCheck,0);
			getContentPane().add(psg,strings[0]);
			setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE); // do not close the whole app...
			this.pack();
			this.setSize(this.getSize().width+50,this.getSize().height);  //add a little width
			this.setLocationRelativeTo(null);
			this.setVisible(true);
			this.requestFocus();
		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}
	
	@Override
	public void actionPerformed(java.awt.event.ActionEvent ae)
	{
		try
		{
			if(dontShowAgainCheck.isSelected()) 
			{
				SharedApplicationData.singleton().getParameterTree().bool_put(strings[2],false);
				SharedApplicationData.singleton().saveParameterTree();
				RefractionManager.stop();
				RefractionManager.enabled=false;
			}
			for(OptionRow row : rows)
			{
				if(ae.getSource()==row.button)
					choice=row.button.getText();
			}
			this.dispose();
		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}
	public String choice="";
	
	private final static String[] strings;
	// strings are stored XOR-encoded and decoded once at class load
	static
	{
		String[] decoded=new String[3];
		int count=0;
		String packed="";
		int packedLength="".length();
		char segmentLength='\u0006';
		int pos=-1;
		while(packedLength>0)
		{
			pos++;
			char[] chars=packed.substring(pos,pos+segmentLength).toCharArray();
			for(int n=0;n<chars.length;n++)
			{
				int mask;
				switch(n%7)
				{
					case 0: mask=52; break;
					case 1: mask=58; break;
					case 2: mask=80; break;
					case 3: mask=15; break;
					case 4: mask=49; break;
					case 5: mask=100; break;
					default: mask=115; break;
				}
				chars[n]=(char)(chars[n]^(57^mask));
			}
			decoded[count++]=new String(chars).intern();
			if((pos+=segmentLength)<packedLength) segmentLength=packed.charAt(pos);
			else break;
		}
		strings=decoded;
	}
}
