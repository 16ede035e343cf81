/*
 * These Robolectric tests start MainActivity and take the bridge registered on its WebView. They
 * check how the bridge builds a blob-fetch script and how it handles base64 data URLs. A PNG is
 * saved under Downloads/Jalrerix_images, announced by a notification and opened through a content
 * URI, while other image types are ignored. startApp runs before each test and wipes the storage
 * folder, so every test starts with nothing saved.
 */
package com.jalrerix

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import com.jalrerix.interfacesclasses.JavascriptInterface
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var activity: MainActivity
    private lateinit var bridge: JavascriptInterface

    /**
     * This is a getter, not a stored value, so it reads Environment only after startApp has
     * redirected storage.
     */
    private val folder get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Jalrerix_images")
    /**
     * This is also a getter, because activity is lateinit and is only assigned in startApp.
     */
    private val notifications get() = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before
    fun startApp() {
        // One storage folder for all tests: FileProvider keeps the first root it resolves.
        val storage = File("target/storage").absoluteFile.apply { deleteRecursively() }.toPath()
        // The private and public external directories both point at the same wiped path. Files
        // saved in one test can't reach the next, so the single() and isNullOrEmpty checks stay
        // valid.
        ShadowEnvironment.setExternalStorageDirectory(storage)
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
        // setup() drives the lifecycle through onCreate, so the WebView and its bridge exist
        // before they are looked up.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // onCreate passes the WebView straight to setContentView, so it is the content frame's
        // first child.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // The shadow keeps the registered interfaces by name, which gives the tests the very
        // object the page would call.
        bridge = shadowOf(webView).getJavascriptInterface("Android") as JavascriptInterface
    }

    @Test
    fun blobScriptFetchesEscapedUrlAndHandsResultToBridge() {
        val script = bridge.getBase64StringFromBlobUrl("blob:https://x/a\"b\\c")

        // The quote and backslash in the input must come out backslash-escaped, so the URL stays
        // one valid JavaScript string literal.
        assertTrue(script.contains("fetch(\"blob:https://x/a\\\"b\\\\c\")"))
        assertTrue(script.contains("reader.readAsDataURL(blob)"))
        assertTrue(script.contains("Android.processBase64Data(reader.result)"))
    }

    @Test
    fun pngDataUrlIsSavedNotifiedAndOpened() {
        // The test compares these bytes byte for byte with the saved file and with the stream
        // opened from the content URI.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

        bridge.processBase64Data("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP))

        val saved = folder.listFiles()!!.single()
        // The name must be the fixed prefix, then groups of eight and six digits, then _img.png.
        assertTrue(saved.name, saved.name.matches(Regex("Jalrerix_\\d{8}_\\d{6}_img\\.png")))
        assertArrayEquals(png, saved.readBytes())

        val notification = notifications.single()
        assertEquals("Download Complete", notification.extras.getString("android.title"))
        assertEquals("Tap to open Jalrerix_images", notification.extras.getString("android.text"))
        // No file manager is registered here, so tapping the notification leads to the system
        // downloads view.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(notification.contentIntent).savedIntent.action)

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("image/png", opened.type)
        assertEquals("com.jalrerix.provider", opened.data!!.authority)
        // Reading through the content resolver shows that the provider URI resolves to the file
        // that was just saved.
        assertArrayEquals(png, activity.contentResolver.openInputStream(opened.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun folderNotificationOpensFolderThroughProviderWhenAFileManagerHandlesIt() {
        val fileManager = ComponentName("org.files", "org.files.Browse")
        // This adds an activity that claims resource/folder views, so the bridge chooses the
        // folder intent over the downloads view.
        shadowOf(activity.packageManager).addActivityIfNotPresent(fileManager)
        shadowOf(activity.packageManager).addIntentFilterForActivity(fileManager, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("resource/folder")
        })

        bridge.processBase64Data("data:image/png;base64,AAEC")

        val folderIntent = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals("resource/folder", folderIntent.type)
        assertEquals("com.jalrerix.provider", folderIntent.data!!.authority)
        // The read grant is required, or the receiving file manager can't open the provider URI.
        assertTrue(folderIntent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun otherImageTypeIsNotSaved() {
        // Only image/png is handled, so a JPEG data URL leaves no file, no notification and no
        // started activity.
        bridge.processBase64Data("data:image/jpeg;base64,AAEC")

        assertTrue(folder.listFiles().isNullOrEmpty())
        assertTrue(notifications.isEmpty())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
