/*
 * Tests how MainActivity's WebChromeClient and download listener answer page requests for device
 * features. Geolocation and camera or microphone requests are refused for other origins. For SITE
 * they are answered from the runtime permissions the app holds or obtains after asking, and
 * answerPermissions plays the system's reply. Uploads open a chooser that gains a camera entry
 * only once CAMERA is granted, and each chooser answers the page callback exactly once, with
 * ShadowFileChooserParams supplying the result parsing. A download of the site's https file is
 * queued in DownloadManager with the page's cookies and user agent, while an ftp URL is opened by
 * another app instead.
 */
package com.galneria.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The shadow gives FileChooserParams.parseResult the OK-with-data behaviour that the upload test
 * depends on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class DeviceFeaturesTest {

    /**
     * A fake PermissionRequest. answer stays null until grant or deny is called, and a deny is
     * recorded as an empty list, so null means "not answered yet".
     */
    class Capture(private val from: String, private vararg val wanted: String) : PermissionRequest() {
        var answer: List<String>? = null
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { answer = resources.toList() }
        override fun deny() { answer = emptyList() }
    }

    /**
     * Fake chooser params whose accept types decide whether a camera option is offered.
     * createIntent returns a plain GET_CONTENT for any type.
     */
    class Params(private vararg val types: String) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    @Test
    fun locationIsAllowedWhenHeldElseAskedAndOtherOriginsRefused() {
        val activity = launch().get()
        val chrome = shadowOf(activity.web).webChromeClient
        val answers = mutableListOf<String>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += "$origin $allow" }
        // The other origin is refused at once. SITE, with no location permission held, triggers a
        // request for both fine and coarse location.
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", callback)
        chrome.onGeolocationPermissionsShowPrompt(SITE, callback)
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Denying both answers SITE false. Granting only coarse is enough for true, and the fourth
        // prompt finds the permission held and answers true without a reply step in between.
        answerPermissions(activity)
        chrome.onGeolocationPermissionsShowPrompt(SITE, callback)
        answerPermissions(activity, ACCESS_COARSE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt(SITE, callback)
        assertEquals(listOf("https://other.example false", "$SITE false", "$SITE true", "$SITE true"), answers)
    }

    @Test
    fun captureGrantsOnlyAllowedResourcesForTheSite() {
        val activity = launch().get()
        val chrome = shadowOf(activity.web).webChromeClient
        val other = Capture("https://other.example/", RESOURCE_VIDEO_CAPTURE)
        // A foreign origin is denied immediately, before any permission request.
        chrome.onPermissionRequest(other)
        assertEquals(emptyList<String>(), other.answer)

        val first = Capture("$SITE/", RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(first)
        // A SITE request stays unanswered until the permission result arrives.
        assertNull(first.answer)
        assertEquals(listOf(CAMERA, RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Only CAMERA is granted, so only the video resource is granted and audio is dropped.
        answerPermissions(activity, CAMERA)
        assertEquals(listOf(RESOURCE_VIDEO_CAPTURE), first.answer)

        val audio = Capture("$SITE/", RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(audio)
        // CAMERA is already held, so this asks only for RECORD_AUDIO. Denying it leaves nothing to
        // grant, and the request is denied with an empty list.
        answerPermissions(activity)
        assertEquals(emptyList<String>(), audio.answer)

        // With CAMERA and RECORD_AUDIO both held, the request is granted in full with no
        // permission prompt.
        shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
        val both = Capture("$SITE/", RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(both)
        assertEquals(listOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE), both.answer)
    }

    @Test
    fun uploadOffersTheCameraAndAnswersThePageOnce() {
        val activity = launch().get()
        val web = activity.web
        val chrome = shadowOf(web).webChromeClient
        val answers = mutableListOf<List<Uri>?>()
        // Records each callback value in order, with null standing for "no file".
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        // Pops the intent most recently started for a result, which is the file chooser.
        fun chooser() = shadowOf(activity).nextStartedActivityForResult.intent

        // An image type makes the client ask for CAMERA before it shows the chooser. Denying
        // CAMERA yields a chooser with no initial intents.
        assertTrue(chrome.onShowFileChooser(web, callback, Params("image/*")))
        assertEquals(listOf(CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(activity)
        val plain = chooser()
        assertEquals(Intent.ACTION_CHOOSER, plain.action)
        assertFalse(plain.hasExtra(Intent.EXTRA_INITIAL_INTENTS))
        // A cancelled chooser answers the page with null, the first recorded answer.
        shadowOf(activity).receiveResult(plain, Activity.RESULT_CANCELED, null)

        chrome.onShowFileChooser(web, callback, Params("image/*"))
        // Once CAMERA is granted, the chooser carries one capture intent. Its EXTRA_OUTPUT is a
        // FileProvider URI for a file already created under cacheDir/uploads.
        answerPermissions(activity, CAMERA)
        val withCamera = chooser()
        @Suppress("DEPRECATION")
        val camera = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val shot = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.galneria.app.fileprovider", shot.authority)
        assertTrue(File(activity.cacheDir, "uploads/" + shot.lastPathSegment).exists())
        // An OK result with no data is answered with the photo URI, because parseResult yields
        // null when there is no data.
        shadowOf(activity).receiveResult(withCamera, Activity.RESULT_OK, null)

        // A .pdf accept type starts the chooser at once, with no camera option and no permission
        // request.
        chrome.onShowFileChooser(web, callback, Params(".pdf"))
        val picked = Uri.parse("content://docs/report.pdf")
        val pdf = chooser()
        assertFalse(pdf.hasExtra(Intent.EXTRA_INITIAL_INTENTS))
        shadowOf(activity).receiveResult(pdf, Activity.RESULT_OK, Intent().setData(picked))
        // Three choosers give three answers, so each one calls the callback exactly once.
        assertEquals(listOf(null, listOf(shot), listOf(picked)), answers)
    }

    @Test
    fun downloadsGoToDownloadManagerOrOpenExternally() {
        val activity = launch().get()
        val listener = shadowOf(activity.web).downloadListener
        val url = "$SITE/files/report.pdf"
        // The cookie set for the URL must reappear in the request's Cookie header.
        CookieManager.getInstance().setCookie(url, "sid=42")
        // The content disposition supplies the file name, which places the file at report.pdf in
        // the public Downloads directory.
        listener.onDownloadStart(url, "Agent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("sid=42") })
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "Agent/1" })
        val target = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf")
        assertEquals(Uri.fromFile(target), request.destination)
        assertEquals("Download shuru ho gaya", ShadowToast.getTextOfLatestToast())

        // The ftp URL is not queued, so the count stays at 1, and it is opened through a VIEW
        // intent instead.
        listener.onDownloadStart("ftp://files.example/a.zip", "Agent/1", null, "application/zip", 10)
        assertEquals(1, manager.requestCount)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("ftp://files.example/a.zip", opened.dataString)
    }
}
