package com.nortevex.homelib.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.nortevex.homelib.app.CustomApplication;
import com.nortevex.homelib.manager.DataManager;
import com.nortevex.homelib.manager.SettingsManager;
import com.nortevex.homelib2_free.R;

/**
 * Entry screen. Shows a splash only while the launch is not yet counted; otherwise it opens the
 * main activity at once.
 */
public class SplashScreenActivity extends FragmentActivity {
	private final String LOG_TAG = SplashScreenActivity.class.getSimpleName();
	private DataManager dataManager;
	private SettingsManager settingsManager;
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getResources().getBoolean(R.bool.forcePortraitOrientation)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.splash_screen_activity);
		settingsManager = CustomApplication.getInstance().getSettingsManager();
		dataManager = CustomApplication.getInstance().getDataManager();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		Log.d(LOG_TAG, "size = " + width + " " + height);
		// MainActivityUnified sets this flag when it counts a launch. Once it is set, the splash
		// is skipped.
		if (settingsManager.getLaunchIncremented()){
			loadMain();
		} else {
			showSplash();
		}
	}

	private void loadMain(){
		Intent intent = new Intent(this, MainActivityUnified.class);
		startActivity(intent);
		// Finishing here keeps back navigation from returning to the splash.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash early (Back) drops its pending steps, so the main screen does not open.
		handler.removeCallbacksAndMessages(null);
	}

	private void showSplash(){
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// The Handler is created on the main thread, so both runnables run there, including
		// loadAuthors().
		// Authors start loading 300 ms in, while the splash is showing, and the main activity
		// opens at 1000 ms.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dataManager.loadAuthors();
			}
		}, 300);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Fullscreen is undone before leaving, so the window flags set for the splash are
				// reverted.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				loadMain();
			}
		}, 1000);
	}
}
