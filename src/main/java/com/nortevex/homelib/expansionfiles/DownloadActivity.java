/*
 * Decides at launch whether the expansion file must be downloaded before the app can go on to the
 * splash screen. If a file of the expected size is already on storage, or the package lookup
 * fails, it moves straight to the splash screen; without a Google account it only shows a message.
 * Otherwise it starts the download service and shows a progress screen. The client stub connects
 * while the activity is started and gives the service its messenger, so progress and state
 * callbacks arrive here until completion hands off to the splash screen.
 */
package com.nortevex.homelib.expansionfiles;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.nortevex.homelib.activity.SplashScreenActivity;
import com.nortevex.homelib2_free.R;

public final class DownloadActivity extends Activity implements IDownloaderClient {

 private static final int DOWNLOAD_WAIT_TIME = 5000;

 private boolean downloadStarted;
 private boolean inFront;

 /**
  * Created once in initUI, connected in onStart and disconnected in onStop, so service messages
  * reach this activity only while it is started.
  */
 private IStub downloaderClientStub;

 /**
  * Null until onServiceConnected sets it.
  */
 private IDownloaderService remoteService; // proxy to the download service

 private TextView infoTextView;
 private TextView progressTextView;
 private ProgressBar progressBar;
 private Button retryButton;

 @Override
 protected void onCreate(Bundle savedInstance) {
  super.onCreate(savedInstance);

  // The download path runs only when the file is missing or has the wrong size; otherwise control
  // falls through to the splash screen.
  if(!expansionFileDelivered()) {
   if(!deviceHasGoogleAccount() ) {
    // Without a Google account the activity stays on this message and never starts the download or
    // the splash screen.
    showGoogleAccountDialog();
    return;
   }

   Intent launchIntent = new Intent(this, DownloadActivity.class); 
   launchIntent .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // does not start second window
   PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent , PendingIntent.FLAG_UPDATE_CURRENT); // all extra's
  
   try {
    // The status this call returns is not read: the progress screen is shown whenever it does not
    // throw, and a failed package lookup falls through to the splash screen.
    DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent , HLDownloadService.class);
    initUI();
    return;
   } catch (PackageManager.NameNotFoundException e) {
    e.printStackTrace();
   }
  }
  startSplashActivityAndFinish();
 }

 private void showGoogleAccountDialog() {
	setContentView(R.layout.download_activity);
   TextView infoTextView = (TextView)findViewById(R.id.infoTextView);
   infoTextView.setText(R.string.no_google_account_message);
 }

 private boolean deviceHasGoogleAccount() {
  return AccountManager.get(this).getAccountsByType("com.google").length > 0;
 }

 private boolean expansionFileDelivered() {
  String fileName = getObbFileName();
  // Expected byte size from resources; passing false leaves a file of the wrong size in place
  // rather than deleting it.
  int fileSize = getResources().getInteger(R.integer.expansion_file_size);

  return Helpers.doesFileExist(this, fileName, fileSize, false);
 }

 private String getObbFileName() {
  String obbFileName;
  try {
      // The true argument asks for the main expansion file name, built from the installed version
      // code.
      obbFileName = Helpers.getExpansionAPKFileName(this, true, getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
  } catch (PackageManager.NameNotFoundException e) {
   e.printStackTrace();
   // fall back to a fixed version code
   obbFileName = Helpers.getExpansionAPKFileName(this, true, 12);
  }
  return obbFileName;
 }

 private void initUI() {
  setContentView(R.layout.download_activity);

  this.infoTextView = (TextView) findViewById(R.id.infoTextView);
  this.progressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);
  this.progressTextView = (TextView) findViewById(R.id.progressTextView);
  this.retryButton = (Button) findViewById(R.id.retryBtn);
  retryButton.setVisibility(View.GONE);
  progressBar.setVisibility(View.VISIBLE);
  infoTextView.setText(getString(R.string.no_files_message));

  // Retry runs this again; the stub already connected stays, so its connection is released in onStop.
  if (downloaderClientStub == null) {
   downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, HLDownloadService.class);
  }
  retryButton.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    initUI();
    remoteService.requestContinueDownload();
   }
  });
 }

 /* 
  * i think it's time to show retry button!
  */
 protected void showRetry() {
  // Reached only from failure states, which arrive through the stub that initUI creates, so these
  // views are already set.
  retryButton.setVisibility(View.VISIBLE);
  infoTextView.setText(getString(R.string.download_error));
  progressBar.setVisibility(View.GONE);
 }

 private void startSplashActivityAndFinish() {
  Intent intent = new Intent(this, SplashScreenActivity.class);
  intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
  startActivity(intent);
  finish();
 }

 @Override
 protected void onStart() {
  super.onStart();
  // The stub exists only on the download path, so after the account message or a direct splash
  // handoff nothing connects.
  if (null != downloaderClientStub) {
   downloaderClientStub.connect(this);
  }
 }

 @Override
 protected void onStop() {
  if (null != downloaderClientStub) {
   downloaderClientStub.disconnect(this);
  }
  super.onStop();
 }

 @Override
 public void onDownloadProgress(DownloadProgressInfo progress) {
  // Multiplying before dividing keeps integer precision, e.g. 30 of 120 gives 3000 / 120 = 25
  // percent.
  int percentComplete = (int) (progress.mOverallProgress * 100 / progress.mOverallTotal);
  progressBar.setProgress(percentComplete);
  progressTextView.setText( percentComplete + "%");
 }

 @Override
 public void onDownloadStateChanged(int newState) {
  switch (newState) {
  case STATE_DOWNLOADING: 
		downloadStarted = true;
		break;
  case STATE_COMPLETED:
		downloadStarted = true;
		// Completion moves to the splash screen and closes this activity.
		startSplashActivityAndFinish();
		break;
  // Licensing, URL and general failures all show the retry button; other states leave the screen
  // unchanged.
  case STATE_FAILED_UNLICENSED :
  case STATE_FAILED_FETCHING_URL :
  case STATE_FAILED :
	showRetry();
	break;
  default:
	break;
  }
 }

 @Override
 public void onServiceConnected(Messenger m) {
  remoteService = DownloaderServiceMarshaller.CreateProxy(m);
  // Registering the stub's messenger routes the service's progress and state updates back to this
  // activity.
  remoteService.onClientUpdated(downloaderClientStub.getMessenger());
 }

 @Override
 protected void onResume() {
  super.onResume();
  inFront = true;
 }

 @Override
 protected void onPause() {
  inFront = false;
  super.onPause();
 }
}
