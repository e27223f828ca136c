/*
 * Shows one story as swipeable pages of pre-rendered bitmaps and remembers the reading position
 * for each story. onCreate reuses or creates a StoryManager, then analyseStoryManagerTextState
 * steps through loading the text and splitting it into line ranges for the current width, text
 * size and font; the manager's listener callbacks re-enter that method until
 * showLoadedStoryLineRanges can compute the page count and current page. StoryPageProvider paints
 * each page from a shared background bitmap plus that page's lines, and StoryPageProviderWrapper
 * hands those bitmaps to the ViewPager. Swipes, tap zones and the seek bars all move
 * mCurrentPageIndex and mCurrentPageOffset and store the offset in the activity's preferences.
 * Results from the contents, search and settings screens or popups end in updateReading, which
 * drops the cached background and restarts the loading steps.
 */
package com.nortevex.homelib.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.nortevex.homelib.app.CustomApplication;
import com.nortevex.homelib.billing.IabHelper;
import com.nortevex.homelib.billing.IabResult;
import com.nortevex.homelib.billing.PurchaseManager;
import com.nortevex.homelib.fragments.SettingsFragment;
import com.nortevex.homelib.fragments.StorySearchFragment;
import com.nortevex.homelib.manager.AdMobManager;
import com.nortevex.homelib.manager.DataManager;
import com.nortevex.homelib.manager.ReadingManager;
import com.nortevex.homelib.manager.SettingsManager;
import com.nortevex.homelib.manager.StoryLineRange;
import com.nortevex.homelib.manager.StoryManager;
import com.nortevex.homelib.model.Bookmark;
import com.nortevex.homelib.model.FullStory;
import com.nortevex.homelib.util.UnifiedDialogFragment;
import com.nortevex.homelib.util.UnifiedPopup;
import com.nortevex.homelib2_free.R;

import java.util.ArrayList;

