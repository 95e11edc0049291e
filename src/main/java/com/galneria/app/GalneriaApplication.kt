/*
 * Starts OneSignal push at launch only when a real app id is set, then sends tapped notification
 * URLs to urlHandler, or keeps the latest in pendingUrl until a handler exists.
 */
package com.galneria.app

import android.app.Application
import com.onesignal.OneSignal
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener

class GalneriaApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        val appIdRaw = getString(R.string.onesignal_app_id)
        // A blank id or one still starting with "YOUR_" skips init, so pushEnabled stays false.
        if (appIdRaw.isNullOrBlank() || appIdRaw.startsWith("YOUR_")) {
            // OneSignal no configurado todavia → no inicializamos.
            return
        }

        OneSignal.initWithContext(this, appIdRaw)
        pushEnabled = true

        OneSignal.Notifications.addClickListener(object : INotificationClickListener {
            override fun onClick(event: INotificationClickEvent) {
                // The launch URL wins, and the "url" extra is only a fallback.
                val url = event.notification.launchURL
                    ?: event.notification.additionalData?.optString("url")
                if (!url.isNullOrBlank()) {
                    // invoke returns Unit, so run only fires when urlHandler is null, and a later
                    // tap overwrites an unread pendingUrl.
                    urlHandler?.invoke(url) ?: run { pendingUrl = url }
                }
            }
        })
    }

    companion object {
        var pushEnabled: Boolean = false

        // Recibe la URL cuando el user toca una notificación. Si todavía
        // no hay handler, queda guardada en pendingUrl.
        var urlHandler: ((String) -> Unit)? = null
        var pendingUrl: String? = null
    }
}
