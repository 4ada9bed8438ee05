package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class JsrFileUtil
{
	// Zoznam pouzitelnych ciest
	public static String[] listRoots()
	{
		String[] newpaths = null;
		try
		{
			int i = 0;
			// Counts the roots first so the array is sized exactly; the registry is enumerated a
			// second time to fill it.
			for(Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements(); i++) e.nextElement();
			newpaths = new String[i];
			i = 0;
			for(Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements(); i++)
				newpaths[i] = e.nextElement().toString();
		}
		catch(Exception e) {}
		// Null when listing the roots throws.
		return newpaths;
	}
	
	public static boolean exists(String url)
	{
		boolean retval = false;
		try
		{
			FileConnection fc = (FileConnection)Connector.open("file:///" + url);
			retval = fc.exists();
			fc.close();
		}
		catch(Exception e) {}
		return retval;
	}
	
	public static boolean writeFile(String url, byte[] data)
	{
		boolean retval = false;
		FileConnection fc = null;
		OutputStream os = null;
		try
		{
			fc = (FileConnection)Connector.open("file:///" + url);
			// Creates a missing file and empties an existing one before writing; any exception
			// returns false, with what was opened closed.
			if(!fc.exists()) fc.create(); else fc.truncate(0);
			os = fc.openOutputStream();
			os.write(data); os.close(); fc.close();
			retval = true;
		}
		catch(Exception e)
		{
			try { os.close(); } catch(Exception e2) {}
			try { fc.close(); } catch(Exception e2) {}
		}
		return retval;
	}
	
	public static byte[] readFile(String url)
	{
		byte[] data = null;
		FileConnection fc = null;
		try
		{
			fc = (FileConnection)Connector.open("file:///" + url);
			DataInputStream istr = fc.openDataInputStream();
			// Buffer is sized from fileSize() and filled whole by readFully; null on any failure,
			// with the connection closed.
			data = new byte[(int)fc.fileSize()];
			istr.readFully(data); istr.close(); fc.close();
		}
		catch(Exception e)
		{
			data = null;
			try { fc.close(); } catch(Exception e2) {}
		}
		return data;
	}
}
