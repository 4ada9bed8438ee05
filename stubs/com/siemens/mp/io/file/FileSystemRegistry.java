package com.siemens.mp.io.file;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for a Siemens phone's file system registry, which no registry serves. It only lets
 * SiemensFileUtil compile, stays off the emulator's and the tests' class path, and lists no roots.
 */
public class FileSystemRegistry
{
	public static Enumeration listRoots() { return new Vector().elements(); }
}
