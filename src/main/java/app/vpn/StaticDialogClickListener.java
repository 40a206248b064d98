/*
 * Routes a dialog button click to MainActivity.onNoThanksClicked, passing only the dialog and the
 * button id, since it keeps no activity.
 */
package app.vpn;

import android.content.DialogInterface;

import com.torvilin.quickvpn.MainActivity;

public final class StaticDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.onNoThanksClicked(dialog, which);
    }
}
