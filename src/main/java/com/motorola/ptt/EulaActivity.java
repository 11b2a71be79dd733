/*
 * Shows the licence agreement screen and records its acceptance. The continue button is enabled
 * only while the agreement checkbox is checked. Pressing it stores the app's version name under
 * VERSION_LEGAL_INFO_ACCEPTED, binds the service through MainApp and starts MainActivity asking it
 * to log in, while cancel returns to WelcomeActivity. On each resume the description is rebuilt
 * from three string resources; the middle one is a link that opens the full licence in a dialog.
 */
package com.motorola.ptt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

public class EulaActivity extends SherlockActivity{

    public static final String VERSION_LEGAL_INFO_ACCEPTED = "VERSION_LEGAL_INFO_ACCEPTED";
    /**
     * Stored as the accepted version when the package's version name cannot be read.
     */
    public static final String ILLIGAL = "VERSION_LEGAL_INFO_ILLIGAL";
    private SharedPreferences mPreferences;
    private static final int DIALOG_LEGAL = 1;
    private final String AGREEMENT_CHECKED_BUNDLE_KEY = "agreement_checked_key";
    private CheckBox mAgreeCheckbox;
    private Button mContinueButton;
    /**
     * Stays ILLIGAL if getPackageInfo throws NameNotFoundException.
     */
    private String mCurrentVersion = ILLIGAL;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            mCurrentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }

        mAgreeCheckbox = (CheckBox) findViewById(R.id.check_box);
        mAgreeCheckbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button's state follows the checkbox on each click; its initial state comes
                // from the layout.
                mContinueButton.setEnabled(mAgreeCheckbox.isChecked());
            }
        });
        
       
        mContinueButton = (Button) findViewById(R.id.right_button);
        mContinueButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                SharedPreferences.Editor edit = mPreferences.edit();
                // commit writes synchronously, so the accepted version is stored before
                // MainActivity starts.
                edit.putString(VERSION_LEGAL_INFO_ACCEPTED,mCurrentVersion);
                edit.commit();
                    ((MainApp) getApplication()).bindNdmService();
                    
                    // Start the main activity and ask it to log in
                    Intent intent = new Intent(EulaActivity.this, MainActivity.class);
                    intent.putExtra("EXTRA_NEED_LOGIN", true);
                    startActivity(intent);                    
                    finish();
                }
        });

        // Left Button (Cancel)
        Button cancelButton = (Button) findViewById(R.id.left_button);
        cancelButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(EulaActivity.this, WelcomeActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The checkbox state is saved so it survives recreation of the activity, such as on
        // rotation.
        outState.putBoolean(AGREEMENT_CHECKED_BUNDLE_KEY, mAgreeCheckbox.isChecked());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            mAgreeCheckbox.setChecked(savedInstanceState.getBoolean(AGREEMENT_CHECKED_BUNDLE_KEY));
            // Restoring the checkbox fires no click, so the button state is set from it here.
            mContinueButton.setEnabled(mAgreeCheckbox.isChecked());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // The description is built as prefix, then clickable middle, then suffix; only the middle
        // part opens the legal dialog.
        Spannable prefix = Spannable.Factory.getInstance().newSpannable(
                          getResources().getText(R.string.eula_description_span_1)); 
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(prefix);
        
        Spannable linker = Spannable.Factory.getInstance().newSpannable(
                          getResources().getText(R.string.eula_description_span_2)); 
        // The span covers the whole middle string, from 0 to its length.
        linker.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                EulaActivity.this.showDialog(DIALOG_LEGAL);
            } // end onClick()
        }, 0, linker.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
        text.append(linker);
        
        Spannable sufix = Spannable.Factory.getInstance().newSpannable(
                          getResources().getText(R.string.eula_description_span_3));
        text.append(sufix);
        
        TextView textView = (TextView) findViewById(R.id.eula_description);
        textView.setText(text);
        // LinkMovementMethod is what lets the TextView deliver taps to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_LEGAL:
                // onCreateDialog runs only the first time DIALOG_LEGAL is shown; later shows reuse
                // this dialog along with its loaded page.
                dialog = new EulaDialog(this).create();
                break;
            default:
                break;
        }        
        return dialog;
    }    
}
