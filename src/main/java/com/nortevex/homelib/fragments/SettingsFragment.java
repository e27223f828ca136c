/*
 * Shows a dialog for editing the background, text color, text size, font, auto-rotate and
 * brightness settings, and saves them when OK is pressed. Every control writes only to a
 * SettingsState working copy, which is seeded once from the SettingsManager. The manager is left
 * alone until okButtonClick compares each field with its stored value and writes the ones that
 * differ. Background, color and font choices are shown by disabling the selected button:
 * setCheckedX maps a stored value to a button, and setCheckedXButton maps a button back to a
 * value. The host activity learns the outcome through SettingsFragmentListener.
 */
package com.nortevex.homelib.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortevex.homelib.app.CustomApplication;
import com.nortevex.homelib.manager.SettingsManager;
import com.nortevex.homelib.util.UnifiedDialogFragment;
import com.nortevex.homelib2_free.R;

public class SettingsFragment extends UnifiedDialogFragment {

	public static final String SETTINGS_CHANGED_KEY = "SETTINGS_CHANGED_KEY";
	/**
	 * Font size range for the plus and minus buttons. Each button is disabled while the size is at
	 * its limit, from when the dialog opens and after a click that reaches it.
	 */
	private static final int MIN_FONT_SIZE = 8;
	private static final int MAX_FONT_SIZE = 30;
	
	/**
	 * Working copy of the settings being edited. The instance is retained, so this survives view
	 * recreation and is created only while it is still null.
	 */
	private SettingsState mSettingsState;
	private SettingsManager mSettingsManager;
	/**
	 * The selected button in each group, or null when nothing matches. The selected button is
	 * disabled, and the previous one is re-enabled when the choice moves.
	 */
	private Button mCheckedBackgroundButton;
	private Button mCheckedColorButton;
    private Button mCheckedFontButton;
    /**
     * Set in onAttach. It receives the result when OK is pressed.
     */
    private SettingsFragmentListener fragmentListener; 
	private Button mBackground0Button;
	private Button mBackground1Button;
	private Button mBackground2Button;
	private Button mBackground3Button;
	
	private Button mColor0Button;
	private Button mColor1Button;
	private Button mColor2Button;
	private Button mColor3Button;
	
	private Button mPlusButton;
	private Button mTimesNewRomanButton;
	private Button mArialButton;
	private Button mGeorgiaButton;
	private Button mMyriadButton;
	private Button mPalatinoLinotypeButton;
	
	private Button mMinusButton;
	private TextView mSampleTextView;
	private Button mAutoRotateButton;
	private SeekBar brightnessSeekBar;
	
    /**
     * The host activity must implement this. The flag is true when any setting differed from the
     * stored value.
     */
    public interface SettingsFragmentListener {
        void onSettingsSaved(boolean settingsChanged);
    }
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement
        // SettingsFragmentListener, so attaching to any other host fails at once.
        fragmentListener = (SettingsFragmentListener)activity;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Retaining the instance keeps mSettingsState across configuration changes, so a rotation
		// keeps unsaved edits instead of reseeding them from the manager.
		setRetainInstance(true);
		
		mSettingsManager = ((CustomApplication)getActivity().getApplication()).getSettingsManager();
		
		// Seeding happens only on first creation. On later calls the views are looked up again but
		// filled from the existing edits.
		if (mSettingsState == null) {
			mSettingsState = new SettingsState();
			mSettingsState.background = mSettingsManager.getBackground();
			mSettingsState.textColor = mSettingsManager.getTextColor();
			mSettingsState.textSize = mSettingsManager.getTextSize();
			mSettingsState.textFont = mSettingsManager.getTextFont();
			mSettingsState.autoRotate = mSettingsManager.getAutoRotate();
			mSettingsState.brightness = mSettingsManager.getBrightness();
		}

		mBackground0Button = (Button)findViewById(R.id.aseBackgroundColor0Button);
		mBackground1Button = (Button)findViewById(R.id.aseBackgroundColor1Button);
		mBackground2Button = (Button)findViewById(R.id.aseBackgroundColor2Button);
		mBackground3Button = (Button)findViewById(R.id.aseBackgroundColor3Button);
		
