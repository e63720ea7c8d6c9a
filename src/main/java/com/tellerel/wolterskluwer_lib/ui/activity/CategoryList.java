/*
 * Shows the stories of one topic, loads them off the UI thread, and keeps text-to-speech
 * highlighting in step with the rows. onCreate and onNewIntent read the "topic", "topicID" and
 * "isFromHP" extras, set the titles and start LoadStoriesForCategory. The task takes stories from
 * the popular cache or the local database, and with a network it replaces them from the cache or
 * the server. It then starts a thread that stores them and publishes DetailModel copies to
 * Details.mDetailPool. onPostExecute installs the adapter and the TTS model. dbUtil is shared by
 * the UI, the task and the insert thread until onDestroy closes it and sets it to null.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.constants.GlobalCache;
import com.tellerel.wolterskluwer_lib.constants.GlobalConstants;
import com.tellerel.wolterskluwer_lib.modelclass.DetailModel;
import com.tellerel.wolterskluwer_lib.modelclass.StoryModel;
import com.tellerel.wolterskluwer_lib.service.TTSService;
import com.tellerel.wolterskluwer_lib.tts.TTSList;
import com.tellerel.wolterskluwer_lib.ui.SpeakingListActivity;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;
import com.tellerel.wolterskluwer_lib.utils.DialogUtils;
import com.tellerel.wolterskluwer_lib.utils.NetworkConnectionUtils;
import com.tellerel.wolterskluwer_lib.utils.PreferenceUtils;
import com.tellerel.wolterskluwer_lib.utils.ServerUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CategoryList extends SpeakingListActivity implements
		AdapterView.OnItemClickListener {

	
	private ListView mList;
	/**
	 * Parsed from the "topicID" extra and read both as the task argument and directly inside
	 * doInBackground.
	 */
	private int mTopicID;
	private TextView mSubTitle;
	/**
	 * Opened in onCreate and cleared in onDestroy, so background code copies it to a local and
	 * checks it for null before use.
	 */
	private DataBaseUtils dbUtil;
	private ProgressBar mProgress;
	private TextView mNoInfo;
	private boolean mIsFromHomePopular;
	private Typeface mFace;
	/**
	 * Holds the "date" column of the last database row read, then the fetch time that is written
	 * with every inserted story.
	 */
	long date;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_activity);

		// The Trebuchet font is loaded once from assets and applied to the no-info text and to
		// every row title.
		mFace = Typeface.createFromAsset(getAssets(),
				"Trebuchet.ttf");
		
		
		mProgress = (ProgressBar) findViewById(R.id.Progress);
		mProgress.setVisibility(View.GONE);

		mNoInfo = (TextView) findViewById(R.id.NoInfo);
		mNoInfo.setTypeface(mFace);

		Intent intent = getIntent();
		String topic = intent.getStringExtra("topic");
		String topicID = intent.getStringExtra("topicID");
		// The extra must hold a decimal int string; for example "42" gives 42, and a missing or
		// non-numeric value throws here.
		mTopicID = Integer.valueOf(topicID);
		mIsFromHomePopular = intent.getBooleanExtra("isFromHP", false);

		mSubTitle = (TextView) findViewById(R.id.sub_title);

		// Stories reached from home popular get the login_title string in the action bar and the
		// topic in the sub title; otherwise the topic is the action bar title.
		if (mIsFromHomePopular) {
			mSubTitle.setVisibility(View.VISIBLE);
			initActionBar(R.string.login_title);
			mSubTitle.setText(topic);
		} else {
			mSubTitle.setVisibility(View.GONE);
			initActionBar(topic);

		}

		mList = (ListView) findViewById(R.id.ContentList);
		mList.setOnScrollListener(new ListViewScrollListener());
		
		this.dbUtil = new DataBaseUtils(this);

		new LoadStoriesForCategory().execute(mTopicID);
	}

	@Override
	protected String getScreenTrackedName() {

		return getResources().getString(R.string.CategoryListScreenTrackedName);
	}
	/**
	 * Compares the first visible index with the one from the previous callback. For example, 4
	 * then 6 calls onScrollUp, 6 then 4 calls onScrollDown, and an equal index calls neither.
	 */
	private class ListViewScrollListener implements  AbsListView.OnScrollListener {
	    private int mLastFirstVisibleItem;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			 if(mLastFirstVisibleItem<firstVisibleItem)
	          {
	          	
	          	onScrollUp();
	          }
	          if(mLastFirstVisibleItem>firstVisibleItem)
	          {
	          	onScrollDown();
	          }
	          mLastFirstVisibleItem=firstVisibleItem;			
		}    
	 }
	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent();
		intent.setClass(this, Search.class);
		startActivity(intent);
		return super.onSearchRequested();
	}

	/**
	 * Repeats onCreate's extra handling on the running instance and reloads the list for the new
	 * topic.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String topic = intent.getStringExtra("topic");
		String topicID = intent.getStringExtra("topicID");

		mTopicID = Integer.parseInt(topicID);
		mIsFromHomePopular = intent.getBooleanExtra("isFromHP", false);

		if (mIsFromHomePopular) {
			mSubTitle.setVisibility(View.VISIBLE);
			mSubTitle.setText(topic);

			initActionBar(R.string.login_title);
		} else {
			mSubTitle.setVisibility(View.GONE);
			initActionBar(topic);
		}

		new LoadStoriesForCategory().execute(mTopicID);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!NetworkConnectionUtils.isNetworkAvailable(this)) {
			showDialog(DialogUtils.NO_NETWORK_DIALOG);
		}
		
		// Installing a fresh adapter over the same list makes every row redraw, so read, favourite
		// and note marks changed in Details show on return.
		if (mList.getAdapter() != null) {
			mList.setAdapter(new CategoryListAdapter(
					((CategoryListAdapter) mList.getAdapter()).getContent()));
		}		

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return DialogUtils.BuildDialog(CategoryList.this, id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbUtil != null) {
			dbUtil.close();
			dbUtil = null;
		}
	}

	private class LoadStoriesForCategory extends
			AsyncTask<Integer, Void, List<StoryModel>> {

		@Override
		protected void onPreExecute() {
			// The progress bar stays visible until onPostExecute hides it.
			mProgress.setVisibility(View.VISIBLE);
		}

		/**
		 * The popular cache slot is the topic id minus POPULAR_MIN_TOPIC, so the minimum id maps
		 * to slot 0.
		 */
		@Override
		protected List<StoryModel> doInBackground(Integer... topicID) {
			List<StoryModel> dataSource = new ArrayList<StoryModel>();
			
			Cursor resultSet;
			// Topic ids from 3001 up to POPULAR_MAX_TOPIC are served from the popular cache once Popular
			// has filled it; until then (a new run offline) from the database and the server.
			if (topicID[0] <= GlobalConstants.POPULAR_MAX_TOPIC && topicID[0] >= GlobalConstants.POPULAR_MIN_TOPIC && GlobalCache.PopularPool[topicID[0] - GlobalConstants.POPULAR_MIN_TOPIC] != null)
				dataSource = GlobalCache.PopularPool[topicID[0].intValue()
						- GlobalConstants.POPULAR_MIN_TOPIC];
			else {
				DataBaseUtils db = dbUtil;
				if (db != null) {
					// Each row is turned into a StoryModel by createArticle, and date ends with
					// the last row's value.
					resultSet = db.getArticles(String.valueOf(topicID[0]));
					if (resultSet.moveToFirst()) {
			
						while (!resultSet.isAfterLast()) {
							date=resultSet.getLong(resultSet.getColumnIndex("date"));
							dataSource.add(db.createArticle(resultSet, true));

							resultSet.moveToNext();
						}
					}
					resultSet.close();
				}
			}
			if (NetworkConnectionUtils.isNetworkAvailable(CategoryList.this)) {
				long currentTime = System.currentTimeMillis();
				long difference = currentTime - date;
				// dataSource is never null at this point, so this block runs on every load that
				// has a network and replaces the local stories.
				if (!TextUtils.isEmpty(String.valueOf(difference))&&((difference >= 660000L)||dataSource!=null)) {
					date=System.currentTimeMillis();
					final SimpleDateFormat dateFormat = PreferenceUtils
							.getApplicationDateFormat();
					
					// Uses the mTopicID field, which holds the same value the task was started
					// with.
					if (mTopicID <= GlobalConstants.POPULAR_MAX_TOPIC
							&& mTopicID >= GlobalConstants.POPULAR_MIN_TOPIC && GlobalCache.PopularPool[mTopicID - GlobalConstants.POPULAR_MIN_TOPIC] != null)
						dataSource = GlobalCache.PopularPool[mTopicID
								- GlobalConstants.POPULAR_MIN_TOPIC];
					else
						dataSource = ServerUtils.getStoriesForCategory(""
								+ mTopicID);
					// The anonymous Runnable needs a final reference to the list.
					final List<StoryModel> finalContent = dataSource;
					// Inserts run on their own thread, so the list is returned without waiting for
					// the database writes. dbUtil is read once per row so inserting stops once
					// onDestroy clears it.
					Thread insertdb = new Thread(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < finalContent.size(); i++) {
								if (finalContent != null) {
									DataBaseUtils db = dbUtil;
									if (db != null) {

										db.insertArticle(
												finalContent.get(i).storyID,
												finalContent.get(i).storyTitle,
												finalContent.get(i).pubDate,
												finalContent.get(i).storyDesc,
												finalContent.get(i).topicID,
												"", date,
												finalContent.get(i).count,
												dateFormat.format(new Date()));
									}
								}
							}
						}
					});
					insertdb.start();
			
				}
			}
			// Details.mDetailPool gets the stories in row order, so the row position sent as
			// INDEX_EXTRA selects the same story in Details.
			ArrayList<DetailModel> source = new ArrayList<DetailModel>();
			for (int i = 0; i < dataSource.size(); i++) {
				DetailModel dModel = new DetailModel(dataSource.get(i).topicID,
						dataSource.get(i).storyID,
						dataSource.get(i).storyTitle,
						dataSource.get(i).pubDate, dataSource.get(i).storyDesc);
				source.add(dModel);
			}
			Details.mDetailPool = source;

			return dataSource;
		}

	

		/**
		 * The click listener is attached only after loading, so rows cannot be opened while the
		 * task runs. An empty result still gets an adapter and shows the no-articles message.
		 */
		@Override
		protected void onPostExecute(List<StoryModel> content) {

			if (content != null) {
				mList.setAdapter(new CategoryListAdapter(content));
				if(content.size() <= 0){
					mNoInfo.setText(R.string.you_do_not_have_any_articles_topic);
					mNoInfo.setVisibility(View.VISIBLE);
				}				
			}
			mList.setOnItemClickListener(CategoryList.this);
			mProgress.setVisibility(View.GONE);
			// setTTSModel ignores an empty list, so no speech model is set for a topic without
			// stories.
			setTTSModel(content);// for TTS
		}

	}

	/**
	 * Keeps its own reference to the story list so that onResume can rebuild the adapter from it.
	 */
	private class CategoryListAdapter extends ArrayAdapter<StoryModel> {
		List<StoryModel> content;

		public List<StoryModel> getContent() {
			return content;
		}

		public CategoryListAdapter(List<StoryModel> content) {
			super(CategoryList.this, R.layout.list_item, content);
			this.content = content;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			LayoutInflater inflater = getLayoutInflater();
			if (v == null) {
				v = inflater.inflate(R.layout.list_item, parent, false);
			}
// The row is yellow only while the service is speaking the item at this position. Every other row
// is set to white, which also clears colour left on a recycled view.
if (getTTSServiceBinder().isSpeaking() && getTTSServiceBinder().getSpeakingListItemIndex() == position) {

			final int speakingListItemIndex = getTTSServiceBinder().getSpeakingListItemIndex();
			v.setBackgroundColor(Color.YELLOW);
		} else {
			v.setBackgroundColor(Color.WHITE);
		}
			TextView title = (TextView) v.findViewById(R.id.ListTitle);
			title.setTypeface(mFace);
			StringBuilder sb = new StringBuilder();
			// Read stories are greyed with a font tag that Html.fromHtml renders. After onDestroy
			// clears dbUtil, titles are drawn plain with no icons.
			if (dbUtil != null) {
				if (dbUtil.isInHistory(content.get(position).storyID)) {
					sb.append("<font color=\"grey\">").append(
							content.get(position).storyTitle).append("</font>");
				} else {
					sb.append(content.get(position).storyTitle);
				}
				title.setText(android.text.Html.fromHtml(sb.toString()));

				boolean isFavorite = false;
				boolean hasNote = false;
				isFavorite = dbUtil.isFavorite(content.get(position).storyID);
				hasNote = dbUtil.isNotes(content.get(position).storyID);

				ImageView savedImage = (ImageView) v
						.findViewById(R.id.categoryItemSavedImage);

				// Both marks show save_home and a single mark shows its own icon. Clearing the
				// drawable first removes an icon left on a recycled row.
				if (isFavorite && hasNote) {
					savedImage.setImageResource(R.drawable.save_home);

				} else {
					savedImage.setImageDrawable(null);
					if (isFavorite)
						savedImage.setImageResource(R.drawable.menu_favor_selected);
					if (hasNote)
						savedImage.setImageResource(R.drawable.menu_notes_pressed);
				}
				
			} else {
				title.setText(android.text.Html
						.fromHtml(content.get(position).storyTitle));
			}

			return v;
		}
	}

	@Override
	protected boolean isShowPreviousAndNext() {
		return false;
	}

	/**
	 * Source 2 and the row position tell Details where to look up the story; exceptions while
	 * starting it are only printed.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			if (parent == mList) {
				Intent intent = new Intent();

				intent.setClass(this, Details.class);
				intent.putExtra("com.tellerel.wolterskluwer_lib.ui.activity.Details.INDEX_EXTRA", position);
				intent.putExtra("com.tellerel.wolterskluwer_lib.ui.activity.Details.SOURCE_EXTRA", 2);
				prepareForOpenStory(intent);
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * All titles go into one section under the model id "CategoryList", in row order, so the
	 * speaking index matches the list position.
	 */
	private void setTTSModel(List<StoryModel> content){
		if(content.size() != 0){
		ArrayList<ArrayList<String>> sectionsToSpeech = new ArrayList<ArrayList<String>>();
		ArrayList<String> section = new ArrayList<String>();
		for (int i = 0; i < content.size(); i++) {
			section.add(content.get(i).storyTitle);
		}
		sectionsToSpeech.add(section);
		
		TTSList.TTSListModel ttsListModel = new TTSList.TTSListModel();
		ttsListModel.setModelID("CategoryList");
		ttsListModel.setSectionsToSpeech(sectionsToSpeech);
		setTTSModel(ttsListModel);
		}
	}
	
	/**
	 * Runs the reset on the UI thread because view colours may only change there.
	 */
	public void onEvent(final TTSService.TTSServiceFinishSpeakingAnotherYetListItemEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CategoryList.this.resetAllChildHighlighting();
			}
		});
	}
	/**
	 * Scrolls the spoken item to the top and colours its view when that view is currently laid
	 * out.
	 */
	public void onEvent(final TTSService.TTSServiceStartSpeakingAnotherYetListItemEvent event) {
		Log.d(getClass().toString(), "Start1: " + String.valueOf(event.getListItemIndex()));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(getClass().toString(), "Start2: " + String.valueOf(event.getListItemIndex()));
				int position = event.getListItemIndex();
				mList.smoothScrollToPositionFromTop(position, 0);
				View child = getViewChildAtPosition(position);
				if (child != null) {
					child.setBackgroundColor(Color.YELLOW);
				}
			}
		});
	}
	
	/**
	 * Only the laid-out children are reset; rows that are off screen get their colour from
	 * getView.
	 */
	private void resetAllChildHighlighting() {
		for (int i = 0; i < mList.getChildCount(); i++) {
			View child = mList.getChildAt(i);
			if (child != null) {
				child.setBackgroundColor(Color.WHITE);
			}
		}
	}
	
	/**
	 * Child index equals position minus (first visible position minus header count). For example,
	 * with first visible 10 and no headers, position 12 gives child 2, and position 9 gives -1,
	 * which returns null.
	 */
	private View getViewChildAtPosition(int position) {
		final int firstListItemPosition = mList.getFirstVisiblePosition() - mList.getHeaderViewsCount();
		final int wantedChild = position - firstListItemPosition;
		View child = null;
		if (wantedChild >= 0 && wantedChild < mList.getChildCount()) {
			int childCount = mList.getChildCount();
			child = mList.getChildAt(wantedChild);
		}
		return child;
	}
}
