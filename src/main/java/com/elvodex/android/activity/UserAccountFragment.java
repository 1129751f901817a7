/*
 * Shows the signed-in user's name, picture and bonus balance, and offers a button that opens the
 * system security settings. The name and photo URL come from the MainActivity host. The balance is
 * read from the "default" shared preferences. The balance is refreshed on resume and on every
 * local broadcast the fragment registers for; the receiver lives from onCreate to onDestroy. The
 * picture is fetched off the main thread, from the image loader's cache first and then from the
 * loader itself.
 */
package com.elvodex.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvodex.android.R;
import com.elvodex.android.SwipeAppz;

public final class UserAccountFragment extends Fragment implements  View.OnClickListener {
	private static String tag = UserAccountFragment.class.getSimpleName();

	MainActivity mMainActivity;
	private TextView mUserName;
	private Button mStandartLockScreen;
	private ImageView mUserImage;
    private TextView mUserBonus;
    private UserStatusReceiver mDownloadStateReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host must be MainActivity; the receiver registration, user fields and image loader
		// all go through this reference.
		mMainActivity = (MainActivity) getActivity();

        // The bonus is refreshed whenever this local broadcast arrives. The receiver is
        // unregistered in onDestroy.
        IntentFilter mStatusIntentFilter = new IntentFilter("com.elvodex.android.FAKE_BROADCAST");
        mDownloadStateReceiver = new UserStatusReceiver();

        // Registers the receiver and its intent filter
        LocalBroadcastManager.getInstance(mMainActivity).registerReceiver(mDownloadStateReceiver, mStatusIntentFilter);
	}

    /**
     * Needs the three views from onCreateView to be assigned first, so it is called only after the
     * findViewById lookups. Each call starts a fresh image task.
     */
    void updateUserInfo() {
        mUserName.setText(mMainActivity.userFullName);
        updateBonus();
        new LoadImagTask(mUserImage, null).execute();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_user_account, null);
		mUserImage = (ImageView) layout.findViewById(R.id.user_pic);
		mUserName = (TextView) layout.findViewById(R.id.user_name);
         mUserBonus = (TextView) layout.findViewById(R.id.account);

		updateUserInfo();

        mStandartLockScreen = (Button) layout.findViewById(R.id.turn_off_button);
		mStandartLockScreen.setOnClickListener(this);

		return layout;
	}

    @Override
    public void onResume() {
        super.onResume();
        updateBonus();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(mMainActivity).unregisterReceiver(mDownloadStateReceiver);
        super.onDestroy();
    }

    /**
     * The balance is stored as a string and shows "0.0" when absent. With a balance of "12.5" the
     * text is the account label, "12.5", then the currency label, separated by spaces. Any
     * exception is swallowed, leaving the previous text.
     */
    private void updateBonus() {
        try {
            SharedPreferences prefs = SwipeAppz
                    .getAppContext()
                    .getSharedPreferences("default",
                            Context.MODE_PRIVATE);
            String balance = prefs.getString("PREFS_BALANCE", "0.0");
            mUserBonus.setText(getString(R.string.account) + " " + balance + " " + getString(R.string.currency));
        } catch (Exception e) {

        }
    }

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.turn_off_button){
			// FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task.
			Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

		}
	}

	class LoadImagTask extends AsyncTask<Void, Void, Bitmap> {

		private ImageView mPhotoImage;

		public LoadImagTask(ImageView photoImg, ProgressBar progress) {
			mPhotoImage = photoImg;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clearing the bitmap and tag first means a failed load leaves the view empty rather
			// than showing an earlier picture.
			mPhotoImage.setImageBitmap(null);
			mPhotoImage.setTag(null);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bm = null;
			final String photoUserUrl = mMainActivity.userPhotoUrl;
			if (photoUserUrl != null) {
				// Both the cache lookup and the loader are asked for a 100-pixel-wide bitmap. The
				// loader is called only when the cache has none.
				int width = 100;
				bm = mMainActivity.mImageLoader.getImageFromCache(photoUserUrl, false, width, 0);
				if (bm == null) {
					bm = mMainActivity.mImageLoader.getBitmap(photoUserUrl, width, 0, false);
				}
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				mPhotoImage.setImageBitmap(result);
			}
		}
	}

	private class UserStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateBonus();
		}
	}
}
