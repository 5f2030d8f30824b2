/*
 * Activity that shows a reminder with a visit button and a later button, and records in the
 * "preferences" store when it should next appear. Each creation saves a time 45 days ahead. Visit
 * replaces that with 0, opens the vendor site and closes. Later just closes, leaving the 45-day
 * time. The button listeners are attached again after a configuration change.
 */
package com.jaldeno.ut;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.util.Calendar;

public class Popup extends Activity {
    public static final String NEXT_SHOW_DATE = "NEXT_SHOW_DATE";
    public static final int DELAY_DAYS = 45;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        setContentView(R.layout.popup);
        setDelay(getNextTime());
        hookUI();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		hookUI();
	}

	private void hookUI() {
		final ImageButton btn_go = (ImageButton) findViewById(R.id.btn_visit);

		if (btn_go != null) {
			btn_go.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 0 is written before the browser opens, so it replaces the 45-day time saved
					// in onCreate.
					setDelay(0);
					goWeb();
					finish();
				}
			});
		}

		final ImageButton btn_no = (ImageButton) findViewById(R.id.btn_later);

		if (btn_no != null) {
			btn_no.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * Returns the current time plus DELAY_DAYS whole days in epoch milliseconds; Calendar carries
	 * the addition across month and year ends.
	 */
	public static long getNextTime() {
		Calendar c1 = Calendar.getInstance();
		c1.add(Calendar.DATE, DELAY_DAYS);
		return c1.getTime().getTime();
	}

	private void goWeb() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
		// When no app can handle the link, the exception is ignored and the popup still finishes.
		try {
			startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
		}
	}

	private void setDelay(long to_put) {
		// commit() writes the value synchronously before returning.
		getSharedPreferences("preferences", MODE_PRIVATE).edit().putLong(NEXT_SHOW_DATE, to_put).commit();
	}

}
