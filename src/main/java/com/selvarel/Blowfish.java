/*
 * Runs the Blowfish Feistel rounds on one block given as two 32-bit halves, with caller-supplied
 * subkeys and four S-boxes. Decryption reverses the subkey array in place and restores it before
 * returning.
 */
package com.selvarel;

public class Blowfish
{    
	public static void processBlock(int left, int right, boolean encrypt, int rounds, int[] subkeys, int[][] sboxes, int[] output)
	{
		int swapLeft;
		int swapRight;
		// decryption walks the subkeys in reverse order
		if (!encrypt) {
			Blowfish.reverseWords(subkeys);			
		}
		int round = 0;
		while (round < rounds) {
			left ^= subkeys[round];
			right = (Blowfish.feistelRound(left, sboxes) ^ right);
			swapLeft = left;
			swapRight = right;
			round++;
			right = swapLeft;
			left = swapRight;
		}
		right ^= subkeys[(subkeys.length - 1)];
		left ^= subkeys[(subkeys.length - 2)];
		if (!encrypt) {
			Blowfish.reverseWords(subkeys);
		}
		output[0] = right;
		output[1] = left;
	}

	private static void reverseWords(int[] words)
	{
		int index = 0;
		while (index < (words.length / 2)) {
			int temp = words[index];
			words[index] = words[((words.length - index) - 1)];
			words[((words.length - index) - 1)] = temp;
			index++;
		}
		return;
	}

	/**
	 * Splits value into four byte indices; for example 0x01020304 selects entries 1, 2, 3 and 4,
	 * and the int additions wrap modulo 2^32.
	 */
	private static int feistelRound(int value, int[][] sboxes)
	{
		return (((sboxes[0][(value >>> 24)] + sboxes[1][((value >>> 16) & 255)]) ^ sboxes[2][((value >>> 8) & 255)]) + sboxes[3][(value & 255)]);
	}
}
