/*
 * Manages the app's folders on external storage, resolving paths from AppDirectoryPath, creating
 * folders on demand and, for many getters, emptying them first through getDirectoryFile with
 * clear=true. Removal renames the target into a temp folder under a millisecond-timestamp name and
 * then deletes it there. getTempPathFor chooses that temp folder by whether the path lies under
 * the app base path. clearTempDirectory first merges the legacy folders into their new locations,
 * then wipes both temp folders. The rest covers copying audio, checking WAV headers and free
 * space, sizing folders, and reading and writing bitmaps.
 */
package us.brinonex.elsa.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.global.GlobalContext;

public class FileUtils {
    /**
     * Returned by getDirectorySize when it is given null or a plain file instead of a directory.
     */
    public static final String ERROR = "error";
    /**
     * Returned by formatSize for exactly zero bytes, so an empty folder reads as this word rather
     * than "0 B".
     */
    public static final String EMPTY = "empty";
    /**
     * Threshold for isMinStorageSpaceAvailable; the comparison there is strict, so exactly 10 free
     * MB counts as too little.
     */
    public static final int MIN_STORAGE_SPACE_NEEDED_IN_MB = 10;

    /**
     * Keeps at most two decimals and drops trailing zeros, so 1.50 prints as "1.5" and 2.0 as "2".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.##");

    /**
     * Creates TEMP_DIRECTORY when missing and returns its absolute path; the result of mkdirs is
     * not checked.
     */
    private static String getTempDirectoryPath() {
        File tempDir = new File(AppDirectoryPath.TEMP_DIRECTORY);

        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return tempDir.getAbsolutePath();
    }

    /**
     * Thresholds are strictly greater-than, so 1024 bytes prints "1024 B" and 1048576 prints "1024
     * KB"; 1536 gives 1536/1024 = 1.5, i.e. "1.5 KB", and 3000000 gives "2.86 MB".
     */
    private static String formatSize(double bytes) {
        if (bytes == 0) {
            return EMPTY;
        } else if (bytes > 1024 * 1024) {
            return decimalFormat.format(bytes / (1024 * 1024)) + " MB";
        } else if (bytes > 1024) {
            return decimalFormat.format(bytes / 1024) + " KB";
        } else {
            return decimalFormat.format(bytes) + " B";
        }
    }

    // This method is used to pick the appropriate temporary folder depending on whether the
    // path arg relates to old/legacy path or the new path.
    private static String getTempPathFor(String path) {
        if (StringUtils.isNullOrEmpty(path)) {
            return getTempDirectoryPath();
        }

        // getDirectoryFile is called with clear=false so anything already parked in the base temp
        // folder is kept.
        if (path.contains(AppDirectoryPath.APP_BASE_PATH)) {
            return getDirectoryFile(AppDirectoryPath.APP_BASE_TEMP_DIRECTORY, false).getAbsolutePath();
        }

        return getTempDirectoryPath();
    }

