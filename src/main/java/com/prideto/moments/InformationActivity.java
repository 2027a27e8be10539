/*
 * Shows an information screen that puts the app version on a button and offers three actions
 * through onButtonClick: show a bundled license text, open an email chooser, or open the store
 * page for this package. Failures in these paths are logged or ignored and never shown to the
 * user.
 */
package com.prideto.moments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.IOException;
import java.io.InputStream;

public class InformationActivity extends Activity
{
	private final String TAG = InformationActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_inform);
		
		// set action bar
		ActionBar acBar = getActionBar();
		acBar.setDisplayUseLogoEnabled(false);
		acBar.setDisplayShowHomeEnabled(false);
		
		// The version comes from the package's own info; if the lookup fails, the button keeps its
		// layout text.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			Button versionBtn = (Button) findViewById(R.id.inform_btn_version);
			versionBtn.setText("Version " + version);
		} catch (PackageManager.NameNotFoundException e) {}
	}
	
	/**
	 * Dispatches by view id; any other id does nothing.
	 */
	public void onButtonClick(View view) {
		int vid = view.getId();
		
		switch (vid)
		{
		case R.id.inform_btn_license:
			try {
				showLicense();
			} catch (IOException e) {
				Log.d(TAG, "license load failed");
			}
			break;
			
		case R.id.inform_btn_email:
			sendEmail();
			break;
			
		case R.id.inform_btn_rating:
			goStoreForRating();
			break;
		}
	}
	
	/**
	 * Reads license.txt from the assets into one byte array sized by available(), decodes it with
	 * the default charset and shows it in a cancelable dialog.
	 */
	private void showLicense() throws IOException {
		InputStream is = getAssets().open("license.txt");
		int size = is.available();
		byte[] buffer = new byte[size];
		is.read(buffer);
		is.close();
		String textLicense = new String(buffer);
		
		new AlertDialog.Builder(this)
		.setTitle("Legal Notices")
		.setMessage(textLicense)
		.setCancelable(true)
		.setPositiveButton("OK", null)
		.show();
	}
	
	private void sendEmail() {
		// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
		final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@moments.example", null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Moments Support");
		startActivity(Intent.createChooser(emailIntent, "Send Email..."));
	}
	
	private void goStoreForRating() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The market scheme needs a store app; without one, startActivity throws and the failure
		// is only logged.
		i.setData(Uri.parse("market://details?id=" + getPackageName()));
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, "no store app");
		}
	}
}
