/*
 * Shows saved search keywords in a list and runs keyword searches against the server, opening
 * SearchResult with the stories found. A search starts from the search button, the keyboard search
 * action or a tap on a saved keyword, and each path runs a SearchTask. The task fetches stories
 * off the UI thread, stores the keyword in the database when any come back, then adds it to keySet
 * and starts SearchResult. keySet and showDelete are parallel lists indexed by list position, and
 * both are rebuilt from the database in each onResume. The edit menu item flips isDone, which
 * switches every row into delete mode.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.modelclass.StoryModel;
import com.tellerel.wolterskluwer_lib.ui.BaseActivity;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;
import com.tellerel.wolterskluwer_lib.utils.DialogUtils;
import com.tellerel.wolterskluwer_lib.utils.NetworkConnectionUtils;
import com.tellerel.wolterskluwer_lib.utils.ServerUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Search extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
    private ListView mList;
    private EditText mSearchContent;
    private ImageButton mSearch, mClear;
    /**
     * True while rows are in delete mode; onCreateOptionsMenu then titles the edit item with
     * R.string.done.
     */
    private boolean isDone;
    private ProgressBar mProgress;
    /**
     * Saved keywords, newest first, and the list each SearchAdapter displays, so list positions
     * index straight into it.
     */
    private List<String> keySet;
    /**
     * One flag per keySet entry, telling whether that row's mImageLayout was opened with the minus
     * button.
     */
    private List<Boolean> showDelete;
    private DataBaseUtils dbUtils;
    /**
     * The last term submitted. onPostExecute reads this field rather than the task's argument when
     * it updates keySet and builds the search terms.
     */
    private String keywordSearch;
    private boolean isEdit, isInFront = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	initActionBar(R.string.search);
        setContentView(R.layout.search);

        mList = (ListView) findViewById(R.id.ContentList);
        mList.setOnItemClickListener(this);

        mSearchContent = (EditText) findViewById(R.id.SearchContent);

        mSearch = (ImageButton) findViewById(R.id.SearchButton);
        mSearch.bringToFront();
        mSearch.setOnClickListener(this);
        // The search button stays disabled until the text watcher sees non-empty text.
        mSearch.setEnabled(false);

        mClear = (ImageButton) findViewById(R.id.ClearButton);
        mClear.bringToFront();
        mClear.setOnClickListener(this);
        mClear.setVisibility(View.GONE);

        mProgress = (ProgressBar) findViewById(R.id.Progress);
        mProgress.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progress));
        mProgress.setVisibility(View.GONE);
        mProgress.bringToFront();

        isDone = false;

        mSearchContent.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that is exactly empty disables search and hides the clear button. Any other
                // text, including only spaces, enables both.
                if (mSearchContent.getText().toString().compareTo("") == 0) {
                    mSearch.setEnabled(false);
                    mClear.setVisibility(View.GONE);
                }
                else {
                    mSearch.setEnabled(true);
                    mClear.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        // Runs a search when the keyboard's search key is pressed. It returns false for other
        // actions so they keep their default handling.
        mSearchContent.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					keywordSearch = mSearchContent.getText().toString();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden before the task starts so it does not cover the
					// progress bar.
					imm.hideSoftInputFromWindow(mSearchContent.getWindowToken(), 0);
    	            SearchTask search = new SearchTask();
    	            search.execute(keywordSearch);
    	            handled = true;
				}
				return handled;
			}
		});

        // Created here because onResume, which runs after onCreate, reads keywords through it.
        dbUtils = new DataBaseUtils(this);

    }

	@Override
	protected String getScreenTrackedName() {
		return getResources().getString(R.string.SearchScreenTrackedName);
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Rows are inserted at index 0, so the last row read comes first: rows "a", "b", "c"
        // become "c", "b", "a". Each key gets a false flag, so no row starts open.
        Cursor resultSet = dbUtils.getSearchKeyWords();
        String keyword;
        keySet = new ArrayList<String>();
        showDelete = new ArrayList<Boolean>();
        if(resultSet.moveToFirst()){
            while (resultSet.isAfterLast() == false){
                keyword = resultSet.getString(resultSet.getColumnIndex("keyword"));
                keySet.add(0, keyword);
                showDelete.add(false);
                resultSet.moveToNext();
            }
        }
        resultSet.close();
        mList.setAdapter(new SearchAdapter(keySet));
        // Rebuilds the menu so the edit item matches whether the list now has entries.
        invalidateOptionsMenu();
    }

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

    @Override
    public void onClick(View v) {
        // Emptying the text also fires the watcher, which disables search and hides this button.
        if (v == mClear) {
            mSearchContent.setText("");
        }
        if (v == mSearch) {
            keywordSearch = mSearchContent.getText().toString();
            if (!NetworkConnectionUtils.isNetworkAvailable(this)) {
                showDialog(DialogUtils.NO_NETWORK_DIALOG);
            }
            else {
	            SearchTask search = new SearchTask();
	            search.execute(keywordSearch);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.edit_menu, menu);

        MenuItem editMenu = menu.findItem(R.id.edit_menu);
        if (isDone) {
            editMenu.setTitle(R.string.done);
        }

        // With no saved keywords there is nothing to edit, so the edit item is dropped.
        if (mList.getCount() == 0) {
            menu.removeItem(R.id.edit_menu);
        }

        super.onCreateOptionsMenu(menu);
        // Removed after the super call so that item never shows on this screen, even if the super
        // call adds it.
        menu.removeItem(R.id.searching_menu);
		return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled;
		if (item.getItemId() ==  R.id.edit_menu) {
			editAction();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
    }

    /**
     * Both branches set a new adapter so every row is redrawn with the new isDone value, then the
     * menu is rebuilt to update the item title.
     */
    private void editAction() {
		if (isDone) {
			isDone = false;
			mList.setAdapter(new SearchAdapter(keySet));
		}
		else {
			isDone = true;
			mList.setAdapter(new SearchAdapter(keySet));
		}
		invalidateOptionsMenu();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
            long id) {
        if (parent == mList) {
            // The position maps directly into keySet because the adapter shows keySet in the same
            // order.
            keywordSearch = keySet.get(position);
            if (!NetworkConnectionUtils.isNetworkAvailable(this)) {
                showDialog(DialogUtils.NO_NETWORK_DIALOG);
            }
            else {
	            SearchTask search = new SearchTask();
	            search.execute(keywordSearch);
            }
        }
    }

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		return DialogUtils.BuildDialog(this, dialogId);
	}

	/**
	 * content is the same list object as keySet, so the lists are changed through keySet and a
	 * fresh adapter is set afterwards.
	 */
	private class SearchAdapter extends ArrayAdapter {
        List<String> content;

        public SearchAdapter(List keySet) {
            super(Search.this, R.layout.list_item, keySet);
            content = keySet;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A final copy of the position, so the click listeners below use this row's index.
            final int index = position;
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.note_list_item, parent, false);

            final ImageButton mRemove = (ImageButton) view.findViewById(R.id.minus);
            final ViewGroup mImageLayout = (ViewGroup) view.findViewById(R.id.ImageLayout);
            final ImageButton mDelete = (ImageButton) view.findViewById(R.id.delete);
            final ImageView mArrow = (ImageView) view.findViewById(R.id.arrow);
            final TextView titleView = (TextView) view.findViewById(R.id.ListTitle);

            // In delete mode the minus and delete buttons show and the image area and arrow are
            // hidden. Otherwise the reverse holds.
            if (isDone) {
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

            TextView mTitle = (TextView) view.findViewById(R.id.ListTitle);
            mTitle.setText(content.get(position));

            mRemove.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Drawable removeh = getResources().getDrawable(R.drawable.removeh);
                    Drawable removev = getResources().getDrawable(R.drawable.removev);
                    // Each tap toggles the image area and this row's flag together, swapping
                    // between the removev and removeh drawables.
                    if (!showDelete.get(index)) {
                        mImageLayout.setVisibility(View.VISIBLE);
                        mRemove.setBackgroundDrawable(removev);
                        showDelete.set(index, true);
                    }
                    else {
                        mImageLayout.setVisibility(View.GONE);
                        mRemove.setBackgroundDrawable(removeh);
                        showDelete.set(index, false);
                    }
                }
            });
            mDelete.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The key is removed from the database and then from both lists at the same
                    // index, which keeps them aligned. The adapter and menu are then rebuilt, so
                    // deleting the last key also drops the edit item.
                    dbUtils.deleteSearchKeyWords(keySet.get(index).toString());
                    keySet.remove(index);
                    showDelete.remove(index);
                    mList.setAdapter(new SearchAdapter(keySet));
                    invalidateOptionsMenu();
                }
            });
            return view;
        }
    }

    /**
     * Builds the terms passed to SearchResult. The typed text is trimmed and split on runs of
     * blanks, so " tax  law" gives "tax", "law". The first story's keywords are appended after
     * them.
     */
    private ArrayList<String> loadKeySearches(String keyString, List<StoryModel> storyModels) {
        // An input of only blanks trims to "", and splitting that gives one empty term.
        String[] keySearch = keyString.trim().split("\\s+");
        ArrayList<String> searchKey = new ArrayList<String>();
        for (String newKey : keySearch) {
            searchKey.add(newKey);
        }
        // Only the first story's keywords are added
        for (int i = 0; i < storyModels.size() && i < 1; i ++) {
            for (int j = 0; j < storyModels.get(i).searchKeyWords.size(); j++) {
                searchKey.add(storyModels.get(i).searchKeyWords.get(j).toString());
            }
        }
        return searchKey;
    }

    /**
     * Adds newKey at the front unless an exactly equal string is already present. The match is
     * case-sensitive, and an existing key is not moved: with keySet ["law", "tax"], "tax" changes
     * nothing, while "Tax" gives ["Tax", "law", "tax"].
     */
    private void updateKeySet(String newKey) {
        boolean isRedundant = false;
        for (int i=0; i < keySet.size(); i++) {
            if (keySet.get(i).compareTo(newKey) == 0) {
                isRedundant = true;
                break;
            }
        }
        if (!isRedundant) {
            // One flag goes in front with the new key, so keySet and showDelete stay aligned.
            keySet.add(0, newKey);
            showDelete.add(0, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check and reset make a second close impossible if onDestroy runs again.
        if (dbUtils != null) {
            dbUtils.close();
            dbUtils = null;
        }
    }

    /**
     * The progress bar is shown before the background fetch and hidden in onPostExecute on both
     * the result and the no-result branch.
     */
    public class SearchTask extends AsyncTask<String, Void, List<StoryModel>> {
        @Override
        protected void onPreExecute() {
            mProgress.setVisibility(View.VISIBLE);
        }
        @Override
        protected List<StoryModel> doInBackground(String... keyword) {
            String keyString = keyword[0];
            // Network availability is checked again here because the editor action starts a task
            // without checking it first. A null result leads to NO_RESULT_DIALOG.
            if (!NetworkConnectionUtils.isNetworkAvailable(Search.this.getApplicationContext())) {
                return null;
            }
            List<StoryModel> searchResult = ServerUtils.getSearchResult(keyString, 0);
            // The keyword is stored, and added to keySet by onPostExecute on the UI thread, only
            // when the server returns at least one story. An empty result becomes null, so
            // onPostExecute shows the dialog instead of opening results.
            if (searchResult.size() != 0) {
                // A separate DataBaseUtils on the application context is opened and closed within
                // this background call, so the activity's dbUtils is not used off the UI thread.
                DataBaseUtils searchDbUtils = new DataBaseUtils(Search.this.getApplicationContext());
                searchDbUtils.insertSearchKeyWord(keyString);
                searchDbUtils.close();
            }
            else {
                searchResult = null;
            }
            return searchResult;
        }
        @Override
        protected void onPostExecute(List<StoryModel> result) {
            mProgress.setVisibility(View.GONE);
            if (result != null) {
                // The keyword is added to keySet only after results arrive, matching the database
                // insert made in doInBackground.
                updateKeySet(keywordSearch);
                Intent intent = new Intent(Search.this, SearchResult.class);
                // The stories go in as a Serializable extra, so the List returned by
                // getSearchResult must be serializable for this to work.
                intent.putExtra("com.tellerel.wolterskluwer_lib.ui.activity.SearchResult.STORY_MODELS_EXTRA",
                        (Serializable) result);
                intent.putExtra("com.tellerel.wolterskluwer_lib.ui.activity.SearchResult.SEARCH_ITEM_EXTRA",
                        new SearchResult.SearchItem(
                                loadKeySearches(keywordSearch, result), false));
                Search.this.startActivity(intent);
                // The list is refreshed so the new keyword appears at the top when the user comes
                // back. onResume then reloads keySet from the database anyway.
                mList.setAdapter(new SearchAdapter(keySet));
            }
            else{
                showDialog(DialogUtils.NO_RESULT_DIALOG);
            }
        }
    }
}
