/*
 * Drives WebActivity under Robolectric and checks its behaviour through shadows of its WebView,
 * connectivity manager, main looper and dialogs. Most tests build the activity through start(),
 * which keeps the controller so later steps can issue pause, resume, stop and destroy. Shared
 * expectations live in fields: the home URL the activity must load, the exact immersive system-UI
 * flag set, and the process-wide CookieManager whose header cookieMap parses. Tests clear cookies
 * or flags before the action under test, so a value that comes back proves the activity set it
 * again.
 */
package tv.hls.omegatv

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.JsonParser
import java.lang.reflect.Proxy
import java.math.BigInteger
import java.security.MessageDigest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import tv.hls.omegatv.ui.activity.WebActivity

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    /**
     * URL the activity must load first; links on this host get their cookies set again.
     */
    private val home = "https://portal.example/m"
    /**
     * Compared with assertEquals, so a missing or extra flag on the decor view fails the check.
     */
    private val immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_IMMERSIVE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
    /**
     * CookieManager is a singleton, so cookies written by the activity show up here, and
     * removeAllCookies(null) wipes them.
     */
    private val cookies = CookieManager.getInstance()
    private lateinit var controller: ActivityController<WebActivity>

    @Before
    fun setAndroidId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
    }

    /**
     * setup() runs create, start, postCreate, resume and visible. The controller is kept in a
     * field so tests can send later lifecycle calls.
     */
    private fun start(): WebActivity {
        controller = Robolectric.buildActivity(WebActivity::class.java).setup()
        return controller.get()
    }

    private fun WebActivity.webView(): WebView = findViewById(net.maximuma.ottmobile.R.id.web_view)

    private fun WebActivity.flags() = window.decorView.systemUiVisibility

    /**
     * With no active network, the activity's connectivity check reports offline for later load
     * errors.
     */
    private fun WebActivity.goOffline() {
        shadowOf(getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }

    /**
     * Zeroing the flags lets a test see whether the activity applies them again.
     */
    private fun WebActivity.clearFlags() {
        window.decorView.systemUiVisibility = 0
    }

    /**
     * Parses a header such as "sn=X; model=Y" into a map that keeps header order. A null header
     * gives an empty map. Splitting at the first '=' keeps any '=' inside a value, such as base64
     * padding in info.
     */
    private fun cookieMap(url: String): Map<String, String> =
            (cookies.getCookie(url) ?: "").split("; ").filter { it.isNotEmpty() }
                    .associate { it.substringBefore('=') to it.substringAfter('=') }

    /**
     * Null when no dialog has been shown yet, so tests can assert that none appeared.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as MaterialDialog?

    @Test
    fun startLoadsHomePageImmersiveWithCookiesAndUserAgent() {
        // Runs only create(), to show that the home page load is issued during onCreate before the
        // other lifecycle steps.
        controller = Robolectric.buildActivity(WebActivity::class.java).create()
        val activity = controller.get()
        val webView = activity.webView()
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
        // Immersive flags are checked only after resume and the remaining lifecycle steps have
        // run.
        controller.start().postCreate(null).resume().visible()
        assertEquals(immersive, activity.flags())
        assertEquals(View.VISIBLE, webView.visibility)
        assertTrue(webView.settings.javaScriptEnabled)
        // A fresh WebView supplies the default agent. The activity's agent must be the app prefix,
        // starting with a space, followed by that default.
        val defaultAgent = WebView(activity).settings.userAgentString
        assertEquals(" app/OTT Mobile version/71versionName/1.0 (Linux;Android ${Build.VERSION.RELEASE}) $defaultAgent",
                webView.settings.userAgentString)

        val set = cookieMap(home)
        // Order is checked as well, and it matches the order in which the activity set the
        // cookies.
        assertEquals(listOf("sn", "model", "version", "platform", "hash", "info", "company_id"), set.keys.toList())
        assertEquals(Build.SERIAL.uppercase(), set["sn"])
        assertEquals(Build.MODEL, set["model"])
        assertEquals("71", set["version"])
        assertEquals("android", set["platform"])
        assertEquals("133", set["company_id"])
        // Expected hash is the MD5 of the serial followed by the Android ID, printed as 32
        // lowercase hex digits. %032x keeps the leading zeros.
        val md5 = MessageDigest.getInstance("MD5").digest((Build.SERIAL + "a1b2c3").toByteArray())
        assertEquals(String.format("%032x", BigInteger(1, md5)), set["hash"])
        // info holds base64 of a JSON object. It is decoded with NO_WRAP and parsed so its device,
        // os and build fields can be compared.
        val info = JsonParser.parseString(String(Base64.decode(set["info"], Base64.NO_WRAP))).asJsonObject
        assertEquals(Build.DEVICE, info["device"].asString)
        assertEquals(Build.VERSION.RELEASE, info["os"].asString)
        assertEquals(Build.DISPLAY, info["build"].asString)
    }

    @Test
    fun linksResetCookiesOnlyOnTheHomeHost() {
        val webView = start().webView()
        val client = shadowOf(webView).webViewClient
        // Cookies are wiped first, so any cookie present afterwards must come from
        // shouldOverrideUrlLoading.
        cookies.removeAllCookies(null)

        // The client returns false, so the WebView navigates by itself. Other hosts and non-http
        // URLs leave cookies untouched.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://other.example/m/page"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "about:blank"))
        assertFalse(cookies.hasCookies())

        // An upper-case scheme and host still count as the home host, and all seven cookies are
        // written again.
        assertFalse(client.shouldOverrideUrlLoading(webView, "HTTPS://PORTAL.EXAMPLE/m/page"))
        assertEquals(7, cookieMap("HTTPS://PORTAL.EXAMPLE/m/page").size)
    }

    @Test
    fun backWalksHistoryThenAsksBeforeExiting() {
        val activity = start()
        val webView = activity.webView()
        // Pushed history makes canGoBack true, so the first back press goes back in the WebView
        // instead of showing a dialog.
        shadowOf(webView).pushEntryToHistory("https://portal.example/m/a")
        shadowOf(webView).pushEntryToHistory("https://portal.example/m/b")
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertNull(latestDialog())

        // With no history left, back asks for confirmation instead of finishing at once.
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        val dialog = latestDialog()!!
        assertTrue(dialog.isShowing)
        assertEquals("Exit the app?", dialog.titleView.text.toString())
        assertEquals("Yes", dialog.getActionButton(DialogAction.POSITIVE).text.toString())
        assertEquals("No", dialog.getActionButton(DialogAction.NEGATIVE).text.toString())
        // Flags are cleared before choosing No, so finding the immersive flags again shows that
        // dismissing reapplies them.
        activity.clearFlags()
        dialog.getActionButton(DialogAction.NEGATIVE).performClick()
        // Runs posted work on the main looper so the dismissal has taken effect before the
        // assertions.
        shadowOf(activity.mainLooper).idle()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)
        assertEquals(immersive, activity.flags())

        // canGoBack is still false, so back shows the dialog again, and Yes finishes the activity.
        activity.onBackPressed()
        latestDialog()!!.getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadErrorOfflineShowsNoInternetDialogThatExits() {
        val activity = start()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        // While a network is active, the load error shows no dialog.
        client.onReceivedError(webView, -2, "failed", home)
        assertNull(latestDialog())

        activity.goOffline()
        client.onReceivedError(webView, -2, "failed", home)
        val dialog = latestDialog()!!
        assertTrue(dialog.isShowing)
        // Not cancelable, so the dialog can only be left through OK or the key handling tested
        // next.
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(activity.getString(net.maximuma.ottmobile.R.string.error_check_internet_connection),
                dialog.titleView.text.toString())
        assertEquals("OK", dialog.getActionButton(DialogAction.POSITIVE).text.toString())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backKeyOnNoInternetDialogExitsOnKeyDownOnly() {
        val activity = start()
        val webView = activity.webView()
        activity.goOffline()
        // WebResourceRequest is an interface, so a dynamic proxy implements it. The proxy reports
        // the main frame and the home URL, and returns null for every other method.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            when (m.name) { "isForMainFrame" -> true; "getUrl" -> Uri.parse(home); else -> null }
        }
        // Host lookup failure, delivered through the overload of onReceivedError that takes a
        // request and an error.
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        shadowOf(webView).webViewClient.onReceivedError(webView, request as WebResourceRequest, error)
        val dialog = latestDialog()!!
        // Back key up alone leaves the dialog open; only key down finishes the activity.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(activity.isFinishing)
        assertTrue(dialog.isShowing)
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageScriptExitFinishes() {
        val activity = start()
        // Fetches the object registered under "jsinterface", the name page scripts use, and calls
        // exit by reflection so the test does not depend on the bridge's class.
        val bridge = shadowOf(activity.webView()).getJavascriptInterface("jsinterface")
        bridge.javaClass.getMethod("exit").apply { isAccessible = true }.invoke(bridge)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resumePlaysVideoResetsCookiesAndImmersion() {
        val activity = start()
        // Pause, then wipe cookies and flags, so resume must restore all three effects.
        controller.pause()
        cookies.removeAllCookies(null)
        activity.clearFlags()
        controller.resume()
        // Resume's last load is a javascript: URL that calls player.play().
        val url = shadowOf(activity.webView()).lastLoadedUrl
        assertTrue(url.startsWith("javascript:") && url.contains("player.play()"))
        assertEquals(7, cookieMap(home).size)
        assertEquals(immersive, activity.flags())
    }

    @Test
    fun touchReappliesImmersionTwoSecondsLater() {
        val activity = start()
        activity.clearFlags()
        val now = SystemClock.uptimeMillis()
        // Touch down schedules the immersion restore. Idling 1999 ms leaves flags at 0, and one
        // more millisecond reaches the 2000 ms delay.
        activity.webView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(1999))
        assertEquals(0, activity.flags())
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(1))
        assertEquals(immersive, activity.flags())
    }

    @Test
    fun chromeClientReusesPosterAndLoadingView() {
        val chrome = shadowOf(start().webView()).webChromeClient
        // Poster and loading view are built once and returned again as the same objects.
        val poster = chrome.defaultVideoPoster
        assertNotNull(poster)
        assertSame(poster, chrome.defaultVideoPoster)
        val loading = chrome.videoLoadingProgressView
        assertTrue(loading is ProgressBar)
        assertSame(loading, chrome.videoLoadingProgressView)
    }

    @Test
    fun pauseAndDestroyReleaseTheWebView() {
        val activity = start()
        val webView = activity.webView()
        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())

        // Touching schedules a delayed restore before destroy. Flags still 0 three seconds later
        // means the pending restore did not run after destroy.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        activity.clearFlags()
        controller.stop().destroy()
        // Destroy loads about:blank and then destroys the WebView.
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(3))
        assertEquals(0, activity.flags())
    }
}
