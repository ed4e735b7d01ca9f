/*
 * Converts a 16-bit PCM WAV file into a FLAC file. encode reads the WAV with readWav, turns its
 * little-endian bytes into interleaved int samples and hashes them with MD5. It then cuts the
 * samples into fixed blocks, and encodeFrame turns each block into a frame: a header with CRC-8,
 * one subframe per channel from FixedSubframeEncoder, and a CRC-16. Frames are buffered in memory
 * while their smallest and largest sizes are tracked, because the STREAMINFO block written before
 * them records those sizes.
 */
package us.brinonex.elsa.sound.flac.encoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encodes a 16-bit PCM WAV file into a FLAC file: the "fLaC" marker, a STREAMINFO block, then
 * fixed-size frames of up to 4096 samples per channel.
 */
public class FLAC_FileEncoder {

	/**
	 * Result of encode: FULL_ENCODE once the file is written, FILE_IO_ERROR for read or write
	 * failures, UNSUPPORTED_FILE or UNSUPPORTED_SAMPLE_SIZE for rejected input, INTERNAL_ERROR
	 * when MD5 is unavailable.
	 */
	public enum Status {
		FULL_ENCODE,
		UNSUPPORTED_FILE,
		UNSUPPORTED_SAMPLE_SIZE,
		FILE_IO_ERROR,
		INTERNAL_ERROR
	}

	private static final int FRAME_SYNC = 0x3FFE;
	// Block size stored as a 16-bit (size - 1) after the frame number.
	private static final byte BLOCK_SIZE_CODE_16_BIT = 0x7;

	public FLAC_FileEncoder() {
	}

	public Status encode(File inputFile, File outputFile) {
		WavAudio audio;
		try {
			audio = readWav(inputFile);
		} catch (IOException e) {
			return Status.FILE_IO_ERROR;
		}
		if (audio == null) {
			return Status.UNSUPPORTED_FILE;
		}
		if (audio.bitsPerSample != 16) {
			return Status.UNSUPPORTED_SAMPLE_SIZE;
		}

		EncodingSettings settings = new EncodingSettings();
		if (!settings.setChannels(audio.channels) || !settings.setSampleRate(audio.sampleRate)
				|| !settings.setBitsPerSample(audio.bitsPerSample)) {
			return Status.UNSUPPORTED_FILE;
		}
		int blockSize = settings.getMaxBlockSize();

		int channels = audio.channels;
		// Only whole interleaved sample frames count: 10 bytes of stereo give 10 / 4 = 2 samples
		// per channel, and the last 2 bytes are dropped here and from the MD5 below.
		int totalSamples = audio.data.length / (2 * channels);
		int[] samples = new int[totalSamples * channels];
		for (int i = 0; i < samples.length; i++) {
			// The low byte is masked, but the high byte stays signed so the shift keeps its sign;
			// bytes 0x34, 0x12 give 4660 and 0xFF, 0xFF give -1.
			samples[i] = (short) ((audio.data[2 * i] & 0xff) | (audio.data[2 * i + 1] << 8));
		}

		byte[] md5;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Hashes only the bytes that became samples, in the file's little-endian order.
			digest.update(audio.data, 0, samples.length * 2);
			md5 = digest.digest();
		} catch (NoSuchAlgorithmException e) {
			return Status.INTERNAL_ERROR;
		}

		SubframeEncoder subframeEncoder = new FixedSubframeEncoder(settings);
		// The subframe encoder reads its highest predictor order and Rice parameter from this
		// configuration, so it is registered before the first frame.
		subframeEncoder.registerConfiguration(new EncodingConfiguration());

		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		int minFrameSize = 0;
		int maxFrameSize = 0;
		long frameNumber = 0;
		// start counts samples per channel and becomes start * channels in the interleaved array;
		// a block size of 4096 over 10000 samples gives frames of 4096, 4096 and 1808.
		for (int start = 0; start < totalSamples; start += blockSize, frameNumber++) {
			int count = Math.min(blockSize, totalSamples - start);
			byte[] frame = encodeFrame(settings, subframeEncoder, samples, start * channels, count, frameNumber);
			// 0 means no frame yet, so the first frame sets the minimum; with no samples both
			// sizes stay 0 and no frame is written.
			minFrameSize = (minFrameSize == 0) ? frame.length : Math.min(minFrameSize, frame.length);
			maxFrameSize = Math.max(maxFrameSize, frame.length);
			frames.write(frame, 0, frame.length);
		}

