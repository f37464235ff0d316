/*
 * Shows a yes/no alert over an otherwise empty activity and finishes the activity however the user
 * leaves it. Yes opens the system location settings first; no or cancel just finish.
 */
package cz.ixvovo.eVito.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import cz.ixvovo.eVito.R;

/**
 * Started by ServiceTrack when GPS is off: asks the user to turn it on and opens the location
 * settings, or lets the track go on without it.
 */
public class ActivityGPSDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog is the activity's only content, so each of its three exits calls finish. The
		// back key reaches onCancel, so it also finishes instead of leaving a blank screen.
		new AlertDialog.Builder(this)
				.setMessage("GPS je vypnuté. Chcete ho zapnout v nastavení polohy?")
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The settings screen is started before finish, so it comes up as this
						// activity goes away.
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						finish();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}
}
