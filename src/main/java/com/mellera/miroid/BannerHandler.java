/*
 * Loads the banner image named by the core settings and holds it, with its configuration, for the
 * GUI. onNewCoreSettings either starts a DownloadManager download or clears all banner state, and
 * it passes the configuration along as the download's user parameter. The download callbacks
 * decode the bytes, adopt the configuration and call syncGUI, or retry after growing delays.
 */
package com.mellera.miroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.mellera.android.utils.DownloadManager;

import org.json.JSONObject;

public class BannerHandler implements DownloadManager.DownloadManagerResult
{
	private final String TAG = "Miroid.BannerHandler";

	private MiroidApplication app_;
	private String bannerUrl_;
	private JSONObject bannerConfiguration_;
	private Bitmap bannerImage_;
	private int numDownloadFailed_;
	/**
	 * Failures 1 to 3 retry after 10, 20 and 30 seconds, and the fourth failure stops, so each URL
	 * gets at most four attempts.
	 */
	private static final int numMaxDownloadFailed_ = 4;


	public BannerHandler(MiroidApplication app)
	{
		app_ = null;
		bannerUrl_ = null;
		bannerConfiguration_ = null;
		numDownloadFailed_ = 0;
		app_ = app;
	}

	public void onNewCoreSettings(JSONObject jsonCoreSettings)
	{
		String bannerUrl = jsonCoreSettings.optString("mobileBannerUrl", null);
		JSONObject bannerConfiguration = jsonCoreSettings.optJSONObject("mobileBannerConfiguration");
		
		boolean loadBanner = true;
		if (bannerUrl == null || bannerUrl.length() == 0) {
			loadBanner = false;
		}
		if (bannerConfiguration == null) {
			loadBanner = false;
		}

		if (loadBanner && bannerUrl.equals(bannerUrl_)) {
			Log.i(TAG, "URL of banner is the same of latest download, no download.");
		}

		if (loadBanner) {
			bannerUrl_ = bannerUrl;
			numDownloadFailed_ = 0;
			DownloadManager downloadManager = new DownloadManager(bannerUrl_, this, bannerConfiguration);
			Log.i(TAG, "Starting to download banner.");
			downloadManager.startDownload();
		} else {
			Log.i(TAG, "No banner URL or configuration available, clear previous banner configuration and banner image.");
			bannerUrl_ = null;
			bannerImage_ = null;
			bannerConfiguration_ = null;
			// All three fields are cleared before syncGUI, so the GUI drops any banner it showed
			// before.
			app_.syncGUI();
		}
	}

	public Bitmap getBannerImage()
	{
		return bannerImage_;
	}
	
	public JSONObject getBannerConfigure()
	{
		return bannerConfiguration_;
	}

	public String getBannerLink() {
		String result = null;
		if (bannerConfiguration_ != null) {
			result = bannerConfiguration_.optString("link", null);
		}
		return result;
	}

	@Override
	public void onDownloadCompleted(String targetUrl, byte[] result, Object userParam)
	{
		// Results for a URL other than the current bannerUrl_ are ignored, so a superseded
		// download never replaces the banner.
		if (targetUrl.equals(bannerUrl_)) {
			
			//
			// Get the banner image
			//
			
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inDither = false;
			decodeOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;
			
			bannerImage_ = BitmapFactory.decodeByteArray(result, 0, result.length, decodeOptions);
			
	        DisplayMetrics metrics = new DisplayMetrics();

	        WindowManager wm = (WindowManager) app_.getSystemService(Context.WINDOW_SERVICE);
	        Display d = wm.getDefaultDisplay();
	        d.getMetrics(metrics);
	        
	        if (bannerImage_ != null) {
				// Tagging the bitmap with the display's own density makes it draw at its pixel
				// size instead of being rescaled.
				bannerImage_.setDensity(metrics.densityDpi);
				
				//
				// Set the configuration
				//
				
				bannerConfiguration_ = (JSONObject)userParam;
				numDownloadFailed_ = 0;
				
				app_.syncGUI();
				
				Log.i(TAG, "Banner downloaded, updating GUI.");
	        } else {
	        	// Bytes that fail to decode count as a failed download and take the same retry
	        	// path.
	        	onDownloadFailed(targetUrl, null, userParam);
	        }

		}
	}

	@Override
	public void onDownloadFailed(String targetUrl, Exception ex, Object userParam) {
		numDownloadFailed_++;
		if (numDownloadFailed_ < numMaxDownloadFailed_) {
			int secs = (numDownloadFailed_ * 10);
			Log.w(TAG, "Failed to download banner ("+numDownloadFailed_+"/"+numMaxDownloadFailed_+"), retry after "+secs+" seconds.");
			try {
				// The delay sleeps on whichever thread delivered the failure callback, and an
				// interrupt only ends the wait early before the retry starts.
				Thread.sleep(secs * 1000);
			} catch (InterruptedException e) {
				// What else we can do here :-D
			}

		
			DownloadManager downloadManager = new DownloadManager(targetUrl, this, userParam);
			downloadManager.startDownload();
			
			
		}
		
	}


}
