package com.siemens.mp.io.file;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * Stand-in for a Siemens phone's file connection, which no registry serves. It only lets
 * SiemensFileUtil compile and stays off the emulator's and the tests' class path.
 */
public interface FileConnection extends StreamConnection
{
	boolean exists();
	void create() throws IOException;
	long fileSize() throws IOException;
	void truncate(long byteOffset) throws IOException;
}
