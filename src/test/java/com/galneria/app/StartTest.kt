package com.galneria.app

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Checks the plain start path with the default resources. The app class is GalneriaApplication and
 * push stays off, so setUser and clearUser neither ask for permission nor initialise OneSignal.
 * The WebView gets the GalneriaApp interface and a user-agent suffix, and loads SITE. It also
 * checks that system-bar insets move the layout and how long the splash stays up.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherStartsTheAppAndLoadsTheSite() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is GalneriaApplication)
        assertFalse(GalneriaApplication.pushEnabled || OneSignal.isInitialized)

        val activity = launch().get()
        activity.bridge.setUser("u1")
        activity.bridge.clearUser()
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertFalse(OneSignal.isInitialized)
        val web = activity.web
        assertNotNull(shadowOf(web).getJavascriptInterface("GalneriaApp"))
        assertTrue(web.settings.userAgentString.endsWith(" GalneriaApp/1"))
        assertEquals(SITE, shadowOf(web).lastLoadedUrl)

        // The 63 px status bar becomes the spacer height, and the 48 px bottom bar becomes the
        // bottom padding of the content.
        val bars = Insets.of(0, 63, 0, 48)
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.root),
            WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), bars).build())
        assertEquals(63, activity.findViewById<View>(R.id.statusBarSpace).layoutParams.height)
        assertEquals(48, activity.findViewById<View>(R.id.content).paddingBottom)

        val splash = activity.findViewById<View>(R.id.loadingScreen)
        // After the first page finishes, the splash is still shown at 1 s and gone by 2 s.
        shadowOf(web).webViewClient.onPageFinished(web, SITE)
        idle(1000)
        assertEquals(View.VISIBLE, splash.visibility)
        idle(1000)
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun splashGoesAfterTenSecondsWithoutAnyLoad() {
        val splash = launch().get().findViewById<View>(R.id.loadingScreen)
        // With no page load at all, the splash is still up at 9 s and gone by 10.5 s.
        idle(9000)
        assertEquals(View.VISIBLE, splash.visibility)
        idle(1500)
        assertEquals(View.GONE, splash.visibility)
    }
}
