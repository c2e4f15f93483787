/*
 * Shows a full-screen "More Games" page built entirely in code: a black header with a title and a
 * close button, above a CrossPromoListView of promoted apps. The caller passes a screen
 * orientation and a ResultReceiver through the launching intent. Row taps come back through the
 * list's AppTapListener, which either launches an installed app or opens its store page. Whenever
 * the activity ends through finish, the receiver is sent result code 100 so the caller learns the
 * page has closed.
 */
package com.dorrelio.admanager.crosspromo;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrelio.admanager.utils.Log;

public class CrossPromoActivity extends AppCompatActivity
{
	private static final String TAG = "CrossPromoActivity";

	/**
	 * Receiver taken from the intent's "listener" extra; when it is null, finish notifies no one.
	 */
	private ResultReceiver			m_resultListener;
	/**
	 * Set once the close button has been handled, so repeated taps before the activity goes away
	 * call finish only once.
	 */
	private boolean					m_closed;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Any exception while reading the extras or building views is logged by the catch at the
		// end, and then no content view is set.
		try
		{
			// A missing "orientation" key reads as 0 from the Bundle; if the intent carries no
			// extras at all, getExtras returns null and the catch below takes over.
			this.setRequestedOrientation(getIntent().getExtras().getInt("orientation"));

			m_resultListener = getIntent().getParcelableExtra("listener");
			m_closed = false;

			int nPadding;
			// Sizes below are given in dp and multiplied by this density; at density 2.0 the 10dp
			// padding becomes 20 px and the 40dp close button 80 px.
			float density = getResources().getDisplayMetrics().density;

			LinearLayout rootLayout = new LinearLayout(this);
			rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			rootLayout.setOrientation(LinearLayout.VERTICAL);
			rootLayout.setBackgroundColor(Color.BLACK);

			LinearLayout header = new LinearLayout(this);
			header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			header.setOrientation(LinearLayout.VERTICAL);
			header.setBackgroundColor(Color.BLACK);
			RelativeLayout headerLayout = new RelativeLayout(this);
			headerLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			TextView headerLabel = new TextView(this);
			headerLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			headerLabel.setText("More Games");
			headerLabel.setTextColor(Color.WHITE);
			RelativeLayout.LayoutParams headerLabelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			headerLabelParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			headerLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			nPadding = (int) (10.0f * density);
			headerLabelParams.topMargin = nPadding;
			headerLabelParams.bottomMargin = nPadding;
			headerLabelParams.leftMargin = nPadding;
			headerLayout.addView(headerLabel, headerLabelParams);
			ImageView iv_close = new ImageView(this);
			// The close icon is looked up by name in the host app's mipmap resources; if no such
			// resource exists, getIdentifier returns 0 and the button shows no image.
			iv_close.setImageResource(getResources().getIdentifier("admanager_close_button", "mipmap", getPackageName()));
			iv_close.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv_close.setFocusable(true);
			iv_close.setFocusableInTouchMode(true);
			iv_close.setClickable(true);
			iv_close.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (m_closed == false)
					{
						m_closed = true;
						CrossPromoActivity.this.finish();
					}
				}
			});
			RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams((int) (40.0f * density), (int) (40.0f * density));
			closeParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			closeParams.topMargin = (int) (5.0f * density);
			closeParams.bottomMargin = nPadding;
			closeParams.rightMargin = closeParams.topMargin;
			headerLayout.addView(iv_close, closeParams);
			header.addView(headerLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

			CrossPromoListView cpListView = new CrossPromoListView(this);
			cpListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            cpListView.setBackgroundColor(Color.TRANSPARENT);
			cpListView.setDividerHeight(0);
			// Called from the list's onItemTapped, which catches and logs anything thrown here,
			// such as startActivity finding no app to handle a store URI.
			cpListView.setAppTapListener(new CrossPromoListView.AppTapListener()
			{
				@Override
				public void onAppTapped(String packageName, boolean bInstalled)
				{
					Log.d(TAG, "onAppTapped: " + packageName + ", installed: " + bInstalled);
					if (bInstalled)
					{
						// The launch intent is null when the package has no launcher activity, and
						// then the tap does nothing.
						Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					else
					{
						ApplicationInfo ai;
						String storeName = null;
						try
						{
							ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
							storeName = ai.metaData.getString("dorrelio.store");
						} catch (Exception e) {}

						String uri;
						if (storeName != null && storeName.equalsIgnoreCase("amazon"))
						{
							uri = "amzn://apps/android?p=" + packageName;
						}
						else
						{
							uri = "market://details?id=" + packageName;
						}

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(uri));
						startActivity(intent);
					}
				}
			});

			// The header wraps its content and the list takes the remaining height below it.
			rootLayout.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			rootLayout.addView(cpListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			setContentView(rootLayout);
		}
        catch (Throwable t)
        {
            Log.e(TAG, "error in " + TAG + ": " + t.toString(), t);
        }
	}

    /**
     * Every close that goes through finish, including the close button and the default back
     * handling, reports code 100 with an empty Bundle to the receiver before the activity ends.
     */
    @Override
    public void finish()
    {
        Log.d(TAG, "finish");
        if (m_resultListener != null)
        {
            m_resultListener.send(100, new Bundle());
        }
        super.finish();
    }

}
