/*
 * Lists the topics of one category and opens a story list for the topic the user taps. onCreate
 * reads the category name from the launching intent and compares it with the three
 * Categories.CATEGORY names. The match decides which key ("Jurisdiction", "Document" or "Topic")
 * is passed to DataBaseUtils.getTopicsForCategories and which action bar title is shown. The
 * loaded topics become id/text rows in the list. A tap on a row starts CategoryList with that
 * topic's id and name.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.modelclass.Topic;
import com.tellerel.wolterskluwer_lib.ui.BaseActivity;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;
import com.tellerel.wolterskluwer_lib.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryDetail extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Intent extra key that callers must set; its value must equal one of the three category names
	 * for any rows to appear.
	 */
	public static final String CATEGORY_NAME_EXTRA = "com.tellerel.wolterskluwer_lib.ui.activity.CategoryDetail.CATEGORY_NAME_EXTRA";
 	private CategoryDetailAdapter adapter;
	private ListView mList;
	/**
	 * isByTopic and isDocument record which branch onCreate took.
	 */
	boolean isByTopic;
	boolean isDocument;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commonlist);
		String categoryName = getIntent().getStringExtra(
				CATEGORY_NAME_EXTRA);
		DataBaseUtils dbUtil = new DataBaseUtils(this);
		List<Topic> topics = new ArrayList<Topic>(); 
		// Jurisdictions and topics are sorted with TopicSortComparator; each branch closes the
		// database right after its one query.
		if (categoryName.equals(Categories.CATEGORY.BY_JURISDICTIONS_CATEGORIES_NAME.getCategoryName())) {
			isByTopic = false;
			isDocument = false;
			initActionBar("By Jurisdiction");
			topics =dbUtil
					.getTopicsForCategories("Jurisdiction");
			sortTopics(topics);

			dbUtil.close();
			initActionBar("By Jurisdiction");
		} else if (categoryName.equals(Categories.CATEGORY.BY_DOCUMENTS_CATEGORIES_NAME.getCategoryName())) {
			isByTopic = false;
			isDocument = true;
			topics = dbUtil.getTopicsForCategories("Document");
			dbUtil.close();
			initActionBar("By Document Type");
		} else if (categoryName.equals(Categories.CATEGORY.BY_TOPICS_CATEGORIES_NAME.getCategoryName())) {
			topics =dbUtil
					.getTopicsForCategories("Topic");
sortTopics(topics);
			
		dbUtil.close();
		isByTopic = true;
				isDocument = false;
				initActionBar("By Topics");
		}

		// When the name matches no branch, topics stays the empty list and the screen shows no
		// rows.
		ArrayList<CategoryDetailData> topicList = new ArrayList<CategoryDetailData>();
		for(int i=0; i<topics.size();i++)
		{
			topicList.add(new CategoryDetailData(topics.get(i).topicID, topics.get(i).topicName));
		}
		
		CategoryDetailData data[] = topicList.toArray(new CategoryDetailData[0]);
		adapter = new CategoryDetailAdapter(data);
		mList = (ListView) findViewById(R.id.ContentList);
		mList.setAdapter(adapter);
		mList.setOnItemClickListener(this);

	}
	@Override
	protected String getScreenTrackedName() {
		return getResources().getString(R.string.CategoryDetailScreenTrackedName);
	}

	/**
	 * Sorts the list in place, so the caller's list is reordered.
	 */
	private void sortTopics(List<Topic> topics) {
		Collections.sort(topics, new TopicSortComparator());
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Opens Search explicitly, then still lets the base activity handle the request.
	 */
	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent();
		intent.setClass(this, Search.class);
		startActivity(intent);
		return super.onSearchRequested();
	}

	@Override
	public void onClick(View v) {
	}
	/**
	 * One row: the topic id that is handed to CategoryList and the name shown in the row.
	 */
	public class CategoryDetailData {
		private String text;
		private String id;

		public CategoryDetailData(String id, String text) {
			this.id = id;
			this.text = text;
		}

		public String getId() {
			return this.id;
		}

		public String getText() {
			return this.text;
		}
	}

	/**
	 * getView reuses a recycled row when one is given, otherwise inflates list_item_bold, and sets
	 * only the ListTitle text.
	 */
	private class CategoryDetailAdapter extends ArrayAdapter<CategoryDetailData> {

		public CategoryDetailAdapter(CategoryDetailData[] data) {
			super(CategoryDetail.this, R.layout.list_item_bold, data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			LayoutInflater inflater = getLayoutInflater();
			if (v == null) {
				v = inflater.inflate(R.layout.list_item_bold, parent, false);
			}
			TextView title = (TextView) v.findViewById(R.id.ListTitle);			
			title.setText(this.getItem(position).getText());

			return v;
		}
	}

	/**
	 * The id goes out as a String extra, and CategoryList parses it back to an int, so topic ids
	 * must be numeric.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == mList) {
			Intent intent = new Intent();
			intent.setClass(this, CategoryList.class);
			intent.putExtra("topicID", adapter.getItem(position).getId()+"");
			intent.putExtra("topic", adapter.getItem(position).getText());
			startActivity(intent);
		}
	}

	/**
	 * Dialogs requested by id, such as the no-network dialog, are built by DialogUtils.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return DialogUtils.BuildDialog(CategoryDetail.this, id);
	}

}
