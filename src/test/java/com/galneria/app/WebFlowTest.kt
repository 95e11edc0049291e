/*
 * Tests MainActivity's navigation behaviour in the WebView. Site links stay in the app and others
 * go to other apps. It checks when the page loader shows and hides, swipe refresh, and the offline
 * page. Fullscreen video must fill the container and survive rotation. Back presses go first to
 * fullscreen, then history, then a two-press exit. It also checks what recreation keeps.
 */
package com.galneria.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.webkit.RoboCookieManager
import android.webkit.WebResourceError
import android.widget.FrameLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WebFlowTest {

    @Test
    fun siteLinksStayAndOthersGoToOtherApps() {
        val activity = launch().get()
        val web = activity.web
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, request("$SITE/shop")))
        // A subdomain over https also stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://m.app-site.example/a")))
        // http on the same host, another host, a host that merely ends in the site's name, and
        // tel: all go out through a VIEW intent.
        for (url in listOf("http://app-site.example/", "https://other.example/", "https://myapp-site.example/", "tel:123")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }
        // Once nothing can resolve the link, it is still consumed, and the no-app toast is shown.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:a@b.example")))
        assertEquals("Is link ko kholne ke liye koi app nahi mili", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loadersFollowNavigationsAndErrorsShowTheOfflinePage() {
        val activity = launch().get()
        val web = activity.web
        val client = shadowOf(web).webViewClient
        val loader = activity.findViewById<View>(R.id.pageLoader)
        // The first page start shows no loader. Starts after the first finish show it.
        client.onPageStarted(web, SITE, null)
        assertEquals(View.GONE, loader.visibility)
        client.onPageFinished(web, SITE)
        client.onPageStarted(web, "$SITE/a", null)
        assertEquals(View.VISIBLE, loader.visibility)
        // The loader hides when the page commits, when progress reaches 90, or after at most 2 s.
        client.onPageCommitVisible(web, "$SITE/a")
        assertEquals(View.GONE, loader.visibility)
        client.onPageStarted(web, "$SITE/b", null)
        shadowOf(web).webChromeClient.onProgressChanged(web, 90)
        assertEquals(View.GONE, loader.visibility)
        client.onPageStarted(web, "$SITE/c", null)
        idle(2000)
        assertEquals(View.GONE, loader.visibility)

        // SwipeRefreshLayout keeps its listener in the private mListener field, so it is read
        // reflectively to trigger a refresh directly.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(activity.findViewById(R.id.swipe)) as SwipeRefreshLayout.OnRefreshListener
        // With a real page current, refresh reloads it.
        shadowOf(web).pushEntryToHistory("$SITE/c")
        refresh.onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)

        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        }
        // A subresource error leaves the page alone. A main-frame error loads offline HTML with a
        // Retry link to SITE.
        client.onReceivedError(web, request("$SITE/logo.png", mainFrame = false), error)
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)
        client.onReceivedError(web, request("$SITE/c"), error)
        val offline = shadowOf(web).lastLoadDataWithBaseURL.data
        assertTrue(offline.contains("<a href='$SITE'") && offline.contains(">Retry</a>"))
        shadowOf(web).pushEntryToHistory("about:blank") // what a WebView reports for data without a base URL
        // On about:blank, refresh loads SITE instead of reloading, so the reload count stays at 1.
        refresh.onRefresh()
        assertEquals(SITE, shadowOf(web).lastLoadedUrl)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun fullscreenVideoFillsTheContainerOnceAndSurvivesRotation() {
        val controller = launch()
        val activity = controller.get()
        val chrome = shadowOf(activity.web).webChromeClient
        val container = activity.findViewById<FrameLayout>(R.id.videoContainer)
        val video = View(activity)
        var hidden = 0
        // The custom view goes into the visible container, and the screen is forced to sensor
        // landscape.
        chrome.onShowCustomView(video) { hidden++ }
        assertEquals(View.VISIBLE, container.visibility)
        assertSame(video, container.getChildAt(0))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)

        var refused = 0
        // A second custom view while one is showing is refused: its callback runs at once, and the
        // container keeps one child.
        chrome.onShowCustomView(View(activity)) { refused++ }
        assertEquals(1, refused)
        assertEquals(1, container.childCount)

        val landscape = Configuration(activity.resources.configuration)
            .apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        // The activity is not recreated on rotation, so the video view stays in place.
        assertSame(activity, controller.configurationChange(landscape).get())
        assertSame(video, container.getChildAt(0))

        // Hiding calls the first view's callback once, empties and hides the container, and
        // restores an unspecified orientation.
        chrome.onHideCustomView()
        assertEquals(1, hidden)
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, container.childCount)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun backClosesFullscreenThenGoesBackThenAsksTwice() {
        val activity = launch().get()
        val web = activity.web
        shadowOf(web).pushEntryToHistory("$SITE/a")
        shadowOf(web).pushEntryToHistory("$SITE/b")
        shadowOf(web).webChromeClient.onShowCustomView(View(activity)) {}
        val back = activity.onBackPressedDispatcher
        // The first press only closes fullscreen. The second one goes back in history.
        back.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.videoContainer).visibility)
        assertEquals(0, shadowOf(web).goBackInvocations)
        back.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)

        idle(5000) // Robolectric's clock starts near 0, a device's is far past the 2 s window
        // This press shows the toast. One 2.5 s later falls outside the 2 s window and only toasts
        // again. One 1.5 s after that finishes the activity.
        back.onBackPressed()
        assertEquals("Bahar nikalne ke liye dobara back dabao", ShadowToast.getTextOfLatestToast())
        idle(2500)
        back.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)
        idle(1500)
        back.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageDetectsTheApp() {
        // The bridge tells the page that it runs inside the app.
        assertTrue(launch().get().bridge.isApp())
    }

    @Test
    fun recreationFlushesCookiesRestoresHistoryAndDoesNotRepeatTheRedirect() {
        // An oauth error in the launch intent loads the login page with that error.
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("galneria://oauth?error=x")))
        val web = controller.get().web
        assertEquals("$SITE/login?error=x", shadowOf(web).lastLoadedUrl)
        shadowOf(web).pushEntryToHistory("$SITE/a")
        shadowOf(web).pushEntryToHistory("$SITE/b")

        var flushes = 0
        // Swaps in a cookie manager that counts flushes, so recreation is seen to flush exactly
        // once.
        ReflectionHelpers.setStaticField(ShadowCookieManager::class.java, "cookieManager",
            object : RoboCookieManager() { override fun flush() { flushes++ } })
        val again = controller.recreate().get().web
        assertEquals(1, flushes)
        // History is restored, and the launch intent's redirect is not replayed: the last load is
        // /b, not the login page.
        assertEquals("$SITE/b", again.url)
        assertTrue(again.canGoBack())
        assertEquals("$SITE/b", shadowOf(again).lastLoadedUrl)
    }
}
