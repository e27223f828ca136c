/*
 * Lets the user change settings. onCreate places a SettingsFragment in the container and applies
 * the stored brightness to the window. The fragment then calls back onSettingsSaved, which returns
 * RESULT_OK with a flag saying whether anything changed and closes the screen. The caller reads
 * that flag from the result Intent's extras under SettingsFragment.SETTINGS_CHANGED_KEY.
 */
package com.nortevex.homelib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.nortevex.homelib.app.CustomApplication;
import com.nortevex.homelib.fragments.SettingsFragment;
import com.nortevex.homelib2_free.R;

/**
 * Hosts SettingsFragment and finishes with SETTINGS_CHANGED_KEY once the settings are saved.
 */
public class SettingsActivity extends FragmentActivity implements SettingsFragment.SettingsFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Added only once; after recreation the fragment is found by its tag.
        if (getSupportFragmentManager().findFragmentByTag("settings") == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, new SettingsFragment(), "settings");
            transaction.commit();
        }

        // This runs on every creation, so a recreated screen keeps the saved brightness.
        updateBrightness();
    }

    private void updateBrightness() {
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // The value applies to this window only; the system brightness setting is left as it is.
        layout.screenBrightness = CustomApplication.getInstance().getSettingsManager().getBrightness();
        getWindow().setAttributes(layout);
    }

    @Override
    public void onSettingsSaved(boolean settingsChanged) {
        Bundle b = new Bundle();
        b.putBoolean(SettingsFragment.SETTINGS_CHANGED_KEY, settingsChanged);

        Intent intent = new Intent();
        intent.putExtras(b);

        // RESULT_OK is sent on every save; whether settings actually changed is carried only by
        // the boolean extra.
        setResult(RESULT_OK, intent);
        finish();
    }
}
