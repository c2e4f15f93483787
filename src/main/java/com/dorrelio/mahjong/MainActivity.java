/*
 * Hosts the game's Android activity and gives the game static entry points for platform services.
 * onCreate puts a splash image over the root layout and picks an in-app store from manifest
 * metadata. It also creates the shared ProviderManager once with an event listener and starts the
 * postback setup. Each lifecycle callback then forwards to the store and to ProviderManager.
 * Static fields hold state shared by the entry points, the listener callbacks and the background
 * tasks: the activity, the store, the ad-readiness flags and the advertising id. For this reason
 * most helpers check m_activity or m_store for null before using them.
 */
package com.dorrelio.mahjong;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore.Images;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;
import com.dorrelio.admanager.provider.EventListener;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.grumpy.GrumpyActivity;
import com.dorrelio.grumpy.Log;
import com.dorrelio.grumpy.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class MainActivity extends GrumpyActivity
	implements GDPR.IGDPRCallback
{
	static private final String TAG = "Grumpy";

	/**
	 * Set in onCreate and read by every static helper; onDestroy does not clear it, so it keeps
	 * the last created instance.
	 */
	static private MainActivity m_activity;
	/**
	 * Value of the "dorrelio.store" manifest metadata, or null when it is absent or cannot be
	 * read; doShare uses it to choose which store link to share.
	 */
	private String m_market;
	/**
	 * Store backend chosen in onCreate. It is null when setup throws, after onDestroy, or when the
	 * market is neither Google Play nor Amazon; every purchase helper then returns false or an
	 * empty string.
	 */
	static private AndroidStore m_store;

	/**
	 * Spinner created by showLoadingIndicator and removed by hideLoadingIndicator; both it and the
	 * flag below are only touched inside runnables posted to the UI thread.
	 */
	static private ProgressBar m_loadingSpinnerView;
	/**
	 * Guards against adding a second spinner while one is already on screen.
	 */
	static private boolean m_isLoadingSpinnerShowing;

	/**
	 * True from a successful splash attach until removeSplashScreenInternal runs, which makes
	 * removal happen only once.
	 */
	private boolean m_splashVisible;
	private StretchyImageView m_splashImageView;
	private RelativeLayout m_splashImageOuterLayout;

	/**
	 * These three flags are set and cleared by the ProviderManager listener callbacks and are
	 * polled by isInterstitialAdReady, isRewardedAdReady and isOfferwallReady.
	 */
	static private boolean m_isInterstitialAdReady;
	static private boolean m_isRewardedAdReady;
	static private boolean m_isOfferwallReady;

	/**
	 * Set on the first call so the postback setup runs at most once per process, even if the
	 * activity is recreated; postEngageEvent also requires it.
	 */
	static private boolean m_engageEventsInitialized;
	/**
	 * Offer id read from the "engage_postback_id" metadata; it stays null when that entry is
	 * missing or empty, and that turns off all postbacks.
	 */
	static private String m_engagePostbackOfferId;
	/**
	 * Filled in the background by InitializeEngageEventsTask. PostEngageEventTask sends nothing
	 * until it is set, so events posted before the fetch finishes are dropped.
	 */
	static private String m_advertisingId;

	/**
	 * getUserLoginStatus reports LOGGING_IN while m_isUserLoggingIn is set, and otherwise
	 * LOGGED_IN when this id is non-null.
	 */
	private String m_signedInUserId;
	private boolean m_isUserLoggingIn;
	private String m_signedInUserPhotoUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Stored before super.onCreate, so the static helpers can see this instance from the
		// earliest point of creation.
		m_activity = this;

		super.onCreate(savedInstanceState);

		// Locks the screen to portrait, allowing either way up according to the sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		// Splash setup builds a full-screen white RelativeLayout around the splash image and adds
		// it to the root layout. Any failure is logged and leaves m_splashVisible false, so a
		// later removeSplashScreen does nothing.
		try
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			m_splashImageView = new StretchyImageView(this);
			// A weight of 1.0 makes StretchyImageView take the full measured width and derive its
			// height from the image's aspect ratio.
			m_splashImageView.setWeight(1.0f);
			m_splashImageView.setLayoutParams(layoutParams);

			AssetManager assetManager = getAssets();
			// If the asset cannot be decoded, createFromStream returns null and the
			// setFilterBitmap call below throws; the catch block then handles it.
			InputStream ims = assetManager.open("splash.jpg"); 
			Drawable image = Drawable.createFromStream(ims, null);
			ims.close();
			// Bitmap filtering smooths the image when FIT_CENTER scales it.
			image.setFilterBitmap(true);

			m_splashImageView.setImageDrawable(image);
			m_splashImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			RelativeLayout.LayoutParams outerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			m_splashImageOuterLayout = new RelativeLayout(this);
			m_splashImageOuterLayout.setLayoutParams(layoutParams);
			m_splashImageOuterLayout.setBackgroundColor(Color.WHITE);
			m_splashImageOuterLayout.addView(m_splashImageView, layoutParams);

			// addView without an index appends the layout as the last child, so it is drawn above
			// the views already in the root layout.
			m_activity.getRootLayout().addView(m_splashImageOuterLayout, outerLayoutParams);

			Log.d(TAG, "splashscreen is visible");
			m_splashVisible = true;
		}
		catch (Throwable tr)
		{
			Log.e(TAG, "exception adding splashscreen view: " + tr.toString(), tr);
		}

		// Any exception while reading metadata, including a missing metadata bundle, leaves market
		// null, and null then selects the Google Play store below.
		String market = null;

		try
		{
			ApplicationInfo appInfo = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA);
			market = appInfo.metaData.getString("dorrelio.store");
		}
		catch (Exception tr)
		{
		}

		m_market = market;

		try
		{
			// Matching ignores case. "googleplay" or a null market selects the Google store,
			// "amazon" selects the Amazon store, and any other value leaves m_store unset.
			if (market == null || market.equalsIgnoreCase("googleplay"))
			{
				Log.d(TAG, "initialize google play store");
				m_store = new AndroidStoreGoogle(m_activity);
			}
			else if (market != null && market.equalsIgnoreCase("amazon"))
			{
				Log.d(TAG, "initialize amazon store");
				m_store = new AndroidStoreAmazon(m_activity);
			}
		}
		catch (Throwable tr)
		{
			Log.e(TAG, "exception setting up in-app purchases: " + tr.toString(), tr);
			m_store = null;
		}

		// ProviderManager is a process-wide singleton, so only the first activity installs the
		// listener and calls onCreate; a recreated activity reuses that setup.
		if (!ProviderManager.getInstance().isCreated())
		{
			ProviderManager.getInstance().setEventListener(getProviderManagerEventListener());
			ProviderManager.getInstance().onCreate(this, "game-backend.example");
		}

		// initializeEngageEvents guards itself with a static flag, so calling it again from a
		// recreated activity does nothing.
		initializeEngageEvents(this);
	}

	@Override
	protected void onDestroy()
	{
		// The store is released and cleared before super.onDestroy; ProviderManager is told only
		// after the base class has finished.
		if (m_store != null)
			m_store.onDestroy();

		m_store = null;

		super.onDestroy();

		ProviderManager.getInstance().onDestroy(this);
	}

	@Override
	protected void onStart()
	{
		// When the activity comes to the front (start and resume), the base class runs first, then
		// the store, then ProviderManager.
		super.onStart();

		if (m_store != null)
			m_store.onStart();

		ProviderManager.getInstance().onStart(this);
	}

	@Override
	protected void onStop()
	{
		// When the activity goes to the back (stop and pause), the store runs before the base
		// class, and ProviderManager runs last.
		if (m_store != null)
			m_store.onStop();

		super.onStop();

		ProviderManager.getInstance().onStop(this);
	}

	@Override
	protected void onPause()
	{
		if (m_store != null)
			m_store.onPause();

		super.onPause();

		ProviderManager.getInstance().onPause(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (m_store != null)
			m_store.onResume();

		ProviderManager.getInstance().onResume(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The store sees each activity result before the base class handles it.
		if (m_store != null)
			m_store.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// ProviderManager may consume the back press. Only when it returns false does the default
		// behaviour run, which finishes the activity.
		if (!ProviderManager.getInstance().onBackPressed(this))
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onConsentNeedsToBeRequested(GDPRPreperationData gdprPreperationData)
	{
		// The GDPR dialog callbacks are passed straight to ProviderManager together with this
		// activity.
		ProviderManager.getInstance().onConsentNeedsToBeRequested(this, gdprPreperationData);
	}

	@Override
	public void onConsentInfoUpdate(GDPRConsentState gdprConsentState, boolean b)
	{
		ProviderManager.getInstance().onConsentInfoUpdate(this, gdprConsentState, b);
	}

	public static String getAppPackageName()
	{
		// Returns an empty string when no activity has been created yet.
		String name = "";

		if (MainActivity.m_activity != null)
			name = MainActivity.m_activity.getPackageName();

		return name;
	}

	/**
	 * Takes the last dot-separated part of the package name; for example, "com.dorrelio.mahjong"
	 * gives "mahjong". A name with no dot is returned whole.
	 */
	public static String getAppArtSetName()
	{
		String packageName = getAppPackageName();
		int i = packageName.lastIndexOf('.');
		if (i >= 0)
			packageName = packageName.substring(i + 1);

		return packageName;
	}
	/**
	 * Uses m_activity without a null check, so it must only be called after onCreate.
	 */
	public static void showLoadingIndicator()
	{
		m_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (!m_isLoadingSpinnerShowing)
					{
						Log.d(TAG, "showLoadingIndicator");

						// Adds a large indeterminate spinner, centred horizontally and pinned to
						// the bottom of the root layout.
						m_loadingSpinnerView = new ProgressBar(m_activity, null, android.R.attr.progressBarStyleLarge);

						m_loadingSpinnerView.setIndeterminate(true);

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

						m_activity.getRootLayout().addView(MainActivity.m_loadingSpinnerView, params);

						m_isLoadingSpinnerShowing = true;
					}
				}
			});
	}

	public static void hideLoadingIndicator()
	{
		m_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The flag is cleared first, so a second hide call queued behind this one does
					// nothing.
					if (m_isLoadingSpinnerShowing)
					{
						Log.d(TAG, "hideLoadingIndicator");

						m_isLoadingSpinnerShowing = false;

						if (m_loadingSpinnerView != null)
						{
							// The spinner is removed through its current parent, which is the root
							// layout it was added to.
							ViewGroup parent = (ViewGroup) m_loadingSpinnerView.getParent();
 							parent.removeView(m_loadingSpinnerView);
							m_loadingSpinnerView = null;
						}
					}
				}
			});
	}

	/**
	 * Static entry point for the game; it does nothing before onCreate has run.
	 */
	public static void removeSplashScreen()
	{
		if (m_activity != null)
			m_activity.removeSplashScreenInternal();
	}

	private void removeSplashScreenInternal()
	{
		// The flag is checked and cleared on the calling thread before the fade is posted, so only
		// the first call schedules a fade.
		if (!m_splashVisible)
			return;

		m_splashVisible = false;

		Log.d(TAG, "removeSplashScreen");

		runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (m_splashImageOuterLayout != null && m_splashImageView != null)
					{
						// A 250 ms linear fade from opaque to transparent. setFillAfter keeps the
						// layout transparent once the animation ends, until it is removed.
						AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
						alphaAnim.setDuration(250);
						alphaAnim.setInterpolator(new LinearInterpolator());
						alphaAnim.setFillAfter(true);

						alphaAnim.setAnimationListener(new Animation.AnimationListener()
							{
								public void onAnimationStart(Animation animation)
								{
								}

								public void onAnimationRepeat(Animation animation)
								{
								}

								public void onAnimationEnd(Animation animation)
								{
									// Removal is posted to the thread's message queue, so the
									// layout is detached after the animation callback returns
									// rather than during it. new Handler() binds to the current
									// thread, which is the UI thread here.
									Handler handler = new Handler();
									handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												try
												{
													// If the layout has already been detached, getParent
													// returns null and the resulting exception is logged
													// instead of being thrown.
													if (m_splashImageOuterLayout != null)
													{
														ViewGroup parent = (ViewGroup) m_splashImageOuterLayout.getParent();
														parent.removeView(m_splashImageOuterLayout);
														m_splashImageOuterLayout = null;
														m_splashImageView = null;
													}
												}
												catch (Exception ex)
												{
													Log.d(TAG, "exception in removeSplashscreen: " + ex.toString());
													ex.printStackTrace();
												}
											}
										});
								}
							});

						m_splashImageOuterLayout.startAnimation(alphaAnim);
					}
				}
			});
	}

	/**
	 * Inner image view that sizes itself from its measured width and its drawable's aspect ratio,
	 * so the picture fills a set share of the width without distortion.
	 */
	class StretchyImageView
		extends AppCompatImageView
	{
		/**
		 * Share of the measured width to use; 1.0 means the full width.
		 */
		private float mWeight = 1.0f;

		public StretchyImageView(Context context)
		{
			super(context);
		}

		public StretchyImageView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public StretchyImageView(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
		}

		public void setWeight(float weight)
		{
			mWeight = weight;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			//
			// call super to carry out standard measuring behaviours, just in case
			//
 
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			//
			// if no drawable then no sizing to do
			//

			Drawable drawable = getDrawable();

			if (drawable == null)
				return;

			//
			// carry out our calculations according to the weighting and the
			// drawable's aspect ratio:
			//
 
			int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
			int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);

			// getIntrinsicWidth and getIntrinsicHeight return -1 for drawables that have no
			// intrinsic size. Clamping to 1 avoids a zero or negative aspect ratio.
			float intrinsicWidth = drawable.getIntrinsicWidth();
			if (intrinsicWidth <= 0)
				intrinsicWidth = 1;

			float intrinsicHeight = drawable.getIntrinsicHeight();
			if (intrinsicHeight <= 0)
				intrinsicHeight = 1;

			float aspectRatio = (intrinsicWidth / intrinsicHeight);

			int paddingLeft = getPaddingLeft();
			int paddingRight = getPaddingRight();
			int paddingTop = getPaddingTop();
			int paddingBottom = getPaddingBottom();

			// Example: measured width 1080, weight 1.0, an 800x1200 image and no padding give a
			// ratio of 0.667, so height = 1080 / 0.667 = 1620. The height ignores the height spec,
			// so it can be larger than the parent.
			int width = (int)(getMeasuredWidth() * mWeight);
			int height = ((int)((width - paddingLeft - paddingRight) / aspectRatio)) + paddingTop + paddingBottom;

			setMeasuredDimension(width, height);
		}
	}

	public static String getPicturesPath()
	{
		try
		{
			// Returns the public Pictures directory path, or an empty string if the lookup throws.
			return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
		}
		catch (Exception ex)
		{
		}

		return "";
	}

	/**
	 * Inserts a media-store row for a JPEG already written at imagePath; the row refers to the
	 * file through the raw "_data" column. Errors are logged, and nothing happens without an
	 * activity.
	 */
	public static void saveImageAsPhoto(String imagePath) {
		if (m_activity != null) {
			try {
				Log.v(TAG, "save image to photo roll: " + imagePath);
				ContentValues v = new ContentValues();
				v.put(Images.Media.TITLE, "Hidden Mahjong");
				v.put(Images.Media.DISPLAY_NAME, "Hidden Mahjong");
				v.put(Images.Media.MIME_TYPE, "image/jpeg");
				v.put(Images.Media.ORIENTATION, 0);
				// DATE_ADDED is in seconds, DATE_TAKEN in milliseconds.
				v.put(Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
				v.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());

				File f = new File(imagePath);
				File parent = f.getParentFile();
				// The bucket id is the hashCode of the lowercased parent folder path, and the
				// bucket name is the lowercased folder name. Images in the same folder therefore
				// share a bucket. A path with no parent folder throws and is logged.
				String path = parent.toString().toLowerCase();
				String name = parent.getName().toLowerCase();
				v.put(Images.ImageColumns.BUCKET_ID, path.hashCode());
				v.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
				v.put(Images.Media.SIZE, f.length());

				v.put("_data", imagePath);

				m_activity.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, v);
			}
			catch (Exception e) {
				Log.v(TAG, "exception while saving the image: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Finishes the activity; the call only logs when no activity exists.
	 */
	public static void quitApp()
	{
		Log.d(TAG, "quitApp");

		if (m_activity != null)
		{
			m_activity.finish();
		}
	}

	/**
	 * The purchase helpers below delegate to the store and return false or an empty string when no
	 * store was set up.
	 */
	public static boolean areInAppPurchasesInitialized()
	{
		if (m_store != null)
			return m_store.isInitialized();

		return false;
	}

	public static boolean hasInAppPurchases()
	{
		if (m_store != null)
			return m_store.isEnabled();

		return false;
	}

	public static boolean requestInAppPurchaseInfo(String productCode)
	{
		Log.d(TAG, "requestInAppPurchaseInfo: " + productCode);

		if (m_store != null)
			return m_store.requestStoreProductInfo(productCode);

		return false;
	}

	public static String getInAppPurchasePrice(String productCode)
	{
		if (m_store != null)
			return m_store.getStoreProductPrice(productCode);

		return "";
	}

	public static boolean doInAppPurchase(String productCode)
	{
		Log.d(TAG, "doInAppPurchase: " + productCode);

		if (m_store != null)
			return m_store.purchaseStoreProduct(productCode);

		return false;
	}

	public static boolean hasInAppSubscriptions()
	{
		if (m_store != null)
			return m_store.areSubscriptionsSupported();

		return false;
	}

	public static boolean doInAppSubscription(String productCode)
	{
		Log.d(TAG, "doInAppSubscription: " + productCode);

		if (m_store != null)
			return m_store.subscribeToStoreProduct(productCode);

		return false;
	}

	/**
	 * Only writes a log line; no postback is sent when a level starts.
	 */
	public static void logLevelStart(String gameId, String levelName)
	{
		try
		{
			Log.d(TAG, "start level " + gameId + " " + levelName);
		}
		catch (Throwable tr)
		{
			Log.e(TAG, "error in logLevelStart: " + tr.toString(), tr);
		}
	}

	public static void logLevelEnd(String gameId, String levelName, int score, boolean isSuccess)
	{
		try
		{
			if (isSuccess)
				Log.d(TAG, "completed level " + gameId + " (" + levelName + "), score: " + score);
			else
				Log.d(TAG, "abandoned level " + gameId + " (" + levelName + ")");

			// Only successful completions post an event, named "level_completed_" followed by the
			// game id.
			if (isSuccess)
			{
				postEngageEvent("level_completed_" + gameId);
			}
		}
		catch (Throwable tr)
		{
			Log.e(TAG, "error in logLevelEnd: " + tr.toString(), tr);
		}
	}

	public static void logPurchase(String productCode)
	{
		try
		{
			if (m_store == null)
				return;

			// The price comes in micros; for example, 990000 micros becomes 0.99. With no store,
			// no currency code or a non-positive amount, neither the postback nor the attribution
			// report is sent.
			String currencyCode = m_store.getStoreProductPriceCurrencyCode(productCode);
			int priceMicros = m_store.getStoreProductPriceAmountMicros(productCode);
			if (currencyCode == null || priceMicros <= 0)
				return;

			double price = priceMicros;
			price /= 1000000.0;

			Log.d(TAG, "purchased " + productCode + " for " + currencyCode + " " + price);

			postEngageEvent("purchase_" + productCode);

			ProviderManager.getInstance().reportPurchaseForAttribution(m_activity, productCode, currencyCode, price);
		}
		catch (Throwable tr)
		{
			Log.e(TAG, "error in logPurchase: " + tr.toString(), tr);
		}
	}

	public static void logInterstitialAdView(String placement)
	{
		try
		{
			// Sends the fixed "interstitial_ad_view" postback event whenever postbacks are
			// enabled.
			postEngageEvent("interstitial_ad_view");
		}
		catch (Throwable tr)
		{
			Log.e(TAG, "error in logInterstitialAdView: " + tr.toString(), tr);
		}
	}

	public static void logRewardedAdView(String placement)
	{
		try
		{
			postEngageEvent("rewarded_ad_view");
		}
		catch (Throwable tr)
		{
			Log.e(TAG, "error in logRewardedAdView: " + tr.toString(), tr);
		}
	}

	public static void logGoldEarned(int amount) {}

	public static void logGoldSpent(int amount) {}

	public static boolean hasUserLogin()
	{
		// Always reports that user login is not available.
		return false;
	}

	public static String getUserLoginStatus()
	{
		if (m_activity != null)
		{
			// The states are checked in priority order: logging in beats logged in, and without an
			// activity the status is always LOGGED_OUT.
			if (m_activity.m_isUserLoggingIn)
				return "LOGGING_IN";

			if (m_activity.m_signedInUserId != null)
				return "LOGGED_IN";
		}

		return "LOGGED_OUT";
	}

	public static String getSignedInUserDetails()
	{
		try
		{
			if (m_activity != null)
			{
				JSONObject user = new JSONObject();

				// org.json removes a key when put is given a null value, so a null photo url
				// produces "{}". "{}" is also returned when there is no activity or an error
				// occurs.
				user.put("userPhotoUrl", m_activity.m_signedInUserPhotoUrl);

				return user.toString();
			}
		}
		catch (Throwable tr)
		{
			Log.e(TAG, "error in getSignedInUserDetails: " + tr.toString(), tr);
		}

		return "{}";
	}
	
	static void requestSignedInUserPrivateValue(String key) {}

	static void writeSignedInUserPrivateValue(String key, String value) {}

	static void doShare()
	{
		if (m_activity != null)
		{
			try
			{
				// The Google Play link is the default, and it is replaced only by the check below.
				String url = "https://play.google.com/store/apps/details?id=" + m_activity.getPackageName();

				// "amazon" in any case switches the link, as onCreate matches the store name.
				if (m_activity.m_market != null)
				{
					if (m_activity.m_market.equalsIgnoreCase("amazon"))
						url = "http://www.amazon.com/gp/mas/dl/android?p=" + m_activity.getPackageName();
				}

				// A plain-text share through a chooser, so the user picks the target app each
				// time.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, "Enjoy free mahjong!\n\nGet it from " + url);
				m_activity.startActivity(Intent.createChooser(intent, "Share..."));
			}
			catch (Throwable tr)
			{
				Log.e(TAG, "error in doShare: " + tr.toString(), tr);
			}
		}
	}

	static void doUserLogin() {}

	static void doUserLogout() {}

	public static boolean isNetworkReachable()
	{
		// Starts as true, so a missing activity or an exception counts as reachable. Only an
		// absent active network, or one that is neither connected nor connecting, gives false.
		boolean connected = true;

		try
		{
			if (m_activity != null)
			{
				ConnectivityManager cm = (ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				if (netInfo == null || !netInfo.isConnectedOrConnecting())
					connected = false;
			}
		}
		catch (Throwable tr)
		{
			Log.e(TAG, "error in isNetworkReachable: " + tr.toString());
		}

		return connected;
	}

	static void reportInstallMilestone(String milestoneName)
	{
		Log.d(TAG, "reportInstallMilestone: " + milestoneName);

		try
		{
			if (m_activity != null)
			{
				if (milestoneName != null)
				{
					// Only "3LevelsMilestone" is forwarded, as the attribution event
					// "3_levels_completed"; any other name is only logged.
					if (milestoneName.equals("3LevelsMilestone"))
					{
						ProviderManager.getInstance().reportEventForAttribution(m_activity, "3_levels_completed");
					}
				}
			}
		}
		catch (Throwable tr)
		{
			Log.e(TAG, "error in reportInstallMilestone: " + tr.toString());
		}
	}

	/**
	 * Logger that sends every level to the Crashlytics log. The Throwable variants add the stack
	 * trace on a new line, and the wtf variants log at ERROR level.
	 */
	public class MahjongLogger
		implements Logger
	{
		@Override
		public void i(String tag, String msg)
		{
			Crashlytics.log(android.util.Log.INFO, tag, msg);
		}

		@Override
		public void i(String tag, String msg, Throwable tr)
		{
			Crashlytics.log(android.util.Log.INFO, tag, msg + "\n" + android.util.Log.getStackTraceString(tr));
		}

		@Override
		public void v(String tag, String msg)
		{
			Crashlytics.log(android.util.Log.VERBOSE, tag, msg);
		}

		@Override
		public void v(String tag, String msg, Throwable tr)
		{
			Crashlytics.log(android.util.Log.VERBOSE, tag, msg + "\n" + android.util.Log.getStackTraceString(tr));
		}

		@Override
		public void w(String tag, String msg)
		{
			Crashlytics.log(android.util.Log.WARN, tag, msg);
		}

		@Override
		public void w(String tag, Throwable tr)
		{
			Crashlytics.log(android.util.Log.WARN, tag, android.util.Log.getStackTraceString(tr));
		}

		@Override
		public void w(String tag, String msg, Throwable tr)
		{
			Crashlytics.log(android.util.Log.WARN, tag, msg + "\n" + android.util.Log.getStackTraceString(tr));
		}

		@Override
		public void d(String tag, String msg)
		{
			Crashlytics.log(android.util.Log.DEBUG, tag, msg);
		}

		@Override
		public void d(String tag, String msg, Throwable tr)
		{
			Crashlytics.log(android.util.Log.DEBUG, tag, msg + "\n" + android.util.Log.getStackTraceString(tr));
		}

		@Override
		public void e(String tag, String msg)
		{
			Crashlytics.log(android.util.Log.ERROR, tag, msg);
		}

		@Override
		public void e(String tag, String msg, Throwable tr)
		{
			Crashlytics.log(android.util.Log.ERROR, tag, msg + "\n" + android.util.Log.getStackTraceString(tr));
		}

		@Override
		public void wtf(String tag, String msg)
		{
			Crashlytics.log(android.util.Log.ERROR, tag, msg);
		}

		@Override
		public void wtf(String tag, Throwable tr)
		{
			Crashlytics.log(android.util.Log.ERROR, tag, android.util.Log.getStackTraceString(tr));
		}

		@Override
		public void wtf(String tag, String msg, Throwable tr)
		{
			Crashlytics.log(android.util.Log.ERROR, tag, msg + "\n" + android.util.Log.getStackTraceString(tr));
		}
	}

	static public boolean isGDPRSubject()
	{
		// Returns false if ProviderManager throws.
		boolean isGDPR = false;

		try
		{
			isGDPR = ProviderManager.getInstance().getIsGDPRSubject();
		}
		catch (Throwable tr)
		{
		}

		return isGDPR;
	}

	static void showGDPRConsentDialog()
	{
		try
		{
			if (m_activity != null)
				ProviderManager.getInstance().showConsentDialog(m_activity);
		}
		catch (Throwable tr)
		{
			Log.e(TAG, "error in showGDPRConsentDialog: " + tr.toString(), tr);
		}
	}

	static void initializeEngageEvents(Activity activity)
	{
		try
		{
			if (m_engageEventsInitialized)
				return;

			// The flag is set before the metadata is read, so a missing or empty postback id turns
			// postbacks off for the rest of the process instead of being tried again.
			m_engageEventsInitialized = true;

			String postbackId = null;

			try
			{
				ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
				postbackId = appInfo.metaData.getString("engage_postback_id");
			}
			catch (Exception ex)
			{
			}

			if (postbackId != null && postbackId.length() != 0)
			{
				m_engagePostbackOfferId = postbackId;

				// The advertising id is fetched on a background task because AdvertisingIdClient
				// must not be called on the main thread.
				new InitializeEngageEventsTask().execute();
			}
		}
		catch (Throwable tr)
		{
		}
	}

	static void postEngageEvent(String event)
	{
		try
		{
			// Posts an event only after setup, with an offer id, and while ProviderManager reports
			// user consent; the advertising id is checked later inside the task.
			if (m_engageEventsInitialized && m_engagePostbackOfferId != null && ProviderManager.getInstance().getUserConsent())
				new PostEngageEventTask().execute(event);
		}
		catch (Throwable tr)
		{
		}
	}

	/**
	 * Background task that stores the device advertising id in m_advertisingId; any failure leaves
	 * it null, which keeps every postback from being sent.
	 */
	static private class InitializeEngageEventsTask
		extends AsyncTask<Void, Void, Void>
	{
		protected Void doInBackground(Void... params)
		{
			//
			// runs on a background thread
			//

			if (m_activity != null)
			{
				try
				{
					//
					// fetch advertising id
					//

					AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_activity.getApplicationContext());

					if (idInfo != null)
					{
						String id = idInfo.getId();
						if (id != null)
							m_advertisingId = id;
					}
				}
				catch (Throwable tr)
				{
				}
			}

			return null;
		}

		protected void onPostExecute(Void results)
		{
		}
	}

	static private class PostEngageEventTask
		extends AsyncTask<String, Void, Void>
	{
		protected Void doInBackground(String... events)
		{
			// Sends one event per execution, with the name taken from events[0]. Nothing is sent
			// if any of the prerequisites, including the advertising id, is still missing.
			if (m_activity != null && m_engageEventsInitialized && m_engagePostbackOfferId != null && m_advertisingId != null)
			{
				try
				{
					String url = "https://engage-postbacks.influencemobile.com/api/v1/postbacks/global?network_id=YOUR_NETWORK_ID&offer_id=" + m_engagePostbackOfferId + "&advertising_id=" + m_advertisingId + "&event=" + events[0];

					URL u = new URL(url);
					URLConnection ucon = u.openConnection();
					ucon.setUseCaches(false);
					// Connect and read timeouts of 15 seconds each keep a stalled request from
					// holding the background thread indefinitely.
					ucon.setConnectTimeout(15 * 1000);
					ucon.setReadTimeout(15 * 1000);
					ucon.connect();
					InputStream is = ucon.getInputStream();
					// The response body is read to the end and thrown away; only the completed
					// request matters. The finally block closes the stream whether or not reading
					// fails.
					byte[] buffer = new byte[4096];
					try
					{
						while (true)
						{
							int bytesRead = is.read(buffer);
							// read returns -1 at the end of the stream; a zero-byte read also ends
							// the loop.
							if (bytesRead <= 0)
								break;
						}
					}
					finally
					{
						is.close();
					}
				}
				catch (Throwable tr)
				{
					Log.e(TAG, "error in PostEngageEventTask: " + tr.toString());
				}
			}

			return null;
		}

		protected void onPostExecute(Void results)
		{
		}
	}

	static public void enableLocalNotification(String message_text, String message_details, int seconds_till_notification)
	{
		// Passes the delay in seconds and both texts to ProviderManager for the current activity.
		ProviderManager.getInstance().enableLocalNotification(m_activity, message_text, message_details, seconds_till_notification);
	}

	static public boolean isInterstitialAdReady()
	{
		// Readiness reflects the last listener callback and is false until the first "ready"
		// callback arrives.
		return m_isInterstitialAdReady;
	}

	static public void showInterstitialAd()
	{
		try
		{
			// Every show and report call below uses the "default" placement, or report channel,
			// and logs any exception instead of passing it to the game.
			ProviderManager.getInstance().showInterstitialAd(m_activity, "default");
		}
		catch (Throwable tr)
		{
			Log.e(TAG, "error in showInterstitial: " + tr.toString(), tr);
		}
	}

	static public boolean isRewardedAdReady()
	{
		return m_isRewardedAdReady;
	}

	static public void showRewardedAd()
	{
		try
		{
			ProviderManager.getInstance().showRewardedAd(m_activity, "default");
		}
		catch (Throwable tr)
		{
			Log.e(TAG, "error in showInterstitial: " + tr.toString(), tr);
		}
	}

	static public boolean isOfferwallReady()
	{
		return m_isOfferwallReady;
	}

	static public void showOfferwall()
	{
		try
		{
			ProviderManager.getInstance().showCrossPromoWall(m_activity);
		}
		catch (Throwable tr)
		{
			Log.e(TAG, "error in showInterstitial: " + tr.toString(), tr);
		}
	}

	static public void reportEvent(String eventName)
	{
		try
		{
			ProviderManager.getInstance().reportEvent(m_activity, "default", eventName);
		}
		catch (Throwable tr)
		{
			Log.e(TAG, "error in reportEvent: " + tr.toString(), tr);
		}
	}

	static public void reportEventWithData(String eventName, String key, String value)
	{
		try
		{
			ProviderManager.getInstance().reportEventWithData(m_activity, "default", eventName, key, value);
		}
		catch (Throwable tr)
		{
			Log.e(TAG, "error in reportEventWithData: " + tr.toString(), tr);
		}
	}

	static private String getDeviceSdkVersion()
	{
		try
		{
			// Returns the device API level as a decimal string, or "Unknown" if reading it throws.
			int deviceSdkVersion = Build.VERSION.SDK_INT;
			return Integer.toString(deviceSdkVersion);
		}
		catch (Throwable tr)
		{
			return "Unknown";
		}
	}

	/**
	 * Listener that passes ad and promo-wall events to the game. Each ready or unavailable
	 * callback updates its flag before queuing the matching user event. Open, fill-failure and
	 * show-failure callbacks only log, and the app-rating callbacks only log too.
	 */
	static private EventListener getProviderManagerEventListener()
	{
		return new EventListener()
			{
				@Override
				public void onInterstitialReady(String placement)
				{
					Log.d(TAG, "onInterstitialReady: " + placement);

					m_isInterstitialAdReady = true;

					if (m_activity != null)
						m_activity.enqueueUserEvent("providerManagerOnInterstitialReady", null);
				}

				@Override
				public void onInterstitialUnavailable(String placement)
				{
					Log.d(TAG, "onInterstitialUnavailable: " + placement);

					m_isInterstitialAdReady = false;

					if (m_activity != null)
						m_activity.enqueueUserEvent("providerManagerOnInterstitialUnavailable", null);
				}

				@Override
				public void onInterstitialOpened(String placement, String provider)
				{
					Log.d(TAG, "onInterstitialOpened: " + placement);
				}

				@Override
				public void onInterstitialClosed(String placement, String provider)
				{
					Log.d(TAG, "onInterstitialClosed: " + placement);

					// Closing an interstitial queues an event for the game but leaves the
					// readiness flag unchanged; only the ready and unavailable callbacks change
					// it.
					if (m_activity != null)
						m_activity.enqueueUserEvent("providerManagerOnInterstitialClosed", null);
				}

				@Override
				public void onInterstitialFailedToFill(String placement, boolean isConnectedToInternet)
				{
					Log.d(TAG, "onInterstitialFailedToFill: " + placement + ", network connected: " + isConnectedToInternet);
				}

				@Override
				public void onInterstitialFailedToShow(String placement, String provider)
				{
					Log.d(TAG, "onInterstitialFailedToShow: " + placement + ", provider: " + provider);
				}

				@Override
				public void onRewardedAdReady(String placement)
				{
					Log.d(TAG, "onRewardedAdReady: " + placement);

					m_isRewardedAdReady = true;

					if (m_activity != null)
						m_activity.enqueueUserEvent("providerManagerOnRewardedAdReady", null);
				}

				@Override
				public void onRewardedAdUnavailable(String placement)
				{
					Log.d(TAG, "onRewardedAdUnavailable: " + placement);
					
					m_isRewardedAdReady = false;

					if (m_activity != null)
						m_activity.enqueueUserEvent("providerManagerOnRewardedAdUnavailable", null);
				}

				@Override
				public void onRewardedAdOpened(String placement, String provider)
				{
					Log.d(TAG, "onRewardedAdOpened: " + placement + ", provider: " + provider);
				}

				@Override
				public void onRewardedAdClosed(String placement, String provider, boolean wasRewarded)
				{
					Log.d(TAG, "onRewardedAdClosed: " + placement + ", provider: " + provider);

					if (m_activity != null)
					{
						// The game receives "1" when the reward was granted and "0"
						// otherwise.
						String param = "0";
						if (wasRewarded)
							param = "1";

						m_activity.enqueueUserEvent("providerManagerOnRewardedAdClosed", param);
					}
				}

				@Override
				public void onRewardedAdFailedToFill(String placement, boolean isConnectedToInternet)
				{
					Log.d(TAG, "onRewardedAdFailedToFill: " + placement + ", network connected: " + isConnectedToInternet);
				}

				@Override
				public void onRewardedAdFailedToShow(String placement, String provider)
				{
					Log.d(TAG, "onRewardedAdFailedToShow: " + placement + ", provider: " + provider);
				}

				@Override
				public void onCrossPromoWallReady()
				{
					Log.d(TAG, "onCrossPromoWallReady");

					m_isOfferwallReady = true;

					if (m_activity != null)
						m_activity.enqueueUserEvent("providerManagerOnCrossPromoWallReady", null);
				}

				@Override
				public void onCrossPromoWallUnavailable()
				{
					Log.d(TAG, "onCrossPromoWallUnavailable");

					m_isOfferwallReady = false;

					if (m_activity != null)
						m_activity.enqueueUserEvent("providerManagerOnCrossPromoWallUnavailable", null);
				}

				@Override
				public void onCrossPromoWallOpened()
				{
					Log.d(TAG, "onCrossPromoWallOpened");
				}

				@Override
				public void onCrossPromoWallClosed()
				{
					Log.d(TAG, "onCrossPromoWallClosed");
				}

				@Override
				public void onCrossPromoWallFailedToShow()
				{
					Log.d(TAG, "onCrossPromoWallFailedToShow");
				}

				@Override
				public void onAppRatingAccepted()
				{
					Log.d(TAG, "onAppRatingAccepted");
				}

				@Override
				public void onAppRatingDeclined()
				{
					Log.d(TAG, "onAppRatingDeclined");
				}

				@Override
				public void onInitialize()
				{
					// Calls installFabric on the current activity once ProviderManager reports
					// that it has initialized.
					Log.d(TAG, "onInitialize");

					if (m_activity != null)
					{
						m_activity.installFabric();
					}
				}
			};
	}

	private void installFabric() {}
}
