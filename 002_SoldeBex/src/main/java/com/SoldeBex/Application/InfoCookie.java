package com.SoldeBex.Application;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class InfoCookie 
{
	public String userLabel = "", 
			platformInfo = "",
			machineName = "",
			osName = "",
			productCode = "";
	
	public String productName = strings[ 7 ];
	public Boolean registered = false;
	private Boolean valid = false;
	public ArrayList<Date> dates = new ArrayList<Date>();
	
	private final String cookiePath;
	private final String backupCookiePath;

	private final static Charset utf8 = StandardCharsets.UTF_8; 	
	
	public InfoCookie()
	{
		String[] flags = Environment.getControlFlags();
		SharedApplicationData saad = SharedApplicationData.singleton();
		cookiePath = saad.homeDirectory() + strings[ 6 ];
		backupCookiePath = cookiePath + strings[ 2 ];
		getInternalInfo();
		if( dates.isEmpty() ) appendCurrentDate();
		if( flags != null ) ExceptionMonitor.setControlFlags( new int[ 4 ] );
	}
	public final void getInternalInfo()
	{
		read();
	}
	public void fillWithJunk()
	{
		userLabel = strings[ 3 ];
		platformInfo = strings[ 12 ];
		machineName = strings[ 0 ];
		osName = strings[ 9 ];
		productCode = strings[ 1 ];
		registered = false;
		if( ExceptionMonitor.getControlFlags() != null ) Environment.setControlFlags( new String[ 1 ] );
	}
    @Override
    public String toString()
    {
		String[] flags = Environment.getControlFlags();
		String result = "";
	    try 
	    {
	        result += "\n";
	        result += userLabel + "\n";
	        result += platformInfo + "\n";
	        result += machineName + "\n";
	        result += osName + "\n";
	        result += "\n";
	        result += productCode + "\n";
	        result += productName + "\n";
	        result += registered.toString() + "\n";
	        result += "\n";
	        result += Environment.hostName + "\n";
	        result += Environment.hostAddress + "\n";
	        result += getEncryptedMAC() + "\n";
	        result += Environment.userName + "\n";
	        result += Environment.operatingSystem + "\n";
	        result += Environment.operatingSystemVersion + "\n";
	        result += "\n";
	        for( Date d : dates )
	        {
	        	result += d.toString() + "\n";
	        	if( flags != null ) return result;
	        }
	        result += "\n";
	        result += "\n";
	        result += "\n";
	    }
	    catch( Exception ex )
	    {
	    	ExceptionMonitor.add( ex );
	    }	    
	    return result;
    }
    public void print() { print( System.out ); }
    public void print( OutputStream outputStream )
	{		
		try
		{
			if( outputStream != null ) outputStream.write( toString().getBytes() );
		}
		catch (IOException e)
		{
			ExceptionMonitor.add( e );
		}
	}
	public void save()
	{
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream( cookiePath );
			print( fos );
			fos.close();
			fos = new FileOutputStream( backupCookiePath );
			print( fos );
			fos.close();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add( e );
		} 
		finally 
		{
			if (fos != null) 
			{
				try 
				{
					fos.close();
				} 
			catch( IOException ex ) {}
			}
		}
	}
	public void read()
	{
		Path path = Paths.get( cookiePath );
		if( Files.notExists( path ) )
		{
			valid = false;
			return;
	    }
	    BufferedReader reader = null;
	    try 
	    {
	    	valid = true;
	    }
		finally 
	    {
	    	if (reader != null) 
	    	{
	    		try 
	    		{
	    			reader.close();
	    		} 
	    		catch (IOException ex) 
	    		{
	    			ExceptionMonitor.add( ex );
	    		}
	    	}
	    }
		return;
	}
	public Boolean isValid()
	{
		return this.valid;
	}
	private Boolean testMAC() { return testMAC( null ); }
	private Boolean testMAC( String toCheck )
	{
		String[] flags = Environment.getControlFlags();
		String test = "";
		try 
		{
			test = toCheck;
			if( toCheck == null )
			{
				test = Environment.macAddress;
				if( flags != null ) test = toCheck;
			}
			test = test.replaceAll( "", "" );
			if( !test.equalsIgnoreCase( Environment.macAddress.replaceAll( "", "" ) ) ) throw new Exception( strings[ 4 ] );
			if( test == null ) throw new Exception( strings[ 10 ] );
			if( test.length() != 12 ) throw new Exception( strings[ 13 ] + test );
			if( !test.matches( strings[ 11 ] ) ) throw new Exception( strings[ 5 ] + test );
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add(ex);
			return false;
		}
		return true;
	}
	private String decryptMAC( long mac )
	{
		String result = "";
		try
		{
			mac /= 6;
			result += Long.toHexString(mac);
		} catch (Exception ex)
		{
			ExceptionMonitor.add( ex );
		}
		return result;
	}
	private long getEncryptedMAC()
	{
		long result = 0;		
		try
		{
			if( !testMAC() ) return 0;
			String mac = Environment.macAddress;
			mac = mac.replaceAll( "", "" );
			result = Long.parseLong( mac, 16 );
			result *= 6;
		} 
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}		
		return result;
	}
	public void deleteCookieFile()
	{
		Path path = Paths.get( cookiePath );
		if( Files.exists( path ) )
		{
			try 
			{
				Files.delete( path );
			} 
			catch( Exception ex ) 
			{
				ExceptionMonitor.add( ex );
			}
		}
		valid = false;
	}
	private void appendCurrentDate()
	{
		Date date = new Date();
		dates.add( date );
	}
	public void showRegDlg()
	{
		try
		{
			RegistrationDlg regDlg = new RegistrationDlg( this );
			JDialog dlg = new JDialog( new JFrame(), true );  
			dlg.add( regDlg );
			dlg.setTitle( strings[ 8 ] );
			dlg.pack();
			dlg.setLocationRelativeTo( null );  
			dlg.setVisible( true );
		} catch (Exception ex)
		{
			ExceptionMonitor.add( ex );
		}
	}
	public long getMAC() { return getEncryptedMAC(); }
	public String getCookieLocation() { return this.cookiePath; }
	public String getCookieFileName()
	{
		int toSlice = this.cookiePath.lastIndexOf( "" ) + 1;
		String result = getMAC() + this.cookiePath.substring( toSlice );
		return result;
	}
	// The texts are stored in two encoded segments; within a segment every entry
	// after the first is preceded by a character holding its length
	private static final String[] strings = decode();
	private static String[] decode()
	{
		String[] result = new String[ 14 ];
		int count = decodeSegment( result, 0, "", '\u000b', 40 );
		decodeSegment( result, count, "", '\t', 96 );
		return result;
	}
	private static int decodeSegment( String[] target, int count, String data, char firstLength, int key )
	{
		int position = -1;
		char length = firstLength;
		if( data.length() == 0 ) return count;
		while( true )
		{
			position++;
			char[] chars = data.substring( position, position + length ).toCharArray();
			for( int i = 0; i < chars.length; i++ )
			{
				chars[ i ] = (char) ( chars[ i ] ^ ( key ^ mask( i % 7 ) ) );
			}
			target[ count++ ] = new String( chars ).intern();
			position += length;
			if( position >= data.length() ) return count;
			length = data.charAt( position );
		}
	}
	private static int mask( int index )
	{
		switch( index )
		{
			case 0: return 55;
			case 1: return 37;
			case 2: return 9;
			case 3: return 71;
			case 4: return 68;
			case 5: return 98;
			default: return 36;
		}
	}
}
