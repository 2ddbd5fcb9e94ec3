/*
 * Hosts a full-screen WebView that shows a fixed home portal and keeps the screen in immersive
 * mode. onCreate inflates the layout and runs init, which installs a process-wide java.net cookie
 * handler, configures the WebView clients and settings, sets device cookies and only then loads
 * the home URL. Device cookies go into the WebView cookie store before the first load, on each
 * navigation to the home host and on every resume. A main-looper Handler, the touch listener and
 * the exit dialog each reapply immersive flags. Back walks WebView history first and asks for
 * confirmation before leaving.
 */
package tv.hls.omegatv.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.afollestad.materialdialogs.MaterialDialog
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import net.maximuma.ottmobile.R
import tv.hls.omegatv.util.DeviceUtils
import tv.hls.omegatv.util.AppUtils
import tv.hls.omegatv.util.DialogUtils

class WebActivity : AppCompatActivity() {
    private var chromeClient: WebChromeClient? = null
    private lateinit var webView: WebView

    /**
     * Message 1 is the only one acted on; it is queued by the touch listener, so immersive flags
     * come back after the system bars may have shown.
     */
    private val handler = Handler(Looper.getMainLooper(), Handler.Callback {
        if (it.what == 1) {
            DeviceUtils.applyImmersiveFlags(this@WebActivity)
        }
        true
    })
    private val homeUrl = "https://portal.example/m"
    private val autoPlayScript: String
    get() {
        // Targets only the first video element of the current page; it runs as a javascript: URL
        // from onResume.
        return "javascript:(function() { var player = document.getElementsByTagName('video')[0];" +
                "player.play();})()"
    }

    /**
     * Exposed to page scripts as "jsinterface", so a page calling jsinterface.exit() finishes this
     * activity; only annotated methods are visible to JavaScript.
     */
    private inner class JsBridge(private val activity: Activity) {
        @JavascriptInterface
        fun exit() {
            activity.finish()
        }
    }

    companion object {
        /**
         * Held in the companion so every instance of this activity shares one handler, which lets
         * init compare by identity and skip re-installing it. It is separate from the
         * android.webkit cookie store used by injectCookies.
         */
        private val cookieManager = CookieManager().apply {
            setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        }
    }

    private fun init() {
        // apply cookie manager
        if (CookieHandler.getDefault() !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }

        // apply options
        DeviceUtils.applyImmersiveFlags(this)

        // setup web view
        setupWebView()

        // Runs last so clients, settings, user agent and cookies are all in place before the first
        // request.
        loadHomePage()
    }

    private fun showErrorFallback() {
        // Both error callbacks end here; a dialog appears only when the network is down and the
        // activity is not finishing, so other load errors show nothing.
        if (!DeviceUtils.isNetworkConnected() && !isFinishing) {
            DialogUtils.showNoInternetDialog(this)
        }
    }

