/*
 * Edits a track's title or comment in a text dialog. newInstance stores the edit kind, the current
 * text and a track id; onCreate loads the Track through TrackMeta, onCreateView labels the field
 * for that kind and fills in the current text, and OK saves the new text on the Track, passes it
 * to a ChangeTrack task and closes. The host activity must implement OnDismissListener and is
 * notified when the dialog closes.
 */
package cz.ixvovo.eVito.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.provider.TrackMeta;
import cz.ixvovo.eVito.serverData.ChangeTrack;
import cz.ixvovo.eVito.supportStructures.Track;

public class FragEditDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Chooses the label and which Track setter OK calls; pairHrm sets no label and saves nothing.
	 */
	public enum DialogType {
		name, comment, pairHrm
	}

	private DialogType mType;
	private static final String DIALOG_TYPE = "type";
	private static final String CURRENT_NAME = "name";
	private static final String TRACK_ID = "trackId";
	/**
	 * Text placed in the edit field when the view is built; it is not read back on save.
	 */
	private String currentValue;
	private DialogInterface.OnDismissListener mListener;
	private Track mTrack;

	public static FragEditDialog newInstance(DialogType type, String currentValue, int trackId) {
		FragEditDialog fragment = new FragEditDialog();
		Bundle args = new Bundle();
		args.putSerializable(DIALOG_TYPE, type);
		args.putString(CURRENT_NAME, currentValue);
		args.putInt(TRACK_ID, trackId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws on attach if the host activity does not implement OnDismissListener.
		mListener = (DialogInterface.OnDismissListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
		mType = (DialogType) getArguments().getSerializable(DIALOG_TYPE);
		currentValue = getArguments().getString(CURRENT_NAME);
		// The Track is loaded once, when the fragment is created; OK edits and sends this same
		// object.
		mTrack = TrackMeta.getTrack(getActivity().getContentResolver(), getArguments().getInt(TRACK_ID));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.edit_dialog, container, false);
		TextView tv = (TextView) v.findViewById(R.id.editDialogText);
		switch (mType) {
			case name:
				tv.setText(R.string.editDialogName);
				break;
			case comment:
				tv.setText(R.string.editDialogComment);
				break;
			// pairHrm keeps whatever text the layout gives the label.
			case pairHrm:
				break;
		}
		EditText et = (EditText) v.findViewById(R.id.editDialogEdit);
		et.setText(currentValue);
		v.findViewById(R.id.editBtnOk).setOnClickListener(this);
		v.findViewById(R.id.editBtnCancel).setOnClickListener(this);
		return v;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		mListener.onDismiss(null);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), getTheme());
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(mListener);
		// The keyboard opens with the dialog, so the pre-filled text can be edited at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.editBtnOk:
				// The field is read at click time, so whatever is typed then is what gets saved.
				EditText et = (EditText) getView().findViewById(R.id.editDialogEdit);
				switch (mType) {
					case name:
						mTrack.saveTitle(et.getText().toString());
						break;
					case comment:
						mTrack.saveComment(et.getText().toString());
						break;
					// For pairHrm the Track is left unchanged, yet the ChangeTrack task below
					// still runs with it.
					case pairHrm:
						break;
				}
				// Runs only after the setter above, so the task receives the Track already holding
				// the new text.
				new ChangeTrack().execute(mTrack);
				this.dismiss();
				break;
			case R.id.editBtnCancel:
				this.dismiss();
				break;
		}
	}

}
