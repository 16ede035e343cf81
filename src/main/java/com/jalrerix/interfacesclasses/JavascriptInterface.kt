/*
 * Receives PNG images from a WebView as data URLs, saves them to a folder named after the app
 * under the public Downloads directory, then registers each file with the media scanner, posts a
 * notification and opens the image in a viewer. getBase64StringFromBlobUrl builds a script that
 * fetches a blob URL in the page, reads it as a data URL and passes the result to
 * processBase64Data through the page object named Android, so the two methods form one round trip.
 * The only state is the Context, which is used for storage, notifications and activity launches.
 */
package com.jalrerix.interfacesclasses

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.jalrerix.R
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class JavascriptInterface(var context: Context) {

    @android.webkit.JavascriptInterface
    fun processBase64Data(base64Data: String) {
        Log.d("JavascriptInterface", "Received Base64 data from WebView.")

        val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
        // Each whitespace character becomes one underscore, so "My  App" gives "My__App" and
        // neither the folder nor the file names contain spaces.
        val sanitizedAppName = appName.replace("\\s".toRegex(), "_")

        val downloadsPath = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "${sanitizedAppName}_images"
        )

        // If the folder is missing and cannot be created, nothing is written and the method
        // returns with only a log entry.
        if (!downloadsPath.exists()) {
            if (!downloadsPath.mkdirs()) {
                Log.e("JavascriptInterface", "Failed to create directory: ${downloadsPath.absolutePath}")
                return
            }
            Log.d("JavascriptInterface", "Directory created: ${downloadsPath.absolutePath}")
        }

        // The timestamp has one-second resolution, so two images saved in the same second get the
        // same name, and FileOutputStream replaces the earlier file.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val fileName = "${sanitizedAppName}_${timestamp}_img.png"

        // Only PNG data URLs pass this check, so a blob of any other type is rejected here, after
        // the folder has already been created.
        if (!base64Data.startsWith("data:image/png;base64,")) {
            Log.e("JavascriptInterface", "Invalid Base64 format.")
            return
        }

        // The Base64 alphabet has no ':' or ';', so the prefix is the only text this replace can
        // match.
        val base64String = base64Data.replace("data:image/png;base64,", "")

        // Base64.decode throws IllegalArgumentException on malformed input, and because this call
        // sits outside the try, that exception reaches the caller.
        val fileData = Base64.decode(base64String, Base64.DEFAULT)

        val file = File(downloadsPath, fileName)

        try {
            // use closes the stream even when write throws.
            FileOutputStream(file).use { outputStream ->
                outputStream.write(fileData)
            }
            Log.d("JavascriptInterface", "File saved: ${file.absolutePath}")

            // Notifikasi ke galeri
            MediaScannerConnection.scanFile(
                context, arrayOf(file.absolutePath), arrayOf("image/png")
            ) { path, uri ->
                Log.d("MediaScanner", "Scanned: $path, URI: $uri")
            }

            // Show notification
            showDownloadNotification(downloadsPath)

            // Open file
            openFile(file)
        } catch (e: Exception) {
            Log.e("JavascriptInterface", "Error saving file: ${e.message}")
        }
    }


    @android.webkit.JavascriptInterface
    fun getBase64StringFromBlobUrl(blobUrl: String): String {
        // Escape the URL so it cannot break out of the JavaScript string literal
        val escapedUrl = blobUrl
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
        // This method only returns the script; the caller must evaluate it in the page, which then
        // calls processBase64Data with a data URL carrying the blob's own MIME type.
        return """
        (async function() {
            try {
                console.log("Extracting blob from page context:", "$escapedUrl");

                // Find the blob in JavaScript
                const response = await fetch("$escapedUrl");
                const blob = await response.blob();
                const reader = new FileReader();

                reader.onloadend = function() {
                    console.log("Blob successfully converted to Base64.");
                    Android.processBase64Data(reader.result);
                };

                reader.readAsDataURL(blob);
            } catch (error) {
                console.error("Blob extraction error:", error);
            }
        })();
    """.trimIndent()
    }

    private fun openFile(file: File) {
        try {
            // getUriForFile needs a FileProvider declared under this authority with a path that
            // covers the file. Otherwise it throws, and the catch below shows the toast.
            val fileUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Use FileProvider for Android 7.0+
                FileProvider.getUriForFile(context, context.packageName + ".provider", file)
            } else {
                Uri.fromFile(file)
            }

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(fileUri, "image/png")
                // This flag grants the receiving viewer read access to the content URI.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }

            // Any failure here, including no installed app that handles image/png, ends in the
            // toast.
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("JavascriptInterface", "Error opening file: ${e.message}")
            Toast.makeText(context, "Cannot open file", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showDownloadNotification(folder: File) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val openFolderIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(FileProvider.getUriForFile(context, context.packageName + ".provider", folder), "resource/folder")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        // Only some file managers handle "resource/folder", so resolveActivity decides whether to
        // use that intent or fall back to the system downloads screen.
        val pendingIntent = if (openFolderIntent.resolveActivity(context.packageManager) != null) {
            // Buka folder di File Manager
            PendingIntent.getActivity(
                context, 0, openFolderIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            // Jika File Manager tidak tersedia, arahkan ke Download Manager umum
            val fallbackIntent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // FLAG_IMMUTABLE declares the mutability that Android 12 and later require for every
            // PendingIntent.
            PendingIntent.getActivity(
                context, 0, fallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        // Buat kanal notifikasi (untuk Android Oreo keatas)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not duplicate it, so repeating this
            // on every download is harmless.
            val channel = NotificationChannel(
                "download_channel",
                "Download Notifications",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        // The channel id must match the one created above. The fixed notification id 1 means each
        // new download replaces the previous notification instead of adding another.
        val notification = NotificationCompat.Builder(context, "download_channel")
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle("Download Complete")
            .setContentText("Tap to open ${folder.name}")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // Show notification
        notificationManager.notify(1, notification)
    }


}
