/*
 * A single enum instance records user-visible notes in NoteMeta and shows status-bar
 * notifications, toasts, a wait dialog and help dialogs. Its constructor runs on first use of
 * INSTANCE and needs eVitoApp's application context by then. Each addNotification overload fills
 * Note's template for the type and inserts the text with the current time, both in milliseconds
 * and as a GMT string. The wait dialog is shared state: showWaitScreen replaces it and
 * hideWaitScreen acts on the latest one.
 */
package cz.ixvovo.eVito.common;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Toast;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.ActivityMain;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.provider.Note;
import cz.ixvovo.eVito.provider.NoteMeta;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public enum NotificationCenter {
	INSTANCE;
	private NotificationManager mNM;
	private ProgressDialog dialog = null;
	private final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
	
	NotificationCenter()
	{
		mNM = (NotificationManager)eVitoApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// With UTC set, ANTTransferingData dates print the calendar's UTC day.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));	
	}
	
	
	public void cancel(int id)
	{
		mNM.cancel(id);
	}
	
	//zrusi vsechny notifikace prenosu dat z ANT zarizeni
	public void cancelAllAntNotif(){
		// String resource IDs serve as notification IDs here, so this cancels whatever was posted
		// under these four IDs.
		mNM.cancel(R.string.prenosDatGlukometr);
		mNM.cancel(R.string.prenosDatVaha);
		mNM.cancel(R.string.prenosDatPedometer);
		mNM.cancel(R.string.prenosDatTonometr);
	}
	
	//pripravi notifikaci, pripadne ji zobrazi
	public Notification prepareNotification(String text, int notificationId, Context activity, boolean pushNotif) {

		// Builds an ongoing, alert-once notification whose tap opens ActivityMain. It is posted
		// under notificationId only when pushNotif is set, and it is returned either way.
		int icon = R.drawable.ic_notif_evito;
		CharSequence tickerText = activity.getString(R.string.app_name);
		CharSequence contentTitle = activity.getString(R.string.app_name);
		CharSequence contentText = text;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, text, when);
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		
		// This replaces the ticker given to the constructor with the app name, so text appears
		// only as the content text.
		notification.tickerText = tickerText;
		Intent notificationIntent;
		
		notificationIntent = new Intent(activity, ActivityMain.class);
	
		PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent,
				68157440);

		notification.setLatestEventInfo(activity, contentTitle, contentText,
				contentIntent);
		if (pushNotif)
			mNM.notify(notificationId, notification);

		return notification;
	}

	
	/**
	 * Notes from this overload carry the address N/A and NoteMeta.NOTE_TYPE as the device type.
	 */
	public void addNotification(Note.NoteType noteType)
	{
		Date datum = new Date();
		NoteMeta.insertNote(datum.getTime(), datum.toGMTString(), "N/A",Note.deviceTypeToString(NoteMeta.NOTE_TYPE) ,Note.getTextForType(noteType));
	}
	
	public void addNotification(Note.NoteType noteType, Object param)
	{
		Date datum = new Date();
		// param must be an Integer; another type throws ClassCastException, and null throws
		// NullPointerException on unboxing.
		int pocSouboru = (Integer)param;
		String text = String.format(Locale.US, Note.getTextForType(noteType), pocSouboru);
		NoteMeta.insertNote(datum.getTime(), datum.toGMTString(), "N/A", Note.deviceTypeToString(NoteMeta.NOTE_TYPE), text);
	}
	
	public void addNotification(Note.NoteType noteType, Object address, Object DeviceType)
	{
		Date datum = new Date();
		String text;
		// Refused devices are named by address, other types by device type name; DeviceType must
		// be an Integer in both cases, since it is also stored.
		if(noteType == Note.NoteType.ANTDeviceRefused){
			text = String.format(Locale.US, Note.getTextForType(noteType), (String)address);
		}
		else{
			text = String.format(Locale.US, Note.getTextForType(noteType), Note.deviceTypeToString((Integer)DeviceType));
		}
		NoteMeta.insertNote(datum.getTime(), datum.toGMTString(), (String)address, Note.deviceTypeToString((Integer)DeviceType), text);
	}
	
	public void addNotification(Note.NoteType noteType, Object address, Object content, Object DeviceType)
	{
		Date datum = new Date();
		String text = "";
		// Types other than the three below store an empty text; address must be a String for every
		// type.
		switch (noteType) {
		case ANTWeightRefused:
			text = String.format(Locale.US, Note.getTextForType(noteType), (Integer)content);
			break;
		case ANTTransferingData:
			// content must be a GregorianCalendar for this type; its date prints as dd.MM.yyyy in
			// UTC.
			GregorianCalendar cal = (GregorianCalendar)content;
			Date dateObj = cal.getTime();
			text = String.format(Locale.US, Note.getTextForType(noteType), format.format(dateObj));
			break;
		case ANTDataReceived:
			// The count, a fixed noun and Utils.getSuffix for that count fill the template.
			text = String.format(Locale.US, Note.getTextForType(noteType), (Integer)content, "záznam", Utils.getSuffix((Integer)content));
			break;

		default:
			break;
		}
		
		NoteMeta.insertNote(datum.getTime(), datum.toGMTString(), (String)address, Note.deviceTypeToString((Integer)DeviceType), text);
	}
	
	public void addPageSent(int actualPage, int pageNums, int stepsValue,int deviceType, String deviceAddress){
		Date datum = new Date();
		String text;
		
		// actualPage is zero-based, so page 0 of 5 shows as 1 of 5. A positive stepsValue selects
		// the pedometer template, which also carries the step count.
		if(stepsValue > 0) text = String.format(Locale.US, Note.getTextForType(Note.NoteType.PedoPageTransfering), actualPage+1, pageNums, stepsValue, "krok", Utils.getSuffix(stepsValue));
		else text = String.format(Locale.US, Note.getTextForType(Note.NoteType.PageTransfering), actualPage+1, pageNums);
		NoteMeta.insertNote(datum.getTime(), datum.toGMTString(), deviceAddress, Note.deviceTypeToString(deviceType), text);
		
	}
	
	/**
	 * Uses the application context, so it needs no activity.
	 */
	public void showSimpleToast(String text){
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(eVitoApp.getAppContext(), text, duration);
		toast.setMargin(0f, 100f);
		
		toast.show();
	}
	
	public void showWaitScreen(String text, Context c){
		// Indeterminate with an empty title; this overwrites the reference to any earlier dialog
		// without hiding it.
		dialog = ProgressDialog.show(c, "", text, true);
		
	}
	public void hideWaitScreen(){
		// Does nothing before the first showWaitScreen.
		if (dialog != null) dialog.hide();
	}
	
	public void showHelp(String title, String text, int dontShowVisiblePosition, Context c) {
		// The dialog shows only while help is enabled, so the checkbox always starts checked;
		// unchecking it and pressing Ok turns off later help.
		if(StaticSettings.getHelpState()){
				
				final CheckBox chBox = new CheckBox(c);
				chBox.setChecked(StaticSettings.getHelpState());			
					
				AlertDialog.Builder builder = new AlertDialog.Builder(c);
				builder.setTitle(title);
				builder.setView(chBox);
				builder.setMessage(text);
				
		
			// Add the buttons
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				  // User clicked OK button
					StaticSettings.setHelpState(chBox.isChecked());
				}
			});
			

 			
			AlertDialog alert = builder.create();
			alert.show();
    	}		
	}

}
