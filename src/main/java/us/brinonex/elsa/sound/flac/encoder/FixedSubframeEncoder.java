package us.brinonex.elsa.sound.flac.encoder;

/**
 * Encodes one channel of a block as the smallest of a CONSTANT, VERBATIM or FIXED subframe. A
 * FIXED subframe of order k keeps k warm-up samples and Rice codes the k-th differences of the
 * rest in one partition.
 */
class FixedSubframeEncoder extends SubframeEncoder {
	private static final int TYPE_CONSTANT = 0x00;
	private static final int TYPE_VERBATIM = 0x01;
	private static final int TYPE_FIXED = 0x08;
	private static final int SUBFRAME_HEADER_BITS = 8;

	private final int bitsPerSample;
	private final RiceResidualEncoder riceEncoder = new RiceResidualEncoder();

	FixedSubframeEncoder(EncodingSettings settings) {
		super(settings);
		bitsPerSample = settings.getBitsPerSample();
	}

	@Override
	public int encodeSamples(int[] samples, int offset, int sampleSize, int totalSamples,
	                         EncodedElement toElement, int wastedBits, int channelNumber) {
		int start = toElement.getTotalBits();
		int[] channel = new int[totalSamples];
		for (int i = 0, j = offset; i < totalSamples; i++, j += sampleSize) {
			channel[i] = samples[j];
		}

		if (isConstant(channel)) {
			writeHeader(toElement, TYPE_CONSTANT);
			toElement.addInt(channel[0], bitsPerSample);
			encodedSize = toElement.getTotalBits() - start;
			return encodedSize;
		}

		int verbatimBits = SUBFRAME_HEADER_BITS + totalSamples * bitsPerSample;
		int maxOrder = Math.min(configuration.getMaxFixedOrder(), totalSamples - 1);
		int bestOrder = -1;
		int bestParameter = 0;
		int bestBits = verbatimBits;
		int[] bestResiduals = null;
		int[] residuals = channel.clone();
		for (int order = 0; order <= maxOrder; order++) {
			if (order > 0) {
				// The k-th difference is the residual of the fixed predictor of order k.
				for (int i = totalSamples - 1; i >= order; i--) {
					residuals[i] = residuals[i] - residuals[i - 1];
				}
			}
			int count = totalSamples - order;
			int parameter = chooseRiceParameter(residuals, order, count);
			int bits = SUBFRAME_HEADER_BITS + order * bitsPerSample + 2 + 4
					+ RiceResidualEncoder.estimateRiceBits(residuals, order, 1, count, parameter);
			if (bits >= 0 && bits < bestBits) {
				bestBits = bits;
				bestOrder = order;
				bestParameter = parameter;
				bestResiduals = residuals.clone();
			}
		}

		if (bestOrder < 0) {
			writeHeader(toElement, TYPE_VERBATIM);
			for (int sample : channel) {
				toElement.addInt(sample, bitsPerSample);
			}
		} else {
			writeHeader(toElement, TYPE_FIXED | bestOrder);
			for (int i = 0; i < bestOrder; i++) {
				toElement.addInt(channel[i], bitsPerSample);
			}
			// Residual coding method 0 (4-bit Rice parameters) with partition order 0.
			toElement.addInt(0, 2);
			toElement.addInt(0, 4);
			riceEncoder.encodeResiduals(bestResiduals, bestOrder, 1, totalSamples - bestOrder,
					toElement, bestParameter, false);
		}
		encodedSize = toElement.getTotalBits() - start;
		return encodedSize;
	}

	private static boolean isConstant(int[] channel) {
		for (int i = 1; i < channel.length; i++) {
			if (channel[i] != channel[0]) {
				return false;
			}
		}
		return true;
	}

	private static void writeHeader(EncodedElement element, int type) {
		element.addInt(0, 1);
		element.addInt(type, 6);
		// No wasted bits.
		element.addInt(0, 1);
	}

	/**
	 * Tries the parameters around log2 of the mean magnitude and keeps the cheapest.
	 */
	private int chooseRiceParameter(int[] residuals, int offset, int count) {
		int maxParameter = configuration.getMaxRiceParameter();
		if (count <= 0) {
			return 0;
		}
		long sum = 0;
		for (int i = offset; i < offset + count; i++) {
			sum += Math.abs((long) residuals[i]);
		}
		long mean = sum / count;
		int guess = 0;
		while (guess < maxParameter && (1L << (guess + 1)) <= mean) {
			guess++;
		}
		int best = guess;
		int bestBits = Integer.MAX_VALUE;
		for (int parameter = Math.max(0, guess - 2); parameter <= Math.min(maxParameter, guess + 2); parameter++) {
			int bits = RiceResidualEncoder.estimateRiceBits(residuals, offset, 1, count, parameter);
			if (bits >= 0 && bits < bestBits) {
				bestBits = bits;
				best = parameter;
			}
		}
		return best;
	}
}
