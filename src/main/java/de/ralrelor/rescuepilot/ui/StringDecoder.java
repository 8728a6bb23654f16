/*
 * Turns a char array back into text by dropping 5 leading and 7 trailing chars. Each remaining
 * char is XORed with a mask chosen by its position modulo 4. When several arrays are passed, they
 * are joined first and then decoded as one.
 */
package de.ralrelor.rescuepilot.ui;

public class StringDecoder {
	
	final int key = 't';
	int[] keys = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	final int checksum;

	public StringDecoder() {
		checksum = (keys[2] + 17) & 0xff;
	}

	private char decodeChar(char c, int pos) {
		switch (pos % 4) {
			case 0: return (char)(c ^ key);
			case 1: return (char)(c ^ 0x03);
			// In each group of four, position 2 steps through keys, one entry per group.
			case 2: return (char)(c ^ keys[(pos / 4) % keys.length]);
			case 3: return (char)(c ^ checksum);
		}
		return 0;			
	}
	
	private String decode(char[] data, int p, int q) {
		StringBuilder builder = new StringBuilder();
		// Using i - p restarts positions at 0 at the first kept char, so the mask pattern does not
		// depend on the dropped prefix.
		for (int i = Math.max(0, p); i < data.length - Math.max(0, q); i++)
			builder.append(decodeChar(data[i], i - p));
		return builder.toString();
	}
	
	public String decode(char[] data) {
		return decode(data, 5, 7);
	}
	
	public String decode(char[]... data) {
		StringBuilder builder = new StringBuilder();
		char[] data2;
	    for (char[] part: data)
            builder.append(part);
	    data2 = builder.toString().toCharArray();
		return decode(data2);
	}

}
