/*
 * Lists the user's saved articles: every article with a note, plus favorites whose story ID is not
 * already among them, sorted newest first by saving date. setData runs on each resume and rebuilds
 * three index-aligned lists (dataSource, listSource, showDelete), installs a fresh NotesAdapter
 * and hands the titles to the text-to-speech model. The edit menu toggles isDone, which switches
 * rows between a navigation arrow and delete controls; a delete removes the database records and
 * the matching index from all three lists, then onDeleteItem rebuilds the adapter. Speech service
 * events scroll to the row being spoken and tint it, and a tap opens Details on the shared
 * dataSource.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.constants.GlobalConstants;
import com.tellerel.wolterskluwer_lib.modelclass.DetailModel;
import com.tellerel.wolterskluwer_lib.service.TTSService;
import com.tellerel.wolterskluwer_lib.tts.TTSList;
import com.tellerel.wolterskluwer_lib.ui.SpeakingListActivity;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Notes extends SpeakingListActivity implements AdapterView.OnItemClickListener {
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Opened here and closed in onDestroy; setData and every adapter row query the database
		// through this one instance.
		dbUtil = new DataBaseUtils(this);	
		setContentView(R.layout.commonlist);
		mList = (ListView) findViewById(R.id.ContentList);															
		mList.setOnItemClickListener(this);
		mNoInfo = (TextView) findViewById(R.id.NoInfo);		
	}
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why onResume and setData check it before
	 * use.
	 */
	private MenuItem mEditMenu;
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.edit_menu)
		{
			editAction();
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.edit_menu, menu);
		mEditMenu = menu.findItem(R.id.edit_menu);
		// editAction calls invalidateOptionsMenu, so this runs again after each toggle and shows
		// "done" while edit mode is on.
		if(isDone)
			mEditMenu.setTitle(R.string.done);
		if(mList.getCount()==0)
		     mEditMenu.setVisible(false);
		// The base menu is added after edit_menu is inflated, and saved_menu can only be removed
		// once super has had the chance to add it.
		super.onCreateOptionsMenu(menu);
		menu.removeItem(R.id.saved_menu);		
		if (null != mList.getAdapter()) {
			mSpeechMenuItem.setEnabled(mList.getAdapter().getCount() > 0);
		}				
		return true;
	}
	@Override
	protected String getScreenTrackedName ()
	{
		return getResources().getString(R.string.NotesScreenTrackedName);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Starts in the empty state; setData switches to the list only when it finds rows, so an
		// empty result leaves the message showing.
		mList.setVisibility(View.GONE);
		mNoInfo.setText(R.string.you_do_not_have_any_articles_containing_notes);
		mNoInfo.setVisibility(View.VISIBLE);
		if(null !=  mEditMenu)
			mEditMenu.setVisible(false);
		setData();
		if (null != mSpeechMenuItem) {
			// No null check on the adapter is needed here because setData always installs one.
			mSpeechMenuItem.setEnabled(mList.getAdapter().getCount() > 0);
			
		}
	}
	@Override
	public boolean onSearchRequested()
	{
		Intent it = new Intent();
		it.setClass(this, Search.class);
		startActivity(it);
		return super.onSearchRequested();
	}
	private ListView mList;
	private DataBaseUtils dbUtil;
	private Typeface mFace;
	private ArrayList<DetailModel> dataSource;
	private List<Boolean> showDelete;
	private TextView mNoInfo;
	private void setData()
	{
		// Fresh lists on every call, so reloading on resume never duplicates entries.
		dataSource = new ArrayList<DetailModel>();
		showDelete = new ArrayList<Boolean>();
		Cursor resultSet = dbUtil.getAllNoteArticles();
		
	    if(resultSet.moveToFirst())
		{
		   while (!resultSet.isAfterLast())
		   {
			    String Title = resultSet.getString(resultSet.getColumnIndex("title"));
				// One false flag per entry keeps showDelete the same length as the entries added.
				showDelete.add(false);
				dataSource.add(new DetailModel(null, resultSet.getString(resultSet.getColumnIndex("storyid")), 
						Title, resultSet.getString(resultSet.getColumnIndex("date"))
						,resultSet.getString(resultSet.getColumnIndex("content"))
						, resultSet.getString(resultSet.getColumnIndex("note")),resultSet.getInt(resultSet.getColumnIndex("adding_date"))));
				resultSet.moveToNext();
		   }
		}
	   resultSet.close();
		
		//add all saves to the list
		resultSet = dbUtil.getFavoriteArticles();
		//store favorite data that is not part of dataSource
		List<DetailModel> favoritesList = new ArrayList<DetailModel>();
		// When the favorites cursor has rows, it is closed and queried again, and the loop then
		// walks the new cursor from its first row.
		if (resultSet.moveToFirst()) {
			resultSet.close();
			resultSet = dbUtil.getFavoriteArticles();
			for (resultSet.moveToFirst();!resultSet.isAfterLast(); resultSet.moveToNext()) {
				String Title = resultSet.getString(resultSet.getColumnIndex("title"));
				String storyId=resultSet.getString(resultSet.getColumnIndex("storyid"));
				boolean toAdd = true;
				// Linear scan over the note entries, so a story that is both a note and a favorite
				// appears once, as its note entry.
				for(int i = 0; i<dataSource.size();i++)
				{
					if(dataSource.get(i).StoryID.equals(storyId))
					{
						toAdd = false;
						break;
				    }
				}
				if(toAdd)
				{
					showDelete.add(false);
					// Built without a note value, unlike the note entries above.
					favoritesList.add(new DetailModel(null,
							storyId,
							Title, 
							resultSet.getString(resultSet.getColumnIndex("date")),
							resultSet.getString(resultSet.getColumnIndex("content")),
							resultSet.getInt(resultSet.getColumnIndex("adding_date"))));
				}
			}
		}
		resultSet.close();
		if(!favoritesList.isEmpty()) {
			dataSource.addAll(favoritesList);	
		}
		
		// sort dataSource by savingDate
		Collections.sort(dataSource, new Comparator<DetailModel>() {
			@Override
			public int compare(DetailModel lhs, DetailModel rhs) {
				return rhs.getSavingDate() - lhs.getSavingDate();
			}
		});
		// Titles in the same sorted order; this is the adapter's backing list and the text the
		// speech model reads.
		listSource = new ArrayList<String>();
		for (DetailModel detailModel : dataSource) {
			listSource.add(detailModel.Title);
		}
		mList.setAdapter(new NotesAdapter());
		if (dataSource.size() > 0) {
			mList.setVisibility(View.VISIBLE);
			mNoInfo.setVisibility(View.GONE);
			if (null != mEditMenu) {
				mEditMenu.setVisible(true);
			}
		}
		if (null != mSpeechMenuItem) {
			mSpeechMenuItem.setEnabled(dataSource.size() > 0);
		}
		
		// A single section holds every title in list order, so a spoken item's index equals its
		// list position.
		ArrayList<ArrayList<String>> sectionsToSpeech = new ArrayList<ArrayList<String>>();
		sectionsToSpeech.add(new ArrayList<String>(listSource));
		
		TTSList.TTSListModel model = new TTSList.TTSListModel();
		model.setModelID("Notes");
		model.setSectionsToSpeech(sectionsToSpeech);
		
		setTTSModel(model);
	}
	private List<String> listSource;
	/**
	 * Row count comes from dataSource rather than the listSource passed to super; both must stay
	 * the same size.
	 */
	private class NotesAdapter extends ArrayAdapter
	{
		public NotesAdapter()
		{
			super(Notes.this, R.layout.note_list_item, listSource);
		}
		@Override
		public int getCount()
		{
			return dataSource != null? dataSource.size():0;
		}
		@Override
		public View getView(final int index, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = getLayoutInflater();
			StringBuilder sb = new StringBuilder();
			// A new view is inflated on every call and convertView is ignored, so each row's
			// visibility and listeners are rebuilt from scratch.
			View view = inflater.inflate(R.layout.note_list_item, parent, false);
			final ImageButton mRemove = (ImageButton) view.findViewById(R.id.minus);
			final ViewGroup mImageLayout = (ViewGroup) view.findViewById(R.id.ImageLayout);
			ImageButton mDelete = (ImageButton) view.findViewById(R.id.delete);	
			ImageView mArrow = (ImageView) view.findViewById(R.id.arrow);
			TextView mTitle = (TextView) view.findViewById(R.id.ListTitle);
			if(!TextUtils.isEmpty(dataSource.get(index).Title))
			{
				// Icon choice for a row with a title: favorite and note gives save_home, favorite
				// only gives the favorite icon, note only gives the notes icon.
				if(dbUtil.isFavorite(dataSource.get(index).StoryID) && dbUtil.isNotes(dataSource.get(index).StoryID))
				 {
					 mArrow.setImageResource(R.drawable.save_home);
				 }
				else
				 {
					if(dbUtil.isFavorite(dataSource.get(index).StoryID))
					{
						mArrow.setImageResource(R.drawable.menu_favor_selected);
					}
					if(dbUtil.isNotes(dataSource.get(index).StoryID))
					{
						mArrow.setImageResource(R.drawable.menu_notes_pressed);
					}
				 }
			}
			//control the right end
			if(isDone)
			{
				// Edit mode shows the minus and delete buttons and hides the image layout and the
				// arrow; normal mode is the reverse.
				mRemove.setVisibility(View.VISIBLE);
				mImageLayout.setVisibility(View.GONE);
				mArrow.setVisibility(View.GONE);
				mDelete.setVisibility(View.VISIBLE);
			}
			else {
				mRemove.setVisibility(View.GONE);
				mImageLayout.setVisibility(View.VISIBLE);
				mArrow.setVisibility(View.VISIBLE);
				mDelete.setVisibility(View.GONE);
			}			
			final int index1 = index;
			// Stories already in history are greyed through an HTML font tag, which Html.fromHtml
			// renders below.
			if (dbUtil.isInHistory(dataSource.get(index).StoryID)) {
				sb.append("<font color=\"grey\">").append(dataSource.get(index).Title).append("</font>");
			} else {
				sb.append(dataSource.get(index).Title);
			}
			mTitle.setText(Html.fromHtml(sb.toString()));
			mTitle.setTypeface(mFace);
			mRemove.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					Drawable removeh = getResources().getDrawable(R.drawable.removeh);
					Drawable removev = getResources().getDrawable(R.drawable.removev);
					// Each press flips this row's showDelete flag, showing or hiding mImageLayout
					// and swapping the minus background between removev and removeh.
					if(!showDelete.get(index1))
					{
						mImageLayout.setVisibility(View.VISIBLE);
						mRemove.setBackgroundDrawable(removev);
						showDelete.set(index1, true);
					}
					else {
						mImageLayout.setVisibility(View.GONE);
						mRemove.setBackgroundDrawable(removeh);
						showDelete.set(index1, false);
					}
				}
				
			});
			
			mDelete.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// Removes both the note and the favorite record, then the same index from all
					// three lists so they stay aligned before the adapter is rebuilt.
					dbUtil.deleteNotes(dataSource.get(index1).StoryID);
					dbUtil.deleteFavoriteArticles(dataSource.get(index1).StoryID);
					listSource.remove(index1);
					dataSource.remove(index1);
					showDelete.remove(index1);					
					onDeleteItem();
				}
				
			});
			
			highlightSpeech(view, index);
			
			return view;
		}
	}	
	protected void onDeleteItem()
	{
		// A new adapter is built rather than notifying the old one, so every row re-renders with
		// the updated indices.
		mList.setAdapter(new NotesAdapter());
		if(mList.getCount() == 0)
		{
			mNoInfo.setVisibility(View.VISIBLE);
			mNoInfo.setText(R.string.you_do_not_have_any_articles_containing_notes);
			// Both menu fields are used without null checks, so this relies on the options menu
			// already having been created.
			mSpeechMenuItem.setEnabled(false);
			mEditMenu.setVisible(false);
		}
		else {
			mNoInfo.setVisibility(View.GONE);
			mSpeechMenuItem.setEnabled(true);
		}
	}
	private boolean isDone;
	
	public void editAction()
	{
		
		// Flips edit mode; a new adapter makes every row redraw with the matching controls.
		if(isDone)
		{
			isDone = false;
			mList.setAdapter(new NotesAdapter());
		}
		else 
		{
			isDone = true;
			mList.setAdapter(new NotesAdapter());
		}
		invalidateOptionsMenu();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(parent == mList)
		{
			// Details receives the whole list through a static field and opens at the tapped
			// position, which indexes into that list.
			Details.mDetailPool = dataSource;
			final Intent intent = new Intent(this, Details.class);
			intent.putExtra("com.tellerel.wolterskluwer_lib.ui.activity.Details.INDEX_EXTRA", position);
			intent.putExtra("com.tellerel.wolterskluwer_lib.ui.activity.Details.SOURCE_EXTRA", GlobalConstants.FROM_NOTES);
			startActivity(intent);
		}
		
	}
	
	@Override
	protected boolean isShowPreviousAndNext() {
		return false;
	}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// The reference is cleared after closing, so a second call skips the close.
			if (null != dbUtil) {
				dbUtil.close();
				dbUtil = null;
			}
		}
	
		// TTS Mode start...
	
		public void onEvent(TTSService.TTSServiceFinishSpeakingAnotherYetListItemEvent finishSpeakingAnotherYetListItemEvent) {
			// Service events may arrive off the main thread, so view changes are posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					resetAllChildHighlighting();
				}
			});
		}
	
		public void onEvent(final TTSService.TTSServiceStartSpeakingAnotherYetListItemEvent event) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					int listItemIndex = event.getListItemIndex();
					// Scrolls the spoken row to the top; it is tinted yellow only if its view is
					// currently attached.
					mList.smoothScrollToPositionFromTop(listItemIndex, 0);
					View viewChildAtPosition = getViewChildAtPosition(listItemIndex);
					if (null != viewChildAtPosition) {
						viewChildAtPosition.setBackgroundColor(Color.YELLOW);
					}
				}
			});
		}
	
		private void resetAllChildHighlighting() {
			// Only attached children exist, so rows scrolled away are not reset here.
			for (int i = 0; i < mList.getChildCount(); i++) {
				
				View cellAt = mList.getChildAt(i);
				if (null != cellAt) {
					cellAt.setBackgroundColor(Color.WHITE);
				}
			}
		}
	
		private View getViewChildAtPosition(final int position) {
			final int firstPosition = mList.getFirstVisiblePosition() - mList.getHeaderViewsCount();
			final int wantedChild = position - firstPosition;
			// Say, first visible position is 8, you want position 10, wantedChild will now be 2
			// So that means your view is child #2 in the ViewGroup:
			if (wantedChild < 0 || wantedChild >= mList.getChildCount()) {
				// Returns null when the row is off screen, which the caller checks before tinting.
				return null;
			}
			return mList.getChildAt(wantedChild);
		}
		// TTS Mode end
}
