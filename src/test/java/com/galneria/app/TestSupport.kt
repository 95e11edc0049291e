package com.galneria.app

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts MainActivity from the intent that the manifest's launcher filter resolves, or from [intent]. */
fun launch(intent: Intent? = null): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launcher.component!!.className)
    return Robolectric.buildActivity(MainActivity::class.java, intent ?: launcher).setup().get()
}

val MainActivity.web: WebView get() = findViewById(R.id.webview)

fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
