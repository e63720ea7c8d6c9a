/*
 * Lets the user set how many articles to show, reorder topics by dragging, remove them and turn
 * them on or off, then saves the choices and returns to Home. Topics are loaded off the UI thread
 * into mTopicSettings, which backs the list adapter, so drags, removals and toggles all change
 * that one list. A counter of enabled topics, filled once loading ends, stops the user from
 * turning off the last one. The done menu item writes the seek bar value to SharedOptions and the
 * topic list to the database in a background task, then opens Home.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.modelclass.Topic;
import com.tellerel.wolterskluwer_lib.ui.BaseActivity;
import com.tellerel.wolterskluwer_lib.ui.Edit_View;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;
import com.tellerel.wolterskluwer_lib.utils.DialogUtils;
import com.tellerel.wolterskluwer_lib.utils.SharedOptions;
import com.tellerel.wolterskluwer_lib.utils.Tag;

import java.util.List;

public class EditSettings extends BaseActivity implements OnTouchListener {
	private static final String TAG = Tag.getTag(EditSettings.class);
	private Edit_View tlv;
	private List<Topic> mTopicSettings;
	private DataBaseUtils dbUtil;
	private IconicAdapter adapter;
	/**
	 * Count of enabled topics: filled in LoadTopicSettingsTask.onPostExecute and kept current by
	 * the toggle listener.
	 */
	private int mAvailableCategories;
	private int order;
	/**
	 * Seek bar range 0..4 maps to 1..5 articles; the stored value is progress + 1.
	 */
	private static final int MAX_SEEK = 4;
	SeekBar mSeekBar;
	ProgressBar mProgressBar;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		dbUtil = new DataBaseUtils(this);
		setContentView(R.layout.list_edit);
		initActionBar(R.string.customize);
		mProgressBar = (ProgressBar) findViewById(R.id.Progress);
		mProgressBar.setVisibility(View.GONE);
		initScreenDensity(this);
		mSeekBar = (SeekBar) findViewById(R.id.Indicator);
		BaseActivity.initScreenDensity(this);
		mSeekBar.setMax(MAX_SEEK);
		int num = SharedOptions.getNumArticles(EditSettings.this);
		// Progress is one less than the stored count, so a saved 3 shows as progress 2.
		mSeekBar.setProgress(num - 1);
		tlv = (Edit_View) findViewById(R.id.edit_list);
		tlv.setDropListener(onDrop);
		tlv.setRemoveListener(onRemove);
		// The adapter is built inside this task, so the drop, remove and toggle paths expect
		// loading to have finished.
		new LoadTopicSettingsTask().execute();
	}

	@Override
	protected String getScreenTrackedName() {
		return getResources().getString(R.string.EditSettingsScreenTrackedName);
	}

	private Edit_View.DropListener onDrop = new Edit_View.DropListener() {
		@Override
		public void drop(int from, int to) {
			Topic item = mTopicSettings.get(from);		
			Topic item2 = mTopicSettings.get(to);
			mTopicSettings.remove(item);
			mTopicSettings.add(to, item);
			int tmpOrder=mTopicSettings.get(from).orderNo;
			mTopicSettings.get(from).orderNo=mTopicSettings.get(to).orderNo;
			mTopicSettings.get(to).orderNo=tmpOrder;
			
			// Every orderNo is reset to its list index, so the saved order follows the new
			// position; moving index 3 to 0 gives it orderNo 0 and shifts the old 0..2 to 1..3.
			for (int i = 0; i < mTopicSettings.size(); i++) {
				order=i;
				mTopicSettings.get(i).orderNo=order;
			}
			adapter.notifyDataSetChanged();
		}
	};
	private Edit_View.RemoveListener onRemove = new Edit_View.RemoveListener() {
		@Override
		public void remove(int which) {
			// ArrayAdapter.remove works on mTopicSettings, the list the adapter was built on, so
			// the topic is also gone from what doneAction saves.
			adapter.remove(adapter.getItem(which));
		}
	};

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.done_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
		// Handle item selection
		boolean isSupported = true;

		int itemID = item.getItemId();

		if (itemID == R.id.done_menu) {
			// Saving runs off the UI thread; the item stays disabled until the task ends, so a
			// second tap cannot start another save.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					item.setEnabled(false);
					super.onPreExecute();
					mProgressBar.setVisibility(View.VISIBLE);
				};

				@Override
				protected Void doInBackground(Void... params) {
					doneAction();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					mProgressBar.setVisibility(View.GONE);
					item.setEnabled(true);
				};
			}.execute();

		} else {

			isSupported = super.onOptionsItemSelected(item);

		}
		return isSupported;

	}

	/**
	 * Saves the article count first, then the topic order and state, then launches Home with an
	 * update action and closes this screen.
	 */
	public void doneAction() {
		applySeekBarResult();
		applyTopicSettingsResult();
		Intent home = new Intent(EditSettings.this, Home.class);
		home.setAction("com.tellerel.wolterskluwer_lib.ui.activity.Home.UPDATE_ACTION");
		startActivity(home);
		finish();
	}

	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent();
		intent.setClass(EditSettings.this, Search.class);
		startActivity(intent);
		return super.onSearchRequested();
	}

	private void applyTopicSettingsResult() {
		// A null or empty list is never written, so the stored topic table stays as it was.
		if (mTopicSettings != null && mTopicSettings.size() > 0) {
			dbUtil.refreshTopicTable(mTopicSettings);
		}
	}

	private void applySeekBarResult() {
		int progress = mSeekBar.getProgress();
		SharedOptions.setNumArticles(EditSettings.this, progress + 1);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds dialogs by id through DialogUtils, including NO_TOPICS_DIALOG shown by the toggle
		// listener.
		return DialogUtils.BuildDialog(EditSettings.this, id);
	}

	class IconicAdapter extends ArrayAdapter<Topic> {
		IconicAdapter() {
			super(EditSettings.this, R.layout.list_edit_supporting, R.id.CategoryTitle, mTopicSettings);
		}

		public int getCount() {
			// Reports 0 rows when the list is null or empty, instead of reading its size.
			return ((mTopicSettings != null && !mTopicSettings.isEmpty()) ? mTopicSettings.size() : 0);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			ViewHolder holder = (ViewHolder) row.getTag();
			if (holder == null) {

				holder = new ViewHolder();
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.list_edit_supporting, parent, false);

				TextView title = (TextView) row.findViewById(R.id.CategoryTitle);
				title.setText(mTopicSettings.get(position).topicName);
				holder.toggleButton = (ToggleButton) row.findViewById(R.id.toggleButton);

				holder.toggleButton.setChecked(mTopicSettings.get(position).isEnable);
				
				holder.toggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton v, boolean isChecked) {
						// The position comes from the button's tag, set on each bind below, so the
						// listener finds the topic the row currently shows.
						Integer myPosition = (Integer) v.getTag();
						Topic model = getModel(myPosition);
						model.isEnable = isChecked;
						mTopicSettings.get(position);
						if (isChecked) {
							mAvailableCategories++;
							mTopicSettings.get(position).isEnable = true;
						} else {
							mAvailableCategories--;
							// At least one topic must stay enabled
							if (mAvailableCategories == 0) {
								v.setChecked(true);
								mAvailableCategories++;
								showDialog(DialogUtils.NO_TOPICS_DIALOG);
								mTopicSettings.get(position).isEnable = true;
							} else
								mTopicSettings.get(position).isEnable = false;
						}
					}
				});
			}
			Topic model = getModel(position);

			// The tag is refreshed on every bind because a reused row can show a different
			// position.
			holder.toggleButton.setTag(new Integer(position));
			holder.toggleButton.setChecked(model.isEnable);
			return row;
		}
	}

	class ViewHolder {
		ToggleButton toggleButton;
	}

	private Topic getModel(int position) {
		return (((adapter.getItem(position))));
	}

	private class LoadTopicSettingsTask extends AsyncTask<Void, Topic, Void> {

		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);

		}

		@Override
		protected Void doInBackground(Void... input) {
			DataBaseUtils dbUtil = new DataBaseUtils(EditSettings.this);
			// The list is read and the adapter is built on the background thread; the list view
			// gets the adapter only in onProgressUpdate, on the UI thread.
			mTopicSettings = dbUtil.getTopicsSettings();
			adapter = new IconicAdapter();

			for (int i = 0; i < mTopicSettings.size(); i++) {

				// Only entries of type "Topic" trigger a progress update and get orderNo set to
				// their index; other types are only logged.
				if (mTopicSettings.get(i).type.equalsIgnoreCase("Topic")) {
					publishProgress(mTopicSettings.get(i));
					order = i;
					mTopicSettings.get(i).orderNo = order;
				} else {
					Log.d(TAG, mTopicSettings.get(i).type);
				}

			}
			dbUtil.close();
			return null;
		}

		protected void onProgressUpdate(Topic... topic) {
			tlv.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgressBar.setVisibility(View.GONE);
			// Counting runs once, after all topics are loaded, and sets the starting value the
			// toggle guard relies on.
			for (int i = 0; i < mTopicSettings.size(); i++) {
				if (mTopicSettings.get(i).isEnable) {
					mAvailableCategories++;
				}
			}
		}
	}
}
