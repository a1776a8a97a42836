/*
 * Shows messages to the user: a dialog with an OK button, or a short toast.
 */
package app.common

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast

object DialogHelper {
    fun showMessage(activity: Activity?, message: String?) {
        AlertDialog.Builder(activity ?: return)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    fun showToast(activity: Activity, resId: Int) {
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show()
    }

    fun showToast(activity: Activity, message: String?) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
