/*
 * Unpacks one archive file into a folder and reports whether anything was extracted. unZip checks
 * the paths, peeks at two bytes through mark and reset, and hands the same stream to unzipEntries
 * for zip or to untar for tar, wrapping it in a gzip decoder first when needed. Both walkers send
 * each entry name through resolve, skip names it rejects, and copy bodies with writeFile. The tar
 * side also uses the block helpers to read fixed-size headers, parse their fields and skip the
 * padding after each body. Any IOException ends the run with false, and files written before it
 * are left in place.
 */
package us.brinonex.elsa.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the archives the app downloads or ships: zip files (onboarding.zip) and gzip'd tar
 * files (lesson .tgz). The format is told from the first bytes, not the name.
 */
public class ZipUtils {
    /**
     * Tar headers are one block of this size, and every body is padded up to a whole number of
     * blocks.
     */
    private static final int TAR_BLOCK = 512;

    private ZipUtils() {
    }

    /**
     * Extracts every entry under destDir, keeping the archive's folders. Returns false when the
     * archive cannot be read or is of an unknown format.
     */
    public static boolean unZip(String zipPath, String destDir) {
        File archive = new File(zipPath);
        File destination = new File(destDir);
        // A missing path or a directory fails here, before the destination is created.
        if (!archive.isFile()) {
            return false;
        }
        // Creates the destination with any missing parents; an existing folder is reused.
        if (!destination.exists() && !destination.mkdirs()) {
            return false;
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(archive))) {
            // The buffered stream supports mark, and reset pushes the two peeked bytes back, so
            // whichever decoder is chosen still reads the archive from its first byte.
            in.mark(4);
            int first = in.read();
            int second = in.read();
            in.reset();
            // 0x1f 0x8b is the gzip signature; the decompressed bytes are read as a tar stream,
            // which is the layout of a .tgz.
            if (first == 0x1f && second == 0x8b) {
                try (InputStream gz = new BufferedInputStream(new GZIPInputStream(in))) {
                    return untar(gz, destination);
                }
            } else if (first == 'P' && second == 'K') {
                // Zip local headers begin with the letters PK.
                try (ZipInputStream zip = new ZipInputStream(in)) {
                    return unzipEntries(zip, destination);
                }
            } else {
                // Any other start is read as an uncompressed tar; an empty file (both reads give
                // -1) yields no header and so false.
                return untar(in, destination);
            }
        } catch (IOException e) {
            // Short bodies, read errors and canonical-path failures in resolve all end here.
            return false;
        }
    }

    /**
     * Walks entries in stream order and returns true once at least one resolved name was created
     * or written.
     */
    private static boolean unzipEntries(ZipInputStream zip, File destination) throws IOException {
        ZipEntry entry;
        boolean any = false;
        while ((entry = zip.getNextEntry()) != null) {
            File target = resolve(destination, entry.getName());
            if (target == null) {
                continue;
            }
            if (entry.isDirectory()) {
                target.mkdirs();
            } else {
                // No entry size is read; Long.MAX_VALUE makes writeFile copy until ZipInputStream
                // reports this entry's end with -1.
                writeFile(zip, target, Long.MAX_VALUE);
            }
            any = true;
            zip.closeEntry();
        }
        return any;
    }

    /**
     * Reads 512-byte tar headers: ustar names with their prefix, GNU long names ('L') and pax
     * "path" records ('x'). Regular files and folders are written; other entry types are skipped.
     */
    private static boolean untar(InputStream in, File destination) throws IOException {
        byte[] header = new byte[TAR_BLOCK];
        // A name taken from an 'L' or 'x' entry, used for the next real header and then cleared.
        String longName = null;
        boolean any = false;
        // A stream that ends, even partway through a block, ends the loop with what was written so
        // far.
        while (readFully(in, header)) {
            // Tar ends with zero blocks; the first one stops reading, so anything after it is
            // ignored.
            if (isZeroBlock(header)) {
                break;
            }
            String name = text(header, 0, 100);
            // Example: a size field "00000001750" is octal 1750, that is 1*512 + 7*64 + 5*8 = 1000
            // bytes.
            long size = parseOctal(header, 124, 12);
            char type = (char) header[156];
            // With the ustar magic, bytes 345 to 499 may hold a folder prefix: prefix "a/b" and
            // name "c.txt" give "a/b/c.txt".
            if ("ustar".equals(text(header, 257, 5))) {
                String prefix = text(header, 345, 155);
                if (!prefix.isEmpty()) {
                    name = prefix + "/" + name;
                }
            }
            // A pending long name replaces both the header name and the prefix, for this one entry
            // only.
            if (longName != null) {
                name = longName;
                longName = null;
            }

            if (type == 'L') {
                // The body is the next entry's full name; text stops at the first NUL, so the
                // terminator is dropped.
                longName = text(readBytes(in, size), 0, (int) size);
                skipPadding(in, size);
                continue;
            }
            if (type == 'x') {
                // Only the pax path record is used; without one the next entry keeps its own
                // header name.
                String path = paxPath(readBytes(in, size));
                skipPadding(in, size);
                if (path != null) {
                    longName = path;
                }
                continue;
            }

            File target = resolve(destination, name);
            // '5' is a folder; a rejected name creates nothing, and the skip below still consumes
            // any body the header declares.
            if (type == '5') {
                if (target != null) {
                    target.mkdirs();
                    any = true;
                }
            } else if ((type == '0' || type == '\0' || type == '7') && target != null) {
                writeFile(in, target, size);
                skipPadding(in, size);
                any = true;
                // writeFile has already read the body, so the generic skip must not run again or
                // it would eat the next header.
                continue;
            }
            // Example: a 1000-byte body skips 1000 bytes and then 24 bytes of padding, reaching
            // the next header 1024 bytes (two blocks) later.
            skip(in, size);
            skipPadding(in, size);
        }
        return any;
    }

    /**
     * Each record reads "<length> <key>=<value>" and records are split on newlines; the length is
     * not checked, and the first record whose key is exactly path wins, so "... path=dir/a.txt"
     * returns "dir/a.txt".
     */
    private static String paxPath(byte[] records) {
        String content = new String(records, StandardCharsets.UTF_8);
        for (String record : content.split("\n")) {
            int space = record.indexOf(' ');
            int equals = record.indexOf('=');
            // The '=' must come after the first space, so the length prefix is never read as the
            // key.
            if (space > 0 && equals > space && record.substring(space + 1, equals).equals("path")) {
                return record.substring(equals + 1);
            }
        }
        return null;
    }

    /**
     * The entry's file under destination, or null for an empty name or one that would land
     * outside destination.
     */
    private static File resolve(File destination, String name) throws IOException {
        if (name == null || name.isEmpty()) {
            return null;
        }
        File target = new File(destination, name);
        // The trailing separator stops a sibling such as /data/out2 from passing as inside
        // /data/out.
        String root = destination.getCanonicalPath() + File.separator;
        String path = target.getCanonicalPath();
        // The second test accepts a name such as "." that resolves to destination itself; "../x"
        // resolves outside and gives null.
        if (!path.startsWith(root) && !(path + File.separator).equals(root)) {
            return null;
        }
        return target;
    }

    /**
     * Creates missing parent folders, then copies at most size bytes into target; FileOutputStream
     * replaces any existing file there.
     */
    private static void writeFile(InputStream in, File target, long size) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        byte[] buffer = new byte[8192];
        long remaining = size;
        try (OutputStream out = new FileOutputStream(target)) {
            while (remaining > 0) {
                // Each read asks for no more than remains, so a tar body never runs into its
                // padding or the next header.
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read == -1) {
                    // Long.MAX_VALUE means copy to the end (zip entries); running out early is an
                    // error only when a real size was given.
                    if (size == Long.MAX_VALUE) {
                        break;
                    }
                    throw new IOException("Unexpected end of archive");
                }
                out.write(buffer, 0, read);
                remaining -= read;
            }
        }
    }

    /**
     * Loops because read may return fewer bytes than asked; returns false if the stream ends
     * before the buffer is full.
     */
    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int read = in.read(buffer, offset, buffer.length - offset);
            if (read == -1) {
                return false;
            }
            offset += read;
        }
        return true;
    }

    /**
     * Holds 'L' and 'x' bodies, whose size comes from their header; a short body is an error.
     */
    private static byte[] readBytes(InputStream in, long size) throws IOException {
        byte[] bytes = new byte[(int) size];
        if (!readFully(in, bytes)) {
            throw new IOException("Unexpected end of archive");
        }
        return bytes;
    }

    private static void skipPadding(InputStream in, long size) throws IOException {
        // Example: size 1000 leaves 488, so 24 bytes are skipped; sizes 0 and 1024 skip nothing.
        long remainder = size % TAR_BLOCK;
        if (remainder != 0) {
            skip(in, TAR_BLOCK - remainder);
        }
    }

    /**
     * Discards count bytes by reading them into a scratch block, failing if the stream ends first.
     */
    private static void skip(InputStream in, long count) throws IOException {
        long remaining = count;
        byte[] buffer = new byte[TAR_BLOCK];
        while (remaining > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read == -1) {
                throw new IOException("Unexpected end of archive");
            }
            remaining -= read;
        }
    }

    private static boolean isZeroBlock(byte[] block) {
        for (byte b : block) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes up to length bytes as UTF-8, stopping at the first NUL; a field filled to its full
     * width has no NUL and is used whole.
     */
    private static String text(byte[] bytes, int offset, int length) {
        int end = offset;
        while (end < offset + length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, offset, end - offset, StandardCharsets.UTF_8);
    }

    /**
     * Octal sizes, or base-256 (GNU) when the first byte has its top bit set.
     */
    private static long parseOctal(byte[] bytes, int offset, int length) {
        // GNU base-256 form: the bytes after the flag byte are read as one big-endian number, and
        // the flag byte itself adds nothing.
        if ((bytes[offset] & 0x80) != 0) {
            long value = 0;
            for (int i = offset + 1; i < offset + length; i++) {
                value = (value << 8) | (bytes[i] & 0xff);
            }
            return value;
        }
        long value = 0;
        int i = offset;
        // Leading spaces are skipped, then digits are read until the first byte outside '0'-'7'
        // (NUL or space), so "  644 " gives 6*64 + 4*8 + 4 = 420.
        while (i < offset + length && bytes[i] == ' ') {
            i++;
        }
        for (; i < offset + length && bytes[i] >= '0' && bytes[i] <= '7'; i++) {
            value = value * 8 + (bytes[i] - '0');
        }
        return value;
    }
}