		View.OnClickListener backgroundClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackgroundButtonClick(v);
			}
		};
		
		mBackground0Button.setOnClickListener(backgroundClickListener);
		mBackground1Button.setOnClickListener(backgroundClickListener);
		mBackground2Button.setOnClickListener(backgroundClickListener);
		mBackground3Button.setOnClickListener(backgroundClickListener);

		mColor0Button = (Button)findViewById(R.id.aseTextColor0Button);
		mColor1Button = (Button)findViewById(R.id.aseTextColor1Button);
		mColor2Button = (Button)findViewById(R.id.aseTextColor2Button);
		mColor3Button = (Button)findViewById(R.id.aseTextColor3Button);
		
		View.OnClickListener colorButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onColorButtonClick(v);
			}
		};
		
		mColor0Button.setOnClickListener(colorButtonClickListener);
		mColor1Button.setOnClickListener(colorButtonClickListener);
		mColor2Button.setOnClickListener(colorButtonClickListener);
		mColor3Button.setOnClickListener(colorButtonClickListener);
		
		mPlusButton = (Button)findViewById(R.id.asePlusButton);
		mSampleTextView = (TextView)findViewById(R.id.aseSampleTextView);
		// The sample text always shows the edited size, not the stored one.
		mSampleTextView.setTextSize(mSettingsState.textSize);
		mMinusButton = (Button)findViewById(R.id.aseMinusButton);
		// A stored size outside the range still opens usably: a stored 32 gives plus disabled and
		// minus enabled, so only shrinking is offered.
		mPlusButton.setEnabled(mSettingsState.textSize < MAX_FONT_SIZE);
		mMinusButton.setEnabled(mSettingsState.textSize > MIN_FONT_SIZE);
		mMinusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMinusButtonClick(v);
			}
		});

		mPlusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlusButtonClick(v);				
			}
		});

		mTimesNewRomanButton = (Button)findViewById(R.id.aseTimesNewRomanButton);
		mTimesNewRomanButton.setTypeface(mSettingsManager.loadTypeFace(SettingsManager.TIMES_NEW_ROMAN));
		mArialButton = (Button)findViewById(R.id.aseArialButton);
		mArialButton.setTypeface(mSettingsManager.loadTypeFace(SettingsManager.ARIAL));
		mGeorgiaButton = (Button)findViewById(R.id.aseGeorgiaButton);
		mGeorgiaButton.setTypeface(mSettingsManager.loadTypeFace(SettingsManager.GEORGIA));
		mMyriadButton = (Button)findViewById(R.id.aseMyriadButton);
		// The Myriad and Palatino Linotype buttons may be absent from the layout, so they are
		// null-checked before a typeface is set.
		if (mMyriadButton != null) {
			mMyriadButton.setTypeface(mSettingsManager.loadTypeFace(SettingsManager.MYRIAD));
		}
		mPalatinoLinotypeButton = (Button)findViewById(R.id.asePalatinoLinotypeButton);
		if (mPalatinoLinotypeButton != null) {
			mPalatinoLinotypeButton.setTypeface(mSettingsManager.loadTypeFace(SettingsManager.PALATINO_LINOTYPE));
		}
		View.OnClickListener fontButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFontButtonClick(v);				
			}
		};
		mTimesNewRomanButton.setOnClickListener(fontButtonClickListener);
		mArialButton.setOnClickListener(fontButtonClickListener);
		mGeorgiaButton.setOnClickListener(fontButtonClickListener);
		
		if (mMyriadButton != null) {
			mMyriadButton.setOnClickListener(fontButtonClickListener);
			mPalatinoLinotypeButton.setOnClickListener(fontButtonClickListener);
		}
		
		
		mAutoRotateButton = (Button)findViewById(R.id.aseAutoRotateButton);
		// The check-box look is a background drawable swapped between checked and unchecked.
		// onAutoRotateButtonClick repeats this swap after each toggle.
		mAutoRotateButton.setBackgroundDrawable(getResources().getDrawable(mSettingsState.autoRotate ? R.drawable.button_check_checked : R.drawable.button_check));
		mAutoRotateButton.setOnClickListener(new View.OnClickListener() {				
			@Override				
			public void onClick(View v) {
				onAutoRotateButtonClick(v);				
			}			
		});
		
		// These calls must come after all buttons are found, since each one maps a stored value to
		// a button field. On first opening the checked fields are null, so a value with no
		// matching button, such as background 5, leaves nothing selected and the state unchanged.
		setCheckedBackground(mSettingsState.background);
		setCheckedColor(mSettingsState.textColor);
		setCheckedTextFont(mSettingsState.textFont);
		
		// OK is the only place in this class that writes settings back to the SettingsManager.
		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okButtonClick(v);
			}
		});	
		
		brightnessSeekBar = (SeekBar)findViewById(R.id.brightnessSeekBar);
		// The seek bar is optional in the layout. Without it, brightness keeps its seeded value.
		if (brightnessSeekBar != null) {
			// Progress 0..9 maps to brightness 0.1..1.0
			brightnessSeekBar.setMax(9);
			// Inverse of the mapping used on release. Edited brightness 0.5 gives 0.5*10 - 1 =
			// progress 4; a retained instance shows the edit, not the stored value.
			brightnessSeekBar.setProgress((int)(mSettingsState.brightness*10.0f) - 1);
			brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				// Last progress reported, starting from the one shown. It is copied into the state
				// only when a touch ends, so brightness changes on release, not while dragging.
				private int progress = brightnessSeekBar.getProgress();
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					mSettingsState.brightness = (progress+1) / 10.0f;
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {				
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					this.progress = progress;
				}
			});
		}
	}
	
	/**
	 * Only the four background buttons carry this listener, so the cast to Button holds.
	 */
	private void onBackgroundButtonClick(View view) {
		setCheckedBackgroundButton((Button)view);
	}
	
	private void onColorButtonClick(View view) {
		setCheckedColorButton((Button)view);
	}
	
	public void onPlusButtonClick(View view) {
		// There is no bound check here, because the plus button is disabled at MAX_FONT_SIZE. From
		// 29, a click gives 30, which disables plus and enables minus.
		mSettingsState.textSize++;
		mPlusButton.setEnabled(mSettingsState.textSize < MAX_FONT_SIZE);
		mSampleTextView.setTextSize(mSettingsState.textSize);
		mMinusButton.setEnabled(mSettingsState.textSize > MIN_FONT_SIZE);
	}
	
	public void onMinusButtonClick(View view) {
		// Mirrors onPlusButtonClick. From 9, a click gives 8, which disables minus and keeps plus
		// enabled.
		mSettingsState.textSize--;
		mPlusButton.setEnabled(mSettingsState.textSize < MAX_FONT_SIZE);
		mSampleTextView.setTextSize(mSettingsState.textSize);
		mMinusButton.setEnabled(mSettingsState.textSize > MIN_FONT_SIZE);
	}
	
	public void onFontButtonClick(View view) {
		setCheckedFontButton((Button)view);
	}
	
	public void onAutoRotateButtonClick(View view) {
		// Only the edit is toggled here. The stored value changes when OK is pressed.
		mSettingsState.autoRotate = ! mSettingsState.autoRotate;
		mAutoRotateButton.setBackgroundDrawable(getResources().getDrawable(mSettingsState.autoRotate ? R.drawable.button_check_checked : R.drawable.button_check));
	}
	
	public void okButtonClick(View view) {
		// Each field is compared with the manager's current value and written only when it
		// differs, so the flag is true exactly when at least one setter ran.
		boolean settingsChanged = false;
		if (mSettingsState.background != mSettingsManager.getBackground()) {
			mSettingsManager.setBackground(mSettingsState.background);
			settingsChanged = true;
		}
		if (mSettingsState.textColor != mSettingsManager.getTextColor()) {
			mSettingsManager.setTextColor(mSettingsState.textColor);
			settingsChanged = true;
		}			
		if (mSettingsState.textSize != mSettingsManager.getTextSize()) {
			mSettingsManager.setTextSize(mSettingsState.textSize);
			settingsChanged = true;
		}
		// The font is a String, so it is compared with equals rather than by identity.
		if (! mSettingsState.textFont.equals(mSettingsManager.getTextFont())) {
			mSettingsManager.setTextFont(mSettingsState.textFont);
			settingsChanged = true;
		}
		if (mSettingsState.autoRotate != mSettingsManager.getAutoRotate()) {
			mSettingsManager.setAutoRotate(mSettingsState.autoRotate);
			settingsChanged = true;
		}
		if (mSettingsState.brightness != mSettingsManager.getBrightness()) {
			mSettingsManager.setBrightness(mSettingsState.brightness);
			settingsChanged = true;
		}
		
		// The listener is called even when nothing changed, and then receives false.
		fragmentListener.onSettingsSaved(settingsChanged);
		
        // dismiss is called only when the fragment has a dialog. Without one, the method ends
        // after notifying the listener.
        if (getDialog() != null) {
    		dismiss();
        }
	}

	/**
	 * Maps a background index from 0 to 3 to its button. Any other value yields null, which
	 * setCheckedBackgroundButton treats as no selection.
	 */
	void setCheckedBackground(int background) {
		Button backgroundButton = null;
		switch (background) {
		case 0:
			backgroundButton = mBackground0Button;
			break;
		case 1:
			backgroundButton = mBackground1Button;
			break;
		case 2:
			backgroundButton = mBackground2Button;
			break;
		case 3:
			backgroundButton = mBackground3Button;
			break;			
		}
		setCheckedBackgroundButton(backgroundButton);
	}
	
	/**
	 * Moves the selection to the given button and records its index in the state. Passing the
	 * button that is already selected does nothing. The index is found by comparing identity with
	 * the four fields, and a null or unknown button falls through to the default 0.
	 */
	void setCheckedBackgroundButton(Button backgroundButton) {
		if (backgroundButton != mCheckedBackgroundButton) {
			if (mCheckedBackgroundButton != null) {
				mCheckedBackgroundButton.setEnabled(true);
			}
			mCheckedBackgroundButton = backgroundButton;			
			if (mCheckedBackgroundButton != null) {
				mCheckedBackgroundButton.setEnabled(false);
			}
			
			int background = 0;
			if (mCheckedBackgroundButton == mBackground0Button) {
				background = 0;
			}
			else if (mCheckedBackgroundButton == mBackground1Button) {
				background = 1;
			}						
			else if (mCheckedBackgroundButton == mBackground2Button) {
				background = 2;
			}						
			else if (mCheckedBackgroundButton == mBackground3Button) {
				background = 3;
			}						
			mSettingsState.background = background;
		}
	}
	
	/**
	 * Same mapping as setCheckedBackground, for the four text color buttons.
	 */
	void setCheckedColor(int color) {
		Button colorButton = null;
		switch (color) {
		case 0:
			colorButton = mColor0Button;
			break;
		case 1:
			colorButton = mColor1Button;
			break;
		case 2:
			colorButton = mColor2Button;
			break;
		case 3:
			colorButton = mColor3Button;
			break;			
		}
		setCheckedColorButton(colorButton);
	}
	
	/**
	 * Same rules as setCheckedBackgroundButton: identity lookup, no effect on the current button,
	 * and 0 when nothing matches.
	 */
	void setCheckedColorButton(Button colorButton) {
		if (colorButton != mCheckedColorButton) {
			if (mCheckedColorButton != null) {
				mCheckedColorButton.setEnabled(true);
			}
			mCheckedColorButton = colorButton;			
			if (mCheckedColorButton != null) {
				mCheckedColorButton.setEnabled(false);
			}
			
			int color = 0;
			if (mCheckedColorButton == mColor0Button) {
				color = 0;
			}
			else if (mCheckedColorButton == mColor1Button) {
				color = 1;
			}						
			else if (mCheckedColorButton == mColor2Button) {
				color = 2;
			}						
			else if (mCheckedColorButton == mColor3Button) {
				color = 3;
			}						
			mSettingsState.textColor = color;
		}
	}
	
	/**
	 * Maps a font name to its button. An unknown name, or one whose button is absent from the
	 * layout, gives null.
	 */
	void setCheckedTextFont(String textFont) {
		Button fontButton = null;
		if (SettingsManager.TIMES_NEW_ROMAN.equals(textFont)) {
			fontButton = mTimesNewRomanButton;
		}
		else if (SettingsManager.ARIAL.equals(textFont)) {
			fontButton = mArialButton;
		}
		else if (SettingsManager.GEORGIA.equals(textFont)) {
			fontButton = mGeorgiaButton;
		}
		else if (SettingsManager.MYRIAD.equals(textFont)) {
			fontButton = mMyriadButton;
		}
		else if (SettingsManager.PALATINO_LINOTYPE.equals(textFont)) {
			fontButton = mPalatinoLinotypeButton;
		}
		
		setCheckedFontButton(fontButton);
	}
	
	/**
	 * Unlike the index setters, a button that maps to no font leaves textFont as it was instead of
	 * writing a default.
	 */
	void setCheckedFontButton(Button fontButton) {
		if (fontButton != mCheckedFontButton) {
			if (mCheckedFontButton != null) {
				mCheckedFontButton.setEnabled(true);
			}
			mCheckedFontButton = fontButton;			
			if (mCheckedFontButton != null) {
				mCheckedFontButton.setEnabled(false);
			}
			
			String fontTitle = null;
			if (mCheckedFontButton == mTimesNewRomanButton) {
				fontTitle = SettingsManager.TIMES_NEW_ROMAN;
			}
			else if (mCheckedFontButton == mArialButton) {
				fontTitle = SettingsManager.ARIAL;
			}						
			else if (mCheckedFontButton == mGeorgiaButton) {
				fontTitle = SettingsManager.GEORGIA;
			}						
			else if (mCheckedFontButton == mMyriadButton) {
				fontTitle = SettingsManager.MYRIAD;
			}						
			else if (mCheckedFontButton == mPalatinoLinotypeButton) {
				fontTitle = SettingsManager.PALATINO_LINOTYPE;
			}						
			if (fontTitle != null) {
				mSettingsState.textFont = fontTitle;
			}
		}
	}
	
	/**
	 * Holds the edited values, with the same fields okButtonClick compares against the manager.
	 * Brightness set through the seek bar lies in tenths from 0.1 to 1.0.
	 */
	class SettingsState {
		int background;
		int textColor;
		int textSize;
		String textFont;
		boolean autoRotate;
		float brightness;
	}

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment_layout, container, false);
    }
    
    /**
     * The popup size comes from dimension resources, converted to whole pixels.
     */
    @Override
    protected int getPopupWidth() {
        return this.getResources().getDimensionPixelOffset(R.dimen.settings_popup_width);
    }
    
    @Override
    protected int getPopupHeight() {
        return this.getResources().getDimensionPixelOffset(R.dimen.settings_popup_height);
    }
}
