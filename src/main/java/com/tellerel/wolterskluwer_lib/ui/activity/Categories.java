/*
 * An Activity that lists news categories read from a string-array resource, with each entry mapped
 * to the CATEGORY enum. Tapping a row opens the matching screen: a topic list, CategoryDetail, or
 * Popular. "By Date" instead overlays a translucent filter panel on the root layout, whose start
 * and end fields are filled only through date pickers sharing myCalendar. Submit validates the
 * range in getDateValues and runs SearchTask, which fetches stories by date off the UI thread and
 * opens SearchResult or shows a no-result dialog. The list is disabled while the panel is open,
 * and the panel is removed on cancel or when the search finishes.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.helpers.TrackerHelper;
import com.tellerel.wolterskluwer_lib.modelclass.StoryModel;
import com.tellerel.wolterskluwer_lib.ui.BaseActivity;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;
import com.tellerel.wolterskluwer_lib.utils.DialogUtils;
import com.tellerel.wolterskluwer_lib.utils.NetworkConnectionUtils;
import com.tellerel.wolterskluwer_lib.utils.ServerUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Categories extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Enum values in the order of R.array.categories, so a list position indexes straight into
	 * this list.
	 */
	private List<CATEGORY> categoriesNames;

	private Typeface mFace;
	private Typeface mBoldFace;
	private ViewGroup mLogoLayout;

	private ListView mList;
	private RelativeLayout transparent_panel_root;
	private RelativeLayout rootLayout;
	private EditText startDate;
	private EditText endDate;
	private Button cancel;
	private Button submit;
	private ProgressBar mProgress;
	/**
	 * One calendar shared by both date pickers: each picker opens at the last date picked in
	 * either field, or today before any pick.
	 */
	Calendar myCalendar = Calendar.getInstance();

	@Override
	protected String getScreenTrackedName() {
		return getResources()
				.getString(R.string.CategoriesScreenTrackedName);
	}

	/**
	 * Each label must equal an entry of R.array.categories exactly, or get throws while onCreate
	 * builds the list.
	 */
	enum CATEGORY {

		TOP_STORY_CATEGORIES_NAME("Top Stories"), DATE_CATEGORIES_NAME(
				"By Date"), BY_TOPICS_CATEGORIES_NAME("By Topics"), BY_JURISDICTIONS_CATEGORIES_NAME(
				"By Jurisdictions"), POPULAR_CATEGORIES_NAME("Popular"), BY_DOCUMENTS_CATEGORIES_NAME(
				"By Document Type");

		private String categoryName = null;

		CATEGORY(String name) {
			this.categoryName = name;
		}

		/**
		 * Linear search by exact string equality; null or unmatched text, such as "By Topic"
		 * without the "s", throws IllegalArgumentException.
		 */
		public static CATEGORY get(String categoryText) {

			if (categoryText != null) {
				for (CATEGORY category : CATEGORY.values()) {
					if (category.getCategoryName().equals(categoryText))
						return category;
				}
			}

			throw new IllegalArgumentException("Has no category "
					+ categoryText);
		}

		public String getCategoryName() {
			return this.categoryName;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.commonlist);

		rootLayout = (RelativeLayout) findViewById(R.id.Root);
		String[] categories = getResources().getStringArray(
				R.array.categories);

		categoriesNames = new ArrayList<CATEGORY>();

		for (String category : categories) {
			categoriesNames.add(CATEGORY.get(category));
		}

		// Fonts loaded from assets; mBoldFace styles every row in CategoriesAdapter.
		mFace = Typeface.createFromAsset(getAssets(), "Trebuchet.ttf");
		mBoldFace = Typeface.createFromAsset(getAssets(),
				"Trebucbd.ttf");

		mList = (ListView) findViewById(R.id.ContentList);
		mList.setAdapter(new CategoriesAdapter());
		mList.setOnItemClickListener(this);
	}

	@Override
	public boolean onSearchRequested() {
		Intent search = new Intent();
		search.setClass(this, Search.class);
		startActivity(search);
		return super.onSearchRequested();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

		if (parent == mList) {
			Intent intent = new Intent();

			final CATEGORY categoriesName = categoriesNames.get(position);
			if (categoriesName
					.equals(CATEGORY.TOP_STORY_CATEGORIES_NAME)) {

				intent.setClass(this, CategoryList.class);
				// Looks up the ID of the "Top Story" topic and closes the helper after that one
				// query.
				DataBaseUtils dataBaseUtils = new DataBaseUtils(
						getApplicationContext());
				String topicID = dataBaseUtils
						.getTopicID(null, "Top Story");
				dataBaseUtils.close();

				intent.putExtra("topicID", topicID);
				intent.putExtra("topic", categoriesName.getCategoryName());

				startActivity(intent);
			} else if (categoriesName
					.equals(CATEGORY.DATE_CATEGORIES_NAME)) {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Disabling the list stops a second tap from stacking another panel; cancel or a
				// valid submit enables it again.
				mList.setEnabled(false);
				View theInflatedView = inflater.inflate(
						R.layout.filter_layout, null);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				transparent_panel_root = (RelativeLayout) theInflatedView
						.findViewById(R.id.root);
				// Alpha 180 out of 255 makes the panel background translucent over the list.
				transparent_panel_root.getBackground().setAlpha(180);
				// The panel fills the root layout below TopLayout.
				layoutParams.addRule(RelativeLayout.BELOW, R.id.TopLayout);
				transparent_panel_root.bringToFront();
				rootLayout.addView(transparent_panel_root, layoutParams);
				startDate = (EditText) theInflatedView
						.findViewById(R.id.startdate);
				startDate.setOnClickListener(this);
				// TYPE_NULL keeps the soft keyboard closed, so dates are entered only through the
				// pickers opened in onClick.
				startDate.setInputType(InputType.TYPE_NULL);

				endDate = (EditText) theInflatedView
						.findViewById(R.id.enddate);
				endDate.setOnClickListener(this);
				endDate.setOnClickListener(this);
				endDate.setInputType(InputType.TYPE_NULL);
				submit = (Button) theInflatedView.findViewById(R.id.submit);
				submit.setOnClickListener(this);
				mProgress = (ProgressBar) theInflatedView
						.findViewById(R.id.Progress);
				cancel = (Button) theInflatedView.findViewById(R.id.cancel);
				cancel.setOnClickListener(this);
				// Returns before tracking, so opening the date filter is not recorded by
				// TrackerHelper.
				return;
			} else if (categoriesName
					.equals(CATEGORY.BY_TOPICS_CATEGORIES_NAME)) {
				// Topics, jurisdictions and document types share CategoryDetail and differ only by
				// the category name extra.
				intent.setClass(this, CategoryDetail.class);
				intent.putExtra(
						"com.tellerel.wolterskluwer_lib.ui.activity.CategoryDetail.CATEGORY_NAME_EXTRA",
						categoriesName.getCategoryName());
				startActivity(intent);
			} else if (categoriesName
					.equals(CATEGORY.BY_JURISDICTIONS_CATEGORIES_NAME)) {
				intent.setClass(this, CategoryDetail.class);
				intent.putExtra(
						"com.tellerel.wolterskluwer_lib.ui.activity.CategoryDetail.CATEGORY_NAME_EXTRA",
						categoriesName.getCategoryName());
				startActivity(intent);
			} else if (categoriesName
					.equals( CATEGORY.BY_DOCUMENTS_CATEGORIES_NAME)) {
				intent.setClass(this, CategoryDetail.class);
				intent.putExtra(
						"com.tellerel.wolterskluwer_lib.ui.activity.CategoryDetail.CATEGORY_NAME_EXTRA",
						categoriesName.getCategoryName());
				startActivity(intent);
			} else if (categoriesName
					.equals(CATEGORY.POPULAR_CATEGORIES_NAME)) {
				intent.setClass(this, Popular.class);
				startActivity(intent);
			}

			// Reached by every category except By Date.
			TrackerHelper.trackCategoryOpens(this, categoriesName.getCategoryName());
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Builds the dialogs for the DialogUtils ids passed to showDialog in onClick and
		// SearchTask.
		return DialogUtils.BuildDialog(this, id);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			rootLayout.removeView(transparent_panel_root);
			mList.setEnabled(true);
		} else if (v.getId() == R.id.submit) {
			// A start date is required; the end date may be left empty.
			if (!TextUtils.isEmpty(startDate.getText().toString())) {
				String[] datevalues = getDateValues();
				if (datevalues != null) {
					// The list is enabled again at once, while the panel stays until onPostExecute
					// removes it.
					new SearchTask().execute(datevalues);
					mList.setEnabled(true);
				} else {
					// Both fields are cleared when parsing fails or the end falls before the
					// start.
					startDate.setText("");
					endDate.setText("");
					// invalid date range dialog
					showDialog(DialogUtils.DATE_DIALOG_VALIDATION);
				}
			} else {
				// start date required dialog
				showDialog(DialogUtils.DATE_DIALOG);
			}

		} else if (v.getId() == R.id.startdate) {
			// The picker opens at the date held in the shared myCalendar.
			new DatePickerDialog(this, startdate,
					myCalendar.get(Calendar.YEAR),
					myCalendar.get(Calendar.MONTH),
					myCalendar.get(Calendar.DAY_OF_MONTH)).show();
		} else if (v.getId() == R.id.enddate) {
			new DatePickerDialog(this, enddate,
					myCalendar.get(Calendar.YEAR),
					myCalendar.get(Calendar.MONTH),
					myCalendar.get(Calendar.DAY_OF_MONTH)).show();
		}
	}

	/**
	 * Returns {start as typed, day after end} in yyyy-MM-dd, with "" as the end when none was
	 * given, or null when parsing fails or the end is before the start.
	 */
	private String[] getDateValues() {
		String resultStartdate = null;
		String resultenddate = null;

		SimpleDateFormat simpledate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String endate = endDate.getText().toString();
		String startdate = startDate.getText().toString();
		Date date1 = null;
		Date date2 = null;
		try {
			date1 = simpledate.parse(startdate);
			if (!(TextUtils.isEmpty(endate)))
				date2 = simpledate.parse(endDate.getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
			return null;

		}

		// The start is passed on as typed, not reformatted.
		resultStartdate = startdate;

		if (date2 != null) {
			// end date is sent as the following day
			Calendar c = Calendar.getInstance();
			// Adds one day: an end on the 31st of a month becomes the 1st of the next month.
			c.setTime(date2);
			c.add(Calendar.DATE, 1);
			resultenddate = simpledate.format(new Date(c.getTimeInMillis()));
		} else {
			resultenddate = "";
		}
		String results[] = new String[] { resultStartdate, resultenddate };
		// Compares the parsed dates before the extra day is added: equal dates pass, and only an
		// end strictly earlier than the start yields null.
		if (date2 != null && !date2.after(date1) && !date1.equals(date2))
			results = null;

		return results;

	}

	/**
	 * Writes the chosen day into the shared calendar, then formats it into the end field.
	 */
	DatePickerDialog.OnDateSetListener enddate = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
			myCalendar.set(Calendar.YEAR, year);
			myCalendar.set(Calendar.MONTH, monthOfYear);
			myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateLabel("endDate");
		}

	};

	DatePickerDialog.OnDateSetListener startdate = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
			myCalendar.set(Calendar.YEAR, year);
			myCalendar.set(Calendar.MONTH, monthOfYear);
			myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateLabel("startDate");
		}

	};

	/**
	 * "startDate" fills the start field; any other value fills the end field.
	 */
	private void updateLabel(String which) {

		String myFormat = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

		if (which.equals("startDate")) {
			startDate.setText(sdf.format(myCalendar.getTime()));
		} else {
			endDate.setText(sdf.format(myCalendar.getTime()));
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Removes the categories item from the menu that the superclass builds.
		menu.removeItem(R.id.categories_menu);

		return true;
	}

	/**
	 * Rows show each enum's label in the bold face; convertView is reused when the list supplies
	 * it.
	 */
	private class CategoriesAdapter extends ArrayAdapter {

		public CategoriesAdapter() {
			super(Categories.this, R.layout.list_item_bold,
					categoriesNames);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = getLayoutInflater();
			View row = convertView;

			if (row == null) {
				row = inflater.inflate(R.layout.list_item_bold, parent,
						false);
			}

			TextView title = (TextView) row.findViewById(R.id.ListTitle);
			title.setText(categoriesNames.get(position).getCategoryName());
			title.setTypeface(mBoldFace);

			return row;
		}
	}

	private class SearchTask extends AsyncTask<String, Void, List<StoryModel>> {
		/**
		 * Set in doInBackground so onPostExecute can pass the same range to SearchResult.
		 */
		private String[] searchedDates;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background fetch starts.
			mProgress.setVisibility(View.VISIBLE);

		}

		@Override
		protected List<StoryModel> doInBackground(String... dates) {
			// Returns null when no network is available. onPostExecute treats that null like a
			// null result from the server and shows NO_RESULT_DIALOG.
			searchedDates = dates;
			return NetworkConnectionUtils
					.isNetworkAvailable(getApplicationContext()) ? ServerUtils
					.getSearchResultByDate(dates[0], dates[1], 0) : null;
		}

		@Override
		protected void onPostExecute(List<StoryModel> result) {
			mProgress.setVisibility(View.GONE);
			if (result != null) {
				Intent intent = new Intent(Categories.this,
						SearchResult.class);

				intent.putExtra("com.tellerel.wolterskluwer_lib.ui.activity.SearchResult.STORY_MODELS_EXTRA",
						(Serializable) result);
				ArrayList<String> params = new ArrayList<String>();
				// The values the task was run with, whatever the fields hold now.
				params.add(searchedDates[0]);
				params.add(searchedDates[1]);
				SearchResult.SearchItem sItem = new SearchResult.SearchItem(
						params, true);
				intent.putExtra("com.tellerel.wolterskluwer_lib.ui.activity.SearchResult.SEARCH_ITEM_EXTRA",
						sItem);
				startActivity(intent);
			} else {
				// no search results dialog
				showDialog(DialogUtils.NO_RESULT_DIALOG);
			}
			// The panel is removed whether or not results came back.
			rootLayout.removeView(transparent_panel_root);
		}

	}
}
