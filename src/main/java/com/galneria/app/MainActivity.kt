/*
 * Hosts the site in one WebView and connects it to native features: runtime permissions for
 * location, camera, microphone and notifications, file upload with an optional camera shot,
 * downloads, fullscreen video, sharing, push login, and an OAuth sign-in run in Custom Tabs with
 * PKCE. onCreate wires the chrome client, the view client and the JS Bridge. A web request that
 * needs an Android permission is parked in a nullable field while an ActivityResult launcher asks
 * the user, and the launcher's callback resumes the request and clears the field. Only https URLs
 * on the site's host or its subdomains stay in the WebView, and everything else goes to other
 * apps. A splash covers the first load and a spinning loader covers later ones, each with a timed
 * fallback.
 */
package com.galneria.app

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.animation.LinearInterpolator
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.onesignal.OneSignal
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.math.max

class MainActivity : AppCompatActivity() {

    /**
     * Used for the start page, the refresh fallback, the offline page's Retry link and the OAuth
     * endpoints. isSiteHost repeats this host as a literal, so both must change together.
     */
    private val baseUrl = "https://app-site.example"

    private lateinit var webView: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var loadingScreen: View
    private lateinit var pageLoader: View
    /**
     * Created on the first showPageLoader and then reused. It is cancelled in hidePageLoaderNow
     * and onDestroy.
     */
    private var pageSpinAnim: ObjectAnimator? = null
    /**
     * Kept as one instance so that removeCallbacks can cancel exactly the fallback posted in
     * onPageStarted.
     */
    private val hidePageLoader = Runnable { hidePageLoaderNow() }
    private lateinit var videoContainer: FrameLayout

    /**
     * Holds only the PKCE verifier between startOAuth and handleOAuthIntent. It is lazy because
     * getSharedPreferences needs the Context, which is not ready while fields are constructed.
     */
    private val prefs by lazy { getSharedPreferences("galneria_oauth", MODE_PRIVATE) }

    /**
     * Captured when the activity is constructed. hideLoadingScreen measures from it to keep the
     * splash up for at least 1.5 s.
     */
    private val startTime = System.currentTimeMillis()
    /**
     * Flips to true once, inside hideLoadingScreen. Until then onPageStarted does not show the
     * page loader, because the splash already covers the page.
     */
    private var firstLoadDone = false

    /**
     * Upload callback for the page's file input. It is set in onShowFileChooser, answered by
     * fileLauncher or by launchChooser's failure path, and nulled after each answer so it is
     * answered only once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI of the temp file the camera writes to. fileLauncher returns it when the result
     * is OK but carries no URI.
     */
    private var cameraUri: Uri? = null

    /**
     * Non-null only while a fullscreen view is shown. Back handling and enterFullscreen check it.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Parked geolocation prompt waiting for locationLauncher. A newer prompt overwrites it.
     */
    private var geoOrigin: String? = null
    private var geoCallback: GeolocationPermissions.Callback? = null

    /**
     * Parked media-capture request and chooser params, each resumed by its launcher callback.
     */
    private var pendingWebPermission: PermissionRequest? = null
    private var pendingChooserParams: WebChromeClient.FileChooserParams? = null

    /**
     * Time of the last back press that showed the exit toast. It opens a 2000 ms window for a
     * second press to finish the activity.
     */
    private var lastBackPress = 0L

    /**
     * Shows the loader with an endless 900 ms linear spin. The isRunning check stops repeated
     * onPageStarted calls from restarting the spin midway.
     */
    private fun showPageLoader() {
        pageLoader.visibility = View.VISIBLE
        var anim = pageSpinAnim
        if (anim == null) {
            anim = ObjectAnimator.ofFloat(pageLoader, View.ROTATION, 0f, 360f).apply {
                duration = 900
                repeatCount = ObjectAnimator.INFINITE
                interpolator = LinearInterpolator()
            }
            pageSpinAnim = anim
        }
        if (!anim.isRunning) anim.start()
    }

