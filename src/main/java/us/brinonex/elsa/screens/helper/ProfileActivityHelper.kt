/*
 * Lets the user change the profile picture by taking a camera photo or picking a gallery image,
 * then copies the image into the profile picture directory, uploads it and shows it.
 * showEditProfilePictureDialog wires the dialog buttons to openCamera, openGallery or cancel, and
 * the first two start an activity for result with one of the request-code constants. The hosting
 * screen must pass its onActivityResult to this helper, which resolves a file path by request
 * code, copies the file, hands it to ProfilePicHandler, loads it into the given ImageView and
 * records an analytics event. For the newer camera flow, openCamera stores the output path in
 * cameraImagePath, so it must run on this same helper instance before the result arrives.
 */
package us.brinonex.elsa.screens.helper

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import us.brinonex.elsa.R
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.config.AppDirectoryPath
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.screens.base.ScreenBase
import us.brinonex.elsa.utils.AlertUtils
import us.brinonex.elsa.utils.FileUtils
import us.brinonex.elsa.utils.ViewUtils

/**
 * Each public or internal entry point does nothing when activity is null, because its body runs
 * inside activity?.let or a safe call.
 */
class ProfileActivityHelper(val activity: ScreenBase?) {
    companion object {
        /**
         * Request codes passed to startActivityForResult and checked again in onActivityResult,
         * where the old and new camera codes choose how the photo path is obtained.
         */
        const val PICK_IMAGE_REQUEST = 1
        const val CAMERA_REQUEST_OLD_API = 2
        const val CAMERA_REQUEST_NEW_API = 3

        /**
         * Returns the _data column of the first row as a file path. A null URI, a null or empty
         * cursor, a missing column or any exception gives null, and the cursor is closed in every
         * case.
         */
        private fun getDataColumn(context: Context, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {
            var cursor: Cursor? = null
            val column = "_data"
            val projection = arrayOf(column)

            try {
                cursor = if (uri != null) context.contentResolver.query(uri, projection, selection, selectionArgs, null) else null
                if (cursor == null) return null
                if (!cursor.moveToFirst()) {
                    return null
                }
                val columnIndex = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(columnIndex)
            } catch (e: Exception) {
                return null
            } finally {
                cursor?.close()
            }
        }

        /**
         * These checks identify the document provider by URI authority, so getPathFromUri knows
         * how to decode the document ID.
         */
        private fun isExternalStorageDocument(uri: Uri): Boolean =
                "com.android.externalstorage.documents" == uri.authority

        private fun isDownloadsDocument(uri: Uri): Boolean =
                "com.android.providers.downloads.documents" == uri.authority

        private fun isMediaDocument(uri: Uri): Boolean =
                "com.android.providers.media.documents" == uri.authority
    }

    /**
     * Output file of the latest EXTRA_OUTPUT camera capture. openCamera sets it, and
     * onActivityResult reads it and then deletes the file.
     */
    private var cameraImagePath: String? = null

    /**
     * Empties the target directory first, so after a successful copy it holds only the new file.
     * Returns the copy, or null if any step throws.
     */
    private fun copyFileToDirectory(file: File, directory: File): File? {
        // Deletes all the files in the directory
        deleteRecursively(directory)

        try {
            // Ensures the directory exists
            ensureDirectoryExists(directory)

            // Destination file path
            val destinationFilePath = "$directory/${file.name}"

            // Prepare streams
            val inputStream: InputStream = FileInputStream(file.absolutePath)
            val outputStream: OutputStream = FileOutputStream(destinationFilePath)

            // Buffer to transfer the data
            val buffer = ByteArray(1024)
            var length: Int

            // Transfer the data
            length = inputStream.read(buffer)

            // Copies in 1 KB chunks until read returns -1 at end of stream. A short last read
            // writes only its length bytes.
            while (length != -1) {
                outputStream.write(buffer, 0, length)
                length = inputStream.read(buffer)
            }

            // Close the streams
            inputStream.close()
            outputStream.flush()
            outputStream.close()

            return File(destinationFilePath)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * NewApi lint is suppressed because the DocumentsContract calls only run behind the KITKAT
     * runtime check.
     */
    @SuppressLint("NewApi")
    private fun getPathFromUri(context: Context, uri: Uri?): String? {
        val isKitKat: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT

        if (uri == null) return null

        // DocumentProvider
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            // Document IDs here have the form type:path. For example, primary:DCIM/a.jpg becomes
            // the external storage directory plus /DCIM/a.jpg, while a non-primary volume falls
            // through to the final null.
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":").toTypedArray()
                val type = split[0]

                if ("primary".equals(type, ignoreCase = true)) {
                    return Environment.getExternalStorageDirectory().toString()  + "/" + split[1]
                }
            } else if (isDownloadsDocument(uri)) {
                val id = DocumentsContract.getDocumentId(uri)
                // A downloads document ID must parse as a number before it can be appended to the
                // public downloads URI. A non-numeric ID returns null at once.
                val contentUri: Uri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), id.toLongOrNull() ?: return null)
                return getDataColumn(context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":").toTypedArray()
                val type = split[0]

                // Only image documents get a content URI, so for other types contentUri stays null
                // and getDataColumn returns null. An ID such as image:42 queries the images table
                // with _id=42.
                var contentUri: Uri? = null
                if ("image" == type) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }

