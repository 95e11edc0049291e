/*
 * Tests the OneSignal wiring in GalneriaApplication and the bridge. startPush initialises the SDK
 * through a hand-built application whose resources return an app id, and it skips the work when
 * the static pushEnabled flag is already set. tap feeds a payload to the SDK's
 * NotificationOpenedActivity, then polls until the expected effect shows up, because the open is
 * not handled synchronously. The tests cover site URLs loaded in the WebView, other URLs opened
 * outside the app, a tap with no activity held in pendingUrl until the next launch, and the user
 * calls setUser and clearUser.
 */
package com.galneria.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import com.onesignal.OneSignal
import com.onesignal.notifications.activities.NotificationOpenedActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PushTest {

    /** Runs GalneriaApplication.onCreate once, with resources that hold a real-looking app id. */
    @Before
    fun startPush() {
        if (GalneriaApplication.pushEnabled) return
        val app = RuntimeEnvironment.getApplication()
        @Suppress("DEPRECATION")
        val withId = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun getString(id: Int) =
                if (id == R.string.onesignal_app_id) "5b8a3c1e-9f2d-4e7a-b6c4-1d0e2f3a4b5c" else super.getString(id)
        }
        val push = GalneriaApplication()
        // attachBaseContext is protected, so it is called reflectively to give the application the
        // wrapping context before onCreate runs.
        ReflectionHelpers.callInstanceMethod<Any>(push, "attachBaseContext", ClassParameter.from(Context::class.java,
            object : ContextWrapper(app) { override fun getResources() = withId }))
        push.onCreate()
        assertTrue(OneSignal.isInitialized && GalneriaApplication.pushEnabled)
    }

    /** Taps a notification through the SDK's own opened-activity, as the system does. */
    private fun tap(custom: JSONObject, until: () -> Boolean) {
        // Puts a fresh UUID under "i" on every tap, so no two taps share that value, and nests the
        // custom object as a JSON string inside the payload.
        val data = JSONObject().put("custom", custom.put("i", UUID.randomUUID().toString()).toString())
            .put("alert", "Deal").put("title", "Galneria")
        Robolectric.buildActivity(NotificationOpenedActivity::class.java,
            Intent().putExtra("onesignalData", data.toString()).putExtra("androidNotificationId", 7)).create()
        var tries = 0
        // Each round advances the main looper by 50 ms and sleeps 20 ms of real time. The
        // assertion fails on the 250th try, so at most 249 rounds run.
        while (!until()) { assertTrue(++tries < 250); idle(50); Thread.sleep(20) }
    }

    private fun startedViews(): List<String?> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains every queued started activity and keeps only the data strings of VIEW intents.
        return generateSequence { app.nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.map { it.dataString }.toList()
    }

    @Test
    fun tappedNotificationOpensItsUrlInTheAppOrOutside() {
        val web = launch().get().web
        // Discards whatever the launch queued, so later checks see only intents caused by taps.
        startedViews()
        tap(JSONObject().put("u", "$SITE/deal")) { shadowOf(web).lastLoadedUrl == "$SITE/deal" }
        // A URL nested under "a" → "url" is also loaded in the WebView.
        tap(JSONObject().put("a", JSONObject().put("url", "$SITE/extra"))) { shadowOf(web).lastLoadedUrl == "$SITE/extra" }
        // Gives any stray intents time to appear, then confirms that neither site URL was opened
        // outside the app.
        idle(500)
        assertEquals(emptyList<String>(), startedViews())
        var views = emptyList<String?>()
        tap(JSONObject().put("u", "https://other.example/x")) { views = startedViews(); views.isNotEmpty() }
        assertEquals(listOf("https://other.example/x"), views)
    }

    @Test
    fun tapWithNoActivityWaitsForTheNextResume() {
        // With the activity destroyed, the tapped URL waits in pendingUrl. The next launch loads
        // it and clears it.
        launch().pause().stop().destroy()
        tap(JSONObject().put("u", "$SITE/later")) { GalneriaApplication.pendingUrl == "$SITE/later" }
        val web = launch().get().web
        assertEquals("$SITE/later", shadowOf(web).lastLoadedUrl)
        assertNull(GalneriaApplication.pendingUrl)
    }

    @Test
    fun setUserLogsInAndAsksForNotificationsAndClearUserLogsOut() {
        val activity = launch().get()
        // A blank user id leads to no notification permission request.
        activity.bridge.setUser(" ")
        assertNull(shadowOf(activity).lastRequestedPermission)
        activity.bridge.setUser("u1")
        assertEquals("u1", OneSignal.User.externalId)
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        activity.bridge.clearUser()
        // clearUser leaves the external id empty.
        assertEquals("", OneSignal.User.externalId)
    }
}
