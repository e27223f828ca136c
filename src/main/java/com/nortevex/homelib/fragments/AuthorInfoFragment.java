package com.nortevex.homelib.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevex.homelib.app.CustomApplication;
import com.nortevex.homelib.manager.DataManager;
import com.nortevex.homelib.model.Author;
import com.nortevex.homelib.util.ImageLoader;
import com.nortevex.homelib2_free.R;

/**
 * Shows one author's picture, name, life dates and an optional Wikipedia link.
 */
public class AuthorInfoFragment extends BaseFragment {
	
	private Author mAuthor;
	private DataManager mDataManager;	
	private int maxPicWidth;
	private int maxPicHeight;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.mDataManager = CustomApplication.getInstance().getDataManager();
		maxPicWidth = (int)getResources().getDimension(R.dimen.author_pic_max_widht);
		maxPicHeight = (int)getResources().getDimension(R.dimen.author_pic_max_height);
		
		// If our fragment was created with an id in its arguments
		// show that author, otherwise the first one
		Bundle args = getArguments();
		// With no arguments the first Russian author is shown, so that list must not be empty.
		int dbId = (args != null) ? args.getInt("id", 1) :
				mDataManager.selectAuthors(DataManager.CATEGORY_RUSSIAN).get(0).getId();
		
		// A saved id overrides the arguments; getInt returns 0 when no author was stored.
		if (savedInstanceState != null) {
			// We are recreating so fetch id from the bundle
			dbId = savedInstanceState.getInt("id");
		} 
		updateUiForAuthor(dbId);
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// Backup state (in case we are being recreated)
		// All we need to store is the author id
		if (mAuthor != null) outState.putInt("id", mAuthor.getId());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the correct UI for the Author Info
		return inflater.inflate(R.layout.author_info_layout, container, false);
	}
	
	/**
	 * Handles clicks on the Wikipedia button
	 * 
	 * @param view
	 */
	public void wikipediaButtonClick(View view) {
		Intent intent = new Intent(
				Intent.ACTION_VIEW, Uri.parse(mAuthor.getWiki()));
		
		Bundle bundle = new Bundle();
		bundle.putBoolean("new_window", true);
		intent.putExtras(bundle);  
		startActivity(intent);
	}

	/**
	 * The main method to update the UI for this author
	 * @param id
	 */
	public void updateUiForAuthor(int id) {
		mAuthor = ((CustomApplication) getActivity().getApplication())
				.getDataManager().selectAuthor(id, false);
        // Set up the UI with the Author's details
        if (mAuthor != null) {
        	Bitmap bitmap = null;
        	try {
        		String file = "authors/"+mAuthor.getFile();
        		// A zero max width dimension means decoding at full size instead of subsampling.
        		if ( maxPicWidth > 0 )
        			bitmap = ImageLoader.decodeSampledBitmapFromAssets(file,maxPicWidth,maxPicHeight);
        		else
        			bitmap = ImageLoader.decodeBitmapFromAssets(file);
			} catch (Exception e) {
				// On any decode error bitmap stays null and the image view is cleared.
				e.printStackTrace();
			}
	        ImageView imageView = (ImageView) this.findViewById(R.id.aaiAuthorImageView);
	        imageView.setImageBitmap(bitmap);
			
        	TextView surNameTv = (TextView) this.findViewById(R.id.surnameTextView);
	        TextView nameTv = (TextView) this.findViewById(R.id.aaiNameTextView);
	        String name = mAuthor.getName();   
	        // The first space splits the name, e.g. "Jane Doe" gives "Jane" and "Doe". A name
	        // without a space stays whole in the first field.
	        int separatorIndex = name.indexOf(' ');
	        // Layouts without a surname view show the whole name in one field.
	        nameTv.setText(surNameTv==null || separatorIndex < 0 ? name : name.substring(0, separatorIndex));
	        if (surNameTv!=null)
	        	surNameTv.setText(separatorIndex < 0 ? "" : name.substring(separatorIndex+1));
	        String lifeStr;
        	String born = mAuthor.getBorn();
        	String dead = mAuthor.getDead();
        	// Both dates give "born-dead"; only born gives born alone; otherwise dead is shown,
        	// which may be null or empty.
        	if (born!=null && born.length()>0 && dead!=null && dead.length()>0) {
        		lifeStr = born+"-"+dead;
        	} else if (born!=null && born.length()>0){
				lifeStr = born;
			} else lifeStr = dead;
			
	        
	        TextView lifeTv = (TextView) this.findViewById(R.id.aaiLifeTextView);
	        lifeTv.setText(lifeStr);
        }
        Button wikipediaBtn = (Button) this.findViewById(R.id.aaiWikipediaButton);
        if (mAuthor == null || mAuthor.getWiki()==null || mAuthor.getWiki().length()==0) {
        	// INVISIBLE rather than GONE keeps the button's space in the layout.
        	wikipediaBtn.setVisibility(View.INVISIBLE);
        } else {
        	wikipediaBtn.setVisibility(View.VISIBLE);
        	wikipediaBtn.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			wikipediaButtonClick(v);
        		}
        	});
        }
	}

	
}
