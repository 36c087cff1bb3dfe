package com.selvarel.tables;

import com.selvarel.cipher.CipherTables;

/**
 * The S-box set of CipherTables under the name ListenerThread reads.
 */
public class SBoxes {
	public static SBoxes instance = new SBoxes();

	public int[][] boxes = CipherTables.tables.lookup;
}
