/*
 * Shows user messages taken from string resources: long toasts, including a fixed no-internet
 * toast, and a cancelable dialog whose OK button closes it.
 */
package utilities

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import dk.rallara.R

class AlertHelper {
    companion object {
        fun showNoInternetToast(context: Context) {
            this.showToast(context, R.string.no_internet_connection)
        }

        fun showToast(context: Context, resourceId: Int) {
            Toast.makeText(context, resourceId, Toast.LENGTH_LONG).show()
        }

        fun showAlert(context: Context, resourceId: Int) {
            val alertDialog = AlertDialog.Builder(context)
                .setMessage(resourceId)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.ok)) { dialog, _ ->
                    run {
                        // Cancelling dismisses the dialog the same way as tapping outside it,
                        // because the dialog is cancelable.
                        dialog.cancel()
                    }
                }
                .create()
            alertDialog.show()
        }
    }
}
