package us.brinonex.elsa.sound.flac.encoder;

import java.util.Arrays;

/**
 * A growable buffer of bits, written most significant bit first.
 */
class EncodedElement {
	private byte[] data;
	private int usableBits = 0;

	public EncodedElement() {
		this(256);
	}

	public EncodedElement(int initialBytes) {
		data = new byte[Math.max(1, initialBytes)];
	}

	/**
	 * The element is a single buffer, so it is its own end.
	 */
	public EncodedElement getEnd() {
		return this;
	}

	public int getTotalBits() {
		return usableBits;
	}

	/**
	 * Appends the low `bits` bits of value (0 to 32), highest first.
	 */
	public void addInt(int value, int bits) {
		ensureCapacity(usableBits + bits);
		for (int i = bits - 1; i >= 0; i--) {
			if (((value >>> i) & 1) != 0) {
				data[usableBits >>> 3] |= (byte) (0x80 >>> (usableBits & 7));
			}
			usableBits++;
		}
	}

	/**
	 * Appends count values from start, each with its own width.
	 */
	public void packIntByBits(int[] values, int[] bitWidths, int start, int count) {
		for (int i = start; i < start + count; i++) {
			addInt(values[i], bitWidths[i]);
		}
	}

	public void addBytes(byte[] bytes) {
		for (byte b : bytes) {
			addInt(b & 0xff, 8);
		}
	}

	/**
	 * Fills with zero bits up to the next byte boundary.
	 */
	public void padToByte() {
		int remainder = usableBits & 7;
		if (remainder != 0) {
			addInt(0, 8 - remainder);
		}
	}

	/**
	 * The written bytes; a partly written last byte has zero low bits.
	 */
	public byte[] getData() {
		return Arrays.copyOf(data, (usableBits + 7) >>> 3);
	}

	private void ensureCapacity(int bits) {
		int bytesNeeded = (bits + 7) >>> 3;
		if (bytesNeeded > data.length) {
			data = Arrays.copyOf(data, Math.max(bytesNeeded, data.length * 2));
		}
	}
}
