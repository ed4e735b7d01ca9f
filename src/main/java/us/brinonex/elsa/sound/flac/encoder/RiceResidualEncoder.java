/*
 * Writes signed residuals as Rice codes. Each value is zigzag-mapped to a non-negative number. Its
 * part above the low riceParameter bits is written as a run of zero bits, followed by a one bit
 * and the low bits. estimateRiceBits predicts that cost without writing anything. encodeResiduals
 * writes the parameter field and then the codes. It buffers (value, width) pairs in reusable
 * instance arrays and flushes them to the EncodedElement through packIntByBits.
 */
package us.brinonex.elsa.sound.flac.encoder;

class RiceResidualEncoder {
	private int[] values       = null;
	private int[] bitWidths    = null;

	public RiceResidualEncoder() {}

	/**
	 * Appends a 2-bit flag and a 4-bit code to the element returned by getEnd, and returns the 6
	 * bits written.
	 */
	public static int writeSubframeHeader(boolean varBlocking, byte code, EncodedElement toElement) {
		EncodedElement fixedHeaders = toElement.getEnd();
		fixedHeaders.addInt(varBlocking == true ? 1 : 0, 2);
		fixedHeaders.addInt(code, 4);
		return 6;
	}

	/**
	 * Each sample costs riceParameter+1 bits plus its unary length. For example, -3 zigzags to 5,
	 * and with parameter 1 that is 2 unary bits plus 2, so 4 bits.
	 */
	public static int estimateRiceBits(int[] samples, int offset, int sampleSize, int totalSamples, int riceParameter) {
		int estimateEncoding = ((riceParameter + 1) * totalSamples);
		// i starts one stride before offset, so the increment at the top of the loop lands on
		// offset, offset+sampleSize, and so on.
		for (int i = offset - sampleSize, j = 0; j < totalSamples; j++) {
			i += sampleSize;
			int zigzagEncoded = (samples[i] < 0) ? ((-2 * samples[i]) - 1) : (2 * samples[i]);
			estimateEncoding += zigzagEncoded >> riceParameter;
		}
		// Fixed overhead is added on top of the per-sample bits, one bit more when the parameter
		// is above 14.
		estimateEncoding += (riceParameter > 14) ? 11 : 10;
		return estimateEncoding;
	}

	public int encodeResiduals(int[] samples, int offset, int sampleSize,
	                           int totalSamples, EncodedElement toElement,
	                           int riceParameter, boolean partitioned) {

		int originalSize = toElement.getTotalBits();
		// The parameter field is 5 bits wide when partitioned and 4 bits otherwise.
		if (partitioned == true) {
			toElement.addInt(riceParameter, 5);
		} else {
			toElement.addInt(riceParameter, 4);
		}
		// The scratch arrays are created on the first call, sized to four times that call's
		// samples array, and reused by later calls on this instance.
		if (values == null || bitWidths == null) {
			values = new int[samples.length * 4];
			bitWidths = new int[samples.length * 4];
		}
		int[] existingVals = values;
		int[] subBitWidths = bitWidths;

		int flushLimit        = existingVals.length;
		// The ones above the low bits become the stop bit once the value is cut to riceParameter+1
		// bits at the store below.
		int syncMask2         = (riceParameter > 0) ? (0xffffffff << riceParameter) : 0xffffffff;

		// Parameter 0 needs no low bits; a shift by 32 would be taken as a shift by 0 in Java and
		// would give all ones.
		int bitMask2          = (riceParameter == 0) ? 0 : (0xffffffff >>> (32 - riceParameter));
		int rice_widthPlusOne = riceParameter + 1;

		int arrayTrack = 0;
		for (int i = offset - sampleSize, j = 0; j < totalSamples; ) {
			i += sampleSize;
			int zigzagEncoded = (samples[i] < 0) ? ((-2 * samples[i]) - 1) : (2 * samples[i]);
			// number of zero bits in the unary part
			int unaryBits = zigzagEncoded >> riceParameter;
			// Counts the worst-case slots for this sample: one per 32 zeros, plus the code, plus
			// slack. For example, 70 unary bits give 70/32+2+1 = 5 slots, and 4 are used (32, 32,
			// 6 and the code).
			int expectedArraySize = unaryBits / 32 + 2;
			if ((unaryBits % 32) != 0) {
				expectedArraySize++;
			}
			if ((expectedArraySize + arrayTrack) >= flushLimit) {
				toElement.packIntByBits(existingVals, subBitWidths, 0, arrayTrack);
				arrayTrack = 0;
			}
			// Splits the run of zeros into entries of at most 32 bits each, stored as value 0 with
			// that width.
			while (unaryBits > 0) {
				int elementsToSet = (unaryBits > 32) ? 32 : unaryBits;
				existingVals[arrayTrack] = 0;
				subBitWidths[arrayTrack] = elementsToSet;
				unaryBits -= elementsToSet;
				arrayTrack++;
			}
			// Example with parameter 2 and zigzag 13 (1101): three zero bits are written first,
			// then the 3 bits 101, which are the stop bit and the low bits 01.
			existingVals[arrayTrack] = (zigzagEncoded & bitMask2) | syncMask2;
			subBitWidths[arrayTrack] = rice_widthPlusOne;
			arrayTrack++;
			j++;
		}
		if (arrayTrack > 0) {
			toElement.packIntByBits(existingVals, subBitWidths, 0, arrayTrack);
		}
		// Returns the bits added, including the parameter field.
		return (toElement.getTotalBits() - originalSize);
	}
}
