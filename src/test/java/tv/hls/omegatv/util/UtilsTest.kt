/*
 * Checks DialogUtils and DeviceUtils under Robolectric. One test shows two cancelable messages on
 * a running WebActivity and checks that neither OK nor back finishes it. The other removes the
 * app's own package from the shadow package manager so version lookups fail and return fallbacks.
 */
package tv.hls.omegatv.util

import android.view.KeyEvent
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.hls.omegatv.ui.activity.WebActivity

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun cancelableMessageOkOnlyDismissesAndBackIsLeftToTheDialog() {
        val activity = Robolectric.buildActivity(WebActivity::class.java).setup().get()
        // Last argument true makes the message cancelable. OK only dismisses it and leaves the
        // activity running.
        DialogUtils.showMessageCancelable(activity, "Note", "Details", true)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Details", dialog.contentView!!.text.toString())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)

        // Null content is accepted. The looper is idled so the dialog is fully shown before keys
        // arrive.
        DialogUtils.showMessageCancelable(activity, "Note", null, true)
        val second = ShadowDialog.getLatestDialog() as MaterialDialog
        shadowOf(activity.mainLooper).idle()
        // A full down-and-up back pair cancels the dialog itself, unlike the no-internet dialog,
        // where back down finishes the activity.
        second.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        second.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(second.isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun versionFallsBackWhenPackageLookupFails() {
        val context = RuntimeEnvironment.getApplication()
        // With the package gone, the lookup fails: getVersionCode returns -1 and getVersionName
        // returns "?".
        shadowOf(context.packageManager).removePackage(context.packageName)
        assertEquals(-1, DeviceUtils.getVersionCode(context))
        assertEquals("?", DeviceUtils.getVersionName(context))
    }
}
