package com.selvarel.cipher;

/**
 * The one set of four 256-entry S-boxes that the classes' string decoders read, as lookup and as
 * sbox. CipherTable.tables and SBoxes.boxes point at the same set.
 */
public class CipherTables {
	public static CipherTables tables = new CipherTables();

	public int[][] lookup = new int[4][256];

	public int[][] sbox = lookup;
}
