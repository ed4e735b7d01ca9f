/*
 * init must run first: it creates the log directory and records it, and until then write and
 * zipFile return without doing anything. Each logD or logV call checks the remote flag through
 * GlobalContext and then appends one line with a time, the level letter and the message. zipFile
 * packs the directory's files into one archive. write and zipFile are both synchronized on this
 * object, so a zip does not run while this object is writing a line.
 */
package us.brinonex.elsa.log

import android.content.Context
import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import us.brinonex.elsa.config.AppDirectoryPath
import us.brinonex.elsa.global.GlobalContext
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Appends log lines to `<external>/Elsa/Logs/elsa_log.txt` while the remote flag
 * flag_enable_logging is on. The file starts over once it passes MAX_LOG_FILE_SIZE.
 */
object FileLogger {
    private const val TAG = "FileLogger"
    private const val LOG_FILE_NAME = "elsa_log.txt"
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes. The size is checked before each append, so the file can
     * go one line past it before it is deleted.
     */
    private const val MAX_LOG_FILE_SIZE = 2L * 1024 * 1024

    private var logDirectory: File? = null
    /**
     * SimpleDateFormat is not thread-safe; its only use is inside the synchronized write.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    val ZIP_FILE_PATH: String
        get() = AppDirectoryPath.APP_PRIMARY_EXTERNAL_STORAGE_PATH + "/Logs.zip"

    fun init(context: Context) {
        val directory = File(AppDirectoryPath.LOG_DIRECTORY)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        logDirectory = directory
        // This line goes through write, so it is only kept if the remote flag is already on when
        // init runs.
        logD("Session started: " + context.packageName)
    }

    fun isEnabled(): Boolean {
        // Logging stays off while no remote config is bound.
        val remoteConfig = GlobalContext.get<FirebaseRemoteConfig>(GlobalContext.FIREBASE_REMOTE_CONFIG)
        return logDirectory != null && remoteConfig != null && remoteConfig.getBoolean("flag_enable_logging")
    }

    fun logD(message: String?) {
        write("D", message)
    }

    fun logV(message: String?) {
        write("V", message)
    }

    @Synchronized
    private fun write(level: String, message: String?) {
        val directory = logDirectory ?: return
        if (!isEnabled()) {
            return
        }
        try {
            if (!directory.exists()) {
                directory.mkdirs()
            }
            val logFile = File(directory, LOG_FILE_NAME)
            // length() is 0 for a file that does not exist, so the first write simply creates it.
            if (logFile.length() > MAX_LOG_FILE_SIZE) {
                logFile.delete()
            }
            // Opens in append mode, and use closes the writer after every line, so each line
            // reaches the file at once.
            FileWriter(logFile, true).use { writer ->
                writer.append(dateFormat.format(Date())).append(' ').append(level).append(": ")
                        .append(message ?: "null").append('\n')
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to write log: " + e.message)
        }
    }

    /**
     * Zips every file of the log directory into ZIP_FILE_PATH, replacing an older zip.
     */
    @Synchronized
    fun zipFile(): Boolean {
        val directory = logDirectory ?: return false
        // listFiles gives null when the directory is missing or unreadable; subdirectories are
        // skipped because entries are added by bare file name.
        val files = directory.listFiles()?.filter { it.isFile } ?: return false
        if (files.isEmpty()) {
            return false
        }
        val zipFile = File(ZIP_FILE_PATH)
        return try {
            zipFile.parentFile?.mkdirs()
            ZipOutputStream(FileOutputStream(zipFile)).use { zip ->
                for (file in files) {
                    zip.putNextEntry(ZipEntry(file.name))
                    BufferedInputStream(FileInputStream(file)).use { input -> input.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to zip logs: " + e.message)
            // Removes a partly written archive, so a failed call does not leave a broken zip at
            // ZIP_FILE_PATH.
            zipFile.delete()
            false
        }
    }
}
