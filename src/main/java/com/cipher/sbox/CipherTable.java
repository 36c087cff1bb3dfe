package com.cipher.sbox;

import com.selvarel.cipher.CipherTables;

/**
 * The S-box set of CipherTables under the name RemoteFetcher reads.
 */
public class CipherTable {
	public static CipherTable instance = new CipherTable();

	public int[][] tables = CipherTables.tables.lookup;
}
