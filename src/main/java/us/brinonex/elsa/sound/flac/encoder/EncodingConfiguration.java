package us.brinonex.elsa.sound.flac.encoder;

/**
 * Choices the subframe encoders make: the highest fixed predictor order to try and the highest
 * Rice parameter (15 is the escape code of the 4-bit parameter field).
 */
class EncodingConfiguration {
	private final int maxFixedOrder = 4;
	private final int maxRiceParameter = 14;

	public EncodingConfiguration() {
	}

	public int getMaxFixedOrder() {
		return maxFixedOrder;
	}

	public int getMaxRiceParameter() {
		return maxRiceParameter;
	}
}
