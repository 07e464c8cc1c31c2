/*
 * Static helpers that convert between bytes and text: uppercase hex dumps, parsing of hex strings,
 * and packed BCD encoding and decoding, where each byte holds two decimal digits, high nibble
 * first.
 */
package com.bralevo.lib;

public class AsciiUtils {
	
	public static String getAsciiHex(byte[] bytes) {
		return getAsciiHex(bytes, true);
	}
	
	/**
	 * Each byte becomes two uppercase digits from the lookup string, high nibble first, so {0x0A,
	 * 0xFF} gives "0A FF". With spaces on, the trailing space is removed. Null or empty input
	 * returns null.
	 */
	public static String getAsciiHex(byte[] bytes, boolean addSpaces) {
		
		String str = "0123456789ABCDEF";
		
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		
		StringBuffer buffer = new StringBuffer(addSpaces ? (bytes.length * 3) : (bytes.length * 2));
		
		for (int i=0; i<bytes.length; i++) {
			buffer.append(str.charAt((bytes[i] & 0xF0) >> 4)).append(str.charAt( (bytes[i] & 0x0F)) );
			if (addSpaces) buffer.append(" ");		
		}

		// Remove last space
		if (addSpaces) buffer.deleteCharAt(buffer.length() - 1);
		
		return buffer.toString();
	}

	/**
	 * Works like the method above but converts only the first count bytes, so bytes past count are
	 * ignored. A count of zero returns null.
	 */
	public static String getAsciiHex(byte[] bytes, int count, boolean addSpaces) {
		
		String str = "0123456789ABCDEF";
		
		if (bytes == null || count == 0) {
			return null;
		}
		
		StringBuffer buffer = new StringBuffer(addSpaces ? (count * 3) : (count * 2));
		
		for (int i=0; i<count; i++) {
			buffer.append(str.charAt((bytes[i] & 0xF0) >> 4)).append(str.charAt( (bytes[i] & 0x0F)) );
			if (addSpaces) buffer.append(" ");		
		}

		// Remove last space
		if (addSpaces) buffer.deleteCharAt(buffer.length() - 1);
				
		return buffer.toString();
	}

	/**
	 * Gives lowercase hex of one value, padded to two digits and followed by a space. Negative
	 * byte values are shifted up by 256, so -1 gives "ff ".
	 */
	public static String getAsciiHex(int b) {
		
		int i;
		String depad = "";
		
		if (b < 0) {
			i = 256 + b;
		}
		else {
			i = b;
		}
		
		if (i < 16) {
			depad = "0";
		}
	
		return depad + Integer.toHexString(i) + " ";
	}
	
	/**
	 * Each pair of hex digits becomes one byte and spaces between pairs are skipped. Example:
	 * "0A FF" gives {0x0A, 0xFF}.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    int i;
	    int j=0;
	    for (i = 0; i < len; i++) {
	    	if (s.charAt(i) != ' ') {
	    		data[j++] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    		// Skip the second digit of the pair just consumed.
	    		i++;
	    	}
	        
	    }
	    // data was sized as if there were no spaces, so trim it to the count actually written.
	    byte[] result = new byte[j];
	    System.arraycopy(data, 0, result,0, j);
	    
	    return result;
	}
	
	/**
	 * Packs digit characters two per byte. An odd trailing digit gets 0x0F in its low nibble, so
	 * "123" gives {0x12, 0x3F}.
	 */
	public static byte[] encodeBCD(String s) {
		
		byte b[] = new byte[(s.length() + (s.length()%2))/2];
		int i = s.length() - (s.length()%2);
		int a=0, j=0;
		
		while(a < i) {
			b[j++] = (byte) ((s.charAt(a++) - 0x30) << 4 | (s.charAt(a++) - 0x30));
		}

		if ((s.length()%2) == 1) {
			b[j] = (byte) ((s.charAt(a) - 0x30) << 4 | 0x0F);
		}
		
		return b;
	}

	/**
	 * Builds exactly len bytes, prefilled with the pad nibble, and packs at most 2*len digits.
	 * Example: "12" with len 3 and pad 0xF gives {0x12, 0xFF, 0xFF}.
	 */
	public static byte[] encodeBCD(String s, int len, byte pad) {
		
		byte b[];
		int i = (s.length() - (s.length()%2));
		int a=0, j=0;
		
		pad = (byte)(pad & 0x0F);
		
		// Limit the digit pairs to what fits in len bytes.
		if ((len << 1) < i) i = (len << 1); 
		
		b = new byte[len];

		for (a=0; a<len; a++) b[a] = (byte) ((pad << 4) | pad);
		
		a=0;
		while(a < i) {
			b[j++] = (byte) ((s.charAt(a++) - 0x30) << 4 | (s.charAt(a++) - 0x30));
		}

		// The odd last digit is written only if an output byte is still left.
		if ((s.length()%2) == 1 && j < len) {
			b[j] = (byte) ((s.charAt(a) - 0x30) << 4 | pad);
		}

		return b;
	}
	
	/**
	 * Accumulates two decimal digits per byte, high nibble first and most significant first:
	 * {0x12, 0x34} gives 1234.
	 */
	public static long BDCtoLong(byte [] bytes, int offset, int length) {
		
		long l = 0;
		
		for (int i = offset; i < (offset + length); i++) { 

			l = (l*10) + ((bytes[i] >> 4) & 0x0F); 
			l = (l*10) + (bytes[i] & 0x0F); 
		}
		
		return l;
	}
	
	/**
	 * Decodes to text like BDCtoLong, but drops a low nibble of 0x0F, so a padded odd-length value
	 * decodes back: {0x3F} gives "3".
	 */
	public static String BDCtoString(byte [] bytes, int offset, int length) {
		
		StringBuffer s = new StringBuffer();
		byte b1;
		
		for (int i = offset; i < (offset + length); i++) { 
			b1 = (byte) (bytes[i] & 0x0F);
			s.append((char) (((bytes[i] >> 4) & 0x0F) + 0x30));
			if (b1 != 0x0F) s.append((char) (b1 + 0x30));
		}
		
		return s.toString();
	}
	
}