    /**
     * Removes the pending 2 s fallback first so a stale timer cannot fire later. It then stops the
     * spin and resets rotation so the next show starts upright. Every step is a no-op when the
     * loader is already hidden.
     */
    private fun hidePageLoaderNow() {
        pageLoader.removeCallbacks(hidePageLoader)
        pageSpinAnim?.cancel()
        pageLoader.rotation = 0f
        pageLoader.visibility = View.GONE
    }

    /**
     * True for the exact host or any subdomain. The dot in the suffix means a host that only
     * shares trailing letters without a dot boundary fails, and a null host fails too.
     */
    private fun isSiteHost(host: String?) = host != null && (host == "app-site.example" || host.endsWith(".app-site.example"))
    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * The result is ignored. Asking for notification permission is best effort.
     */
    private val notifPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, nothing is asked.
     */
    private fun askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Allows geolocation if either the fine or the coarse permission was granted. The last
     * argument false means WebView does not remember the decision, so later prompts come here
     * again.
     */
    private val locationLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
            geoCallback?.invoke(geoOrigin, res.values.any { it }, false)
            geoCallback = null
        }

    /**
     * Rechecks each requested resource against the current grants instead of reading the result
     * map, so a permission held beforehand also counts. For video plus audio with only the camera
     * allowed, only video is granted. If nothing is left, the request is denied. Resources other
     * than video and audio are dropped on this path.
     */
    private val mediaLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            val req = pendingWebPermission
            pendingWebPermission = null
            req?.let {
                val allowed = it.resources.filter { r ->
                    (r == PermissionRequest.RESOURCE_VIDEO_CAPTURE &&
                            granted(Manifest.permission.CAMERA)) ||
                            (r == PermissionRequest.RESOURCE_AUDIO_CAPTURE &&
                                    granted(Manifest.permission.RECORD_AUDIO))
                }
                if (allowed.isEmpty()) it.deny() else it.grant(allowed.toTypedArray())
            }
        }

    /**
     * Opens the chooser whatever the user answered. launchChooser checks the camera again and adds
     * the camera option only when it was granted.
     */
    private val cameraPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            pendingChooserParams?.let { launchChooser(it) }
            pendingChooserParams = null
        }

    /**
     * parseResult gives the picked URIs, or null on cancel or when there is no data. A camera shot
     * written to EXTRA_OUTPUT usually comes back OK with no data, so the temp URI is used then. A
     * null result tells the page nothing was chosen.
     */
    private val fileLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            var uris = WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data)
            if (uris == null && res.resultCode == RESULT_OK) {
                cameraUri?.let { uris = arrayOf(it) }
            }
            filePathCallback?.onReceiveValue(uris)
            filePathCallback = null
            cameraUri = null
        }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws behind the system bars. The insets listener below adds the spacing back by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        val root = findViewById<View>(R.id.root)
        val statusBarSpace = findViewById<View>(R.id.statusBarSpace)
        val content = findViewById<View>(R.id.content)
        webView = findViewById(R.id.webview)
        swipe = findViewById(R.id.swipe)
        progressBar = findViewById(R.id.progressBar)
        loadingScreen = findViewById(R.id.loadingScreen)
        pageLoader = findViewById(R.id.pageLoader)
        videoContainer = findViewById(R.id.videoContainer)

        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // false asks for light status-bar icons, which suit a dark bar background.
        insetsController.isAppearanceLightStatusBars = false

        // Status bar ki height ka spacer, aur nav bar / keyboard jitni
        // content ko bottom padding
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The bottom padding is the larger of the nav bar and the keyboard, not their sum.
            // With a 48 px nav bar and an 800 px keyboard, the padding is 800.
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            statusBarSpace.updateLayoutParams { height = bars.top }
            content.updatePadding(
                left = bars.left,
                top = 0,
                right = bars.right,
                bottom = maxOf(bars.bottom, ime.bottom)
            )
            // Consumed so that child views do not apply the same insets a second time.
            WindowInsetsCompat.CONSUMED
        }

        swipe.setColorSchemeResources(R.color.galneria_primary)
        // Pull-to-refresh tabhi trigger ho jab page top par ho
        swipe.setOnChildScrollUpCallback { _, _ -> webView.scrollY > 0 }
        // A page whose URL is empty or not http(s), such as the inline offline page, is not
        // reloaded, because reload would only show it again. Loading baseUrl retries the site
        // instead.
        swipe.setOnRefreshListener {
            val cur = webView.url
            if (cur.isNullOrEmpty() || !cur.startsWith("http")) {
                webView.loadUrl(baseUrl)
            } else {
                webView.reload()
            }
        }

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)
            mediaPlaybackRequiresUserGesture = false
            // Appends a marker to the default agent so that requests from the app can be told
            // apart from a browser.
            userAgentString = "$userAgentString GalneriaApp/1"
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // Exposes Bridge as window.GalneriaApp to pages in this WebView. Bridge methods are called
        // on a WebView background thread, which is why each one hops to the UI thread.
        webView.addJavascriptInterface(Bridge(), "GalneriaApp")

        webView.webChromeClient = object : WebChromeClient() {
            // The bar stays hidden while its value is still updated. At 90% the page counts as
            // usable, so both loaders hide without waiting for onPageFinished.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                progressBar.visibility = View.GONE
                if (newProgress >= 90) {
                    hidePageLoaderNow()
                    hideLoadingScreen()
                }
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                enterFullscreen(view, callback)
            }

            override fun onHideCustomView() {
                exitFullscreen()
            }

            // Origins outside the site are refused at once. If either location permission is
            // already held, the origin is allowed. Otherwise the callback is parked and the user
            // is asked.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String, callback: GeolocationPermissions.Callback
            ) {
                if (!isSiteHost(Uri.parse(origin).host)) {
                    callback.invoke(origin, false, false)
                    return
                }
                if (granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    callback.invoke(origin, true, false)
                } else {
                    geoOrigin = origin
                    geoCallback = callback
                    locationLauncher.launch(arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ))
                }
            }

            // Audio/video capture sirf apni site ko, aur Android
            // permission milne ke baad hi approve hota hai
            override fun onPermissionRequest(request: PermissionRequest) {
                // Makes the decision on the UI thread, where the launcher and the pending field
                // are used. Only missing permissions are collected. When none are missing, every
                // requested resource is granted, including types other than video and audio.
                runOnUiThread {
                    if (!isSiteHost(request.origin.host)) {
                        request.deny()
                        return@runOnUiThread
                    }
                    val need = ArrayList<String>()
                    for (r in request.resources) {
                        if (r == PermissionRequest.RESOURCE_VIDEO_CAPTURE &&
                            !granted(Manifest.permission.CAMERA)) need.add(Manifest.permission.CAMERA)
                        if (r == PermissionRequest.RESOURCE_AUDIO_CAPTURE &&
                            !granted(Manifest.permission.RECORD_AUDIO)) need.add(Manifest.permission.RECORD_AUDIO)
                    }
                    if (need.isEmpty()) {
                        request.grant(request.resources)
                    } else {
                        pendingWebPermission = request
                        mediaLauncher.launch(need.toTypedArray())
                    }
                }
            }

            override fun onShowFileChooser(
                webView: WebView, callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // Any earlier callback is answered with null before being replaced, so it is never
                // left unanswered. Returning true tells WebView that the app shows the chooser.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                // Without the camera permission, it asks first and keeps the params.
                // cameraPermLauncher opens the chooser after the answer either way.
                if (granted(Manifest.permission.CAMERA)) {
                    launchChooser(params)
                } else {
                    pendingChooserParams = params
                    cameraPermLauncher.launch(Manifest.permission.CAMERA)
                }
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                val uri = request.url
                // Returning false keeps the load in the WebView. Plain-http site links, other
                // hosts and non-web schemes all go to openExternal.
                return if (uri.scheme == "https" && isSiteHost(uri.host)) {
                    false
                } else {
                    openExternal(uri)
                    true
                }
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Only after the first load, which the splash covers. The fallback is removed and
                // then reposted, so only the latest navigation's 2 s timer is pending.
                if (firstLoadDone) {
                    showPageLoader()
                    pageLoader.removeCallbacks(hidePageLoader)
                    // Fallback: 2 second baad loader khud hat jaye
                    pageLoader.postDelayed(hidePageLoader, 2000)
                }
            }

            override fun onPageCommitVisible(view: WebView, url: String) {
                // Commit-visible is the first point where the new page is drawn, so the loader can
                // go before the load finishes.
                hidePageLoaderNow()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Ends the pull-to-refresh spinner started by the swipe gesture.
                swipe.isRefreshing = false
                hidePageLoaderNow()
                hideLoadingScreen()
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                // Only a main-frame failure replaces the page with the inline offline page, and
                // failed images or scripts are ignored. Its Retry link goes to baseUrl, which
                // passes shouldOverrideUrlLoading and stays in the WebView.
                if (request.isForMainFrame) {
                    swipe.isRefreshing = false
                    hidePageLoaderNow()
                    hideLoadingScreen()
                    view.loadDataWithBaseURL(null,
                        "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head>" +
                        "<body style='font-family:sans-serif;text-align:center;padding:48px 24px;color:#333'>" +
                        "<h2>Internet nahi hai</h2><p>Connection check karke dobara try karo.</p>" +
                        "<p><a href='$baseUrl' style='display:inline-block;padding:12px 28px;background:#4F46E5;" +
                        "color:#fff;border-radius:8px;text-decoration:none'>Retry</a></p></body></html>",
                        "text/html", "UTF-8", null)
                }
            }
        }

        // Passes the download to DownloadManager with the WebView's cookies and user agent so that
        // session-bound files still download. The name is guessed from the URL,
        // Content-Disposition and MIME type, and the file is saved to public Downloads. Any
        // exception, for example a URI scheme DownloadManager rejects, falls back to opening the
        // URL externally.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            try {
                val request = DownloadManager.Request(url.toUri()).apply {
                    setMimeType(mimetype)
                    // getCookie can return null, so an empty header is sent instead.
                    addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                    addRequestHeader("User-Agent", userAgent)
                    setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        URLUtil.guessFileName(url, contentDisposition, mimetype)
                    )
                }
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
                Toast.makeText(this, "Download shuru ho gaya", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                openExternal(url.toUri())
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val now = System.currentTimeMillis()
                // Order matters: fullscreen closes first, then history goes back, and only then
                // does exit logic run. Presses at 0 ms and 1500 ms finish the activity. Presses at
                // 0 ms and 2500 ms only restart the window.
                when {
                    customView != null -> exitFullscreen()
                    webView.canGoBack() -> webView.goBack()
                    now - lastBackPress < 2000 -> finish()
                    else -> {
                        lastBackPress = now
                        Toast.makeText(
                            this@MainActivity,
                            "Bahar nikalne ke liye dobara back dabao",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })

        // GalneriaApplication se aaye URL UI thread par openInApp se khulte hain
        GalneriaApplication.urlHandler = { url -> runOnUiThread { openInApp(url) } }

        // Safety net: agar kabhi page-load event hi na aaye to bhi native
        // loading screen hamesha dismiss ho jaye.
        loadingScreen.postDelayed({ hideLoadingScreen() }, 10000)

        // On recreation, restoreState brings back history and the intent is not examined. On a
        // fresh start, an OAuth redirect intent takes priority over loading baseUrl.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else if (!handleOAuthIntent(intent)) {
            webView.loadUrl(baseUrl)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current. handleOAuthIntent then swaps a redirect for a plain
        // MAIN intent.
        setIntent(intent)
        handleOAuthIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Consumes a URL left in GalneriaApplication.pendingUrl and clears it before opening, so it
        // opens only once.
        GalneriaApplication.pendingUrl?.let {
            GalneriaApplication.pendingUrl = null
            openInApp(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    override fun onPause() {
        super.onPause()
        // Flushes cookies to storage so the session survives if the process is killed in the
        // background.
        CookieManager.getInstance().flush()
    }

    override fun onDestroy() {
        pageSpinAnim?.cancel()
        // Clears the handler so GalneriaApplication no longer calls into this destroyed activity.
        GalneriaApplication.urlHandler = null
        super.onDestroy()
    }

    // Apni site ka https URL app ke bheetar kholein, baaki external
    private fun openInApp(url: String) {
        val uri = Uri.parse(url)
        // Uses the same rule as shouldOverrideUrlLoading: https on the site stays in the app, and
        // everything else goes external.
        if (uri.scheme == "https" && isSiteHost(uri.host)) webView.loadUrl(url)
        else openExternal(uri)
    }

    private fun launchChooser(params: WebChromeClient.FileChooserParams) {
        // Reset so that a URI from an earlier pick cannot be returned for this one.
        cameraUri = null
        val intent = params.createIntent()
        val chooser = Intent.createChooser(intent, "File chuno")
        val types = params.acceptTypes.filter { it.isNotBlank() }
        val wantsImage = types.isEmpty() || types.any { it.contains("image") || it.contains("*/*") }
        if (wantsImage && granted(Manifest.permission.CAMERA)) {
            try {
                val dir = File(cacheDir, "uploads").apply { mkdirs() }
                val out = File.createTempFile("photo_", ".jpg", dir)
                // The authority must match the app's declared FileProvider. The file lives in
                // cache/uploads.
                val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", out)
                cameraUri = uri
                val cam = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cam))
            } catch (e: Exception) {
                cameraUri = null
            }
        }
        try {
            fileLauncher.launch(chooser)
        } catch (e: Exception) {
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
        }
    }

    private fun enterFullscreen(view: View, callback: WebChromeClient.CustomViewCallback) {
        // Only one fullscreen view at a time. A second one is refused by telling WebView right
        // away that it was hidden.
        if (customView != null) {
            callback.onCustomViewHidden()
            return
        }
        customView = view
        customViewCallback = callback
        videoContainer.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        videoContainer.visibility = View.VISIBLE
        // Forces sensor landscape and hides the bars. A swipe shows them briefly.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun exitFullscreen() {
        // Returns when nothing is fullscreen. Otherwise the view is detached and the field cleared
        // before WebView is notified, then orientation and bars are restored.
        val view = customView ?: return
        videoContainer.removeView(view)
        videoContainer.visibility = View.GONE
        customView = null
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        WindowCompat.getInsetsController(window, window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
    }

    private fun hideLoadingScreen() {
        // Runs once. It is called from progress, finish, error and the 10 s fallback. A first load
        // at 600 ms waits 900 ms and then fades for 250 ms. A load at 2000 ms fades at once.
        if (firstLoadDone) return
        firstLoadDone = true
        // Splash kam se kam 1.5 second dikhe, phir fade out
        val elapsed = System.currentTimeMillis() - startTime
        val remaining = max(0L, 1500L - elapsed)
        loadingScreen.postDelayed({
            loadingScreen.animate().alpha(0f).setDuration(250).withEndAction {
                loadingScreen.visibility = View.GONE
            }.start()
        }, remaining)

    }

    // ---- OAuth (Chrome Custom Tabs + PKCE) ----
    // Verifier prefs me rakhte hain, challenge oauth-start ko jata hai
    private fun newVerifier(): String {
        // base64url, bina padding aur line wrap ke
        val bytes = ByteArray(32).apply { SecureRandom().nextBytes(this) }
        // 32 random bytes encode to 43 URL-safe characters without padding.
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    private fun challengeFor(verifier: String): String {
        // The S256 challenge: SHA-256 of the verifier's ASCII bytes, encoded the same way. The
        // 32-byte digest also gives 43 characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    private fun openCustomTab(uri: Uri) {
        // If no app can show the tab, an ActivityNotFoundException falls back to a plain view
        // intent.
        try {
            val scheme = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(ContextCompat.getColor(this, R.color.galneria_primary))
                .build()
            CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(scheme)
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setShowTitle(true)
                .setUrlBarHidingEnabled(true)
                .build()
                .launchUrl(this, uri)
        } catch (e: ActivityNotFoundException) {
            openExternal(uri)
        }
    }

    private fun openExternal(uri: Uri) {
        try {
            // Hands the URI to any app that can view it, or shows a toast when none can.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Is link ko kholne ke liye koi app nahi mili", Toast.LENGTH_SHORT).show()
        }
    }

    private fun handleOAuthIntent(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false
        if (uri.scheme != "galneria" || uri.host != "oauth") return false
        // Replacing the intent stops a later recreation or getIntent from handling the same
        // redirect again.
        setIntent(Intent(Intent.ACTION_MAIN))
        val error = uri.getQueryParameter("error")
        val code = uri.getQueryParameter("code")
        val verifier = prefs.getString("verifier", null)
        // The verifier is read and then deleted, so each stored verifier serves one exchange at
        // most. An error goes to the login page with the encoded error. A code plus a verifier is
        // posted to the exchange endpoint. Anything else ends on a generic login error, and all
        // three paths return true.
        prefs.edit().remove("verifier").apply()
        if (!error.isNullOrEmpty()) {
            webView.loadUrl("$baseUrl/login?error=" + Uri.encode(error))
        } else if (!code.isNullOrEmpty() && !verifier.isNullOrEmpty()) {
            // Both values are form-encoded so that characters such as & or = cannot break the POST
            // body.
            val body = "code=" + URLEncoder.encode(code, "UTF-8") +
                "&verifier=" + URLEncoder.encode(verifier, "UTF-8")
            webView.postUrl("$baseUrl/oauth-exchange.php", body.toByteArray())
        } else {
            webView.loadUrl("$baseUrl/login?error=app_login_failed")
        }
        return true
    }

    // Web page ke JS ke liye bridge -- window.GalneriaApp
    inner class Bridge {
        @JavascriptInterface
        fun startOAuth(provider: String) {
            // Any provider name other than the two listed is ignored silently.
            if (provider != "google" && provider != "facebook") return
            runOnUiThread {
                // A new start overwrites the saved verifier, so only the latest flow can complete
                // its exchange.
                val verifier = newVerifier()
                prefs.edit().putString("verifier", verifier).apply()
                openCustomTab(Uri.parse("$baseUrl/oauth-start.php").buildUpon()
                    .appendQueryParameter("p", provider)
                    .appendQueryParameter("c", challengeFor(verifier))
                    .build())
            }
        }

        // Title/text/URL ko Android system share sheet se share karta hai.
        // Text aur URL na hon to current page ka URL jata hai.
        @JavascriptInterface
        fun share(title: String?, text: String?, url: String?) {
            runOnUiThread {
                // Non-blank text and URL are joined with a newline. Text "Hi" with a blank URL
                // shares "Hi". When both are blank, the current page URL is shared, or baseUrl if
                // there is none.
                val shareText = listOfNotNull(
                    text?.takeIf { it.isNotBlank() },
                    url?.takeIf { it.isNotBlank() }
                ).joinToString("\n")
                    .ifBlank { webView.url ?: baseUrl }

                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, title.orEmpty())
                    putExtra(Intent.EXTRA_TEXT, shareText)
                }
                try {
                    startActivity(Intent.createChooser(
                        intent,
                        if (title.isNullOrBlank()) "Share karo" else title
                    ))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        this@MainActivity,
                        "Share karne ke liye koi app nahi mili",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // Push enabled ho tabhi OneSignal login aur notification permission
        @JavascriptInterface
        fun setUser(userId: String?) {
            runOnUiThread {
                // Acts only for a non-blank id while push is enabled. It logs that id into
                // OneSignal and then asks for notification permission.
                if (!userId.isNullOrBlank() && GalneriaApplication.pushEnabled) {
                    OneSignal.login(userId)
                    askNotificationPermission()
                }
            }
        }

        @JavascriptInterface
        fun clearUser() {
            runOnUiThread {
                // Logs out of OneSignal only while push is enabled, matching setUser.
                if (GalneriaApplication.pushEnabled) OneSignal.logout()
            }
        }

        /**
         * Always true, so the page can detect that the bridge exists.
         */
        @JavascriptInterface
        fun isApp(): Boolean = true
    }
}
