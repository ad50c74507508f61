/*
 * Checks whether an environment variable is set and, if it is not, tells the user in a message
 * dialog.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.JOptionPane;

public class EnvVarChecker
{
	/**
	 * The variable looked up comes from the string table, not from name; name only appears in the
	 * message text. Returns false when the variable is unset. If an exception happens before that
	 * check, it is logged and true is returned.
	 */
	public static boolean checkEnvVar(String name)
	{
		boolean good = true;
		try
		{
			String path = System.getenv(strings[4]);
			if(path == null)
			{
				good = false;
				StringBuilder msg = new StringBuilder();
				msg.append(strings[2]);
				msg.append(strings[0]+name+strings[3]);
				msg.append(strings[5]);
				msg.append(strings[1]);
				// A null parent centres the dialog on the screen, and the call blocks until the
				// user dismisses it.
				JOptionPane.showMessageDialog(null,msg.toString());
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return good;
	}
	private static final String[] strings;

	// Decodes the string table: chunks are prefixed by their length and XOR-masked per position
	static
	{
		// Holds six entries, matching indices 0 to 5 used in checkEnvVar.
		String[] decoded = new String[6];
		int count = 0;
		String encoded = "";
		int length = ""
				.length();
		char chunkLength = '\f';
		int position = -1;
		if(length == 0) strings = decoded; else
		outer:
		while(true)
		{
			int key = 59;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int phase = -1;
			while(true)
			{
				char[] chars = chunk.toCharArray();
				for(int i = 0; i < chars.length; i++)
				{
					int mask;
					switch(i % 7)
					{
						case 0:
							mask = 86;
							break;
						case 1:
							mask = 91;
							break;
						case 2:
							mask = 116;
							break;
						case 3:
							mask = 19;
							break;
						case 4:
							mask = 51;
							break;
						case 5:
							mask = 52;
							break;
						default:
							mask = 47;
							break;
					}
					// Each character is XORed with the current key combined with a mask chosen by
					// its position modulo 7.
					chars[i] = (char)(chars[i] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch(phase)
				{
					case 0:
						decoded[count++] = value;
						if((position += chunkLength) < length)
						{
							chunkLength = encoded.charAt(position);
							break;
						}
						strings = decoded;
						break outer;
					default:
						decoded[count++] = value;
						if((position += chunkLength) < length)
						{
							chunkLength = encoded.charAt(position);
							continue outer;
						}
						encoded = "";
						length = ""
								.length();
						chunkLength = '\t';
						position = -1;
						break;
				}
				// The second pass switches to a different key before decoding its chunk.
				key = 104;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				phase = 0;
			}
		}
	}
}
