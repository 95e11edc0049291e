package com.galneria.app

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.security.MessageDigest
import java.util.Base64

/**
 * Registering PostingWebView here makes every WebView in this class record its postUrl call.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BridgeTest.PostingWebView::class])
class BridgeTest {

    /** ShadowWebView keeps no record of postUrl: this one keeps the last. */
    @Implements(WebView::class)
    class PostingWebView : ShadowWebView() {
        /**
         * Holds "url body" joined by one space, so a single assertion covers both the URL and the
         * form body.
         */
        var posted: String? = null
        @Implementation
        fun postUrl(url: String, body: ByteArray) { posted = "$url " + String(body) }
    }

    @Test
    fun signInRunsPkceThroughACustomTab() {
        val controller = launch()
        val activity = controller.get()
        val prefs = activity.getSharedPreferences("galneria_oauth", Context.MODE_PRIVATE)
        activity.bridge.startOAuth("github")
        // The first provider name starts no activity at all, while the second one opens the tab.
        assertNull(shadowOf(activity).nextStartedActivity)

        activity.bridge.startOAuth("google")
        // The verifier is read before the redirect because the exchange removes it, as checked
        // further down.
        val verifier = prefs.getString("verifier", null)!!
        val tab = shadowOf(activity).nextStartedActivity
        // CustomTabsIntent's builder always puts EXTRA_SESSION on the intent it builds, so this
        // shows the tab was launched through it and not as a bare VIEW intent.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        val start = tab.data!!
        assertEquals("$SITE/oauth-start.php", start.toString().substringBefore('?'))
        assertEquals("google", start.getQueryParameter("p"))
        // Recomputes the challenge as unpadded base64url of the verifier's SHA-256 digest. A
        // 32-byte digest is 256 bits, and 256 / 6 rounds up to 43 characters.
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        assertEquals(43, challenge.length)
        assertEquals(challenge, start.getQueryParameter("c"))

        // %26 and %3D encode '&' and '=', so the posted body shows that the code is passed on
        // still encoded rather than split into extra form fields.
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("galneria://oauth?code=a%26b%3Dc"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolving the BROWSABLE redirect checks that the manifest routes it to MainActivity as
        // singleTask, so it reaches the existing instance.
        val target = activity.packageManager.resolveActivity(redirect, 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, target.name)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode)
        controller.newIntent(redirect)
        val web = activity.web
        assertEquals("$SITE/oauth-exchange.php code=a%26b%3Dc&verifier=$verifier",
            Shadow.extract<PostingWebView>(web).posted)
        assertNull(prefs.getString("verifier", null))
        // The same redirect again finds no stored verifier, so the login page loads with
        // app_login_failed.
        controller.newIntent(redirect)
        assertEquals("$SITE/login?error=app_login_failed", shadowOf(web).lastLoadedUrl)
        // A provider error is passed to the login page as its error parameter, still
        // percent-encoded.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("galneria://oauth?error=access%20denied")))
        assertEquals("$SITE/login?error=access%20denied", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun shareJoinsTextAndUrlOrSharesThePage() {
        val activity = launch().get()
        // Pops the next started activity, checks that it is a chooser with the given title, and
        // returns the wrapped send intent.
        fun shared(title: String): Intent {
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
            @Suppress("DEPRECATION")
            return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
        }
        activity.bridge.share("Deal", "Look", "$SITE/p/1")
        val send = shared("Deal")
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Look\n$SITE/p/1", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Deal", send.getStringExtra(Intent.EXTRA_SUBJECT))

        shadowOf(activity.web).pushEntryToHistory("$SITE/cart")
        // With no title, blank text and an empty URL, the shared text becomes the WebView's
        // current URL and the chooser gets its default title.
        activity.bridge.share(null, " ", "")
        assertEquals("$SITE/cart", shared("Share karo").getStringExtra(Intent.EXTRA_TEXT))

        // checkActivities(true) makes starting an unresolvable intent throw, which drives share
        // into its no-app toast.
        shadowOf(activity.application).checkActivities(true)
        activity.bridge.share("Deal", "Look", null)
        assertEquals("Share karne ke liye koi app nahi mili", ShadowToast.getTextOfLatestToast())
    }
}
