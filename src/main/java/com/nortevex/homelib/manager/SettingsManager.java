/*
 * Keeps the reader's display settings and a launch counter, loading every stored value once in the
 * constructor and then serving reads from fields. Values come from the default SharedPreferences,
 * with fallbacks when a key was never written. Each persisted setter updates its field first and
 * then commits that one key synchronously, so the next SettingsManager built will see it. The
 * launch-incremented flag lives only in memory, and loadTypeFace turns a font name into a Typeface
 * from the app's assets.
 */
package com.nortevex.homelib.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.nortevex.homelib2_free.R;

public class SettingsManager {

	/**
	 * These are asset file names, not display names: loadTypeFace puts "fonts/" in front of them,
	 * and GEORGIA is the fallback when no font has been stored.
	 */
	public static final String GEORGIA = "Georgia.ttf";
	public static final String MYRIAD = "Myriad.otf";
	public static final String PALATINO_LINOTYPE = "Palatino Linotype.ttf";
	public static final String ARIAL = "Arial.ttf";
	public static final String TIMES_NEW_ROMAN = "Times New Roman.ttf";

	private Context mContext;
	private boolean mFullScreen;
	private boolean mNightMode;
	private int mBackground;
	private int mTextColor;
	private int mTextSize;
	private String mTextFont;
	private boolean mAutoRotate;

	private float brightness;
	private int mLaunchCount;
	/**
	 * Never written to preferences, so it starts false in every new instance and only remembers
	 * things within that object's lifetime.
	 */
	private boolean mLaunchIncremented;

	/**
	 * These strings are the stored preference names, so changing one, including the lower-case
	 * brightness key, makes earlier saved values unreachable and the defaults come back.
	 */
	private static final String FULL_SCREEN_KEY = "FULL_SCREEN_KEY";
	private static final String NIGHT_MODE_KEY = "NIGHT_MODE_KEY";
	private static final String BACKGROUND_KEY = "BACKGROUND_KEY";
	private static final String TEXT_COLOR_KEY = "TEXT_COLOR_KEY";
	private static final String TEXT_SIZE_KEY = "TEXT_SIZE_KEY";
	private static final String TEXT_FONT_KEY = "TEXT_FONT_KEY";
	private static final String AUTO_ROTATE_KEY = "AUTO_ROTATE_KEY";

	private static final String BRIGHTNESS_KEY = "brightness_key";

	private static final String LAUNCH_COUNT_KEY = "LAUNCH_COUNT_KEY";

	/**
	 * Fallbacks used when a key is absent: full screen and night mode off, colours 0, the text
	 * size from the default_text_size integer resource, Georgia, auto-rotate on, brightness 0.5
	 * and a launch count of 0.
	 */
	public SettingsManager(Context context) {
		assert context != null;
		mContext = context;

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		mFullScreen = sp.getBoolean(FULL_SCREEN_KEY, false);
		mNightMode = sp.getBoolean(NIGHT_MODE_KEY, false);
		mBackground = sp.getInt(BACKGROUND_KEY, 0);
		mTextColor = sp.getInt(TEXT_COLOR_KEY, 0);
		mTextSize = sp.getInt(TEXT_SIZE_KEY, context.getResources().getInteger(
				R.integer.default_text_size));

		mTextFont = sp.getString(TEXT_FONT_KEY, GEORGIA);
		mAutoRotate = sp.getBoolean(AUTO_ROTATE_KEY, true);

		brightness = sp.getFloat(BRIGHTNESS_KEY, .5f);
		
		mLaunchCount = sp.getInt(LAUNCH_COUNT_KEY, 0);
	}

	public boolean getFullScreen() {
		return mFullScreen;
	}

	/**
	 * Every persisted setter follows this order: field first, then a blocking commit of only its
	 * own key, with the boolean result of commit ignored.
	 */
	public void setFullScreen(boolean fullScreen) {
		mFullScreen = fullScreen;

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(mContext).edit();
		editor.putBoolean(FULL_SCREEN_KEY, mFullScreen);
		editor.commit();
	}

	public float getBrightness() {
		return brightness;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(mContext).edit();
		editor.putFloat(BRIGHTNESS_KEY, brightness);
		editor.commit();
	}

	public boolean getNightMode() {
		return mNightMode;
	}

	public void setNightMode(boolean nightMode) {
		mNightMode = nightMode;

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(mContext).edit();
		editor.putBoolean(NIGHT_MODE_KEY, mNightMode);
		editor.commit();
	}

	public int getBackground() {
		return mBackground;
	}

	public void setBackground(int background) {
		mBackground = background;

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(mContext).edit();
		editor.putInt(BACKGROUND_KEY, mBackground);
		editor.commit();
	}

	public int getTextColor() {
		return mTextColor;
	}

	public void setTextColor(int textColor) {
		mTextColor = textColor;

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(mContext).edit();
		editor.putInt(TEXT_COLOR_KEY, mTextColor);
		editor.commit();
	}

	public int getTextSize() {
		return mTextSize;
	}

	public void setTextSize(int textSize) {
		mTextSize = textSize;

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(mContext).edit();
		editor.putInt(TEXT_SIZE_KEY, mTextSize);
		editor.commit();
	}

	public String getTextFont() {
		return mTextFont;
	}

	public void setTextFont(String textFont) {
		mTextFont = textFont;

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(mContext).edit();
		editor.putString(TEXT_FONT_KEY, mTextFont);
		editor.commit();
	}

	public boolean getAutoRotate() {
		return mAutoRotate;
	}

	public void setAutoRotate(boolean autoRotate) {
		mAutoRotate = autoRotate;

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(mContext).edit();
		editor.putBoolean(AUTO_ROTATE_KEY, mAutoRotate);
		editor.commit();
	}

	public int getLaunchCount() {
		return mLaunchCount;
	}

	public void setLaunchCount(int launchCount) {
		mLaunchCount = launchCount;
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		editor.putInt(LAUNCH_COUNT_KEY, mLaunchCount);
		editor.commit();
	}
	
	public boolean getLaunchIncremented() {
		return mLaunchIncremented;
	}
	
	/**
	 * Unlike the other setters, this only changes the field and nothing is committed.
	 */
	public void setLaunchIncremented(boolean launchIncremented) {
		mLaunchIncremented = launchIncremented;
	}
	
	/**
	 * The name is appended to the assets folder "fonts/", so GEORGIA becomes "fonts/Georgia.ttf";
	 * a name with no matching asset makes createFromAsset fail.
	 */
	public Typeface loadTypeFace(String fontName) {
		return Typeface.createFromAsset(mContext.getAssets(), "fonts/" + fontName);
	}
	
}
