/*
 * Holds the encoder's parameters: channel count, block-size bounds, sample width, sample rate and
 * an enabled flag. The defaults are stereo, 16-bit, 44100 Hz and 4096-sample blocks. The width,
 * channel and rate setters always store the given value and report whether it was in range. The
 * block-size setters clamp instead.
 */
package us.brinonex.elsa.sound.flac.encoder;

class EncodingSettings implements Cloneable {
	private int     channels           = 2;
	private boolean enabled            = false;
	private int     minBlockSize       = 0x1000;
	private int     maxBlockSize       = 0x1000;
	private int     bitsPerSample      = 16;
	private int     sampleRate         = 44100;

	public EncodingSettings() {
		enabled = true;
	}

	/**
	 * Copies all six fields, so changing the copy leaves the source unchanged.
	 */
	public EncodingSettings(EncodingSettings toCopy) {
		this.channels        = toCopy.channels;
		this.minBlockSize    = toCopy.minBlockSize;
		this.maxBlockSize    = toCopy.maxBlockSize;
		this.sampleRate      = toCopy.sampleRate;
		this.bitsPerSample   = toCopy.bitsPerSample;
		this.enabled         = toCopy.enabled;
	}

	public int getBitsPerSample() {
		return bitsPerSample;
	}

	/**
	 * Stores bps even when it is outside 4..24, so the caller must check the returned flag.
	 */
	public boolean setBitsPerSample(int bps) {
		boolean valid = (bps <= 24) && (bps >= 4);
		bitsPerSample = bps;
		return valid;
	}

	public int getChannels() {
		return channels;
	}

	/**
	 * Accepts 1..8 channels, but stores the value whatever it is.
	 */
	public boolean setChannels(int set) {
		boolean valid = ((set > 0 ) && (set <= 8));
		channels = set;
		return valid;
	}

	public int getMinBlockSize() {
		return minBlockSize;
	}

	/**
	 * Clamps to 16..65535 and returns the stored value, for example 100000 gives 65535 and 5 gives
	 * 16.
	 */
	public int setMinBlockSize(int size) {
		minBlockSize = (size > 0xffff) ? 0xffff : size;
		minBlockSize = (minBlockSize < 0x10) ? 0x10 : minBlockSize;
		return minBlockSize;
	}

	public int getMaxBlockSize() {
		return maxBlockSize;
	}

	/**
	 * Clamps to 16..65535 the same way as the minimum; the two bounds are not compared with each
	 * other.
	 */
	public int setMaxBlockSize(int size) {
		maxBlockSize = (size > 0xffff) ? 0xffff : size;
		maxBlockSize = (maxBlockSize >= 0x10) ? maxBlockSize : 0x10;
		return maxBlockSize;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	/**
	 * Valid rates are 1..655350; the value is stored even when it fails.
	 */
	public boolean setSampleRate(int rate) {
		boolean valid = (rate <= 655350) && (rate >= 0x1);
		sampleRate = rate;
		return valid;
	}
}
