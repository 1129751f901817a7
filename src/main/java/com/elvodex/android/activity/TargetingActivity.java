/*
 * Collects the user's gender and birthday, then stores both in the default shared preferences and
 * moves on to MainActivity. The screen restores previously saved values into the spinner and date
 * picker. It keeps two flags for whether each value has been chosen. The listener callbacks enable
 * the OK button from these flags. A click on OK writes both values, commits, starts MainActivity
 * and finishes this activity.
 */
package com.elvodex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.elvodex.android.R;

public class TargetingActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, DatePicker.OnDateChangedListener {

	private static String tag = TargetingActivity.class.getSimpleName();
	Activity mContext;
	Spinner mGenderSpinner;
	DatePicker mBirthDayPicker;
	Button mOkButton;
	/**
	 * Together with isBirthdaySet, this decides when the OK button is enabled; both must be true.
	 */
	boolean isGenderSet = false;
	boolean isBirthdaySet = false;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mPrefsEditor;
	/**
	 * Holds the spinner item id. ArrayAdapter uses the position as the id, so 0 is the first
	 * entry, and saveData treats 1 as "male" and anything else as "female".
	 */
	private long mGender = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_targeting);
		mContext = this;

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mPrefsEditor = mPrefs.edit();
		
		mGenderSpinner = (Spinner) findViewById(R.id.gender_picker);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.gender_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mGenderSpinner.setAdapter(adapter);
		mGenderSpinner.setOnItemSelectedListener(this);

		String savedGender = mPrefs.getString("PREFS_USER_GENDER", null);
		if(savedGender != null){
			// "female" restores position 2, and every other saved string restores position 1,
			// which is the position saved as "male".
			int selectPos = 1;
			if(savedGender.equals("female")){
				selectPos = 2;
			}
			mGenderSpinner.setSelection(selectPos);
			isGenderSet = true;
		}
		
		mBirthDayPicker = (DatePicker) findViewById(R.id.birthday_picker);
		String savedDate = mPrefs.getString("PREFS_USER_BIRTHDAY", null);
		// Without a saved, parseable birthday the picker starts at 1 January 2000, since the
		// DatePicker month is zero-based.
		int x = 2000;
		int y = 0;
		int z = 1;
		if(savedDate != null){
			try {
				// stored as day.month.year with a 1-based month
				String[] arr = savedDate.split("\\.");
				z = Integer.parseInt(arr[0]);;
				y = Integer.parseInt(arr[1])-1;
				x = Integer.parseInt(arr[2]);
				isBirthdaySet = true;
				
			} catch (Exception e) {
			}
		}
	    // Passing this as the listener makes onDateChanged run when the user changes the date.
	    mBirthDayPicker.init(x, y, z, this);

		mOkButton = (Button) findViewById(R.id.ok_button);
		mOkButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ok_button:
			saveData();
			break;
		default:
			break;
		}
	}

	private void saveData() {

		//get chosen data from the picker (day, month and year)
		mPrefsEditor.putString("PREFS_USER_GENDER", mGender == 1 ? "male" : "female");
		
		// Written as day.month.year with the month shifted to 1-based. A picker at day 5, month
		// index 2, year 1990 gives "5.3.1990", which onCreate parses back to the same date.
		mPrefsEditor.putString("PREFS_USER_BIRTHDAY", new StringBuilder().append(mBirthDayPicker.getDayOfMonth()).append(".")
		.append(mBirthDayPicker.getMonth() + 1).append(".").append(mBirthDayPicker.getYear()).toString() );
		// commit writes synchronously, so the values are stored before MainActivity starts.
		mPrefsEditor.commit();

		Intent intent = new Intent(mContext, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, android.view.View view, int pos,
			long id) {
		// Selecting the first entry (id 0) counts as no gender chosen.
		mGender = id;
		if(mGender > 0){
			isGenderSet = true;
		}else{
			isGenderSet = false;
		}
		// The button state changes here only once a birthday is set; otherwise it stays as it was.
		if(isBirthdaySet){
			mOkButton.setEnabled(isGenderSet);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onDateChanged(DatePicker view, int arg1, int arg2, int arg3) {
		// Any date change marks the birthday as chosen. The button is only enabled here, never
		// disabled, and only when a gender is already set.
		isBirthdaySet = true;
		
		if(isGenderSet){
			mOkButton.setEnabled(true);
		}
	}

}
