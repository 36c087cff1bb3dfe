package com.selvarel.cipher;

/**
 * The one set of four 256-entry S-boxes that the classes' string decoders read.
 */
public class CipherTables {
	public static CipherTables tables = new CipherTables();

	public int[][] lookup = new int[4][256];
}
