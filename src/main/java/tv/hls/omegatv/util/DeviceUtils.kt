/*
 * Gathers app and device facts from the Android framework and applies full-screen system UI flags
 * to an activity's window. Version lookups catch NameNotFoundException, print it and return a
 * fallback of -1 or "?", while getEncodedDeviceInfo prints UnsupportedEncodingException and
 * returns an empty string. Immersive support is worked out once, in the object's init block, when
 * the object is first used; applyImmersiveFlags combines that cached answer with isLegacyTablet,
 * which in turn asks hasTelephony. Several members call App.appContext() instead of taking a
 * Context, so the application context must be available before they run.
 */
package tv.hls.omegatv.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.View
import com.google.gson.Gson
import tv.hls.omegatv.App
import tv.hls.omegatv.device.DeviceInfo
import java.io.UnsupportedEncodingException
import java.util.Locale

object DeviceUtils {

    fun getVersionCode(context: Context): Int {
        var versionCode = -1
        val packageName = context.packageName
        try {
            // The lookup is for this app's own package, so only a missing package leaves the -1
            // default.
            versionCode = context.packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionCode
    }

    fun getUserAgent(context: Context, applicationName: String): String {
        val versionName = getVersionName(context)
        // With applicationName "X", version code 12, name "1.2" and release "9", this gives "
        // app/X version/12versionName/1.2 (Linux;Android 9) ", including the leading and trailing
        // spaces.
        return " app/" + applicationName + " version/" + getVersionCode(context) + "versionName/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") "
    }

    // Hides the system bars; the navigation part is only added where immersive mode is supported
    fun applyImmersiveFlags(activity: Activity) {
        // On a legacy tablet, SYSTEM_UI_FLAG_HIDE_NAVIGATION is dropped, but the layout and
        // low-profile flags stay.
        val navigationFlags = (if (isLegacyTablet()) 0 else View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LOW_PROFILE
        // SYSTEM_UI_FLAG_IMMERSIVE is only added from API 19, the level that introduced it.
        val fullscreenFlags = if (isApi19OrLater()) View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
        else View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
        // On an API 19 phone that supports immersive mode, the result is IMMERSIVE,
        // LAYOUT_FULLSCREEN, FULLSCREEN, HIDE_NAVIGATION, LAYOUT_HIDE_NAVIGATION and LOW_PROFILE
        // together.
        val visibilityFlags = if (isImmersiveSupported()) fullscreenFlags or navigationFlags else fullscreenFlags

        activity.window.decorView.systemUiVisibility = visibilityFlags
    }

    fun hasTelephony(): Boolean {
        // A missing service and PHONE_TYPE_NONE both count as having no telephony.
        val telephonyManager = App.appContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return telephonyManager != null && telephonyManager.phoneType != TelephonyManager.PHONE_TYPE_NONE
    }

    fun getVersionName(context: Context): String {
        var versionName = "?"
        val packageName = context.packageName
        try {
            versionName = context.packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionName
    }

    fun isApi14OrLater(): Boolean = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)

    fun isApi19OrLater(): Boolean = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)

    fun isApi24OrLater(): Boolean = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)

    val serialNumber: String
        get() = Build.SERIAL.uppercase(Locale.getDefault())

    fun isNetworkConnected(): Boolean {
        val connectivityManager = App.appContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (connectivityManager != null) {
            // Only the active network is checked, and it must be connected, not merely connecting.
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                return true
            }
        }
        return false
    }

    // Hash of the serial number combined with the Android ID
    @get:SuppressLint("HardwareIds")
    val deviceId: String
        get() {
            var appUniqueId = Settings.Secure.getString(App.appContext().contentResolver, Settings.Secure.ANDROID_ID)
            // The serial goes first; if ANDROID_ID comes back null, Kotlin string concatenation
            // appends the text "null".
            appUniqueId = Build.SERIAL + appUniqueId
            appUniqueId = AppUtils.INSTANCE.md5(appUniqueId)
            return appUniqueId
        }

    // Device info as JSON, Base64-encoded without line breaks
    fun getEncodedDeviceInfo(): String {
        var encodeDeviceInfo = ""
        try {
            val gson = Gson()
            // The object returned by DeviceInfo.Companion(null).current() is serialized by Gson as
            // it is.
            val jsonStr = gson.toJson(DeviceInfo.Companion(null).current())
            val data = jsonStr.toByteArray(charset("UTF-8"))
            // NO_WRAP keeps the Base64 output on one line.
            encodeDeviceInfo = Base64.encodeToString(data, Base64.NO_WRAP)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return encodeDeviceInfo
    }

    fun getModel(): String = Build.MODEL

    /**
     * This is fixed for the life of the process once init has run.
     */
    private val immersiveSupported: Boolean

    init {
        // Models excluded from immersive mode
        val MODELS_WITH_BROKEN_IMMERSIVE_MODE = HashSet<String>().apply {
            add("HTC One V")
            add("HTC One S")
            add("HTC One X")
            add("HTC One XL")
        }
        // Build.MODEL must equal a listed name exactly, including case, to be excluded.
        immersiveSupported = isApi14OrLater() && !MODELS_WITH_BROKEN_IMMERSIVE_MODE.contains(Build.MODEL)
    }

    fun isImmersiveSupported(): Boolean = immersiveSupported

    /**
     * True only with no telephony and an SDK level from 11 to 16, both inclusive.
     */
    fun isLegacyTablet(): Boolean = !hasTelephony() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN

}
