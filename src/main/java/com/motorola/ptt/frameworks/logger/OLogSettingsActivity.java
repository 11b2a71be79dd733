/*
 * Shows a spinner of log levels and applies the stored level on start, or OLog's default when
 * nothing is stored. Each new choice is applied and saved under preference_olog_dbg_level. The
 * spinner position itself serves as the level number, so the order of entries in the olog_level
 * array must match OLog's level numbering.
 */
package com.motorola.ptt.frameworks.logger;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockActivity;
import com.motorola.ptt.R;

public class OLogSettingsActivity extends SherlockActivity implements
		AdapterView.OnItemSelectedListener {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.olog_settings);

		Spinner s = (Spinner) findViewById(R.id.olog_level);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.olog_level,
						android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		s.setAdapter(adapter);
		s.setOnItemSelectedListener(this);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		int dftLevel = OLog.getDefaultLogLevel(this);
		int selectedLevel = dftLevel;

		if (prefs != null) {
			selectedLevel = prefs.getInt(
					"preference_olog_dbg_level", dftLevel);
		}

		s.setSelection(selectedLevel);

		// The level is applied here as well, so it takes effect even before any selection callback
		// arrives.
		OLog.setLogLevel(selectedLevel);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// pos is passed straight through as the level; for example, the third entry sets level 2.
		OLog.setLogLevel(pos);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("preference_olog_dbg_level", pos);
			// commit writes the preference synchronously on the UI thread before returning.
			editor.commit();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing.
	}
}