    /**
     * Depth-first: children go before their parent because File.delete only removes an empty
     * directory; the boolean results of delete are ignored.
     */
    private static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
            fileOrDirectory.delete();
        } else {
            fileOrDirectory.delete();
        }
    }

    // Function to copy a directory content to another and delete the source.
    private static void copyDirectoryContents(String src, String dest) {
        File source = new File(src);
        if (source.exists()) {
            try {
                // The source is deleted only when the copy returned without an IOException; on
                // failure it stays in place and only a stack trace is printed.
                org.apache.commons.io.FileUtils.copyDirectory(source, new File(dest));
                deleteRecursively(source);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Function to move downloaded content from legacy paths to their new locations.
    private static void migrateLegacyDirectories() {
        // Legacy paths for modules, downloads, onboarding & assessment.
        copyDirectoryContents(AppDirectoryPath.APP_BASE_PATH +
                "/modules", AppDirectoryPath.APP_MODULES_DIRECTORY_PATH);
        copyDirectoryContents(AppDirectoryPath.APP_BASE_PATH +
                "/downloads", AppDirectoryPath.APP_DOWNLOAD_DIRECTORY);
        copyDirectoryContents(AppDirectoryPath.APP_BASE_PATH +
                "/onboarding", AppDirectoryPath.ON_BOARDING_DIRECTORY);
        copyDirectoryContents(AppDirectoryPath.APP_BASE_PATH +
                "/assessment", AppDirectoryPath.APP_ASSESSMENT_DIRECTORY_PATH);

        // Delete specific content from new directories.
        deleteFile(AppDirectoryPath.ON_BOARDING_DIRECTORY + "/onboarding.zip");
        // These run after the copies above, so archives of these names that came over from the
        // legacy folders are removed as well.
        deleteFile(AppDirectoryPath.APP_ASSESSMENT_DIRECTORY_PATH + "/general.zip");
        deleteFile(AppDirectoryPath.APP_ASSESSMENT_DIRECTORY_PATH + "/general_v3.zip");
    }

    public static void clearDirectory(String path) {
        File originalDirectory = new File(path);
        if (originalDirectory.exists()) {
            // Moving the folder aside first frees the original path at once; the timestamp gives
            // the moved folder a fresh name in the temp area.
            File tempDir = new File(getTempPathFor(path) + "/" + System.currentTimeMillis());
            originalDirectory.renameTo(tempDir);
            // If renameTo failed, tempDir does not exist and nothing is deleted, leaving the
            // original folder as it was.
            if (tempDir.exists()) {
                // listFiles returns null for a non-directory or on an I/O error, which would break
                // the loop in deleteRecursively; an empty folder returns an empty array and is
                // still deleted.
                if (tempDir.isDirectory() && tempDir.listFiles() != null) {
                    deleteRecursively(tempDir);
                }
            }
        }
    }

    /**
     * Works only through its side effect: getSpeechRecorderDirectory empties and recreates the
     * folder, and the returned File is discarded.
     */
    public static void clearSpeechRecorderDirectory() {
        getSpeechRecorderDirectory();
    }

    public static void clearTempDirectory() {

        // Without a global context the method returns before any migration or deletion.
        if (GlobalContext.getContext() == null) {
            return;
        }
        // Function to move downloaded content from legacy paths to their new locations.
        migrateLegacyDirectories();

        // Temp directory.
        File tempDirectory = new File(AppDirectoryPath.TEMP_DIRECTORY);
        if (tempDirectory.exists()) {
            // Removes the temp folder itself, not just its contents; getTempDirectoryPath
            // recreates it when it is next needed.
            if (tempDirectory.isDirectory() && tempDirectory.listFiles() != null) {
                deleteRecursively(tempDirectory);
            }
        }

        // Legacy Temp directory.
        File legacyTempDirectory = new File(AppDirectoryPath.APP_BASE_TEMP_DIRECTORY);
        if (legacyTempDirectory.exists()) {
            if (legacyTempDirectory.isDirectory() && legacyTempDirectory.listFiles() != null) {
                deleteRecursively(legacyTempDirectory);
            }
        }
    }

    public static void copyAudioFile(String src, String dst) {
        // Paths are compared ignoring case; a different but existing destination is overwritten,
        // since FileOutputStream truncates it.
        if (src.equalsIgnoreCase(dst)) {
            return;
        }

        // Do nothing if the origin file does not exist.
        if (!(new File(src).exists())) {
            return;
        }
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out.
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which the > 0 test treats as the end of the copy.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
        }
    }

    public static File createNewFile(String path, String fileName) {
        // Any existing file of that name is removed first, and the returned File is only a handle:
        // nothing is created on disk.
        deleteFile(path + "/" + fileName);

        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return new File(path + "/" + fileName);
    }

    public static void deleteFile(String filePath) {
        if (StringUtils.isNullOrEmpty(filePath)) {
            return;
        }

        File file = new File(filePath);
        if (file.exists()) {
            // The rename and delete succeed together only for a plain file or an empty folder; if
            // renameTo fails, tempFile does not exist and the original is left in place.
            File tempFile = new File(getTempPathFor(filePath) + "/" + System.currentTimeMillis());
            file.renameTo(tempFile);
            tempFile.delete();
        }
    }

    public static boolean fileExists(String name) {
        File file = new File(name);
        return file.exists();
    }

    /**
     * With clear=true every call empties this folder, so files from earlier calls are gone; the
     * getters below that pass false keep their contents.
     */
    public static File getAdvancedCurriculumRecorderDirectory() {
        return getDirectoryFile(AppDirectoryPath.ADVANCED_CURRICULUM_DIRECTORY, true);
    }

    public static File getAppDownloadDirectory() {
        return getDirectoryFile(AppDirectoryPath.APP_DOWNLOAD_DIRECTORY, true);
    }

    public static File getAppRootDirectory() {
        File dir = new File(AppDirectoryPath.APP_BASE_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getAssessmentDirectory() {
        return getDirectoryFile(AppDirectoryPath.APP_ASSESSMENT_DIRECTORY_PATH, false);
    }

    public static File getConversationRecorderDirectory() {
        return getDirectoryFile(AppDirectoryPath.SPEECH_CONVERSATION_DIRECTORY, true);
    }

    public static File getCustomSoundDirectory() {
        return getDirectoryFile(AppDirectoryPath.WORD_SOUND_DIRECTORY, false);
    }

    /**
     * Single path for the folder getters: with clear=true the old folder is moved out and deleted
     * by clearDirectory, then recreated empty here, and with false the existing content stays.
     */
    public static File getDirectoryFile(String path, boolean clear) {
        if (clear) {
            clearDirectory(path);
        }

        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * sizeOfDirectory adds up file lengths recursively, so a folder holding only empty subfolders
     * still reports "empty".
     */
    public static String getDirectorySize(File directory) {
        if (directory != null && directory.isDirectory()) {
            long sizeInBytes = org.apache.commons.io.FileUtils.sizeOfDirectory(directory);
            return formatSize(sizeInBytes);
        }
        return ERROR;
    }

    public static File getExternalSharedDirectory() {
        return getDirectoryFile(AppDirectoryPath.SHARED_DIRECTORY, true);
    }

    public static File getLogsDirectory() {
        return getDirectoryFile(AppDirectoryPath.LOG_DIRECTORY, false);
    }

    public static String getLogsFileSize() {
        return getDirectorySize(getLogsDirectory());
    }

    public static String getModifiedPathToAssessment(String oldPath) {
        String modifiedPath = oldPath;
        String tempFilePath = null;
        // 10 is the length of "assessment" and the extra 1 skips the separator after it:
        // "x/assessment/general/a.json" becomes "general/a.json", placed under
        // APP_ASSESSMENT_DIRECTORY_PATH. Only the first occurrence counts, and a path without the
        // word is appended whole.
        if (oldPath.contains("assessment")) {
            modifiedPath = oldPath.substring(oldPath.indexOf("assessment") + 10 + 1, oldPath.length());
        }
        tempFilePath = AppDirectoryPath.APP_ASSESSMENT_DIRECTORY_PATH + "/" + modifiedPath;
        return tempFilePath;
    }

    public static String getModifiedPathToSummary(String oldPath) {
        String modifiedPath = oldPath;
        String tempFilePath = null;
        // 7 is the length of "summary" plus 1 for the separator: "old/summary/x.png" becomes
        // USER_SUMMARY_DIRECTORY + "/x.png".
        if (oldPath.contains("summary")) {
            modifiedPath = oldPath.substring(oldPath.indexOf("summary") + 7 + 1, oldPath.length());
        }
        tempFilePath = AppDirectoryPath.USER_SUMMARY_DIRECTORY + "/" + modifiedPath;
        return tempFilePath;
    }

    public static File getModulesDirectory() {
        return getDirectoryFile(AppDirectoryPath.APP_MODULES_DIRECTORY_PATH, false);
    }

    public static File getNewProfilePic() {
        // Empties the profile picture folder before returning a handle to picture.jpg, which is
        // not yet created.
        File profilePicDirectory = getDirectoryFile(AppDirectoryPath.PROFILE_PICTURE_PATH, true);
        return createNewFile(profilePicDirectory.getAbsolutePath(), "picture.jpg");
    }

    public static String getPathToFavorites(String filePath) {
        return AppDirectoryPath.USER_FAVORITES_DIRECTORY + "/" + filePath;
    }

    public static File getPracticeRecorderDirectory() {
        return getDirectoryFile(AppDirectoryPath.SPEECH_PRACTICE_DIRECTORY, true);
    }

    public static File getRawRecorderDirectory() {
        return getDirectoryFile(AppDirectoryPath.RAW_RECORDER_DIRECTORY, true);
    }

    public static File getSpeechRecorderDirectory() {
        return getDirectoryFile(AppDirectoryPath.APP_SPEECH_DIRECTORY, true);
    }

    public static File getTempDirectory() {
        return getDirectoryFile(AppDirectoryPath.TEMP_DIRECTORY, true);
    }

    public static File getTempProfilePic(String path) {
        // Names the file after the current millisecond time plus ".jpg"; the folder is created if
        // missing.
        return createNewFile(path, System.currentTimeMillis() + ".jpg");
    }

    public static File getUserSearchDirectory() {
        return getDirectoryFile(AppDirectoryPath.USER_SEARCH_DIRECTORY, true);
    }

    public static File getWordADayDirectory() {
        return getDirectoryFile(AppDirectoryPath.WORD_A_DAY_DIRECTORY, true);
    }

    public static String getWordADirectoryPath(String wordAsset) {
        String fileName = AppDirectoryPath.WORD_A_DAY_DIRECTORY;
        File file = new File(fileName + "/" + wordAsset);
        // Falls back to the folder's own path when the asset is absent, so callers must check
        // which of the two they got.
        return file.exists() ? file.getAbsolutePath() : new File(fileName).getAbsolutePath();
    }

    public static boolean isFileExists(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint("UsableSpace")
    public static boolean isMinStorageSpaceAvailable() {
        try {
            // getUsableSpace reports the bytes this app can write on that volume.
            long bytesAvailable = AppDirectoryPath.APP_BASE_DIR.getUsableSpace();
            // Whole megabytes only (integer division).
            float megabytesAvailable = bytesAvailable / (1024 * 1024);

            // 10485760 free bytes gives exactly 10 MB, which fails this test and is reported to
            // analytics as "10.0".
            boolean availableStorage = megabytesAvailable > MIN_STORAGE_SPACE_NEEDED_IN_MB;
            if (!availableStorage) {
                AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
                if (analyticsTracker != null) {
                    analyticsTracker.recordInsufficientStorage(String.valueOf(megabytesAvailable));
                }
            }

            return availableStorage;

        } catch (Exception e) {
            // Assume enough space when it cannot be determined.
        }
        // Reached only when the space query throws.
        return true;
    }

    public static boolean isWAVFile(File recordingFile) {
        byte[] buffer = new byte[16];
        try {
            // Layout checked: "RIFF" in bytes 0-3, the chunk size in 4-7, "WAVE" in 8-11 and "fmt
            // " in 12-15.
            if (!recordingFile.exists()) return false;

            long length = recordingFile.length();
            FileInputStream inputStream = new FileInputStream(recordingFile);
            // A file shorter than 16 bytes leaves zeros in the buffer, so the header test below
            // fails.
            inputStream.read(buffer, 0, 16);
            inputStream.close();

            String header = new String(buffer, 0, 4) + new String(buffer, 8, 8);
            if (!header.equals("RIFFWAVEfmt ")) return false;

            byte[] twobytes = new byte[4];

            twobytes[0] = buffer[4];
            twobytes[1] = buffer[5];
            twobytes[2] = buffer[6];
            twobytes[3] = buffer[7];

            // Little-endian RIFF chunk size.
            int fileHeaderLength = twobytes[0] & 0xff | (twobytes[1] << 8) & 0xff00 | (twobytes[2] << 16) & 0xff0000 | twobytes[3] << 24 & 0xff000000;

            // The RIFF size excludes its own 8-byte tag and size field: a 1044-byte file must
            // declare 1036. Masking each byte keeps sign extension from negative bytes out of the
            // higher bits.
            return fileHeaderLength == length - 8;
        } catch (Exception e) {
            return false;
        }
    }

    public static Bitmap readBitmapFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    public static void saveImageFile(ByteArrayOutputStream outStream, String filePath) {
        File profileData = new File(filePath);
        try {
            // createNewFile does nothing if the file already exists, and then the stream
            // overwrites it; the parent folder must already exist, or only a stack trace is
            // printed.
            profileData.createNewFile();
            try (FileOutputStream fileOutputStream = new FileOutputStream(profileData)) {
                fileOutputStream.write(outStream.toByteArray());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean writeBitmapToFile(Bitmap finalBitmap, File newFile) {
        FileOutputStream fos = null;
        try {
            newFile.createNewFile();
            fos = new FileOutputStream(newFile);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality of 100 is ignored; the whole image is compressed in
            // memory and then written in one call.
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            fos.write(bos.toByteArray());
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // Reached after closing the stream on an IOException, so true means the whole image
            // was written.
            return false;
        }
    }

}
