// Stand-in for opuslib's OpusTool: no Opus encoder exists here, so encode writes nothing and reports failure.
package top.oply.opuslib;

import java.io.FileOutputStream;
import java.io.IOException;

public class OpusTool {

    public static final int ENCODE_FAILED = -1;

    public int encode(String fileName, String fileNameOut, String opt) {
        // The output is left empty, which the caller reads as a failed encode and falls back to FLAC.
        try (FileOutputStream out = new FileOutputStream(fileNameOut, false)) {
            out.flush();
        } catch (IOException e) {
            return ENCODE_FAILED;
        }
        return ENCODE_FAILED;
    }
}
