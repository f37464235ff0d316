/*
 * Runs a three-step sign-up flow on a flipper: child 0 takes an email and sends it to the server,
 * child 1 takes the email and an activation code, and child 2 collects name, surname, password,
 * weight, height, sex and birth date. The next handler picks the step from the displayed child,
 * checks the input locally, shows the wait dialog and starts a server task that reports back
 * through onTaskEnd. Each result handler dismisses the dialog and then either moves the flipper or
 * shows a toast. A URI carrying code and mail query parameters, from the launching or a new
 * intent, fills step 1 and starts activation at once. The fields email, code and pass carry data
 * between steps and into the final login intent.
 */
package cz.ixvovo.eVito.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.common.OnTaskEndListener;
import cz.ixvovo.eVito.serverData.ActivateCode;
import cz.ixvovo.eVito.serverData.Register;
import cz.ixvovo.eVito.serverData.SendUserDetail;
import cz.ixvovo.eVito.view.DateRegistration;
import cz.ixvovo.eVito.view.FixFlipper;
import cz.ixvovo.eVito.view.ToggleSwitcher;
import cz.ixvovo.eVito.view.WaitFragment;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers this activity as the listener for the server tasks it starts, and as the date callback
 * for the birth-date picker.
 */
public class ActivityRegister extends FragmentActivity implements OnTaskEndListener, DatePickerDialog.OnDateSetListener {
    private ToggleSwitcher mSex;
    private WaitFragment mDialog;
    /**
     * Set by register, validate or parseCheckURI, and by next for pass; read again when sending
     * the details and when launching login.
     */
    private String email,code,pass;

    private FixFlipper mSwitcher;
    /**
     * Set when activation starts from a URI, which can happen in onCreate before the activity is
     * resumed; onResume shows the wait dialog then and clears the flag, and onPause clears it too.
     */
    private boolean showDialog;
    /**
     * Formats the accepted birth date as day.month.year for the date field's text; the value sent
     * to the server is the tag, not this text.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.register);
        mSex = (ToggleSwitcher)findViewById(R.id.registerTwoSex);
        mDialog = WaitFragment.newInstance();
        mSwitcher = (FixFlipper)findViewById(R.id.rootSwitcher);

        // Only an intent with data starts activation; clearing the stored intent makes later
        // getIntent calls here return null rather than the same URI.
        if(getIntent() != null && getIntent().getData() != null) {
            parseCheckURI(getIntent().getData());
            setIntent(null);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // parseCheckURI ignores a null URI, so a new intent without data leaves the current step
        // untouched.
        parseCheckURI(intent.getData());
    }

    /**
     * Jumps straight to step 1 and starts ActivateCode with the parameters as given, without the
     * six-character length check that validate applies; a missing parameter comes back as null
     * from getQueryParameter.
     */
    private void parseCheckURI(Uri uri) {
        if(uri != null) {
            mSwitcher.setDisplayedChild(1);
            code = uri.getQueryParameter("code");
            email = uri.getQueryParameter("mail");

            ((TextView)findViewById(R.id.registerTwoInfoText)).setText(String.format(getString(R.string.registerTwoInfoText),email));
            ((EditText)findViewById(R.id.loginEmail)).setText(email);
            ((EditText)findViewById(R.id.loginCode)).setText(code);
            // The dialog is not shown here because this can run before onResume; the flag defers
            // it to onResume.
            showDialog = true;
            new ActivateCode(ActivityRegister.this).execute(new String[] {email,code});
        }
    }

    /**
     * The switch state decides the sex value sent in next: checked gives "1", unchecked gives "2".
     */
    public void checked(View v) {
        mSex.setChecked(!mSex.getChecked());
    }

    public void date(View v) {
    	// An untagged view opens the picker at 0; the tag stays unset until a date is picked, so
    	// checkDate still asks for one after a cancelled picker.
    	DateRegistration dr = DateRegistration.newInstance(v.getTag() == null ? 0 : (Long) v.getTag());
        dr.show(getSupportFragmentManager(),"date");
    }

