/*
 * Base class for subframe encoders. Subclasses write strided samples into an EncodedElement
 * through encodeSamples, may record the size for getEncodedSize, and read the configuration given
 * to registerConfiguration.
 */
package us.brinonex.elsa.sound.flac.encoder;

abstract class SubframeEncoder {
	int encodedSize;
	EncodingConfiguration configuration   = new EncodingConfiguration();
	SubframeEncoder(EncodingSettings blockSettings) {
	}

	public abstract int encodeSamples(int[] samples, int offset, int sampleSize, int totalSamples, EncodedElement toElement, int wastedBits, int channelNumber);

	public int getEncodedSize() {
		return encodedSize;
	}

	boolean registerConfiguration(EncodingConfiguration newConfig) {
		configuration = newConfig;
		return true;
	}
}
