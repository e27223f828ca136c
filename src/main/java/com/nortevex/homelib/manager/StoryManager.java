/*
 * Loads a story's text in the background, then splits it into display lines for a given width,
 * text size and font. Each layout is cached and tracked under a key "width x size - font", so
 * different screen configurations keep separate results. The text must be loaded first, because
 * the line task reads mStoryText and gives an empty result without it. Both tasks update state and
 * call the listener in onPostExecute, which AsyncTask runs on the main thread, while cancel() sets
 * a flag that stops the line loop at its next line break.
 */
package com.nortevex.homelib.manager;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;

import com.nortevex.homelib.expansionfiles.FileProvider;
import com.nortevex.homelib.model.FullStory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoryManager {

	/**
	 * Both state groups move only forward, from NONE to LOADING to LOADED or FAILED; the load
	 * methods start work only from NONE, so a failure is never retried on the same instance.
	 */
	public final static int STORY_LINE_RANGES_NONE = 0;
	public final static int STORY_LINE_RANGES_LOADING = 1;
	public final static int STORY_LINE_RANGES_LOADED = 2;
	public final static int STORY_LINE_RANGES_FAILED = 3;
	
	public final static int TEXT_NONE = 0;
	public final static int TEXT_LOADING = 1;
	public final static int TEXT_LOADED = 2;
	public final static int TEXT_FAILED = 3;

	SettingsManager mSettingsManager;
	Context mContext;
	FullStory mFullStory;
	String mStoryFileName;

	StoryManagerListener mStoryManagerListener;

	/**
	 * Both maps share one key, for example width 720, size 32 and "Georgia.ttf" give
	 * "720x32-Georgia.ttf". A FAILED entry can still map to null.
	 */
	HashMap<String, Integer> mStoryLineRangesStates = new HashMap<String, Integer>();
	HashMap<String, ArrayList<StoryLineRange>> mStoryLineRanges = new HashMap<String, ArrayList<StoryLineRange>>();

	int mStoryTextState;
	String mStoryText;

	boolean mCanceled;

	public StoryManager(SettingsManager settingsManager, Context context, FullStory fullStory) {
		assert settingsManager != null;
		assert context != null;
		mSettingsManager = settingsManager;
		mContext = context;
		mFullStory = fullStory;
	}

	public FullStory getFullStory() {
		return mFullStory;
	}

	public void setStoryManagerListener(StoryManagerListener storyManagerListener) {
		mStoryManagerListener = storyManagerListener;
	}

	public int getTextState() {
		return mStoryTextState;
	}

	public String getStoryText() {
		return mStoryText;
	}

	/**
	 * A key never requested reports NONE.
	 */
	public int getStoryLineRangesState(int width, int textSize, String textFont) {
		assert width > 0;
		assert textSize > 0;
		String str = "" + width + "x" + textSize + "-" + textFont;
		Integer state = mStoryLineRangesStates.get(str);
		return (state != null) ? state.intValue() : STORY_LINE_RANGES_NONE;
	}

	public ArrayList<StoryLineRange> getStoryLineRanges(int width, int textSize,
			String textFont) {
		assert width > 0;
		assert textSize > 0;
		String str = "" + width + "x" + textSize + "-" + textFont;
		return mStoryLineRanges.get(str);
	}

	/**
	 * Later calls do nothing, even after a failure.
	 */
	public void loadText() {
		if (mStoryTextState == TEXT_NONE) {
			mStoryTextState = TEXT_LOADING;
			TextAsyncTask task = new TextAsyncTask();
			task.execute();
		}
	}

	/**
	 * The state is set to LOADING before the task starts, so a repeated call with the same key
	 * does not start a second task.
	 */
	public void loadStoryLineRanges(int width, int textSize,
			String textFont) {
		assert width > 0;
		assert textSize > 0;
		assert textFont != null;
		int state = getStoryLineRangesState(width, textSize, textFont);
		if (state == STORY_LINE_RANGES_NONE) {
			String key = "" + width + "x" + textSize + "-" + textFont;
			mStoryLineRangesStates.put(key, STORY_LINE_RANGES_LOADING);
			LineRangeAsyncTask task = new LineRangeAsyncTask(width, textSize, textFont);
			task.execute();
		}
	}

	/**
	 * Only the line task checks this flag; text loading runs to its end regardless.
	 */
	public void cancel() {
		mCanceled = true;
	}

	class TextAsyncTask extends AsyncTask<Void, Void, Void> {

		String mText;

		@Override
		protected Void doInBackground(Void... params) {
			// Any exception leaves mText null, and onPostExecute then reports TEXT_FAILED.
			try {
				// get input stream
				InputStream ims = FileProvider.getInstance().getInputStream(
						"stories/" + mFullStory.getFile());
				List<String> lines = readFile(ims);
				
				mText = DataDecryptor.decrypt(lines);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		private List<String> readFile(InputStream is) throws IOException {
			BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			List<String> lines = new ArrayList<String>();
			String line;
			while ((line = br.readLine()) != null) {
				line = line.replaceAll("\n", "").replaceAll("\r", "");
				// A byte-order mark U+FEFF becomes a space, so it never reaches decryption as an
				// invisible character.
				line = line.replace('\uFEFF', ' ');
				lines.add(line);
			}
			br.close();
			return lines;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			mStoryText = mText;
			// Listeners get only the state and read the text through getStoryText.
			mStoryTextState = (mStoryText != null) ? TEXT_LOADED : TEXT_FAILED;

			if (mStoryManagerListener != null) {
				mStoryManagerListener.onChangedTextState(StoryManager.this, mStoryTextState);
			}
		}
	}

	class LineRangeAsyncTask extends AsyncTask<Void, Void, Void> {

		int mWidth;
		int mTextSize;
		String mTextFont;
		ArrayList<StoryLineRange> mLineRanges;

		LineRangeAsyncTask(int width, int textSize, String textFont) {
			assert textFont != null;
			mTextFont = textFont;
			mWidth = width;
			mTextSize = textSize;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// With no text loaded, mLineRanges stays null and the state becomes FAILED.
				int storyTextLen = (mStoryText != null) ? mStoryText.length():0;
				if (storyTextLen > 0) {
					mLineRanges = new ArrayList<StoryLineRange>();
					Paint measurePaint = new Paint();
					measurePaint.setTextSize(mTextSize);
					Typeface tf = mSettingsManager.loadTypeFace(mTextFont);
					measurePaint.setTypeface(tf);

					int lineLocation = 0, lastLineLocation = 0, location = 0;

					Rect bounds = new Rect();
					measurePaint.getTextBounds("??M", 0, 3, bounds);
					// The average width of three sample glyphs, plus 1, which keeps the divisions
					// below from dividing by zero.
					int avgCharWidth = bounds.width() / 3 + 1;

					// The count of characters that is safe to pass without measuring: width 600
					// and avgCharWidth 12 give 600/12 × 3/4 = 37.
					int maxLineRangeLen = (int) ((float) mWidth
							/ (float)avgCharWidth * 3f / 4f);
					int maxLineRangeLenWithDelta = maxLineRangeLen;

					while (location < storyTextLen) {
						// characters are only measured once the line may be close to the width
						if (location > lineLocation + maxLineRangeLenWithDelta) {
							// The measured span runs from the line start through the current
							// character inclusive.
							measurePaint.getTextBounds(mStoryText,
									lineLocation, location + 1, bounds);

							int delta = mWidth - bounds.width();
							if (delta < 0) {
								// A single character wider than the line becomes a line of its
								// own.
								if (location == lineLocation) {
									mLineRanges.add(new StoryLineRange(
											lineLocation, 1));
									lastLineLocation = ++location;
								} else {
									char ch = mStoryText.charAt(location);
									// The character is a letter and a space was seen on this line,
									// so the line breaks just after that space and keeps it: in
									// "ab cd", overflowing at 'd' gives the range (0, 3) "ab " and
									// the next line starts at "cd".
									if (ch != '\n' && ch != ' ' && lastLineLocation != lineLocation) {
										lastLineLocation++;
										mLineRanges.add(new StoryLineRange(
												lineLocation,
												lastLineLocation
														- lineLocation));
									} else {
										// An overflowing space or newline ends the line before it
										// and is skipped. A letter of a word with no space before
										// it on this line starts the next line.
										mLineRanges
												.add(new StoryLineRange(
														lineLocation,
														location
																- lineLocation));
										lastLineLocation = (ch == '\n' || ch == ' ') ? ++location : location;
									}
								}
								maxLineRangeLenWithDelta = maxLineRangeLen;

								if (mCanceled) {
									break;
								}

								// location is not moved back; the characters from the break to
								// location contain no space, so they simply begin the next line.
								lineLocation = lastLineLocation;
								continue;
							}

							// Plenty of room left widens the unmeasured window: delta 120 with
							// avgCharWidth 12 adds 120/12 × 3/4 = 7 more characters before the
							// next measurement.
							if (delta > avgCharWidth * 2) {
								maxLineRangeLenWithDelta += (int) ((float) delta
										/ (float)avgCharWidth * 3f / 4f);
							}
						}

						char ch = mStoryText.charAt(location);
						location++;
						// lastLineLocation holds the index of the latest space, which is the break
						// point to use if the line overflows.
						if (ch == ' ') {
							lastLineLocation = location - 1;
						} else if (ch == '\n') {
							// A newline always ends a line and is counted in that range.
							mLineRanges.add(new StoryLineRange(lineLocation,
									location - lineLocation));
							maxLineRangeLenWithDelta = maxLineRangeLen;
							lineLocation = lastLineLocation = location;

							if (mCanceled) {
								break;
							}
						}
					}

					// Whatever follows the last break becomes the final line.
					if (lineLocation < storyTextLen) {
						mLineRanges.add(new StoryLineRange(lineLocation,
								storyTextLen - lineLocation));
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// A canceled run returns no ranges, so it is recorded as FAILED.
			if (mCanceled) {
				mLineRanges = null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// An empty or null list counts as FAILED; both the state and the list are stored under
			// the same key that the requests use.
			int state = (mLineRanges != null && mLineRanges.size() > 0) ? STORY_LINE_RANGES_LOADED : STORY_LINE_RANGES_FAILED;

			String key = "" + mWidth + "x" + mTextSize + "-" + mTextFont;
			mStoryLineRangesStates.put(key, state);
			mStoryLineRanges.put(key, mLineRanges);

			if (mStoryManagerListener != null) {
				mStoryManagerListener.onChangedStoryLineRangesState(StoryManager.this, state, mWidth, mTextSize, mTextFont);
			}
		}
	}

	/**
	 * Both callbacks come from onPostExecute on the main thread.
	 */
	public interface StoryManagerListener {
		public void onChangedTextState(StoryManager storyManager, int textState);

		public void onChangedStoryLineRangesState(StoryManager storyManager, int manageState, int width, int textSize, String textFont);
	}

}
