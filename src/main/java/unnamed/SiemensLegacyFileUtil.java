package unnamed;

import com.siemens.mp.io.File;

public final class SiemensLegacyFileUtil
{
	// Zoznam pouzitelnych ciest
	public static String[] listRoots()
	{
		// Candidate roots, probed in this order.
		String[] paths = new String[] {"0:", "1:", "2:", "3:", "4:", "a:", "b:"}, newpaths = null;
		try
		{
			int k = 0, zero = 0;
			for(int i = 0; i < paths.length; i++)
			{
				// A root counts if it exists with or without a trailing slash; a: is skipped once
				// 0: was found.
				if((exists(paths[i] + "/") || exists(paths[i])) && !(paths[i].equals("a:") && zero == 1))
				{
					if(paths[i].equals("0:")) zero = 1;
					k++;
				}
			}
			
			// Second pass repeats the same probes to fill an exactly sized array.
			newpaths = new String[k];
			k = 0;
			zero = 0;
			for(int i = 0; i < paths.length; i++)
			{
				if((exists(paths[i] + "/") || exists(paths[i])) && !(paths[i].equals("a:") && zero == 1))
				{
					if(paths[i].equals("0:")) zero = 1;
					newpaths[k] = paths[i];
					k++;
				}
			}
		}
		catch(Exception e) {}
		// Null when a probe throws.
		return newpaths;
	}
	
	public static boolean exists(String url)
	{
		boolean retval = false;
		try
		{
			// Any result above -1 counts as existing; exceptions count as missing.
			retval = File.exists(url) > -1;
		}
		catch(Exception e) {}
		return retval;
	}
	
	public static boolean writeFile(String url, byte[] data)
	{
		boolean retval = false;
		File handle = null;
		int file = -1;
		try
		{
			handle = new File();
			file = handle.open(url);
			// Writes the whole array; true only if no call threw, and an opened file is closed
			// either way.
			handle.write(file, data, 0, data.length);
			handle.close(file);
			retval = true;
		}
		catch(Exception e)
		{
			try { if(file > -1) handle.close(file); } catch(Exception e2) {}
		}
		return retval;
	}
	
	public static byte[] readFile(String url)
	{
		byte[] data = null;
		File handle = null;
		int file = -1;
		try
		{
			handle = new File();
			file = handle.open(url);
			int len = 0;
			// Buffer is sized from the handle's length; null on any failure, and an opened file
			// is closed either way.
			data = new byte[(len = handle.length(file))];
			handle.read(file, data, 0, len);
			handle.close(file);
		}
		catch(Exception e)
		{
			data = null;
			try { if(file > -1) handle.close(file); } catch(Exception e2) {}
		}
		return data;
	}
}
