package com.lanteza.wms.plugin.loadbalancer.encryption;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The TEA block cipher (128-bit key, 64-bit blocks, 32 rounds) over whole messages. A message is
 * led by its length in four bytes and zero-padded to whole blocks, so decrypt gives back exactly
 * the bytes that were encrypted.
 */
public class LoadBalancerEncrypterTEA {
	private static final int DELTA = 0x9E3779B9;
	private static final int ROUNDS = 32;
	private final int[] key = new int[4];

	/**
	 * Only the first 16 key bytes are used; fewer throw.
	 */
	public LoadBalancerEncrypterTEA(byte[] keyBytes) {
		if (keyBytes.length < 16) {
			throw new IllegalArgumentException("TEA needs a 16-byte key");
		}
		ByteBuffer keyBuffer = ByteBuffer.wrap(keyBytes);
		for (int i = 0; i < key.length; i++) {
			// ByteBuffer reads big-endian, so key bytes 0-3 become key[0], and so on.
			key[i] = keyBuffer.getInt();
		}
	}

	public byte[] encrypt(byte[] clearBytes) {
		// Room for the 4-byte length plus the data, rounded up to 8. Example: 10 bytes gives
		// (10+4+7)/8*8 = 16, and empty input gives one 8-byte block.
		ByteBuffer buffer = ByteBuffer.allocate((clearBytes.length + 4 + 7) / 8 * 8);
		// allocate zero-fills, so the padding after the data is zeros.
		buffer.putInt(clearBytes.length).put(clearBytes);
		for (int i = 0; i < buffer.capacity(); i += 8) {
			int v0 = buffer.getInt(i);
			int v1 = buffer.getInt(i + 4);
			int sum = 0;
			for (int round = 0; round < ROUNDS; round++) {
				// int arithmetic wraps modulo 2^32, which the cipher relies on; >>> shifts in
				// zeros.
				sum += DELTA;
				v0 += ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
				v1 += ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
			}
			buffer.putInt(i, v0).putInt(i + 4, v1);
		}
		return buffer.array();
	}

	/**
	 * Throws when the input is not whole blocks or its length does not fit, as with a wrong key.
	 */
	public byte[] decrypt(byte[] encryptedBytes) {
		if (encryptedBytes.length == 0 || encryptedBytes.length % 8 != 0) {
			throw new IllegalArgumentException("not whole TEA blocks");
		}
		// Cloned so the caller's array is left unchanged.
		ByteBuffer buffer = ByteBuffer.wrap(encryptedBytes.clone());
		for (int i = 0; i < encryptedBytes.length; i += 8) {
			int v0 = buffer.getInt(i);
			int v1 = buffer.getInt(i + 4);
			// Wraps to the same sum the 32nd encrypt round ended with, so the rounds undo in
			// reverse.
			int sum = DELTA * ROUNDS;
			for (int round = 0; round < ROUNDS; round++) {
				v1 -= ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
				v0 -= ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
				sum -= DELTA;
			}
			buffer.putInt(i, v0).putInt(i + 4, v1);
		}
		int length = buffer.getInt(0);
		// A wrong key that happens to give a length in range returns wrong bytes instead of
		// throwing.
		if (length < 0 || length > encryptedBytes.length - 4) {
			throw new IllegalArgumentException("wrong key or damaged message");
		}
		// Drops the length prefix and the zero padding.
		return Arrays.copyOfRange(buffer.array(), 4, 4 + length);
	}
}