public class StoryActivity extends FragmentActivity implements StoryManager.StoryManagerListener,
		SettingsFragment.SettingsFragmentListener, StorySearchFragment.StorySearchFragmentListener {
	/**
	 * countOfAlive goes up for each PageView built in instantiateItem and down when one is
	 * destroyed or released in onDestroy; count is a static serial source for PageView.id, so both
	 * span all instances of this activity.
	 */
	private static int countOfAlive = 0;
	private static int count = 0;

	private final String LOG_TAG = StoryActivity.class.getSimpleName();
	static final int CONTENT_ACTIVITY_CODE = 1;
	static final int SEARCH_ACTIVITY_CODE = 2;
	static final int SETTINGS_ACTIVITY_CODE = 3;
	/**
	 * The pager width is split into this many tap zones: the left quarter goes back a page, the
	 * right quarter goes forward, and the middle half toggles full screen. For a width of 800, x <
	 * 200 goes back, x < 600 toggles, and anything else goes forward.
	 */
	private static final int parts = 4;

	/**
	 * Zero-based index of the page on screen; mCurrentPageOffset is the character offset in the
	 * story text of that page's first line, and that offset is what gets saved and bookmarked.
	 */
	int mCurrentPageIndex;
	int mCurrentPageOffset;
	/**
	 * Each range holds a location and length in the story text. Page p covers entries p *
	 * mCurrentPageLineCount up to, but not including, min((p + 1) * mCurrentPageLineCount, size).
	 */
	ArrayList<StoryLineRange> mCurrentStoryLineRanges;
	/**
	 * Rounded-up page count from showLoadedStoryLineRanges: 95 lines at 20 per page gives (95 +
	 * 19) / 20 = 5 pages.
	 */
	int mCurrentPageCount;
	int mCurrentPageLineCount;
	/**
	 * 1.3 times the bounds height of "Lg" at the current text size and font, passed to pageMode
	 * for row placement.
	 */
	int mCurrentLineHeight;

	DataManager mDataManager;
	SettingsManager mSettingsManager;
	StoryManager mStoryManager;
	ReadingManager mReadingManager;
	StoryPageProvider mPageProvider;
	private PageMode pageMode;
	/**
	 * Built lazily by getPageBackground and shared by every page. It is recycled and set to null
	 * whenever the background, mode or full-screen layout changes, so the next page rebuilds it.
	 */
	Bitmap mPageBackground; // reuse between pages
	boolean mNightMode;
	/**
	 * Read once in onCreate from the configuration. It picks portrait or landscape artwork and the
	 * locked orientation when auto-rotate is off.
	 */
	boolean mPortraitMode;
	boolean mFullScreen;
	/**
	 * One-shot jump targets consumed by showLoadedStoryLineRanges: a text to search for, or an
	 * offset where -1 means none. The text wins when both are set.
	 */
	String mCurrentTargetText;
	int mCurrentTargetOffset = -1;
	/**
	 * Parameters of the line-range request last made. onChangedStoryLineRangesState compares a
	 * finished result against them and clears them on a match, so only the wanted result re-enters
	 * the loading steps.
	 */
	int mRequestedLineWidth;
	int mRequestedTextSize;
	String mRequestedTextFont;
	boolean firstTime = true;

	// Layout

	ImageView mBackgroundImageView;
	private ImageView headerBackgroundImageView;
	private ImageView footerBackgroundImageView;
	ProgressBar mProgressBar;
	TextView mMessageTextView;
	/**
	 * Whether this view exists in the layout decides behaviour elsewhere: when it is present,
	 * search and settings open activities and the page background uses the image_background
	 * artwork; when it is absent, popups and page_background artwork are used.
	 */
	ImageView mTopShadowImageView;
	ImageView mBottomShadowImageView;

	private ViewPager viewPager;
	RelativeLayout mHeaderLinearLayout;
	Button mContentButton;
	Button mModeButton;
	Button mBookmarkButton;
	Button mFavouriteButton;
	Button mSearchButton;
	Button mSettingsButton;
	private UnifiedPopup settingsPopup;
	private UnifiedPopup searchPopup;

	RelativeLayout mFooterRelativeLayout;
	ImageView mLeftEllipsisImageView;
	TextView mPageIndexTextView;
	ImageView mRightEllipsisImageView;
	ImageView mPageSeekBarImageView;
	/**
	 * Day and night variants of the page seek bar share one listener and are kept at the same max
	 * and progress; showReading makes only the one matching mNightMode visible.
	 */
	SeekBar mPageSeekBar;
	SeekBar mPageSeekBarNight;

	// Ad

	private AdMobManager adMobManager;

	// In-App Billing 
	private PurchaseManager purchaseManager;
	private View tabsBackground;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The auto-hide timer is only armed on a fresh start, not on re-creation. After 5000 ms
		// removeControlsRunnable switches to full screen unless it is already on.
		if (savedInstanceState == null) {
			handler.postDelayed(removeControlsRunnable, 5000);
		}

		setContentView(R.layout.activity_story);
		pageMode = new PageMode(getApplicationContext());
		mDataManager = ((CustomApplication) getApplicationContext())
				.getDataManager();
		mSettingsManager = ((CustomApplication) getApplicationContext())
				.getSettingsManager();
		mNightMode = mSettingsManager.getNightMode();
		updateBrightness();

		// The StoryManager is carried across configuration changes by
		// onRetainCustomNonConfigurationInstance, so loaded text and line ranges survive rotation.
		// Only when there is none is the story selected by the "id" extra, which defaults to 0.
		mStoryManager = (StoryManager) getLastCustomNonConfigurationInstance();
		if (mStoryManager == null) {
			FullStory fullStory = mDataManager.selectFullStory(getIntent()
					.getIntExtra("id", 0));
			mStoryManager = new StoryManager(mSettingsManager,
					getApplicationContext(), fullStory);
		}
		// The listener is attached again here because onRetainCustomNonConfigurationInstance
		// detached it from the previous instance.
		mStoryManager.setStoryManagerListener(this);
		mReadingManager = ((CustomApplication) getApplicationContext())
				.getReadingManager();

		mPortraitMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		mBackgroundImageView = (ImageView) findViewById(R.id.astBackgroundImageView);

		headerBackgroundImageView = (ImageView) findViewById(R.id.headerImageView);
		footerBackgroundImageView = (ImageView) findViewById(R.id.footerImageView);
		mProgressBar = (ProgressBar) findViewById(R.id.astProgressBar);
		mMessageTextView = (TextView) findViewById(R.id.astMessageTextView);
		mTopShadowImageView = (ImageView) findViewById(R.id.astTopShadowImageView);
		mBottomShadowImageView = (ImageView) findViewById(R.id.astBottomShadowImageView);
		tabsBackground = findViewById(R.id.tabs_background);

		mPageProvider = new StoryPageProvider();
		// Once the pager has a nonzero width its size is known. updateReading is posted to the
		// pager's queue so the page layout is recomputed for the new size after this callback
		// returns.
		viewPager = new ViewPager(getApplicationContext()) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				if (w != 0) {
					Log.d(LOG_TAG, "onSizeChanged");
					viewPager.post(new Runnable() {
						@Override
						public void run() {
							updateReading();
						}
					});
				}
			}
		};
			viewPager.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

				// Keeps one page on each side of the current one, so about three page bitmaps
				// exist at a time.
				viewPager.setOffscreenPageLimit(1);

		FrameLayout container = (FrameLayout) findViewById(R.id.bookContainer);
			container.addView(viewPager);
			viewPager.setAdapter(new StoryPageProviderWrapper(mPageProvider));
			viewPager.setOnPageChangeListener(new ViewPagerListener());
			gestureDetector = new GestureDetector(getApplicationContext(), new ViewPagerGestureListener());
			// The gesture detector sees every touch, but returning false leaves the event to the
			// ViewPager, so swipes still turn pages.
			viewPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					return false;
				}
			});

			AdView adMobView = (AdView) findViewById(R.id.adMobView);
			adMobView.setAdListener(new AdListener() {

				@Override
				public void onReceiveAd(Ad ad) {
					Log.d(LOG_TAG, "onReceiveAd");
				}

				@Override
				public void onPresentScreen(Ad ad) {
				}

				@Override
				public void onLeaveApplication(Ad ad) {
				}

				@Override
				public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
				}

				@Override
				public void onDismissScreen(Ad ad) {
				}
			});

			mHeaderLinearLayout = (RelativeLayout) findViewById(R.id.astHeaderLinearLayout);
			mContentButton = (Button) findViewById(R.id.astContentButton);
			mModeButton = (Button) findViewById(R.id.astModeButton);
			mBookmarkButton = (Button) findViewById(R.id.astBookmarkButton);
			mFavouriteButton = (Button) findViewById(R.id.astFavouriteButton);
			mFavouriteButton.setEnabled(mStoryManager.getFullStory() != null);
			mSearchButton = (Button) findViewById(R.id.astSearchButton);
			mSettingsButton = (Button) findViewById(R.id.astSettingsButton);
			mFooterRelativeLayout = (RelativeLayout) findViewById(R.id.astFooterRelativeLayout);
			mLeftEllipsisImageView = (ImageView) findViewById(R.id.astLeftEllipsisImageView);
			mPageIndexTextView = (TextView) findViewById(R.id.astPageIndexTextView);
			mRightEllipsisImageView = (ImageView) findViewById(R.id.astRightEllipsisImageView);
			mPageSeekBarImageView = (ImageView) findViewById(R.id.astPageSeekBarImageView);
			mPageSeekBar = (SeekBar) findViewById(R.id.astPageSeekBar);
			mPageSeekBarNight = (SeekBar) findViewById(R.id.astPageSeekBarNight);

		// mLastProgress holds the last in-range position the user dragged to. It is reset to -1
		// when a drag starts, so a touch that never moves is ignored. The label follows the drag,
		// and the pager only jumps on release.
		SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
			int mLastProgress;

			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
				if (fromUser) {
					if (progress >= 0 && progress < mCurrentPageCount) {
						mLastProgress = progress;
						setPageNumberLabel(mLastProgress);
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seek) {
				mLastProgress = -1;
			}

			public void onStopTrackingTouch(SeekBar seek) {
				// A jump happens only if the position is in range and differs from the current
				// page. Progress changes made by code arrive with fromUser false and never reach
				// this point.
				if (mLastProgress >= 0 && mLastProgress < mCurrentPageCount
						&& mLastProgress != mCurrentPageIndex) {
					mCurrentPageIndex = mLastProgress;
					// The saved offset is the first line of the chosen page: with 20 lines per
					// page, page 3 reads line range 60.
					mCurrentPageOffset = mCurrentStoryLineRanges.get(mCurrentPageIndex * mCurrentPageLineCount).location;
					saveStoryOffset(mCurrentPageOffset);
					viewPager.setCurrentItem(mCurrentPageIndex);
					setPageNumberLabel(mCurrentPageIndex);
				}
			}
		};
		mPageSeekBar.setOnSeekBarChangeListener(seekBarListener);
		mPageSeekBarNight.setOnSeekBarChangeListener(seekBarListener);

			mTitleTextView = (TextView) findViewById(R.id.astTitleTextView);
			authorNameTextView = (TextView) findViewById(R.id.authorName);
			storyTitleTextView = (TextView) findViewById(R.id.storyTitle);
			FullStory fullStory = mStoryManager.getFullStory();
			// Layouts with separate author and title views fill both; other layouts show Author
			// "Title" in the single title view.
			if (fullStory != null) {
				if (authorNameTextView != null) {
					authorNameTextView.setText(fullStory.getAuthorName());
					storyTitleTextView.setText("\"" + fullStory.getName() + "\"");
				} else {
					mTitleTextView.setText(fullStory.getAuthorName() + " \"" + fullStory.getName() + "\"");
				}
			}

			// Ads and billing exist only in layouts that have the adMobView_ref view.
			// adMobManager.setup runs in every outcome: inventory updated, inventory query failed,
			// or billing setup failed.
			View adMobViewRef = findViewById(R.id.adMobView_ref);
			if (adMobViewRef != null) {
				purchaseManager = new PurchaseManager(this);
				adMobManager = new AdMobManager(this, purchaseManager, adMobViewRef, findViewById(R.id.adMobRemover));
				purchaseManager.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						if (result.isSuccess()) {
							purchaseManager.queryInventory(new PurchaseManager.OnInventoryUpdateListener() {
								@Override
								public void onInventoryUpdate(PurchaseManager purchaseManager) {
									adMobManager.setup();
								}

								@Override
								public void onUpdateFailed() {
									adMobManager.setup();
								}
							});
						} else {
							adMobManager.setup();
						}
					}
				});
			}


		// Popups are set up before updateView and checkOrientation, and those run before the
		// loading steps are started by focus or size callbacks.
		initPopups(false);
			updateView();
			checkOrientation();
	}

	/**
	 * Reuses fragments already registered under the "settingsFragment" and "searchFragment" tags,
	 * as after re-creation, unless cleanPopups is set. Each dismiss calls this again with true, so
	 * the next show gets fresh fragments and popups. The one-shot layout listener removes itself
	 * and places both popups once the buttons have been laid out.
	 */
	private void initPopups(boolean cleanPopups) {
		SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("settingsFragment");
		if (settingsFragment == null || cleanPopups) {
			settingsFragment = new SettingsFragment();
		}
		StorySearchFragment searchFragment = (StorySearchFragment) getSupportFragmentManager().findFragmentByTag("searchFragment");
		if (searchFragment == null || cleanPopups) {
			searchFragment = new StorySearchFragment();
		}
		UnifiedDialogFragment.OnDismissListener onDismissListener = new UnifiedDialogFragment.OnDismissListener() {
			@Override
			public void onDismiss() {
				initPopups(true);
			}
		};
		searchFragment.setOnDismissListener(onDismissListener);
		settingsFragment.setOnDismissListener(onDismissListener);
		settingsPopup = new UnifiedPopup(this, settingsFragment, mSettingsButton, null, "settingsFragment");
		searchPopup = new UnifiedPopup(this, searchFragment, mSearchButton, null, "searchFragment");

		mSettingsButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mSettingsButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				settingsPopup.updatePosition(mSettingsButton);
				searchPopup.updatePosition(mSearchButton);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Background artwork may depend on settings changed while paused, so it is reloaded on
		// each resume.
		updateBackground();
	}

	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}

	@Override
	public void onDestroy()
	{
		// Page bitmaps still held by the pager's children are recycled here, and the live-page
		// counter is lowered to match.
		super.onDestroy();
		// A pending auto-hide must not reach the settings and views of a destroyed screen.
		handler.removeCallbacks(removeControlsRunnable);

		for (int i = 0; i < viewPager.getChildCount(); i++) {
			((PageView) viewPager.getChildAt(i)).bitmap.recycle();
			countOfAlive--;
		}
	}

	/**
	 * Regaining focus, for example after returning from another screen, re-runs the loading steps
	 * so pages are built or refreshed.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			analyseStoryManagerTextState();
		}
	}

	/**
	 * Detaching first stops the retained manager from calling back into this instance while it is
	 * being torn down; the next instance attaches itself in onCreate.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		mStoryManager.setStoryManagerListener(null);
		return mStoryManager;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On Back, the manager's listener is cleared and its pending work is cancelled before the
		// activity finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mStoryManager.setStoryManagerListener(null);
			mStoryManager.cancel();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This reads as (billing handled the result) || data == null. In either case the loading
		// steps are only re-run, posted to a new Handler. Otherwise the result is dispatched by
		// request code.
		if (purchaseManager != null && purchaseManager.handleActivityResult(requestCode, resultCode, data) || data == null) {
			Handler handler = new Handler();
			handler.post(new Runnable() {
				public void run() {
					analyseStoryManagerTextState();
				}
			});

		} else {
			Bundle extras = data.getExtras();
			if (extras != null) {
				switch (requestCode) {
					// The contents screen returns either a chapter name, searched for as text, or
					// a plain offset. The name takes precedence, and a result with neither leaves
					// the page unchanged.
					case CONTENT_ACTIVITY_CODE:
						String chapterName = extras.getString(StoryContentActivity.CHAPTER_NAME_KEY);
						if (chapterName != null) {
							mCurrentTargetText = chapterName;
							updateReading();
						} else {
							if (extras.containsKey(StoryContentActivity.OFFSET_KEY)) {
								mCurrentTargetOffset = extras.getInt(StoryContentActivity.OFFSET_KEY, mCurrentPageOffset);
								updateReading();
							}
						}
						break;
					case SEARCH_ACTIVITY_CODE:
						if (extras.containsKey(StorySearchActivity.OFFSET_KEY)) {
							onSearchResultSelected(extras.getInt(StorySearchActivity.OFFSET_KEY));
						}
						break;
					case SETTINGS_ACTIVITY_CODE:
							// The settings activity reports in the extras whether anything
							// changed; a missing key counts as unchanged.
							onSettingsSaved(extras.getBoolean(SettingsFragment.SETTINGS_CHANGED_KEY, false));
						break;
				}
			}
		}
	}

	// StorySearchFragment.StorySearchFragmentListener interface
	@Override
	public void onSearchResultSelected(int offset) {
		// The offset is clamped and applied in showLoadedStoryLineRanges, once updateReading has
		// rebuilt the line ranges.
		mCurrentTargetOffset = offset;
		updateBackground();
		updateReading();
	}
	// end of StorySearchFragment.StorySearchFragmentListener interface

	// SettingsFragment.SettingsFragmentListener interface

	@Override
	public void onSettingsSaved(boolean settingsChanged) {
		// Nothing is rebuilt if the settings were closed without changes.
		if (settingsChanged) {
			updateBrightness();
			updateBackground();
			updateReading();
			checkOrientation();
		}
	}
	// end of SettingsFragment.SettingsFragmentListener interface

	private void updateBrightness() {
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		// Applies the stored brightness to this window only.
		layout.screenBrightness = mSettingsManager.getBrightness();
		getWindow().setAttributes(layout);
	}

	/**
	 * With auto-rotate on, any sensor orientation is allowed. Otherwise the screen is locked to
	 * the sensor variant of the orientation the activity started in.
	 */
	private void checkOrientation() {
		boolean autoRotateOn = mSettingsManager.getAutoRotate();
		if (autoRotateOn) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(mPortraitMode ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	public void contentButtonClick(View view) {
		FullStory fullStory = mStoryManager.getFullStory();
		if (fullStory != null) {

			Intent intent = new Intent(this, StoryContentActivity.class);
			intent.putExtra("id", fullStory.getId());
			startActivityForResult(intent, CONTENT_ACTIVITY_CODE);
		}
	}

	public void modeButtonClick(View view) {
		// Only the setting is flipped here. updateReading then rereads it through updateView and
		// rebuilds pages in the new colours.
		mSettingsManager.setNightMode(!mSettingsManager.getNightMode());
		updateReading();
	}

	/**
	 * Toggles a bookmark at the current page offset for the story keyed "Author - Name". The title
	 * is up to 100 characters from that offset: at offset 1200 in a 1250-character text it holds
	 * characters 1200 to 1249. A bookmark with the same offset is deleted, otherwise a new one is
	 * added.
	 */
	public void bookmarkButtonClick(View view) {
		FullStory fullStory = mStoryManager.getFullStory();
		String storyId = fullStory.getAuthorName() + " - " + fullStory.getName();
		String storyText = mStoryManager.getStoryText();
		int storyTextLength = storyText != null ? storyText.length() : 0;
		String title = "";
		if (storyTextLength > 0 && mCurrentPageOffset < storyTextLength) {
			int endIndex = Math.min(storyTextLength, mCurrentPageOffset + 100);
			title = storyText.substring(mCurrentPageOffset, endIndex);
		}

		boolean contains = false;
		ArrayList<Bookmark> bookmarks = mReadingManager.selectBookmarks(storyId);
		for (Bookmark bookmark : bookmarks) {
			if (bookmark.getOffset() == mCurrentPageOffset) {
				contains = true;
				mReadingManager.deleteBookmark(bookmark.getId());
				break;
			}
		}
		if (!contains) {
			mReadingManager.addBookmark(storyId, title, mCurrentPageOffset);
		}

		String message = getResources().getString(!contains ? R.string.astBookmarkAdded : R.string.astBookmarkDeleted);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Adds the story to favourites only when it is not already there, then shows the matching
	 * message: already there, success or failure.
	 */
	public void favouriteButtonClick(View view) {
		FullStory fullStory = mStoryManager.getFullStory();
		int messageId = R.string.asFavouriteAlready;
		if (!mReadingManager.containsFavourite(fullStory.getAuthorName(), fullStory.getName(), fullStory.getFile())) {
			boolean success = mReadingManager.addFavourite(fullStory.getAuthorName(), fullStory.getName(), fullStory.getFile());
			messageId = success ? R.string.asFavouriteSuccess : R.string.asFavouriteFail;
		}
		String message = getResources().getString(messageId);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Phone layouts start the search activity for a result and pass the full story text as an
	 * extra. Other layouts open the search popup with the text in a bundle.
	 */
	public void searchButtonClick(View view) {
		FullStory fullStory = mStoryManager.getFullStory();
		if (fullStory != null) {
			if (mTopShadowImageView != null) {
				Intent intent = new Intent(this, StorySearchActivity.class);
				intent.putExtra("id", fullStory.getId());
				intent.putExtra(StorySearchActivity.STORY_KEY, mStoryManager.getStoryText());
				startActivityForResult(intent, SEARCH_ACTIVITY_CODE);
			} else {
				Bundle bundle = new Bundle();
				bundle.putString(StorySearchFragment.STORY_KEY, mStoryManager.getStoryText());
				searchPopup.show(bundle);
			}
		}
	}

	public void settingsButtonClick(View view) {
		FullStory fullStory = mStoryManager.getFullStory();
		if (fullStory != null) {
			if (mTopShadowImageView != null) {
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivityForResult(intent, SETTINGS_ACTIVITY_CODE);
			} else {
				settingsPopup.show();
			}
		}
	}

	/**
	 * Drops the cached page background so it is repainted, hides the page info, restyles the
	 * screen, then re-enters the loading steps.
	 */
	void updateReading() {
		if (mPageBackground != null) {
			mPageBackground.recycle();
			mPageBackground = null;
		}
		hideReading();
		updateView();
		analyseStoryManagerTextState();
	}

	/**
	 * The progress bar is shown only while no message is visible, so an error text stays
	 * uncovered.
	 */
	void hideReading() {
		mBookmarkButton.setEnabled(false);
		if (mMessageTextView.getVisibility() == View.INVISIBLE) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
		mPageIndexTextView.setVisibility(View.INVISIBLE);
		mPageSeekBar.setVisibility(View.INVISIBLE);
		mPageSeekBarNight.setVisibility(View.INVISIBLE);
	}

	void showReading() {
		mMessageTextView.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		mPageIndexTextView.setVisibility(View.VISIBLE);
		mPageSeekBar.setVisibility(View.INVISIBLE);
		mPageSeekBarNight.setVisibility(View.INVISIBLE);
		if (mNightMode) {
			mPageSeekBarNight.setVisibility(View.VISIBLE);
		} else {
			mPageSeekBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Picks artwork for the screen background, header and footer. Night mode overrides the chosen
	 * background index; in day mode indexes 0 to 3 pick a set, and other values keep the night
	 * set. Landscape uses the _land variants. The cached page background is dropped so pages pick
	 * up the change.
	 */
	void updateBackground() {
		int backgroundId = 0;
		int footerId = 0;
		int headerId = 0;
		if (mPortraitMode) {
			backgroundId = R.drawable.image_background_night;
			footerId = R.drawable.footer_background_night;
			headerId = R.drawable.header_background_night;
			if (!mNightMode) {
				switch (mSettingsManager.getBackground()) {
					case 0:
						backgroundId = R.drawable.image_background0;
						footerId = R.drawable.footer_background0;
						headerId = R.drawable.header_background0;
						break;
					case 1:
						backgroundId = R.drawable.image_background1;
						footerId = R.drawable.footer_background1;
						headerId = R.drawable.header_background1;
						break;
					case 2:
						backgroundId = R.drawable.image_background2;
						footerId = R.drawable.footer_background2;
						headerId = R.drawable.header_background2;
						break;
					case 3:
						backgroundId = R.drawable.image_background3;
						footerId = R.drawable.footer_background3;
						headerId = R.drawable.header_background3;
						break;
				}
			}
		} else {
			backgroundId = R.drawable.image_background_night_land;
			footerId = R.drawable.footer_background_night_land;
			headerId = R.drawable.header_background_night_land;
			if (!mNightMode) {
				switch (mSettingsManager.getBackground()) {
					case 0:
						backgroundId = R.drawable.image_background0_land;
						footerId = R.drawable.footer_background0_land;
						headerId = R.drawable.header_background0_land;
						break;
					case 1:
						backgroundId = R.drawable.image_background1_land;
						footerId = R.drawable.footer_background1_land;
						headerId = R.drawable.header_background1_land;
						break;
					case 2:
						backgroundId = R.drawable.image_background2_land;
						footerId = R.drawable.footer_background2_land;
						headerId = R.drawable.header_background2_land;
						break;
					case 3:
						backgroundId = R.drawable.image_background3_land;
						footerId = R.drawable.footer_background3_land;
						headerId = R.drawable.header_background3_land;
						break;
				}
			}
		}
		if (backgroundId != 0) {
			mBackgroundImageView.setImageDrawable(getResources().getDrawable(backgroundId));
			headerBackgroundImageView.setImageDrawable(getResources().getDrawable(headerId));
			footerBackgroundImageView.setImageDrawable(getResources().getDrawable(footerId));
		}
		if (mPageBackground != null) {
			mPageBackground.recycle();
			mPageBackground = null;
		}
	}

	/**
	 * Rereads night mode and restyles every control for it. Header, footer and shadows change only
	 * when the full-screen setting differs from mFullScreen; since that field starts false, the
	 * first call changes them only if full screen is already on.
	 */
	void updateView() {
		mNightMode = mSettingsManager.getNightMode();
		updateBackground();

		mMessageTextView.setTextColor(getResources().getColor(mNightMode ? R.color.astTextNight : R.color.astText));
		mContentButton.setBackgroundDrawable(getResources().getDrawable(mNightMode ? R.drawable.button_story_content_night : R.drawable.button_story_content));
		mModeButton.setBackgroundDrawable(getResources().getDrawable(mNightMode ? R.drawable.button_story_mode_night : R.drawable.button_story_mode));
		mBookmarkButton.setBackgroundDrawable(getResources().getDrawable(mNightMode ? R.drawable.button_story_bookmark_night : R.drawable.button_story_bookmark));
		mFavouriteButton.setBackgroundDrawable(getResources().getDrawable(mNightMode ? R.drawable.button_story_favourite_night : R.drawable.button_story_favourite));
		mSearchButton.setBackgroundDrawable(getResources().getDrawable(mNightMode ? R.drawable.button_story_search_night : R.drawable.button_story_search));
		mSettingsButton.setBackgroundDrawable(getResources().getDrawable(mNightMode ? R.drawable.button_story_settings_night : R.drawable.button_story_settings));
		mLeftEllipsisImageView.setImageDrawable(getResources().getDrawable(mNightMode ? R.drawable.icon_ellipsis_night : R.drawable.icon_ellipsis));
		mPageIndexTextView.setTextColor(getResources().getColor(mNightMode ? R.color.astPageNight : R.color.astPage));
		mRightEllipsisImageView.setImageDrawable(getResources().getDrawable(mNightMode ? R.drawable.icon_ellipsis_night : R.drawable.icon_ellipsis));
		mPageSeekBarImageView.setImageDrawable(getResources().getDrawable(mNightMode ? R.drawable.image_progress_night : R.drawable.image_progress));
		mTitleTextView.setTextColor(getResources().getColor(mNightMode ? R.color.astTitleNight : R.color.astTitle));
		if (authorNameTextView != null) {
			authorNameTextView.setTextColor(getResources().getColor(mNightMode ? R.color.astTitleNight : R.color.astTitle));
			storyTitleTextView.setTextColor(getResources().getColor(mNightMode ? R.color.astTitleNight : R.color.astTitle));
		}
		if (tabsBackground != null) {
			tabsBackground.setBackgroundResource(mNightMode ? R.drawable.background_drawable_night : R.drawable.background_drawable);
		}
		if (mFullScreen != mSettingsManager.getFullScreen()) {
			mFullScreen = mSettingsManager.getFullScreen();
			if (mTopShadowImageView != null) {
				mTopShadowImageView.setVisibility(mFullScreen ? View.INVISIBLE : View.VISIBLE);
				mBottomShadowImageView.setVisibility(mFullScreen ? View.INVISIBLE : View.VISIBLE);
			}
			mHeaderLinearLayout.setVisibility(mFullScreen ? View.INVISIBLE : View.VISIBLE);
			mFooterRelativeLayout.setVisibility(mFullScreen ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Each call advances one step of the loading steps. In TEXT_NONE it asks for the text; in
	 * TEXT_LOADED it checks or requests line ranges for the current geometry. Text size in pixels
	 * is sp times scaledDensity, for example 18 sp at 2.0 gives 36 px. With zero width or height
	 * the pager is not laid out yet, and onSizeChanged retries later.
	 */
	void analyseStoryManagerTextState() {
		switch (mStoryManager.getTextState()) {
			// While loading nothing happens here; the manager's listener callback re-runs this
			// method.
			case StoryManager.TEXT_NONE:
				mStoryManager.loadText();
				break;
			case StoryManager.TEXT_LOADED:
				mContentButton.setEnabled(true);
				mSearchButton.setEnabled(true);
				mRequestedLineWidth = pageMode.calculateLineWidth(viewPager.getWidth());
				int visibleHeight = pageMode.calculateLinesHeight(viewPager.getHeight());
				if (mRequestedLineWidth > 0 && visibleHeight > 0) {
					int loadTextSize = (int) (mSettingsManager.getTextSize() * getResources().getDisplayMetrics().scaledDensity);
					int storyLineRangesState = mStoryManager.getStoryLineRangesState(mRequestedLineWidth, loadTextSize, mSettingsManager.getTextFont());
					switch (storyLineRangesState) {
						// The request parameters are recorded so that
						// onChangedStoryLineRangesState recognises this result when it arrives.
						case StoryManager.STORY_LINE_RANGES_NONE:
							mRequestedTextSize = loadTextSize;
							mRequestedTextFont = mSettingsManager.getTextFont();
							mStoryManager.loadStoryLineRanges(mRequestedLineWidth, mRequestedTextSize, mRequestedTextFont);
							break;
						// A matching request is already running, so only the parameters are
						// recorded, letting its completion re-enter this method.
						case StoryManager.STORY_LINE_RANGES_LOADING:
							mRequestedTextSize = loadTextSize;
							mRequestedTextFont = mSettingsManager.getTextFont();
							break;
						case StoryManager.STORY_LINE_RANGES_LOADED:
							// Pages are rebuilt from the cached ranges; if they cannot be shown,
							// the pages-failed message replaces the progress bar.
							if (showLoadedStoryLineRanges(mRequestedLineWidth)) {
								viewPager.setAdapter(new StoryPageProviderWrapper(mPageProvider));
								viewPager.setCurrentItem(mCurrentPageIndex);
								mBookmarkButton.setEnabled(true);
							} else {
								mMessageTextView.setText(R.string.astPagesFailed);
								mMessageTextView.setVisibility(View.VISIBLE);
								mProgressBar.setVisibility(View.INVISIBLE);
							}
							break;
						case StoryManager.STORY_LINE_RANGES_FAILED:
							mMessageTextView.setText(R.string.astPagesFailed);
							mMessageTextView.setVisibility(View.VISIBLE);
							mProgressBar.setVisibility(View.INVISIBLE);
							break;
					}
				} else {
					mProgressBar.setVisibility(View.INVISIBLE);
				}
				break;
			case StoryManager.TEXT_FAILED:
				mMessageTextView.setText(R.string.astTextFailed);
				mMessageTextView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				break;
		}
	}

	/**
	 * Lays out pages from the cached line ranges and picks the page to show. It returns false
	 * unless there is text, the container size is accepted, the width and text size are positive,
	 * and the ranges are non-empty. On success it resets the pager, seek bars and label.
	 */
	boolean showLoadedStoryLineRanges(int lineWidth) {
		String storyText = mStoryManager.getStoryText();
		if (storyText != null && pageMode.acceptContainerSize(viewPager.getWidth(), viewPager.getHeight()) && lineWidth > 0 && mSettingsManager.getTextSize() > 0) {
			int storyTextLen = storyText.length();
			int loadTextSize = (int) (mSettingsManager.getTextSize() * getResources().getDisplayMetrics().scaledDensity);
			ArrayList<StoryLineRange> storyLineRanges = mStoryManager.getStoryLineRanges(lineWidth, loadTextSize, mSettingsManager.getTextFont());
			if (storyLineRanges != null && storyLineRanges.size() > 0) {
				Paint paint = new Paint();
				paint.setTextSize(loadTextSize);
				paint.setTypeface(mSettingsManager.loadTypeFace(mSettingsManager.getTextFont()));
				Rect textBounds = new Rect();
				paint.getTextBounds("Lg", 0, 2, textBounds);
				mCurrentLineHeight = (int) (1.3 * textBounds.height());
				mCurrentStoryLineRanges = storyLineRanges;
				mCurrentPageLineCount = pageMode.calculatePageLinesCount(viewPager.getHeight(), mCurrentLineHeight);
				mCurrentPageCount = mCurrentPageLineCount > 0 ? ((mCurrentStoryLineRanges.size() + mCurrentPageLineCount - 1) / mCurrentPageLineCount) : 0;
				int oldPageOffset = mCurrentPageOffset;
				// Offset priority: the target text (found with indexOf, falling back to the saved
				// offset), then the target offset, then the saved offset. Each is clamped to 0 to
				// length - 1, so a saved 5000 in a 1000-character text becomes 999.
				if (mCurrentTargetText != null) {
					mCurrentPageOffset = storyText.indexOf(mCurrentTargetText);
					mCurrentTargetText = null;
					if (mCurrentPageOffset == -1) {
						mCurrentPageOffset = Math.max(Math.min(loadStoryOffset(), storyTextLen - 1), 0);
					}
				} else if (mCurrentTargetOffset != -1) {
					mCurrentPageOffset = mCurrentTargetOffset;
					mCurrentTargetOffset = -1;
					mCurrentPageOffset = Math.max(Math.min(mCurrentPageOffset, storyTextLen - 1), 0);
				} else {
					mCurrentPageOffset = Math.max(Math.min(loadStoryOffset(), storyTextLen - 1), 0);
				}
				// The offset is written to preferences only when it actually moved.
				if (oldPageOffset != mCurrentPageOffset) {
					saveStoryOffset(mCurrentPageOffset);
				}
				mCurrentPageIndex = 0;
				// Steps through page starts until one begins after the offset; the page before it
				// holds the offset. With 20 lines per page and page starts at 0, 900 and 1800,
				// offset 1000 stops at i = 40, giving 40 / 20 - 1 = 1. If the end is reached
				// first, as with n = 45, i becomes 60 and the index is 2.
				if (mCurrentPageLineCount > 0) {
					// skip pages whose first line starts at or before the current offset
					int n = storyLineRanges.size();
					int i;
					for (i = 0; i < n && storyLineRanges.get(i).location <= mCurrentPageOffset; i += mCurrentPageLineCount) {
					}
					mCurrentPageIndex = i / mCurrentPageLineCount - 1;
				}

				// A new adapter makes the pager drop its old page views and build new ones for the
				// new page count.
				viewPager.setAdapter(new StoryPageProviderWrapper(mPageProvider));
				viewPager.setCurrentItem(mCurrentPageIndex);
				setPageNumberLabel(mCurrentPageIndex);
				mPageSeekBar.setMax(mCurrentPageCount - 1);
				mPageSeekBar.setProgress(mCurrentPageIndex);
				viewPager.setCurrentItem(mCurrentPageIndex);
				mPageSeekBarNight.setMax(mCurrentPageCount - 1);
				mPageSeekBarNight.setProgress(mCurrentPageIndex);
				// showReading is posted so the page info appears after the pager has taken the new
				// adapter and position.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					public void run() {
						showReading();
					}
				});
				return true;
			}
		}
		return false;
	}

	/**
	 * The key is "Story offset - Author - Name", or just "Story offset" when there is no story, in
	 * this activity's private preferences. It defaults to 0, the start of the text.
	 */
	int loadStoryOffset() {
		String key = "Story offset";
		FullStory fullStory = mStoryManager.getFullStory();
		if (fullStory != null) {
			key = key + " - " + fullStory.getAuthorName() + " - " + fullStory.getName();
		}
		return getPreferences(MODE_PRIVATE).getInt(key, 0);
	}

	void saveStoryOffset(int storyOffset) {
		String key = "Story offset";
		FullStory fullStory = mStoryManager.getFullStory();
		if (fullStory != null) {
			key = key + " - " + fullStory.getAuthorName() + " - " + fullStory.getName();
		}
		// commit writes synchronously, so the position is stored before the next page turn or
		// exit.
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		editor.putInt(key, storyOffset);
		editor.commit();
	}

	// StoryManagerListener interface
	public void onChangedTextState(StoryManager storyManager, int textState) {
		// Re-enters the loading steps for the new text state, then resets the adapter so visible
		// pages reflect the current page count.
		analyseStoryManagerTextState();
		viewPager.setAdapter(new StoryPageProviderWrapper(mPageProvider));
		viewPager.setCurrentItem(mCurrentPageIndex);
	}

	public void onChangedStoryLineRangesState(StoryManager storyManager, int state, int lineWidth, int textSize, String textFont) {
		// Only a result matching the recorded request re-enters the loading steps. The fields are
		// then cleared, so a later callback for the same parameters is not mistaken for a new one.
		if (mRequestedLineWidth == lineWidth && mRequestedTextSize == textSize && mRequestedTextFont.equals(textFont)) {
			mRequestedLineWidth = 0;
			mRequestedTextSize = 0;
			mRequestedTextFont = null;
			analyseStoryManagerTextState();
		}
		viewPager.setAdapter(new StoryPageProviderWrapper(mPageProvider));
		viewPager.setCurrentItem(mCurrentPageIndex);
	}
	// end of StoryManagerListener interface
	TextView mTitleTextView;
	private GestureDetector gestureDetector;
	private TextView authorNameTextView;
	private TextView storyTitleTextView;

	/**
	 * Shows one pre-rendered page bitmap drawn at the top-left corner. The adapter recycles the
	 * bitmap when the page leaves the pager, and onDestroy does the same for pages still attached.
	 */
	private class PageView extends View {
		private final Bitmap bitmap;
		int id;

		public PageView(Context context, Bitmap bitmap) {
			super(context);
			this.bitmap = bitmap;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawBitmap(bitmap, 0, 0, null);
		}

		public Bitmap getBitmap() {
			return bitmap;
		}
	}

	// simulate document page, bitmap
	class StoryPageProvider {
		public int getPageCount() {
			return mCurrentPageCount;
		}

		/**
		 * Builds the shared background once per invalidation. The size and margin arguments matter
		 * only when building; after that the cached bitmap is returned as is. Layouts with the top
		 * shadow use the screen-background artwork, others the page artwork, in the same night and
		 * index pattern as updateBackground.
		 */
		Bitmap getPageBackground(int pageWidth, int pageHeight, int topMargin, int bottomMargin) {
			if (mPageBackground == null && pageWidth > 0 && pageHeight > 0) {
				mPageBackground = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
				mPageBackground.eraseColor(Color.WHITE);
				Canvas canvas = new Canvas(mPageBackground);
				int backgroundId = 0;
				boolean smartPhones = mTopShadowImageView != null;
				if (mPortraitMode) {
					backgroundId = smartPhones ? R.drawable.image_background_night : R.drawable.page_background_night;
					if (!mNightMode) {
						switch (mSettingsManager.getBackground()) {
							case 0:
								backgroundId = smartPhones ? R.drawable.image_background0 : R.drawable.page_background0;
								break;
							case 1:
								backgroundId = smartPhones ? R.drawable.image_background1 : R.drawable.page_background1;
								break;
							case 2:
								backgroundId = smartPhones ? R.drawable.image_background2 : R.drawable.page_background2;
								break;
							case 3:
								backgroundId = smartPhones ? R.drawable.image_background3 : R.drawable.page_background3;
								break;
						}
					}
				} else {
					backgroundId = smartPhones ? R.drawable.image_background_night_land : R.drawable.page_background_night;
					if (!mNightMode) {
						switch (mSettingsManager.getBackground()) {
							case 0:
								backgroundId = smartPhones ? R.drawable.image_background0_land : R.drawable.page_background0;
								break;
							case 1:
								backgroundId = smartPhones ? R.drawable.image_background1_land : R.drawable.page_background1;
								break;
							case 2:
								backgroundId = smartPhones ? R.drawable.image_background2_land : R.drawable.page_background2;
								break;
							case 3:
								backgroundId = smartPhones ? R.drawable.image_background3_land : R.drawable.page_background3;
								break;
						}
					}
				}
				Drawable drawable = getResources().getDrawable(
						backgroundId);
				// The drawable's bounds start topMargin above the bitmap and end bottomMargin below it,
				// so the slice drawn on a page lines up with the full-screen background around the pager.
				Rect rect = new Rect(0, -topMargin, pageWidth, pageHeight + bottomMargin);
				// A default Paint fills the rectangle before the drawable is drawn over it, so
				// transparent parts of the artwork do not show the white erase colour.
				Paint paint = new Paint();
				canvas.drawRect(rect, paint);
				drawable.setBounds(rect);
				drawable.draw(canvas);
			}
			return mPageBackground;
		}

		// union background and text
		Bitmap loadBitmap(int pageWidth, int pageHeight, int pageIndex, boolean drawText) {
			Bitmap pageBackground = getPageBackground(viewPager.getWidth(), viewPager.getHeight(),
					viewPager.getTop(), mBackgroundImageView.getBottom() - viewPager.getBottom());

			Bitmap bitmap;

			if (drawText && mCurrentPageCount > 0) {
				bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.WHITE);
				Canvas canvas = new Canvas(bitmap);

				Rect backgroundRect = new Rect(0, 0, pageWidth, pageHeight);
				Paint backgroundPaint = new Paint();
				Drawable backgroundDrawable = new BitmapDrawable(pageBackground);
				canvas.drawRect(backgroundRect, backgroundPaint);
				backgroundDrawable.setBounds(backgroundRect);
				backgroundDrawable.draw(canvas);

				int loadTextSize = (int) (mSettingsManager.getTextSize() * getResources().getDisplayMetrics().scaledDensity); // pixels from sp

				// Night mode uses the night text colour; in day mode indexes 0 to 3 pick a colour,
				// and other values keep the night colour.
				int textColorId = R.color.astTextNight;
				if (!mNightMode) {
					switch (mSettingsManager.getTextColor()) {
						case 0:
							textColorId = R.color.astTextColor0;
							break;
						case 1:
							textColorId = R.color.astTextColor1;
							break;
						case 2:
							textColorId = R.color.astTextColor2;
							break;
						case 3:
							textColorId = R.color.astTextColor3;
							break;
					}
				}

				Paint textPaint = new Paint();
				textPaint.setColor(getResources().getColor(textColorId));
				textPaint.setStyle(Paint.Style.FILL);
				textPaint.setAntiAlias(true);
				textPaint.setTextSize(loadTextSize);
				textPaint.setTypeface(mSettingsManager.loadTypeFace(mSettingsManager.getTextFont()));
				String storyText = mStoryManager.getStoryText();
				// The last page may be short: with 95 lines at 20 per page, page 4 draws entries
				// 80 to 94. r is the row within the page and goes to pageMode for the x and y
				// positions.
				int pageLineRangeCount = Math.min((pageIndex + 1) * mCurrentPageLineCount, mCurrentStoryLineRanges.size());
				for (int i = pageIndex * mCurrentPageLineCount, r = 0, n = pageLineRangeCount; i < n; i++, r++) {
					StoryLineRange lineRange = mCurrentStoryLineRanges.get(i);
					String line = storyText.substring(lineRange.location, lineRange.location + lineRange.length);
					// Line breaks inside a range are removed so each range is drawn as a single
					// line.
					line = line.replaceAll("\n", "");
					line = line.replaceAll("\r", "");
					// byte order marks are drawn as spaces
					line = line.replace('\ufeff', ' ');
					canvas.drawText(line, pageMode.calculateX(r, mCurrentPageLineCount, mRequestedLineWidth),
							pageMode.calculateY(r, mCurrentLineHeight, mCurrentPageLineCount),
							textPaint);
				}
			} else {
				bitmap = Bitmap.createBitmap(pageBackground);
			}
			return bitmap;
		}
	}

	private class ViewPagerListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			mCurrentPageIndex = position;
			mCurrentPageOffset = mCurrentStoryLineRanges.get(mCurrentPageIndex * mCurrentPageLineCount).location;
			saveStoryOffset(mCurrentPageOffset);
			setPageNumberLabel(mCurrentPageIndex);
			mPageSeekBar.setProgress(mCurrentPageIndex);
			mPageSeekBarNight.setProgress(mCurrentPageIndex);
			System.gc();
		}
	}

	private class ViewPagerGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			int pointedX = (int) e.getX();

			if (pointedX < viewPager.getWidth() / parts) {
				if (mCurrentPageIndex > 0) {
					viewPager.setCurrentItem(mCurrentPageIndex - 1);
				}
			} else if (pointedX < viewPager.getWidth() * (parts - 1) / parts) {
				// Toggling full screen changes which parts of the background are covered, so the
				// cached page background is dropped. The pending auto-hide is cancelled so the
				// timer cannot override the user's choice.
				if (mPageBackground != null) {
					mPageBackground.recycle();
					mPageBackground = null;
				}
				handler.removeCallbacks(removeControlsRunnable);
				mSettingsManager.setFullScreen(!mSettingsManager.getFullScreen());
				updateView();
			} else if (mCurrentPageIndex < mCurrentPageCount - 1) {
				viewPager.setCurrentItem(mCurrentPageIndex + 1);
			}
			return true;
		}
	}

	/**
	 * Page count comes straight from mCurrentPageCount, and each page object is its own view,
	 * which is why isViewFromObject compares the two directly. A fresh adapter is set whenever the
	 * page layout changes.
	 */
	private class StoryPageProviderWrapper extends PagerAdapter {
		private final StoryPageProvider pageProvider;

		public StoryPageProviderWrapper(StoryPageProvider pageProvider) {
			this.pageProvider = pageProvider;
		}

		@Override
		public int getCount() {
			return mCurrentPageCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((PageView) object).getBitmap().recycle();
			container.removeView((View) object);
			((PageView) object).bitmap.recycle();
			countOfAlive--;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			int width = container.getWidth();
			int height = container.getHeight();

			PageView pageView = new PageView(getApplicationContext(), pageProvider.loadBitmap(width, height, position, true));

			pageView.id = count++;

			countOfAlive++;

			container.addView(pageView);
			return pageView;
		}
	}

	/**
	 * Auto-hide: switches to full screen only if it is not already on, then restyles the header
	 * and footer to match.
	 */
	private Runnable removeControlsRunnable = new Runnable() {
		@Override
		public void run() {
			if (!mSettingsManager.getFullScreen()) {
				mSettingsManager.setFullScreen(!mSettingsManager.getFullScreen());
				updateView();
			}
		}
	};

	/**
	 * Created when the activity is constructed on the main thread. It is shared by the auto-hide
	 * scheduling in onCreate, the cancel on a middle tap and the removal in onDestroy.
	 */
	private Handler handler = new Handler();
	/**
	 * Shows the page as one-based over the total: index 0 of 5 pages reads "1 / 5".
	 */
	private void setPageNumberLabel(int page) {
		mPageIndexTextView.setText((page + 1) + " / " + mCurrentPageCount);
	}
}