		// 4 marker bytes, the 4-byte metadata block header and 34 bytes of STREAMINFO make 42.
		EncodedElement header = new EncodedElement(42);
		header.addBytes(new byte[]{'f', 'L', 'a', 'C'});
		writeStreamInfo(header, settings, minFrameSize, maxFrameSize, totalSamples, md5);

		try (FileOutputStream out = new FileOutputStream(outputFile)) {
			out.write(header.getData());
			frames.writeTo(out);
		} catch (IOException e) {
			return Status.FILE_IO_ERROR;
		}
		return Status.FULL_ENCODE;
	}

	private static void writeStreamInfo(EncodedElement element, EncodingSettings settings, int minFrameSize,
	                                    int maxFrameSize, long totalSamples, byte[] md5) {
		// Last metadata block, type 0 (STREAMINFO), 34 bytes long.
		element.addInt(1, 1);
		element.addInt(0, 7);
		element.addInt(34, 24);
		element.addInt(settings.getMinBlockSize(), 16);
		element.addInt(settings.getMaxBlockSize(), 16);
		element.addInt(minFrameSize, 24);
		element.addInt(maxFrameSize, 24);
		element.addInt(settings.getSampleRate(), 20);
		element.addInt(settings.getChannels() - 1, 3);
		element.addInt(settings.getBitsPerSample() - 1, 5);
		// The 36-bit sample count is split into its top 4 bits and low 32 bits.
		element.addInt((int) (totalSamples >>> 32) & 0xf, 4);
		element.addInt((int) totalSamples, 32);
		element.addBytes(md5);
	}

	private static byte[] encodeFrame(EncodingSettings settings, SubframeEncoder subframeEncoder, int[] samples,
	                                  int offset, int count, long frameNumber) {
		EncodedElement frame = new EncodedElement(count * settings.getChannels() * 2 + 32);
		frame.addInt(FRAME_SYNC, 14);
		// Reserved bit, fixed block size strategy and the block size code.
		RiceResidualEncoder.writeSubframeHeader(false, BLOCK_SIZE_CODE_16_BIT, frame);
		frame.addInt(sampleRateCode(settings.getSampleRate()), 4);
		// Independent channels.
		frame.addInt(settings.getChannels() - 1, 4);
		frame.addInt(sampleSizeCode(settings.getBitsPerSample()), 3);
		frame.addInt(0, 1);
		frame.addBytes(Utf8Encoder.encodeUtf8(frameNumber));
		frame.addInt(count - 1, 16);
		// CRC-8 over every header byte written so far.
		frame.addInt(crc8(frame.getData()), 8);

		for (int channel = 0; channel < settings.getChannels(); channel++) {
			// Channel c starts at offset + c and steps by the channel count through the
			// interleaved samples; wasted bits are always 0.
			subframeEncoder.encodeSamples(samples, offset + channel, settings.getChannels(), count, frame, 0, channel);
		}
		// The CRC-16 starts on a byte boundary and covers the whole frame, header and CRC-8
		// included.
		frame.padToByte();
		frame.addInt(crc16(frame.getData()), 16);
		return frame.getData();
	}

	/**
	 * Rates without a code of their own are taken from STREAMINFO (code 0).
	 */
	private static int sampleRateCode(int sampleRate) {
		switch (sampleRate) {
			case 88200: return 1;
			case 176400: return 2;
			case 192000: return 3;
			case 8000: return 4;
			case 16000: return 5;
			case 22050: return 6;
			case 24000: return 7;
			case 32000: return 8;
			case 44100: return 9;
			case 48000: return 10;
			case 96000: return 11;
			default: return 0;
		}
	}

	private static int sampleSizeCode(int bitsPerSample) {
		switch (bitsPerSample) {
			case 8: return 1;
			case 12: return 2;
			case 16: return 4;
			case 20: return 5;
			case 24: return 6;
			default: return 0;
		}
	}

	/**
	 * MSB-first CRC-8 with polynomial 0x07 and initial value 0; crc16 below does the same with
	 * 0x8005.
	 */
	private static int crc8(byte[] bytes) {
		int crc = 0;
		for (byte b : bytes) {
			crc ^= b & 0xff;
			for (int i = 0; i < 8; i++) {
				crc = ((crc & 0x80) != 0) ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
			}
		}
		return crc;
	}

	private static int crc16(byte[] bytes) {
		int crc = 0;
		for (byte b : bytes) {
			crc ^= (b & 0xff) << 8;
			for (int i = 0; i < 8; i++) {
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x8005) & 0xffff : (crc << 1) & 0xffff;
			}
		}
		return crc;
	}

	private static final class WavAudio {
		int channels;
		int sampleRate;
		int bitsPerSample;
		byte[] data;
	}

	/**
	 * Reads the format and sample bytes of a PCM WAV file; null when it is not one. A data chunk
	 * whose size runs past the end of the file is read to the end.
	 */
	private static WavAudio readWav(File file) throws IOException {
		// Chunks are read in file order: a fmt chunk must precede the data chunk, and reaching the
		// end without a data chunk gives null.
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			byte[] riff = new byte[12];
			in.readFully(riff);
			if (!ascii(riff, 0).equals("RIFF") || !ascii(riff, 8).equals("WAVE")) {
				return null;
			}
			WavAudio audio = null;
			byte[] chunkHeader = new byte[8];
			while (true) {
				try {
					in.readFully(chunkHeader);
				} catch (IOException e) {
					return null;
				}
				String id = ascii(chunkHeader, 0);
				long size = littleEndianInt(chunkHeader, 4) & 0xffffffffL;
				if (id.equals("fmt ")) {
					byte[] fmt = new byte[(int) size];
					in.readFully(fmt);
					// Format 1 is plain PCM and 0xFFFE is WAVE_FORMAT_EXTENSIBLE; channels, sample
					// rate and bits per sample sit at byte offsets 2, 4 and 14.
					int format = (fmt[0] & 0xff) | ((fmt[1] & 0xff) << 8);
					if (format != 1 && format != 0xFFFE) {
						return null;
					}
					audio = new WavAudio();
					audio.channels = (fmt[2] & 0xff) | ((fmt[3] & 0xff) << 8);
					audio.sampleRate = littleEndianInt(fmt, 4);
					audio.bitsPerSample = (fmt[14] & 0xff) | ((fmt[15] & 0xff) << 8);
					// RIFF chunks are padded to even length, so an odd size is followed by one pad
					// byte.
					if ((size & 1) == 1) {
						in.skipBytes(1);
					}
				} else if (id.equals("data")) {
					if (audio == null) {
						return null;
					}
					audio.data = readUpTo(in, size);
					return audio;
				} else {
					in.skipBytes((int) (size + (size & 1)));
				}
			}
		}
	}

	private static byte[] readUpTo(InputStream in, long length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		long remaining = length;
		while (remaining > 0) {
			// Stops at end of stream, so a declared length beyond what is left yields only the
			// bytes present.
			int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
			if (read == -1) {
				break;
			}
			out.write(buffer, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}

	private static String ascii(byte[] bytes, int offset) {
		char[] chars = new char[4];
		for (int i = 0; i < 4; i++) {
			chars[i] = (char) (bytes[offset + i] & 0xff);
		}
		return new String(chars);
	}

	/**
	 * Little-endian: bytes 0x44, 0xAC, 0x00, 0x00 give 44100.
	 */
	private static int littleEndianInt(byte[] bytes, int offset) {
		return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8)
				| ((bytes[offset + 2] & 0xff) << 16) | ((bytes[offset + 3] & 0xff) << 24);
	}
}
