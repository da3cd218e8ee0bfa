package com.gamecolony.base.model;

import java.nio.charset.Charset;

/**
 * Stand-in for the host framework's Decoder (not served by any registry): the GEN payloads'
 * encoding, each byte XORed with the string base's bytes in turn.
 */
public class Decoder {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private byte[] key = new byte[0];

	public void setStringBase(String base) {
		key = base.getBytes(UTF8);
	}

	public String decode(byte[] data) {
		return new String(apply(data), UTF8);
	}

	public byte[] encode(String text) {
		return apply(text.getBytes(UTF8));
	}

	private byte[] apply(byte[] data) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = key.length == 0 ? data[i] : (byte) (data[i] ^ key[i % key.length]);
		}
		return result;
	}
}
