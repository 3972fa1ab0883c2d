/*
 * Base activity that builds and shows an alert dialog and sends every outcome to the overridable
 * alertClick hook. The positive button passes the given action string, while the negative button
 * and a cancel both pass null, so a subclass tells them apart only by that argument.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows a dialog and reports the answer to alertClick: the action for the positive button, null
 * for the negative button or a cancel.
 */
public class AlertActivity extends Activity {

    public void doAlert(String title, String message, String actionName, String cancelName, final String action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message);
        // A null button name leaves that button off the dialog.
        if (actionName != null) {
            builder.setPositiveButton(actionName, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertClick(dialog, action);
                }
            });
        }
        if (cancelName != null) {
            builder.setNegativeButton(cancelName, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertClick(dialog, null);
                }
            });
        }
        // A cancel, such as the back key, also reports null, so it reads the same as the negative
        // button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                alertClick(dialog, null);
            }
        });
        builder.show();
    }

    public void alertClick(DialogInterface dialog, String thing) {
    }
}