                val selection = "_id=?"
                val selectionArgs = arrayOf(split[1])

                return getDataColumn(context, contentUri, selection, selectionArgs)
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            return getDataColumn(context, uri, null, null)
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }

        return null
    }

    /**
     * Compresses the thumbnail Bitmap from the intent's data extra as JPEG at quality 90. Writes
     * it to a new file in the temp directory, named with the current millisecond time, and returns
     * that file's absolute path.
     */
    private fun saveBitmapFromIntent(intent: Intent?): String? {
        if (intent == null) return null
        val bitmap = if (intent.extras?.containsKey("data") == true) intent.extras?.get("data") as Bitmap else null

        // Compress bitmap captured from intent
        val stream = ByteArrayOutputStream()
        if (bitmap != null) bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)

        // Save the file
        val tempDirectory = FileUtils.getTempDirectory()
        val path = tempDirectory.path
        val fileName = System.currentTimeMillis().toString() + ".jpg"
        val file = File(path, fileName)
        try {
            file.createNewFile()
            val fo = FileOutputStream(file)
            fo.write(stream.toByteArray())
            fo.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return file.absolutePath
    }

    /**
     * Starts the system capture activity when one resolves, and otherwise shows a toast.
     */
    internal fun openCamera() {
        activity?.let {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            if (takePictureIntent.resolveActivity(it.packageManager) != null) {
                // Below API 21 the photo comes back only as the intent thumbnail, which
                // onActivityResult saves with saveBitmapFromIntent. From API 21 the camera writes
                // the full image to a cache file shared through FileProvider.
                if (android.os.Build.VERSION.SDK_INT < 21) {
                    it.startActivityForResult(takePictureIntent, CAMERA_REQUEST_OLD_API)
                } else {
                    // Directory for temp photos in the app cache
                    val directoryFile = FileUtils.getDirectoryFile(activity.cacheDir.absolutePath + File.separator + "/Images", false)
                    val pictureFile = FileUtils.getTempProfilePic(directoryFile.absolutePath)
                    cameraImagePath = pictureFile.absolutePath
                    // getUriForFile uses the package name as the authority, so a FileProvider must
                    // be registered under that authority or the call throws
                    // IllegalArgumentException.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(this.activity, this.activity.packageName, pictureFile))
                    it.startActivityForResult(takePictureIntent, CAMERA_REQUEST_NEW_API)
                }
            } else {
                AlertUtils.showToast("Failed to load camera")
            }
        }
    }

    /**
     * The result of mkdirs is not checked. A failure shows up when FileOutputStream throws, and
     * copyFileToDirectory then returns null.
     */
    private fun ensureDirectoryExists(directory: File) {
        val directoryExists = directory.exists()
        if (!directoryExists) {
            directory.mkdirs()
        }
    }

    /**
     * Asks for any image type through a chooser. The chosen URI arrives in onActivityResult under
     * PICK_IMAGE_REQUEST.
     */
    internal fun openGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        activity?.startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST)
    }

    /**
     * Deletes each direct child of the directory and then the directory itself.
     * copyFileToDirectory recreates the directory right after.
     */
    private fun deleteRecursively(directory: File) {
        if (directory.isDirectory)
            for (child in directory.listFiles())
                child.delete()

        directory.delete()
    }

    /**
     * Ignores request codes other than the three constants and any result other than RESULT_OK, so
     * a cancelled pick changes nothing.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, imageView: ImageView?) {
        activity?.let {
            val isCameraRequest = (requestCode == CAMERA_REQUEST_NEW_API) || (requestCode == CAMERA_REQUEST_OLD_API)

            // Ensures image is successfully captured / selected
            if ((requestCode == PICK_IMAGE_REQUEST || isCameraRequest) && resultCode == Activity.RESULT_OK) {
                // Sets the setKey1PopupStoragePermission flag on every successful result, before
                // the path has been checked.
                GlobalContext.get(GlobalContext.PREFS).setKey1PopupStoragePermission(true)

                // New-API captures reuse the path saved by openCamera, and old-API captures write
                // the thumbnail to a temp file. Gallery picks leave this null and are resolved
                // below.
                val cameraImagePath = if (isCameraRequest) {
                    if (requestCode == CAMERA_REQUEST_NEW_API) {
                        this.cameraImagePath
                    } else {
                        data?.let { saveBitmapFromIntent(it) }
                    }
                } else {
                    null
                }

                // For gallery picks the returned URI is turned into a file path. A null path, for
                // example from a non-image media document, leads to the invalid image path toast.
                val imagePath = if (isCameraRequest) cameraImagePath else data?.let { getPathFromUri(activity, it.data) }

                if (imagePath != null) {
                    // Source image file
                    val picturePath = File(imagePath)

                    // Gets the profile picture directory
                    val directoryFile = FileUtils.getDirectoryFile(AppDirectoryPath.PROFILE_PICTURE_PATH, true)

                    // Copies the file to the destination directory
                    val destinationFile = copyFileToDirectory(picturePath, directoryFile)
                    // If the copy fails, nothing is uploaded or shown and no toast appears.
                    destinationFile?.let {
                        // Uploads profile picture
                        val profilePicHandler = ProfilePicHandler(activity)
                        profilePicHandler.uploadProfilePic(destinationFile)

                        // Loads and shows profile picture
                        val filePath = "file://" + destinationFile.absolutePath
                        // The copy is loaded rather than the source, because the source may be the
                        // temp camera file that is deleted just below.
                        val fileUri = Uri.parse(filePath)
                        ViewUtils.setGlideRoundImage(activity, imageView, fileUri, R.drawable.profile_default_icon)

                        // Tracks the event - Profile image change
                        GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordEvent(AnalyticsEvent.USER_IMAGE_CHANGE)

                        // Deletes the temp profile picture file
                        if (requestCode == CAMERA_REQUEST_NEW_API) {
                            // Only the FileProvider capture file is deleted here. Thumbnail files
                            // from saveBitmapFromIntent and gallery sources are kept.
                            FileUtils.deleteFile(this.cameraImagePath)
                        }
                    }
                } else {
                    AlertUtils.showToast(activity.getString(R.string.invalid_image_path))
                }
            }
        }
    }

    /**
     * Builds a borderless dialog from update_profile_picture_dialog and gives each of the three
     * buttons its own listener, each of which also cancels the dialog.
     */
    fun showEditProfilePictureDialog() {
        activity?.let {
            val infoDialog = Dialog(it, R.style.Password_Dialog_No_Border)
            val editProfilePictureDialog = View.inflate(it, R.layout.update_profile_picture_dialog, null)

            val photoLibrary = editProfilePictureDialog.findViewById<TextView>(R.id.photo_library)
            photoLibrary.setOnClickListener(PhotoLibraryClickListener(infoDialog, this))

            val camera = editProfilePictureDialog.findViewById<TextView>(R.id.camera)
            camera.setOnClickListener(CameraClickListener(infoDialog, this))

            val cancel = editProfilePictureDialog.findViewById<TextView>(R.id.cancel)
            cancel.setOnClickListener(CancelClickListener(infoDialog))

            infoDialog.setContentView(editProfilePictureDialog)
            // Touches outside the dialog do not close it, so the buttons are the way to close it.
            infoDialog.setCanceledOnTouchOutside(false)
            infoDialog.show()
        }
    }
}
