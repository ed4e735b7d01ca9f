/*
 * Writes downloaded data and strings to files. writeAndExtractToDisc saves an okhttp response body
 * into the app download directory through writeResponseBodyToDisk, and only if that returns true,
 * unzips it into finalDirectory. Each string writer prints the text plus a line separator through
 * a PrintWriter. writeToFile and writeResponseStringToDisk report failure as false, while
 * writeToSDFile returns nothing.
 */
package us.brinonex.elsa.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import okhttp3.ResponseBody;

public class WriteUtils {

    /**
     * Returns true only when both the write and the unzip succeed; && skips extraction after a
     * failed write.
     */
    public static boolean writeAndExtractToDisc(ResponseBody body, String fileName,
                                                String finalDirectory) {
        File destinationFile = new File(FileUtils.getAppDownloadDirectory() + File.separator +
                fileName);
        return writeResponseBodyToDisk(body, destinationFile) && ZipUtils.unZip(destinationFile
                .getAbsolutePath(), finalDirectory);
    }

    public static boolean writeResponseBodyToDisk(ResponseBody body, File file) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Copies in 4 KB chunks, so the whole body is never held in memory. read returns -1 at
            // end of stream.
            byte[] fileReader = new byte[4096];
            inputStream = body.byteStream();
            outputStream = new FileOutputStream(file);
            while (true) {
                int read = inputStream.read(fileReader);

                if (read == -1) {
                    break;
                }

                outputStream.write(fileReader, 0, read);
            }

            outputStream.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // A return in finally overrides the try's result, so a failure to close turns an
                // earlier true into false.
                return false;
            }
        }
    }

    /**
     * println appends a line separator after body.
     */
    public static boolean writeResponseStringToDisk(String body, File file) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            PrintWriter writer = new PrintWriter(fileOutputStream);
            writer.println(body);
            writer.flush();
            writer.close();
            fileOutputStream.close();
            // PrintWriter swallows its own IOExceptions, so checkError is what reports a failed
            // write; after close it still returns the stored error flag.
            return !writer.checkError();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates the folder and any parents when missing, without checking whether mkdirs succeeded.
     * A failure then shows up as FileNotFoundException, which returns false.
     */
    public static boolean writeToFile(String fileName, String valueIWantToSaveInString, File dataFolderParam) {
        File dataFolder = dataFolderParam;
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        File jsonFile = new File(dataFolder, fileName);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(jsonFile);
            PrintWriter writer = new PrintWriter(fileOutputStream);
            writer.println(valueIWantToSaveInString);
            writer.flush();
            writer.close();
            fileOutputStream.close();
            return !writer.checkError();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes fileName plus ".txt" into the json subfolder of the app root, creating the folder if
     * needed. Errors are only printed, so the caller gets no result.
     */
    public static void writeToSDFile(String fileName, String valueIWantToSaveInString) {
        File dataFolder = new File(FileUtils.getAppRootDirectory().getAbsolutePath() + "/json");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        File jsonFile = new File(dataFolder, fileName + ".txt");
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(jsonFile);
            PrintWriter writer = new PrintWriter(fileOutputStream);
            writer.println(valueIWantToSaveInString);
            writer.flush();
            writer.close();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
