/*
 * Unpacks zip archives bundled in the app's assets into a target folder. Each public method copies
 * the archive out of the assets into that folder, unzips it beside itself, logs the outcome, and
 * then deletes the copied archive whether or not extraction worked. extractAssetZipFile looks the
 * archive up among top-level asset names and unzips with the local ZipInputStream loop.
 * extractLessonZipFile opens an asset path directly, may store the copy under another name, and
 * hands unzipping to ZipUtils. Failures are logged rather than thrown.
 */
package us.brinonex.elsa.global;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import us.brinonex.elsa.log.Logger;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.ZipUtils;

/**
 * Manages asset files installed with the application package.
 */
public class AssetManager {
    /**
     * Android context whose getAssets() supplies every asset read in this class.
     */
    private final Context context;

    public AssetManager(Context context) {
        this.context = context;
    }

    /**
     * Copies in 1 KB chunks until read returns -1, writing only the count actually read, so a
     * short final chunk of, say, 300 bytes is not padded with stale buffer bytes. Neither stream
     * is closed here; callers close them.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Searches only the top level of the assets via list(""), so a fileName that contains a
     * subfolder never matches. A match is copied to folderPath under the same name. With no match
     * nothing is written, and the later unzip then fails to open the file.
     */
    private void extractAssetFile(String fileName, String folderPath) {
        android.content.res.AssetManager assetManager = context.getAssets();
        String assetFiles[] = null;
        try {
            assetFiles = assetManager.list("");
        } catch (IOException e) {
            Logger.log("Failed to get asset file list " + e.toString());
        }

        for (String file : assetFiles) {
            if (file.equals(fileName)) {
                try {
                    InputStream in = assetManager.open(file);
                    File f = new File(folderPath, fileName);
                    OutputStream out = new FileOutputStream(f);
                    copyStream(in, out);
                    in.close();
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    Logger.log("IOException: " + e.toString());
                }
            }
        }
    }

    /**
     * Unlike extractAssetFile, this opens assetLesson as a full asset path, so nested assets work.
     * It stores the copy as fileName, which may differ from the asset's own name.
     */
    private void copyAssetToFile(String assetLesson, String folderPath, String fileName) {
        android.content.res.AssetManager assetManager = context.getAssets();
        try {
            InputStream in = assetManager.open(assetLesson);
            File f = new File(folderPath, fileName);
            OutputStream out = new FileOutputStream(f);
            copyStream(in, out);
            in.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            Logger.log("IOException: " + e.toString());
        }
    }

    /**
     * unzipFolder must end with a path separator, because the archive path and every entry path
     * are built by plain concatenation. For example, "/data/x/" plus entry "a/b.txt" gives
     * "/data/x/a/b.txt". Returns true only after every entry has been written.
     */
    private boolean unzipFile(String unzipFolder, String fileName) {
        FileInputStream fin = null;
        ZipInputStream zin = null;
        FileOutputStream fout = null;
        try {
            fin = new FileInputStream(unzipFolder + fileName);
            zin = new ZipInputStream(new BufferedInputStream(fin));
            ZipEntry ze;
            byte[] buffer = new byte[1024];

            while ((ze = zin.getNextEntry()) != null) {
                String path = ze.getName();

                // Only directory entries create folders. A file entry whose parent folder was not
                // created by an earlier entry makes FileOutputStream throw, which ends the loop
                // and makes the method return false.
                if (ze.isDirectory()) {
                    new File(unzipFolder + path).mkdirs();
                } else {
                    fout = new FileOutputStream(unzipFolder + path);
                    int count;
                    while ((count = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                    fout.close();
                    // Cleared after closing so the finally block does not close the same stream
                    // again. If a write throws first, fout is still set and is closed there
                    // instead.
                    fout = null;
                    zin.closeEntry();
                }
            }

            zin.close();
            return true;
        } catch (IOException e) {
            Logger.log("IOException: " + e.toString());
        } finally {
            closeQuietly(fout);
            closeQuietly(zin);
            closeQuietly(fin);
        }
        return false;
    }

    /**
     * Ignores null and swallows close errors, so cleanup in a finally block cannot replace the
     * method's result with an exception.
     */
    private void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The separator appended here supplies the trailing slash that unzipFile needs. The copied
     * archive is deleted after success and failure alike, so a failed extraction leaves no archive
     * behind to retry from.
     */
    public void extractAssetZipFile(String assetZipFileName, File folder) {
        extractAssetFile(assetZipFileName, folder.getAbsolutePath());
        boolean unZipSuccess = unzipFile(folder.getAbsolutePath() + File.separator, assetZipFileName);
        if (unZipSuccess) {
            Logger.log(assetZipFileName + " Extracted Succesfully");
        } else {
            Logger.log(assetZipFileName + " Extraction Failed");
        }
        FileUtils.deleteFile(folder.getAbsolutePath() + "/" + assetZipFileName);
    }

    public void extractLessonZipFile(String assetZipFileName, String lessonAsset, File folder) {
        copyAssetToFile(lessonAsset, folder.getAbsolutePath(), assetZipFileName);
        // ZipUtils.unZip receives the full archive path and the destination folder as separate
        // arguments, so no trailing separator is needed on the folder.
        boolean unZipSuccess = ZipUtils.unZip(folder.getAbsolutePath() + File.separator + assetZipFileName, folder.getAbsolutePath());
        if (unZipSuccess) {
            Logger.log(lessonAsset + " Extracted Succesfully");
        } else {
            Logger.log(lessonAsset + " Extraction Failed");
        }
        FileUtils.deleteFile(folder.getAbsolutePath() + File.separator + assetZipFileName);
    }
}
