/*
 * Adapts a dialog button click into a call to MainActivity.onQuitClicked, passing the activity
 * captured at construction together with the dialog and the button id.
 */
package app.vpn;

import android.content.DialogInterface;

import com.torvilin.quickvpn.MainActivity;

public final class CancelDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public CancelDialogClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.onQuitClicked(activity, dialog, which);
    }
}
