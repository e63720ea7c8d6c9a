/*
 * Shows a list of option titles from a string array and acts on taps: the first row starts an
 * email chooser and the next two open the Legal and WebViewActivity screens. The last row uses a
 * separate layout that also shows the installed version name. OptionsAdapter declares two view
 * types so recycled rows always match their layout, and it caches row views in a ViewHolder. A
 * credits layout is made visible on create, and showOverlay can slide it in and out.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.constants.AppProperties;
import com.tellerel.wolterskluwer_lib.ui.BaseActivity;
import com.tellerel.wolterskluwer_lib.utils.DialogUtils;
import com.tellerel.wolterskluwer_lib.utils.Tag;

public class Options extends BaseActivity
{
	private static final String TAG = Tag.getTag(Options.class);
	private String[] dataSource;
	RelativeLayout statusLayout;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);

		// Shown as soon as the screen is created; showOverlay animates this same layout.
		statusLayout = (RelativeLayout) findViewById(R.id.ta_credits);
		statusLayout.setVisibility(View.VISIBLE);

		// Read by the adapter's constructor, getItemViewType and getView, so the array must be set
		// before the adapter is created.
		dataSource = getResources().getStringArray(R.array.options);
		ListView mList = (ListView) findViewById(R.id.ContentList);
		mList.setAdapter(new OptionsAdapter());

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id)
			{
				open(position);
			}

		});
	}

	@Override
	protected String getScreenTrackedName ()
	{
		return getResources().getString(R.string.OptionsScreenTrackedName);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Removed after super has added the base items; returning true keeps the menu shown.
		menu.removeItem(R.id.more_menu);
		return true;
	}

	@Override
	public boolean onSearchRequested()
	{
		Intent it = new Intent();
		it.setClass(this, Search.class);
		startActivity(it);
		return super.onSearchRequested();
	}

	private class OptionsAdapter extends ArrayAdapter<Object> {
		public OptionsAdapter() {
			super(Options.this, R.layout.list_item_bold,
					dataSource);
		}

		@Override
		public int getItemViewType(int position)
		{
			// Only the last row gets type 0; with four entries, position 3 is type 0 and positions
			// 0 to 2 are type 1.
			return position == dataSource.length - 1 ? 0 : 1;
		}

		@Override
		public int getViewTypeCount()
		{
			// Two types let ListView keep separate recycle pools, so a row never gets a
			// convertView with the other layout.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			// A recycled view always has the same type as this position, so its holder has
			// versionView exactly when the type is 0.
			View view = convertView;
			ViewHolder viewHolder;
			if(view == null)
			{
				viewHolder = new ViewHolder();
				switch (getItemViewType(position)) {
					case 0 :
						view = inflater.inflate(R.layout.app_version, parent,
								false);
						viewHolder.titleView = (TextView) view
								.findViewById(R.id.ListTitle);
						viewHolder.versionView = (TextView) view
								.findViewById(R.id.textView1);
						view.setTag(viewHolder);
						break;
					default:
						view = inflater.inflate(R.layout.list_item_bold,
								parent, false);
						viewHolder.titleView = (TextView) view
								.findViewById(R.id.ListTitle);
						view.setTag(viewHolder);
				}

			}
			else {
				viewHolder = (ViewHolder) view.getTag();
			}
			switch (getItemViewType(position))
			{

				case 0 :
					TextView appVersion = viewHolder.versionView;
					appVersion.setVisibility(View.VISIBLE);

					// Falls back to an empty string, so a failed package lookup shows no version
					// text and is only logged.
					String versionName = "";
					try
					{
						PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
						versionName = info.versionName;
					}
					catch (PackageManager.NameNotFoundException e)
					{
						Log.e(TAG, "", e);
					}

					appVersion.setText(versionName);
					appVersion.setTextColor(Color.BLACK);
					TextView title = viewHolder.titleView;
					title.setText(dataSource[position]);
					break;
				case 1 :
					title = viewHolder.titleView;
					title.setText(dataSource[position]);
					break;
				default:
			}

			return view;
		}
		private class ViewHolder
		{
			TextView versionView;
			TextView titleView;
		}

	}

	/**
	 * Positions 0 to 2 start an activity; any other position, such as a version row placed later
	 * in the array, does nothing.
	 */
	public void open(int position) {
		switch (position) {
		case 0:
			Intent it = new Intent();

			it.setAction(Intent.ACTION_SEND);
			// The recipient comes from AppProperties, and the subject includes the app's
			// login_title string.
			it.putExtra(Intent.EXTRA_EMAIL,
					new String[] { AppProperties.getInstance().getEmailAddress() });
			it.putExtra(Intent.EXTRA_SUBJECT, "Feedback for " + getString(R.string.login_title)+" sent from Android.");
			it.putExtra(Intent.EXTRA_TEXT, "Please let us know how we can improve this application for you.");
			it.setType("text/plain");
			// A chooser is shown even when only one app can handle the send.
			startActivity(Intent.createChooser(it, "Choose Email Client"));
			break;
		case 1:
			startActivity(new Intent(Options.this, Legal.class));
			break;
		case 2:
			startActivity(new Intent(Options.this, WebViewActivity.class));
			break;
		}
	}

	private void showOverlay() {
		// Starts one layout-height below its place and slides up to its normal position over two
		// seconds, keeping the final position afterwards.
		TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, statusLayout.getHeight(), Animation.ABSOLUTE, 0);
		ta.setDuration(2000);
		ta.setFillAfter(true);
		statusLayout.startAnimation(ta);
		statusLayout.setVisibility(View.VISIBLE);

		ta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				try {
					// Holds the overlay in place for two seconds on the thread that delivers the
					// animation callback before it slides back down.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Runs from offset 0 to the layout's height, which is the entry slide in reverse.
				TranslateAnimation ta2 = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, statusLayout.getHeight());
				ta2.setDuration(2000);
				animation.setFillAfter(true);
				statusLayout.startAnimation(ta2);
				statusLayout.setVisibility(View.INVISIBLE);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id is passed to DialogUtils, which builds the dialog for this activity.
		return DialogUtils.BuildDialog(this, id);
	}
}
