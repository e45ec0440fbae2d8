// Stand-in for an outside UI library; only the members the app calls.
package base.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;

/** A dialog explaining why a permission is needed. */
public final class RationaleDialog {
    /** A dialog with the text and an OK button that closes it. */
    public static AlertDialog create(Context context, String message) {
        return new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
