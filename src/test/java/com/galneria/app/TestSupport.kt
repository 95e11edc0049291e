/*
 * Helpers shared by the tests: launching MainActivity, reaching its WebView and bridge, advancing
 * the main looper's clock, a fake WebResourceRequest, and replying to permission requests the way
 * the system does.
 */
package com.galneria.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The app's start URL, which StartTest asserts is the first page loaded.
 */
const val SITE = "https://app-site.example"

/** Starts MainActivity from the intent that the manifest's launcher filter resolves, or from [intent]. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // Launching through the launcher intent also checks that the manifest's launcher entry points
    // at MainActivity.
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launcher.component!!.className)
    // setup() drives the activity through create, start, resume and visible.
    return Robolectric.buildActivity(MainActivity::class.java, intent ?: launcher).setup()
}

val MainActivity.web: WebView get() = findViewById(R.id.webview)

/** The object that the page reaches as window.GalneriaApp. */
val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("GalneriaApp") as MainActivity.Bridge

/**
 * Advances the paused main looper's clock, running every post that falls due, including delayed
 * ones.
 */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * A main-frame GET with a user gesture, used for shouldOverrideUrlLoading and onReceivedError;
 * pass mainFrame = false for a subresource.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Answers the last permission request as the system does, granting only [allowed]. */
fun answerPermissions(activity: Activity, vararg allowed: String) {
    val asked = shadowOf(activity).lastRequestedPermission
    // Grants before dispatching, so checkSelfPermission agrees with the result array the activity
    // receives.
    shadowOf(activity.application).grantPermissions(*allowed)
    val results = asked.requestedPermissions.map {
        if (it in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    }
    // Delivers the result through the same activity-result path and key that the framework's
    // requestPermissions uses.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
        Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results.toIntArray()))
}
