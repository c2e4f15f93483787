/*
 * Builds and shows the list of promoted apps from the cross-promo feed held by ProviderManager.
 * The constructor filters the feed's "apps" array, marks which packages are already installed, and
 * orders the result once. The inner adapter then renders each entry as a row with an icon loaded
 * off the UI thread, a title, and an Open or Install button. Both a row tap and a button tap go
 * through onItemTapped, which forwards the package name and installed flag to the AppTapListener
 * set by the owner.
 */
package com.dorrelio.admanager.crosspromo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.utils.Log;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrossPromoListView extends ListView
{
	private static final String TAG = "CrossPromoListView";

	/**
	 * Puts apps that are not installed before installed ones, and orders each group by ascending
	 * priority. Example: A (priority 2, not installed), B (priority 1, installed) and C (priority
	 * 1, not installed) sort as C, A, B.
	 */
	private class PromotedAppSortingComparator implements Comparator<PromotedApp>
	{
		@Override
		public int compare(PromotedApp a1, PromotedApp a2)
		{
			if (!a1.bInstalled && a2.bInstalled)
				return -1;
			if (a1.bInstalled && !a2.bInstalled)
				return 1;

			if (a1.nPriority < a2.nPriority)
				return -1;
			else if (a1.nPriority == a2.nPriority)
				return 0;
			else
				return 1;
		}
	}

	private class PromotedApp
	{
		public String	iconURL;
		public String	title;
		public String	packageName;
		public int		nPriority;
		public boolean	bInstalled;
	}

	/**
	 * Receives the package name and installed flag of a tapped row; while no listener is set, taps
	 * are ignored.
	 */
	abstract public static class AppTapListener
	{
		abstract public void onAppTapped(String packageName, boolean bInstalled);
	};

	private Context						m_context;
	/**
	 * Filtered and sorted entries; row positions index directly into this list, both for display
	 * and for taps.
	 */
	private List<PromotedApp>			m_promotedApps;
	private CrossPromoListAdapter		m_listAdapter;
	private AppTapListener				m_appTapListener;

	public CrossPromoListView(Context context)
	{
		super(context);

		// If anything here throws, the error is logged; if that happens before m_promotedApps is
		// assigned, getCount reports 0 rows.
		try
		{
			m_context = context;
			m_appTapListener = null;

			JSONObject crossPromoFeed = ProviderManager.getInstance().getCrossPromoFeed();

			m_promotedApps = new ArrayList<PromotedApp>();

			String myPackageName = m_context.getPackageName();
			if (myPackageName == null)
				myPackageName = "";

			JSONArray cpa = null;
			if (crossPromoFeed.has("apps") == true)
			{
				cpa = crossPromoFeed.getJSONArray("apps");
			}
			if (cpa != null)
			{
				PackageManager pm = m_context.getPackageManager();
				JSONObject a = null;
				for (int i = 0; i < cpa.length(); ++i)
				{
					a = cpa.getJSONObject(i);
					// Entries missing any of the icon, title or package keys are skipped; priority
					// is optional and defaults to 1.
					if (a != null && a.has("icon") == true && a.has("title") == true && a.has("package") == true)
					{
						PromotedApp pa = new PromotedApp();
						pa.iconURL = a.getString("icon");
						pa.title = a.getString("title");
						pa.packageName = a.getString("package");
						if (a.has("priority"))
						{
							pa.nPriority = a.getInt("priority");
						} else
						{
							pa.nPriority = 1;
						}

						// check installed
						pa.bInstalled = false;
						// An entry is kept only if it has a non-empty icon URL and package name
						// and a title, and its package differs from the host app's own, compared
						// case-insensitively.
						if (pa.iconURL != null && pa.iconURL.length() != 0 &&
								pa.title != null &&
								pa.packageName != null && pa.packageName.length() != 0 &&
								pa.packageName.equalsIgnoreCase(myPackageName) == false)
						{
							try
							{
								// getPackageInfo throws when the package is not installed, and the
								// empty catch leaves bInstalled false in that case.
								if (pm.getPackageInfo(pa.packageName, PackageManager.GET_META_DATA) != null)
									pa.bInstalled = true;
							} catch (Throwable t)
							{
							}

							m_promotedApps.add(pa);
						}
					}
				}
			}

			// Collections.sort is stable, so shuffling first puts apps with the same installed
			// state and priority in a random order each time the view is built.
			Collections.shuffle(m_promotedApps);
			Collections.sort(m_promotedApps, new PromotedAppSortingComparator());

			// ListAdapter
			m_listAdapter = new CrossPromoListAdapter();
			this.setAdapter(m_listAdapter);
			// Row taps and the row's button both route to onItemTapped with the same position.
			this.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					onItemTapped(position);
				}
			});
		} catch (Throwable t)
		{
			Log.e(TAG, "error while initializing: " + t.toString(), t);
		}
	}

	public void setAppTapListener(AppTapListener listener)
	{
		m_appTapListener = listener;
	}

	private void onItemTapped(int index)
	{
		try
		{
			// Out-of-range positions and a missing listener are ignored; exceptions thrown by the
			// listener are logged here.
			if (m_promotedApps != null && index >= 0 && index < m_promotedApps.size())
			{
				PromotedApp pa = m_promotedApps.get(index);
				if (m_appTapListener != null)
				{
					m_appTapListener.onAppTapped(pa.packageName, pa.bInstalled);
				}
			}
		} catch (Throwable t)
		{
			Log.e(TAG, "error in onItemTapped: " + t.toString(), t);
		}
	}

	private static class DownLoadImageTask extends AsyncTask<String,Void,Bitmap>
	{
		/**
		 * Held weakly so a pending download does not keep a discarded row view in memory.
		 */
		private final WeakReference<ImageView> imageViewReference;

		/**
		 * The image view is tagged with its latest task, so a recycled row shows only the icon of
		 * the app it is bound to now.
		 */
		public DownLoadImageTask(ImageView imageView)
		{
			imageViewReference = new WeakReference<ImageView>(imageView);
			imageView.setTag(this);
		}

		protected Bitmap doInBackground(String...urls)
		{
			// Only the first URL is used; a failed connection or decode is printed and yields a
			// null bitmap.
			String url = urls[0];
			Bitmap icon = null;
			InputStream in = null;
			try
			{
				in = new URL(url).openStream();
				icon = BitmapFactory.decodeStream(in);
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				try
				{
					if (in != null)
						in.close();
				} catch (Exception e)
				{
				}
			}
			return icon;
		}

		protected void onPostExecute(Bitmap result)
		{
			ImageView imageView = imageViewReference.get();

			// The tag check drops results for a row that has since been rebound to another app; a
			// null result leaves the icon empty.
			if (imageView != null && imageView.getTag() == this)
			{
				imageView.setImageBitmap(result);
			}
		}
	}

	public class CrossPromoListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			if (m_promotedApps != null)
				return m_promotedApps.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			RelativeLayout result = null;

			int nPadding;
			float density = m_context.getResources().getDisplayMetrics().density;

			// A recycled view is reused whenever it is a RelativeLayout, and only new rows get
			// their children and layout rules; the per-position binding below runs in both cases.
			if (convertView != null && (convertView instanceof RelativeLayout))
			{
				result = (RelativeLayout) convertView;
			} else
			{
				result = new RelativeLayout(m_context);
				nPadding = (int) (10.0f * density);
				result.setPadding(0, nPadding, 0, nPadding);

				// icon
				ImageView iv = new ImageView(m_context);
				// Ids 1, 2 and 3 let the layout rules place the title between the icon and the
				// button, and let findViewById find the children again on reuse.
				iv.setId(1);
				iv.setPadding(nPadding, 0, nPadding, 0);
                iv.setBackgroundColor(Color.TRANSPARENT);
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				// title
				TextView title = new TextView(m_context);
				title.setId(2);
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
				title.setPadding(nPadding, 0, nPadding, 0);
				title.setTextColor(Color.BLACK);

				// button
				Button button = new Button(m_context);
				button.setId(3);
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				button.setTextColor(Color.BLACK);
				// A non-focusable button keeps the row itself clickable in the ListView, so the
				// item click listener still fires.
				button.setFocusable(false);
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) (96.0f * density), (int) (96.0f * density));
				rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				result.addView(iv, rlp);
				rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.RIGHT_OF, iv.getId());
				rlp.addRule(RelativeLayout.LEFT_OF, button.getId());
				rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				result.addView(title, rlp);
				rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				rlp.rightMargin = nPadding;
				result.addView(button, rlp);
			}

			// Rows alternate between two light backgrounds according to whether the position is
			// even or odd.
			if (position % 2 == 0)
				result.setBackgroundColor(0xFFDDDDFF);
			else
				result.setBackgroundColor(0xFFBBBBDD);
			if (m_promotedApps != null && position >= 0 && position < m_promotedApps.size())
			{
				PromotedApp pa = m_promotedApps.get(position);
				ImageView iv = result.findViewById(1);
				// The old icon is cleared first so a reused row does not show the previous app's
				// icon while the new one downloads.
				iv.setImageBitmap(null);

				// From Honeycomb on, execute runs tasks one at a time, so the thread pool executor
				// is used to load several icons in parallel.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					new DownLoadImageTask(iv).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pa.iconURL);
				}
				else
				{
					(new DownLoadImageTask(iv)).execute(pa.iconURL);
				}

				TextView title = result.findViewById(2);
				title.setText(pa.title);

				Button button = result.findViewById(3);

				// The label matches what the activity does on a tap: it launches an installed app
				// and opens the store page otherwise.
				if (pa.bInstalled)
				{
					button.setText("Open");
				} else
				{
					button.setText("Install");
				}

				// A new listener is set on every bind so the captured position always matches the
				// row's current position.
				button.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View view)
					{
						onItemTapped(position);
					}

				});
			}
			return result;
		}
	}
}