    private fun exitApp() {
        AppUtils.INSTANCE.closeActivity(this)
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    private fun setupWebView() {
        // onCreate hides the view; it is shown again only once setup starts.
        webView.visibility = View.VISIBLE
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, errorCode: Int, description: String,
                                         failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                showErrorFallback()
            }

            override fun onReceivedError(view: WebView,
                                         request: WebResourceRequest,
                                         error: WebResourceError) {
                super.onReceivedError(view, request, error)
                showErrorFallback()
            }

            override fun onUnhandledKeyEvent(view: WebView, event: KeyEvent) {
                when (event.keyCode) {
                    // Back and Escape are kept from the default unhandled-key handling; other keys
                    // pass through.
                    KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                        // don't call super.onUnhandledKeyEvent here
                    }
                    else -> super.onUnhandledKeyEvent(view, event)
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Cookies are refreshed just before navigating to the home host; super returns
                // false, so the WebView still loads the URL itself.
                if (isHomeHost(url)) {
                    injectCookies(url)
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
        }

        chromeClient = object : WebChromeClient() {
            private var loadingView: View? = null
            private var defaultPoster: Bitmap? = null

            // Decoded once and reused for later posters.
            override fun getDefaultVideoPoster(): Bitmap? {
                if (defaultPoster == null) {
                    defaultPoster = BitmapFactory.decodeResource(resources, R.drawable.video_poster_2)
                }
                return defaultPoster
            }

            override fun getVideoLoadingProgressView(): View? {
                if (loadingView == null) {
                    loadingView = LayoutInflater.from(this@WebActivity)
                            .inflate(R.layout.view_loading_progress, null)
                }
                return loadingView
            }
        }
        webView.webChromeClient = chromeClient

        webView.settings.apply {
            useWideViewPort = true
            pluginState = WebSettings.PluginState.ON
            loadWithOverviewMode = true
            javaScriptEnabled = true
            loadWithOverviewMode = true
        }

        configureCache()
        webView.resumeTimers()

        injectCookies(homeUrl)

        webView.requestFocus()
        // Fully transparent ARGB, so the layout behind shows through until the page paints.
        webView.setBackgroundColor(0x00000000)

        disableDebugging()
        setUserAgent()
        registerJsInterface()
        // Each touch queues another message 1, so immersive flags return two seconds after the
        // last touch; returning false lets the WebView still handle the touch.
        webView.setOnTouchListener { _, _ ->
            handler.sendEmptyMessageDelayed(1, 2000)
            return@setOnTouchListener false
        }
    }

    private fun registerJsInterface() {
        webView.addJavascriptInterface(JsBridge(this), "jsinterface")
    }

    private fun isHomeHost(url: String): Boolean {
        val host = Uri.parse(url).host ?: return false
        return host.equals(Uri.parse(homeUrl).host, ignoreCase = true)
    }

    private fun disableDebugging() {
        WebView.setWebContentsDebuggingEnabled(false)
    }

    private fun setUserAgent() {
        val defaultUA = webView.settings.userAgentString
        // The device string is put in front of the current user agent, so calling this twice would
        // add it twice.
        val ua = DeviceUtils.getUserAgent(this, resources.getString(R.string.app_name)) + defaultUA
        webView.settings.userAgentString = ua
    }

    private fun loadHomePage() {
        webView.loadUrl(homeUrl)
    }

    private fun configureCache() {
        webView.settings.domStorageEnabled = true
        webView.settings.setAppCachePath(cacheDir.absolutePath)
        webView.settings.allowFileAccess = true
        webView.settings.setAppCacheEnabled(true)
        // LOAD_DEFAULT uses cached resources when valid and otherwise goes to the network.
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
    }

    private fun showExitDialog() {
        MaterialDialog.Builder(this)
                .title(R.string.dialog_exit_confirm)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .dismissListener {
                    // Runs on every dismissal, whether Yes, No or cancel, restoring immersive mode
                    // that the dialog disturbed.
                    DeviceUtils.applyImmersiveFlags(this)
                }
                .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                    exitApp()
                })
                .show()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return super.dispatchKeyEvent(event)
    }

    override fun onBackPressed() {
        // History comes first; the exit dialog appears only once there is no page to return to.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            showExitDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web)

        webView = findViewById(R.id.web_view)
        webView.visibility = View.INVISIBLE

        init()
    }

    override fun onDestroy() {
        webView.apply {
            loadUrl("about:blank")
            // false clears only the in-memory cache and keeps disk files.
            clearCache(false)
            destroy()
            removeAllViews()
            destroyDrawingCache()
        }

        // Drops pending immersive messages so none run after the activity is gone.
        handler.removeCallbacksAndMessages(null)

        super.onDestroy()
    }

    override fun onPause() {
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        webView.onResume()
        val script = autoPlayScript
        injectCookies(homeUrl)
        // onResume also runs right after onCreate, so this script can fire while the home page is
        // still loading.
        webView.loadUrl(script)
        DeviceUtils.applyImmersiveFlags(this)
        super.onResume()
    }

    private fun injectCookies(url: String) {
        // Every part but the last ends with "; ". For example, "a=1; b=2; " splits into "a=1",
        // "b=2" and a trailing empty part.
        val resultCookieScripts = "sn=${DeviceUtils.serialNumber};" +
                " model=${DeviceUtils.getModel()};" +
                " version=71;" +
                " platform=android;" +
                " hash=${DeviceUtils.deviceId};" +
                " info=${DeviceUtils.getEncodedDeviceInfo()};" +
                " company_id=133; "

        // trailing empty parts are dropped so no blank cookie is set
        val cookieList = resultCookieScripts.split("; ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val cookieManager = android.webkit.CookieManager.getInstance()
        // Each pair is set on its own, scoped to the given URL.
        cookieList.forEach {
            cookieManager.setCookie(url, it)
        }
    }

}
