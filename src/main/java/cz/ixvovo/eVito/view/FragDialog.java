/*
 * Confirmation dialog showing a message with OK and Cancel buttons. newInstance puts the text and
 * a WhichDialog tag in the arguments, onCreate reads them back, OK reports the tag to the host
 * activity through OnEndDialogInterface and then closes, while Cancel only closes. The host
 * activity must implement that interface.
 */
package cz.ixvovo.eVito.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.ixvovo.eVito.R;

public class FragDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Tag naming the action being confirmed; it is passed back unchanged so one host callback can
	 * tell the actions apart.
	 */
	public static enum WhichDialog {
		end, delete, invalid, pairHrm, deleteUserDevice
	}

	private static final String TEXT = "text";
	private static final String TYPE = "type";
	private WhichDialog mType;
	private OnEndDialogInterface mListener;
	private String mText;

	public static enum DialogType {
		name, comment
	}

	/**
	 * Callback for the host activity; it fires only on OK, never on Cancel, back press or a touch
	 * outside.
	 */
	public interface OnEndDialogInterface {
		void onEndDialog(WhichDialog which);
	}

	public static FragDialog newInstance(String text, WhichDialog type) {
		FragDialog fragment = new FragDialog();
		Bundle args = new Bundle();
		args.putString(TEXT, text);
		args.putSerializable(TYPE, type);
		fragment.setArguments(args);
		return fragment;
	}

	public static FragDialog newInstance(String text, WhichDialog type, Object... item) {
		FragDialog fragment = new FragDialog();
		Bundle args = new Bundle();
		args.putString(TEXT, text);
		args.putSerializable(TYPE, type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws on attach if the host activity does not implement OnEndDialogInterface.
		mListener = (OnEndDialogInterface) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
		mText = getArguments().getString(TEXT);
		// The tag is read from the arguments, so it is still present after the fragment is
		// recreated.
		mType = (WhichDialog) getArguments().getSerializable(TYPE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.end_dialog, container, false);
		TextView tv = (TextView) v.findViewById(R.id.editDialogText);
		tv.setText(mText);
		v.findViewById(R.id.editBtnOk).setOnClickListener(this);
		v.findViewById(R.id.editBtnCancel).setOnClickListener(this);
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), getTheme());
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// Only the two buttons are wired to this listener; any other id is ignored.
		switch (v.getId()) {
			case R.id.editBtnOk:
				// The host is notified before the dialog is dismissed.
				mListener.onEndDialog(mType);
				this.dismiss();
				break;
			case R.id.editBtnCancel:
				this.dismiss();
				break;
		}
	}
}