    /**
     * Steps back one flipper child; from step 0 it returns to the login activity and finishes, and
     * any other child index does nothing.
     */
    public void back(View v) {
        switch(mSwitcher.getDisplayedChild()) {
            case 0:
                startActivity(new Intent(this,ActivityLogin.class));
                finish();
                break;
            case 1:
                mSwitcher.setDisplayedChild(0);
                break;
            case 2:
                mSwitcher.setDisplayedChild(1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the wait dialog deferred by parseCheckURI once the fragment manager can take it.
        if(showDialog) {
            showDialog = false;
            mDialog.show(getSupportFragmentManager(), "WAIT");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the flag means a deferred dialog is not shown after the pause; the isAdded
        // guard skips dismissing a dialog that was never shown.
        showDialog = false;
        if(mDialog.isAdded())
            mDialog.dismissAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Passes a null view, which back never reads.
        back(null);
    }

    /**
     * Dispatches on the displayed child: 1 validates the code, 0 registers the email, and any
     * other child runs the step-2 checks in order, stopping at the first check that fails.
     */
    public void next(View v) {
        if(mSwitcher.getDisplayedChild() == 1)
            validate(v);
        else if(mSwitcher.getDisplayedChild() == 0)
            register(v);
        else {
            if(checkMandatoryFields()) {
                if(checkHeight()) {
                    if(checkDate()) {
                        pass = ((EditText)findViewById(R.id.registrationTwoPasswordEtx)).getText().toString();
                        // At least six characters, e.g. "abc12" (5) is rejected; emptiness was
                        // already reported by checkMandatoryFields.
                        if(pass.length() < 6) {
                            Toast.makeText(ActivityRegister.this,R.string.passTooShort,Toast.LENGTH_SHORT).show();
                        }
                        else if(checkPassword()) {
                            // Order is what SendUserDetail receives: name, surname, email,
                            // password, weight, height, code, sex, and the birth date as the tag's
                            // epoch milliseconds in decimal. Surname may be empty and weight has
                            // no range check.
                            String[] data = new String[]{((EditText)findViewById(R.id.registrationTwoNameEtx)).getText().toString(),
                                    ((EditText)findViewById(R.id.registrationTwoSurnameEtx)).getText().toString(),
                                    email,
                                    pass,
                                    ((EditText)findViewById(R.id.registrationTwoWeightEtx)).getText().toString(),
                                    ((EditText)findViewById(R.id.registrationTwoHeightEtx)).getText().toString(),
                                    code,
                                    mSex.getChecked() ? "1" : "2",
                                    "" + findViewById(R.id.registrationTwoDateCheckEtx).getTag()};
                            mDialog.show(getSupportFragmentManager(),"WAIT");
                            new SendUserDetail(ActivityRegister.this).execute(data);
                        }
                    }
                }
            }
        }
    }

    /**
     * The tag is set only by onDateSet after a date passes its check, so a null tag means no valid
     * date was picked.
     */
    private boolean checkDate() {
        boolean ok = false;
        if(findViewById(R.id.registrationTwoDateCheckEtx).getTag()==null) {
            Toast.makeText(this,R.string.pleaseSetDate,Toast.LENGTH_SHORT).show();
        }
        else
            ok = true;
        return ok;
    }

    private boolean checkHeight() {
        boolean ok = false;
        EditText height = (EditText)findViewById(R.id.registrationTwoHeightEtx);
        double value = 0;
        try {
            // Parsed as a double, so "175.5" is accepted while "175,5" falls back to 0.
            value = Double.parseDouble(height.getText().toString());
        } catch (NumberFormatException e) { }
        // Height must be from 60 to 250 inclusive; text that is no number, e.g. "." or "175,5", reads 0.
        if(value < 60 || value > 250) {
            Toast.makeText(ActivityRegister.this,R.string.heightInvalid,Toast.LENGTH_SHORT).show();
        }
        else
            ok = true;
        return ok;
    }

    private boolean checkPassword() {
        boolean ok = false;
        EditText pass = (EditText)findViewById(R.id.registrationTwoPasswordEtx);
        EditText passCheck = (EditText)findViewById(R.id.registrationTwoPasswordCheckEtx);
        // Exact string comparison of password and confirmation; an empty pair would match, which
        // is why mandatory fields are checked first.
        if(!pass.getText().toString().equals(passCheck.getText().toString())) {
            Toast.makeText(ActivityRegister.this,R.string.passNotCheck,Toast.LENGTH_SHORT).show();
        }
        else
            ok = true;
        return ok;
    }

    /**
     * Unlike the other checks this keeps going and shows a toast for every empty field among name,
     * password, confirmation, weight and height; surname is not checked.
     */
    private boolean checkMandatoryFields() {
        boolean check = true;
        EditText tmp = (EditText)findViewById(R.id.registrationTwoNameEtx);
        if(tmp.getText().length() == 0) {
            check = false;
            Toast.makeText(ActivityRegister.this,R.string.fieldNameNotEmpty,Toast.LENGTH_SHORT).show();
        }

        tmp = (EditText)findViewById(R.id.registrationTwoPasswordEtx);
        if(tmp.getText().length() == 0) {
            check = false;
            Toast.makeText(ActivityRegister.this,R.string.fieldPasswordNotEmpty,Toast.LENGTH_SHORT).show();
        }

        tmp = (EditText)findViewById(R.id.registrationTwoPasswordCheckEtx);
        if(tmp.getText().length() == 0) {
            check = false;
            Toast.makeText(ActivityRegister.this,R.string.fieldPasswordCheckNotEmpty,Toast.LENGTH_SHORT).show();
        }

        tmp = (EditText)findViewById(R.id.registrationTwoWeightEtx);
        if(tmp.getText().length() == 0) {
            check = false;
            Toast.makeText(ActivityRegister.this,R.string.fieldWeightNotEmpty,Toast.LENGTH_SHORT).show();
        }

        tmp = (EditText)findViewById(R.id.registrationTwoHeightEtx);
        if(tmp.getText().length() == 0) {
            check = false;
            Toast.makeText(ActivityRegister.this,R.string.fieldHeightNotEmpty,Toast.LENGTH_SHORT).show();
        }

        return check;
    }

    public void validate(View v) {
        CharSequence text = ((EditText)findViewById(R.id.loginCode)).getText();
        // A null or empty code gets its own message; codes shorter than six characters are
        // rejected before any request.
        if(text != null && !text.toString().equals("")) {
            if(text.length() < 6) {
                Toast.makeText(ActivityRegister.this,R.string.activationCodeNotValid,Toast.LENGTH_SHORT).show();
            }
            else {
                // The email is re-read from the field because the user may have edited it after a
                // URI filled it in.
                email = ((EditText)findViewById(R.id.loginEmail)).getText().toString();
                code = ((EditText)findViewById(R.id.loginCode)).getText().toString();
                mDialog.show(getSupportFragmentManager(),"WAIT");
                new ActivateCode(ActivityRegister.this).execute(new String[]{email,code});
            }
        } else {
            Toast.makeText(ActivityRegister.this,R.string.activationCodeEmpty,Toast.LENGTH_SHORT).show();
        }
    }

    public void register(View v) {
        CharSequence text = ((EditText)findViewById(R.id.loginEmail)).getText();
        if(checkEmail(text)) {
            // Stored before the request so handleRegister can put it into the step-1 info text.
            email = text.toString();
            mDialog.show(getSupportFragmentManager(),"WAIT");
            new Register(ActivityRegister.this).execute(new String[]{text.toString()});
        }
    }

    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    private boolean checkEmail(CharSequence text) {
        boolean ok = false;
        if(text != null && !text.toString().equals("")) {
            Pattern pattern = Pattern.compile(EMAIL_PATTERN);
            Matcher matcher = pattern.matcher(text);
            if (!matcher.matches()) {
                Toast.makeText(ActivityRegister.this,R.string.registerEmptyNotValid,Toast.LENGTH_SHORT).show();
            }
            else
                ok = true;
        } else {
            Toast.makeText(ActivityRegister.this,R.string.registerEmptyEmail,Toast.LENGTH_SHORT).show();
        }
        return ok;
    }

    @Override
    public void onTaskEnd(Task task, int result) {
        // Task values other than these three are ignored.
        switch(task) {
            case ActivateCode:
                handleActivateCodeTask(result);
                break;
            case SendUserDetails:
                handleSendUserDetails(result);
                break;
            case Register:
                handleRegister(result);
                break;
        }
    }

    private void handleRegister(int result) {
        mDialog.dismiss();
        String text = null;
        // Both 0 and 1 move on to step 1, differing only in the message; the negative codes leave
        // the user on step 0 with a toast.
        switch(result) {
            case -999:
                text = getString(R.string.generalNetworkFault);
                break;
            case -2:
                text = getString(R.string.registerEmptyNotValid);
                break;
            case -997:
                text = getString(R.string.registerEmailFault);
                break;
            case -1:
                text = getString(R.string.registerEmailNotFree);
                break;
            case 0:
                text = getString(R.string.registerEmailOk);
                ((TextView)findViewById(R.id.registerTwoInfoText)).setText(String.format(getString(R.string.registerTwoInfoText),email));
                mSwitcher.setDisplayedChild(1);
                break;
            case 1:
                text = getString(R.string.registerEmailWasSent);
                ((TextView)findViewById(R.id.registerTwoInfoText)).setText(String.format(getString(R.string.registerTwoInfoText),email));
                mSwitcher.setDisplayedChild(1);
                break;
        }
        Toast.makeText(ActivityRegister.this, text, Toast.LENGTH_LONG).show();
    }

    private void handleActivateCodeTask(int result) {
        // Clearing the flag covers a URI activation whose result arrives before onResume, so the
        // wait dialog is not shown after the answer.
        showDialog = false;
        mDialog.dismissAllowingStateLoss();
        String text = null;
        switch(result) {
            case 1:
            case 0:
                // Both success codes advance with showNext, from step 1 to step 2; the return
                // skips the toast below.
                mSwitcher.showNext();
                return;
            case -5:
                // Messages for activation and detail results are loaded through the application
                // context from eVitoApp rather than this activity.
                text = eVitoApp.getAppContext().getString(R.string.activationCodeExpired);
                break;
            case -4:
                text = eVitoApp.getAppContext().getString(R.string.activationCodeWrongMail);
                break;
            case -3:
                text = eVitoApp.getAppContext().getString(R.string.activationCodeWrongVersion);
                break;
            case -2:
                text = eVitoApp.getAppContext().getString(R.string.activationCodeUsed);
                break;
            case -1:
                text = eVitoApp.getAppContext().getString(R.string.activationCodeUnknown);
                break;
            case -999:
                text = eVitoApp.getAppContext().getString(R.string.activationCodeFault);
                break;
            case -997:
                text = eVitoApp.getAppContext().getString(R.string.registerEmailFault);
                break;
        }
        Toast.makeText(eVitoApp.getAppContext(), text, Toast.LENGTH_LONG).show();
    }

    private void handleSendUserDetails(int result) {
        mDialog.dismiss();
        String text = null;
        switch(result) {
            case 0:
                // On success the login activity receives the email and password as extras, and
                // finishing removes registration from the back stack.
                Intent i = new Intent(this,ActivityLogin.class);
                i.putExtra("email",email);
                i.putExtra("pass",pass);
                startActivity(i);
                finish();
                return;
            case -1:
                text = eVitoApp.getAppContext().getString(R.string.detailsError);
                break;
            case -2:
                text = eVitoApp.getAppContext().getString(R.string.detailsFailed);
                break;
            case -999:
                text = eVitoApp.getAppContext().getString(R.string.generalNetworkFault);
                break;
            case -997:
                text = eVitoApp.getAppContext().getString(R.string.detailsFailed);
                break;
        }
        Toast.makeText(eVitoApp.getAppContext(), text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
        // The picker month and Calendar.MONTH are both zero-based, so they compare directly.
        GregorianCalendar gc = new GregorianCalendar();
        // today and any later date are rejected
        boolean hasError = false;
        // Compares year, then month, then day, so today counts as an error: with today 10 May,
        // picking 10 May fails on the last branch while 9 May passes.
        if(gc.get(GregorianCalendar.YEAR) < year)
            hasError = true;
        else if(gc.get(GregorianCalendar.YEAR) == year && gc.get(GregorianCalendar.MONTH) < monthOfYear)
            hasError = true;
        else if(gc.get(GregorianCalendar.YEAR) == year && gc.get(GregorianCalendar.MONTH) == monthOfYear && gc.get(GregorianCalendar.DAY_OF_MONTH) <= dayOfMonth)
            hasError = true;

        if(hasError) {
            Toast.makeText(ActivityRegister.this, R.string.dateFutureError, Toast.LENGTH_SHORT).show();
        } else {
            // Resetting to the epoch and then setting only the date keeps the time of day the
            // epoch has in the default zone, e.g. 01:00 in a UTC+1 zone.
            gc.setTimeInMillis(0);
            gc.set(GregorianCalendar.YEAR, year);
            gc.set(GregorianCalendar.MONTH, monthOfYear);
            gc.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
            TextView tv = ((TextView)findViewById(R.id.registrationTwoDateCheckEtx));
            // The tag holds a boxed Long, which date casts back when reopening the picker and next
            // sends as a decimal string.
            tv.setTag(gc.getTimeInMillis());
            tv.setText(sdf.format(gc.getTime()));
        }
    }
}
