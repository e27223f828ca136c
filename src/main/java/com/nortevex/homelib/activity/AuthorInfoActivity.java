/*
 * Shows one author's picture, full name and life dates, given the author id in the "id" extra,
 * with a button that opens the author's wiki link. onCreate reads the author from the data manager
 * and fills the views only when one is found. It hides the wiki button when there is no author or
 * no link, then applies the brightness setting to the window. wikipediaButtonClick relies on that
 * hiding, since it reads the link with no null check.
 */
package com.nortevex.homelib.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevex.homelib.app.CustomApplication;
import com.nortevex.homelib.expansionfiles.FileProvider;
import com.nortevex.homelib.model.Author;
import com.nortevex.homelib2_free.R;

import java.io.InputStream;

public class AuthorInfoActivity extends Activity {
	Author mAuthor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.forcePortraitOrientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.author_info_layout);

		Intent intent = getIntent();
		int authorId = intent.getIntExtra("id", 0);
		
		// Passes false as the second argument; only the picture, name, dates and wiki link are
		// used here.
		mAuthor = ((CustomApplication) getApplicationContext()).getDataManager().selectAuthor(authorId, false);
		
		if (mAuthor != null) {
			InputStream in = null;
			Bitmap bitmap = null;
			
			// Opening or decoding failures are printed and leave bitmap null, so no picture is
			// shown. The stream is closed in finally either way.
			try {
				// Load the author image
				in = FileProvider.getInstance().getInputStream("authors/" + mAuthor.getFile());
				bitmap = BitmapFactory.decodeStream(in);
				
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				
				try {
					if(in != null)
						in.close();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				
			}
			
		 	ImageView imageView = (ImageView) findViewById(R.id.aaiAuthorImageView);
			imageView.setImageBitmap(bitmap);
		
			TextView textView = (TextView) findViewById(R.id.aaiNameTextView);
			textView.setText(mAuthor.getName());
			 
		 	String born = mAuthor.getBorn();
		 	String dead = mAuthor.getDead();
		 	
		 	String life = "";
			
			// Born "1812" with dead "1870" gives "1812-1870", and born "1812" alone gives "1812".
			// In every other case dead is used as it stands.
			if (born != null && born.length() > 0 && dead != null && dead.length() > 0) {
				life = born + "-" + dead;
			}
			else if (born != null && born.length() > 0) {
				life = born;
			}
			else {
				life = dead;
			}
			
			textView = (TextView) findViewById(R.id.aaiLifeTextView);
			textView.setText(life);

		}

		// INVISIBLE keeps the button's space in the layout and stops it from receiving clicks, so
		// wikipediaButtonClick only runs with a non-empty link.
		if (mAuthor == null || mAuthor.getWiki() == null || mAuthor.getWiki().length() == 0) {
			Button button = (Button) findViewById(R.id.aaiWikipediaButton);
			button.setVisibility(View.INVISIBLE);
		}

		updateBrightness();
	}

	/**
	 * Apply the screen brightness from the settings
	 */
	private void updateBrightness() {
		WindowManager.LayoutParams layout = getWindow().getAttributes();

		// Window screenBrightness takes 0 to 1, or a negative value for the system default; the
		// settings value is applied unchecked.
		layout.screenBrightness = CustomApplication.getInstance().getSettingsManager().getBrightness();

		getWindow().setAttributes(layout);
	}


	public void wikipediaButtonClick(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAuthor.getWiki()));
		Bundle extras = new Bundle();
		extras.putBoolean("new_window", true);
		intent.putExtras(extras);
		startActivity(intent);
	}
	
    
}
