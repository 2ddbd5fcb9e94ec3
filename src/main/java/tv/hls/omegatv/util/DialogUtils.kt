/*
 * Builds and shows single-button MaterialDialog message dialogs. The public overloads all lead to
 * showMessageWithListeners: they resolve a title resource, pass a null message, default to
 * non-cancelable, and create key and OK listeners tied to the cancelable flag. Showing follows a
 * fixed order: the window is made unfocusable, the dialog is shown, the activity's system UI
 * visibility is copied onto the dialog window, and then the show listener clears the unfocusable
 * flag. When a dialog is non-cancelable, both the back key and OK close the activity through
 * AppUtils; when it is cancelable, OK only dismisses it.
 */
package tv.hls.omegatv.util

import android.app.Activity
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.WindowManager
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import net.maximuma.ottmobile.R

object DialogUtils {

    // Shows the dialog unfocusable at first and copies the activity's system UI visibility to it
    private fun showDialog(dialog: MaterialDialog, activity: Activity) {
        try {
            val window = dialog.window
            // The flag must be set before show() so the window appears unfocusable. Each step has
            // its own try, so a failure in one step does not skip the steps after it.
            window?.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val window = dialog.window
            if (window != null) {
                val decorView = window.decorView
                if (decorView != null) {
                    // This runs after show(), when the dialog's decor view exists, so the dialog
                    // carries the same bar flags as the activity.
                    decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun showNoInternetDialog(activity: Activity) {
        // The dialog has a resource title, no content and is non-cancelable, so pressing OK or
        // back closes the activity.
        showMessageRes(activity, R.string.error_check_internet_connection)
    }

    fun showMessageRes(activity: Activity, titleResId: Int) {
        val title = activity.resources.getString(titleResId)
        showMessage(activity, title, null)
    }

    fun showMessage(activity: Activity, title: String, message: String?) {
        showMessageCancelable(activity, title, message, false)
    }

    fun showMessageCancelable(activity: Activity, title: String, message: String?, cancelable: Boolean) {
        // Both listeners get the same cancelable flag as the builder, which keeps back-key and OK
        // behaviour consistent.
        showMessageWithListeners(activity, title, message, cancelable, BackKeyListener(cancelable, activity), PositiveClickListener(cancelable, activity))
    }

    fun showMessageWithListeners(
        activity: Activity,
        title: String,
        message: String?,
        cancelable: Boolean,
        onKeyListener: DialogInterface.OnKeyListener,
        onPositive: MaterialDialog.SingleButtonCallback)
    {

        val dialogBuilder = MaterialDialog.Builder(activity)
            .title(title)
            .positiveText(R.string.ok)
            .cancelable(cancelable)
            .showListener(ClearFlagsOnShowListener)
            .keyListener(onKeyListener)
            .onPositive(onPositive)

        // With a null message, the dialog shows only the title and the OK button.
        if (message != null) {
            dialogBuilder.content(message)
        }
        val dialog = dialogBuilder.build()
        showDialog(dialog, activity)

        // The button is read after showDialog, because the dialog has been built and shown by
        // then.
        val positiveButton = dialog.getActionButton(DialogAction.POSITIVE)
        // The OK button takes focus only outside touch mode, for example with key or remote
        // navigation.
        if (!positiveButton.isInTouchMode) {
            positiveButton.requestFocus()
        }
    }

    // Makes the dialog focusable again once it is shown
    private object ClearFlagsOnShowListener : DialogInterface.OnShowListener {

        override fun onShow(di: DialogInterface?) {
            // The cast relies on the listener only being attached through MaterialDialog.Builder
            // in showMessageWithListeners.
            val window = (di as MaterialDialog).window
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }

    }

    // For non-cancelable dialogs, the back key leaves via ExitHelper
    private class BackKeyListener(private val cancelable: Boolean, private val activity: Activity)
        : DialogInterface.OnKeyListener {

        override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            if (!cancelable) {
                // Only the back key-down is consumed; other keys and the key-up return false and
                // go to normal handling.
                if (event!!.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                    AppUtils.INSTANCE.closeActivity(activity)
                    return true
                }
            }
            // For cancelable dialogs, returning false lets back cancel the dialog in the usual
            // way.
            return false
        }

    }

    private class PositiveClickListener(private val cancelable: Boolean, private val activity: Activity)
        : MaterialDialog.SingleButtonCallback {

        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
            // A non-cancelable dialog is left for the activity closing to tear down instead of
            // being dismissed here.
            if (!cancelable) {
                AppUtils.INSTANCE.closeActivity(activity)
            } else {
                dialog.dismiss()
            }
        }

    }
}
