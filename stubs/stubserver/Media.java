// Stands in for the content and speech servers' media: synthesises speech-like WAV audio from
// phonemes, draws small PNG images, packs lesson folders as .tgz, and measures received audio
// (duration and level from WAV headers/samples or FLAC STREAMINFO and frame sizes).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

final class Media {

    static final int RATE = 16000;

    private Media() {
    }

    // ---- synthesis ----

    static byte[] speech(String text) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        silence(pcm, 0.15);
        for (Phonetics.Word w : Phonetics.words(text)) {
            for (Phonetics.Unit u : w.units) phoneme(pcm, u);
            silence(pcm, 0.08);
        }
        silence(pcm, 0.15);
        return wav(pcm.toByteArray());
    }

    static byte[] tone(double seconds) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int n = (int) (seconds * RATE);
        for (int i = 0; i < n; i++) {
            double t = (double) i / RATE;
            sample(pcm, 0.2 * Math.sin(2 * Math.PI * 220 * t) * (0.6 + 0.4 * Math.sin(2 * Math.PI * 2 * t)));
        }
        return wav(pcm.toByteArray());
    }

    private static void phoneme(ByteArrayOutputStream pcm, Phonetics.Unit u) {
        String p = u.base();
        int h = p.hashCode() & 0x7fffffff;
        if (u.isVowel()) {
            double f1 = 300 + h % 500;
            double f2 = 900 + h % 1500;
            double dur = u.arpabet.endsWith("1") ? 0.16 : 0.09;
            int n = (int) (dur * RATE);
            for (int i = 0; i < n; i++) {
                double t = (double) i / RATE;
                double env = Math.sin(Math.PI * i / n);
                double pitch = 2 * Math.PI * 120 * t;
                sample(pcm, env * (0.35 * Math.sin(pitch) + 0.2 * Math.sin(2 * Math.PI * f1 * t) + 0.1 * Math.sin(2 * Math.PI * f2 * t)));
            }
        } else if ("M N NG L R W Y".contains(p)) {
            int n = (int) (0.07 * RATE);
            for (int i = 0; i < n; i++) sample(pcm, 0.25 * Math.sin(2 * Math.PI * (110 + h % 60) * i / RATE));
        } else if ("P B T D K G CH JH".contains(p)) {
            silence(pcm, 0.04);
            noise(pcm, 0.03, 0.3, h);
        } else {
            noise(pcm, 0.08, 0.15, h);
        }
    }

    private static void noise(ByteArrayOutputStream pcm, double seconds, double amp, int seed) {
        long x = seed | 1;
        int n = (int) (seconds * RATE);
        for (int i = 0; i < n; i++) {
            x ^= x << 13;
            x ^= x >>> 7;
            x ^= x << 17;
            sample(pcm, amp * ((x & 0xffff) / 32768.0 - 1));
        }
    }

    private static void silence(ByteArrayOutputStream pcm, double seconds) {
        for (int i = (int) (seconds * RATE); i > 0; i--) sample(pcm, 0);
    }

    private static void sample(ByteArrayOutputStream pcm, double v) {
        int s = (int) Math.max(-32768, Math.min(32767, v * 32767));
        pcm.write(s & 0xff);
        pcm.write((s >> 8) & 0xff);
    }

    static byte[] wav(byte[] pcm) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        return b.array();
    }

    static byte[] png(String seed) {
        int size = 48;
        int h = seed.hashCode();
        int r = 80 + (h & 0x7f), g = 80 + ((h >> 8) & 0x7f), bl = 80 + ((h >> 16) & 0x7f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                boolean ring = Math.abs(Math.hypot(x - size / 2.0, y - size / 2.0) - size / 3.0) < 3;
                raw.write(ring ? 255 : r);
                raw.write(ring ? 255 : g);
                raw.write(ring ? 255 : bl);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    /** A gzip-compressed ustar archive of the given entries (name → bytes), in order. */
    static byte[] tgz(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                byte[] header = new byte[512];
                put(header, 0, e.getKey());
                put(header, 100, "0000644");
                put(header, 108, "0000000");
                put(header, 116, "0000000");
                put(header, 124, String.format("%011o", e.getValue().length));
                put(header, 136, String.format("%011o", System.currentTimeMillis() / 1000));
                header[156] = '0';
                put(header, 257, "ustar");
                put(header, 263, "00");
                for (int i = 148; i < 156; i++) header[i] = ' ';
                int sum = 0;
                for (byte b : header) sum += b & 0xff;
                put(header, 148, String.format("%06o", sum));
                header[154] = 0;
                gz.write(header);
                gz.write(e.getValue());
                int pad = (512 - e.getValue().length % 512) % 512;
                gz.write(new byte[pad]);
            }
            gz.write(new byte[1024]);
        }
        return out.toByteArray();
    }

    private static void put(byte[] header, int offset, String value) {
        byte[] b = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, header, offset, Math.min(b.length, 99));
    }

    // ---- analysis ----

    /** Duration in seconds and level: mean absolute amplitude 0..1 for WAV, coded bits per sample / 16 for FLAC. */
    static final class Audio {
        final double seconds;
        final double level;

        Audio(double seconds, double level) {
            this.seconds = seconds;
            this.level = level;
        }

        boolean voiced() {
            return level >= 0.02;
        }
    }

    static Audio analyse(byte[] data) {
        if (data.length >= 42 && data[0] == 'f' && data[1] == 'L' && data[2] == 'a' && data[3] == 'C') {
            ByteBuffer b = ByteBuffer.wrap(data);
            int pos = 4;
            long samples = 0;
            int rate = RATE;
            int bits = 16;
            boolean last = false;
            while (!last && pos + 4 <= data.length) {
                int head = b.get(pos) & 0xff;
                last = (head & 0x80) != 0;
                int len = ((b.get(pos + 1) & 0xff) << 16) | ((b.get(pos + 2) & 0xff) << 8) | (b.get(pos + 3) & 0xff);
                if ((head & 0x7f) == 0 && pos + 4 + 18 <= data.length) {
                    int s = pos + 4 + 10;
                    long packed = b.getLong(s);
                    rate = (int) (packed >>> 44);
                    bits = (int) ((packed >>> 36) & 0x1f) + 1;
                    samples = packed & 0xfffffffffL;
                }
                pos += 4 + len;
            }
            if (samples == 0 || rate == 0) return new Audio(0, 0);
            double codedBitsPerSample = (data.length - pos) * 8.0 / samples;
            // A FIXED-predictor frame of digital silence codes about one bit per sample.
            double level = Math.max(0, (codedBitsPerSample - 1.5) / bits);
            return new Audio((double) samples / rate, level);
        }
        if (data.length >= 44 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
            ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int pos = 12;
            int rate = RATE;
            int channels = 1;
            int bits = 16;
            while (pos + 8 <= data.length) {
                String id = new String(data, pos, 4, StandardCharsets.US_ASCII);
                int len = b.getInt(pos + 4);
                if (id.equals("fmt ")) {
                    channels = b.getShort(pos + 10);
                    rate = b.getInt(pos + 12);
                    bits = b.getShort(pos + 22);
                } else if (id.equals("data")) {
                    int end = Math.min(data.length, pos + 8 + Math.max(0, len));
                    return pcmAudio(b, pos + 8, end, rate, channels, bits);
                }
                pos += 8 + Math.max(0, len) + (len & 1);
            }
            return new Audio(0, 0);
        }
        return pcmAudio(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), 0, data.length, RATE, 1, 16);
    }

    private static Audio pcmAudio(ByteBuffer b, int start, int end, int rate, int channels, int bits) {
        int frame = Math.max(1, channels * bits / 8);
        int count = (end - start) / frame;
        if (count <= 0 || rate <= 0) return new Audio(0, 0);
        double sum = 0;
        if (bits == 16) {
            for (int i = 0; i < count; i++) sum += Math.abs(b.getShort(start + i * frame)) / 32768.0;
        }
        return new Audio((double) count / rate, bits == 16 ? sum / count * 4 : 0.5);
    }

    static double totalSeconds(List<Audio> packets) {
        double s = 0;
        for (Audio a : packets) s += a.seconds;
        return s;
    }
}
