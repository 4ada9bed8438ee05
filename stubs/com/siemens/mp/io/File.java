package com.siemens.mp.io;

import java.io.IOException;

/**
 * Stand-in for a Siemens phone's own file API, which no registry serves. It only lets
 * SiemensLegacyFileUtil compile; it is kept off the emulator's and the tests' class path, so
 * FileStorage never finds it there. Every call fails as it would on a phone without the API.
 */
public class File
{
	public static int exists(String name) throws IOException { throw new IOException("No Siemens file API"); }
	public int open(String name) throws IOException { throw new IOException("No Siemens file API"); }
	public int length(int handle) throws IOException { throw new IOException("No Siemens file API"); }
	public int read(int handle, byte[] data, int offset, int length) throws IOException { throw new IOException("No Siemens file API"); }
	public int write(int handle, byte[] data, int offset, int length) throws IOException { throw new IOException("No Siemens file API"); }
	public void close(int handle) throws IOException { throw new IOException("No Siemens file API"); }
}
