/*
 * Encodes a value in a variable-length byte form. It counts the limits reached to choose the byte
 * count, builds continuation bytes from the low 6-bit groups upward, builds the lead byte last,
 * then reverses the array so the lead byte comes first.
 */
package us.brinonex.elsa.sound.flac.encoder;

class Utf8Encoder {
	private static final long oneByteLimit      = (long)Math.pow(2.0, 7.0);
	private static final long twoByteLimit      = (long)Math.pow(2.0, 11.0);
	private static final long threeByteLimit    = (long)Math.pow(2.0, 16.0);
	private static final long fourByteLimit     = (long)Math.pow(2.0, 21.0);
	private static final long fiveByteLimit     = (long)Math.pow(2.0, 26.0);
	private static final long sixByteLimit      = (long)Math.pow(2.0, 31.0);
	private static final long sevenByteLimit    = (long)Math.pow(2.0, 36.0);
	/**
	 * byteLimits[i] is the smallest value that needs more than i+1 bytes.
	 */
	private static final long[] byteLimits      = { oneByteLimit, twoByteLimit, threeByteLimit, fourByteLimit,
	                                                fiveByteLimit, sixByteLimit, sevenByteLimit };

	/*
	 * Extended UTF-8 style encoding: a lead byte whose leading one bits give
	 * the byte count, followed by 10xxxxxx continuation bytes.
	 */
	public static byte[] encodeUtf8(long utf8Val) {
		byte outVal;
		byte levelEncoding = 1;
		// Each limit reached adds a byte; for example 300 is at least 128 but below 2048, so it
		// takes 2 bytes.
		for (int i = 0; i < 7; i++) {
			if (utf8Val >= byteLimits[i]) {
				levelEncoding++;
			}
		}
		byte[] encoding = new byte[levelEncoding];
		int shiftLevel = 0;
		int encCount = 0;
		for (int i = levelEncoding; i > 1; i--, shiftLevel += 6, encCount++) {
			outVal = (byte)0x80;
			outVal |= (byte)((utf8Val >>> shiftLevel) & 0x3f);
			encoding[encCount] = outVal;
		}
		// finalLevel is the count of leading one bits in the lead byte: 0 for one byte, otherwise
		// the byte count. For 300 this gives lead 0xC0|(4&0x1f)=0xC4 after continuation 0xAC, so
		// the result is {0xC4, 0xAC}.
		int finalLevel = shiftLevel / 6;
		if (finalLevel > 0) {
			finalLevel += 1;
		}
		outVal = (byte)0xff;
		outVal = (byte)(outVal << (8 - finalLevel));
		outVal |= (byte)((int)(utf8Val >>> shiftLevel) & (0xff >>> (finalLevel + 1)));
		encoding[encCount] = outVal;

		byte[] toReturn = new byte[levelEncoding];
		for (int i = 0; i < levelEncoding; i++) {
			toReturn[i] = encoding[levelEncoding - 1 - i];
		}
		return toReturn;
	}
}
