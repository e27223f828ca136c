/*
 * Shows the about screen and handles its buttons: a support email, web and store pages, and
 * sharing to a named social app. onCreate sets the screen orientation from a resource flag and the
 * window brightness from the stored setting. Links go through openLink, which shows a toast when
 * no app can open them. Sharing goes through share, which sends the intent directly to one
 * matching app.
 */
package com.nortevex.homelib.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevex.homelib.app.CustomApplication;
import com.nortevex.homelib2_free.R;

import java.util.List;

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// Info
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// It's only information (or about) activity
public class InfoActivity extends Activity {
    private final String LOG_TAG = InfoActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is locked only when the forcePortraitOrientation resource is true; otherwise
        // the system orientation applies.
        if (getResources().getBoolean(R.bool.forcePortraitOrientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_info);

        TextView versionTextView = (TextView) findViewById(R.id.aiVersionTextView);

        try {
            // The package lookup's result is not used, and the text shown comes from the aiVersion
            // string. If the lookup throws, the text is never set and the error is only printed.
            getPackageManager().getPackageInfo(getPackageName(), 0);
            versionTextView.setText(getResources().getString(R.string.aiVersion));
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateBrightness();
    }

    private void updateBrightness() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // screenBrightness applies to this window only, so the stored setting overrides the system
        // level on this screen alone.
        lp.screenBrightness = CustomApplication.getInstance().getSettingsManager().getBrightness();
        getWindow().setAttributes(lp);
    }

    public void openEmail(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@studio.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.emailSubject));
        // A chooser lets the user pick the mail app; the extras fill in the recipient and the
        // subject.
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.aiSendEmail)));
    }

    public void openLike(View view) {
        openLink("market://details?id=" + getApplication().getPackageName());
    }

    public void openFacebook(View view) {
        share("facebook");
    }

    public void openVk(View view) {
        share("vkontakte");
    }

    public void openOdnoklassniki(View view) {
        openLink("http://www.odnoklassniki.ru/cdk/st.cmd/anonymMain/tkn/4505?st._aid=MRGT_ok");
    }

    public void openTwitter(View view) {
        share("twitter");
    }

    private void share(String application) {
        try {
            // Create the intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            // Add extras
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareSubject));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareText));

            // Set type
            shareIntent.setType("text/plain");

            // Get all applications that can perform this action
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(shareIntent, 0);

            // Get target application information
            ResolveInfo resolveInfo = null;

            // Each package name is lowercased and checked for the given text; if several match,
            // the last one in the list is used.
            for (ResolveInfo item : list) {
                Log.d(LOG_TAG, item.activityInfo.packageName);
                if (item.activityInfo.packageName.toLowerCase().contains(application))
                    resolveInfo = item;
            }

            if (resolveInfo != null) {
                // Naming the class sends the share straight to that app, so no chooser appears.
                shareIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                startActivity(shareIntent);
            } else {
                Toast.makeText(this, R.string.shareAppNotFound, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {
            // Any failure gets the same toast as finding no matching app.
            Toast.makeText(this, R.string.shareAppNotFound, Toast.LENGTH_SHORT).show();
        }
    }

    public void openDesign(View view) {
        openLink("http://www.studio.example/");
    }

    //----------------------------------------------------------------
    // Open link
    //----------------------------------------------------------------
    void openLink(String link) {
        // Every link button comes here, for store and web links alike.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        // A device may have no app for the link, such as no store for a market link.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.shareAppNotFound, Toast.LENGTH_SHORT).show();
        }
    }

    //----------------------------------------------------------------
    // open Link
    //----------------------------------------------------------------
    public void onBannerClick(View view) {
        openLink("https://itunes.apple.com/ru/app/id502411889");
    }
}
