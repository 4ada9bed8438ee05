package unnamed;

import java.io.InputStream;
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
	
	public static boolean exists2(String url)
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
		try
		{
			FileConnection fc = (FileConnection)Connector.open("file:///" + url);
			// Creates a missing file before writing; any exception returns false.
			if(!fc.exists()) fc.create();
			OutputStream os = fc.openOutputStream();
			os.write(data); os.close(); fc.close();
			retval = true;
		}
		catch(Exception e) {}
		return retval;
	}
	
	public static byte[] readFile(String url)
	{
		byte[] data = null;
		try
		{
			FileConnection fc = (FileConnection)Connector.open("file:///" + url);
			InputStream istr = fc.openInputStream();
			// Buffer is sized from fileSize() and filled by one read; null on any failure.
			data = new byte[(int)fc.fileSize()];
			istr.read(data); istr.close(); fc.close();
		}
		catch(Exception e) {}
		return data;
	}
}
