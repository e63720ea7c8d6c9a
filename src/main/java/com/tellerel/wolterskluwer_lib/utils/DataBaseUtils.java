/*
 * Stores and reads the app's content in SQLite. The constructor makes sure one static Helper
 * exists for the current database file, every method reaches the database through db(), and Helper
 * creates the nine tables and rebuilds them empty on an upgrade. Topics come from a network fetch
 * and are replaced as a whole. Articles are upserted per story and topic and later pruned, and the
 * home list is rebuilt from articles and topics. The caller owns and must close every returned
 * Cursor, which getHomeList, createArticle and getSearchResultStoryModel read at its current row.
 */
package com.tellerel.wolterskluwer_lib.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.tellerel.wolterskluwer_lib.constants.AppProperties;
import com.tellerel.wolterskluwer_lib.modelclass.ContentHierarchy;
import com.tellerel.wolterskluwer_lib.modelclass.HomeListItem;
import com.tellerel.wolterskluwer_lib.modelclass.StoryModel;
import com.tellerel.wolterskluwer_lib.modelclass.Topic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's database: topics, the home list, articles, popular lists, read history, favourites,
 * notes, search keywords and search results. Every instance works on one SQLiteOpenHelper shared
 * by the whole application, so instances made and closed per screen, on the UI thread or on
 * workers, all see the same open database.
 */
public class DataBaseUtils implements IDataBaseUtils {
	private static final String TOPICS = "topics";
	private static final String HOME = "homelist";
	private static final String ARTICLES = "articles";
	private static final String POPULAR = "popular";
	private static final String HISTORY = "history";
	private static final String FAVORITES = "favorites";
	private static final String NOTES = "notes";
	private static final String KEYWORDS = "searchkeywords";
	private static final String RESULTS = "searchresults";
	/**
	 * Value of the more column that marks the closing row of each home-list section.
	 */
	private static final String MORE = "More";
	// Articles older than this (by fetch time) are pruned, unless the home list still shows them.
	private static final long OLD_ARTICLE_MILLIS = 3L * 24 * 60 * 60 * 1000;

	/**
	 * volatile lets db() on any thread see the newest helper without taking the lock. The lock
	 * guards the check-and-replace of sHelper and sPath together.
	 */
	private static volatile Helper sHelper;
	private static String sPath;

	private final Context context;

	public DataBaseUtils(Context context) {
		// The application context is kept, so the static helper never holds on to an activity.
		this.context = context.getApplicationContext();
		// The path comes from the product name, so a different product name means a different file
		// and a new helper.
		String path = this.context.getDatabasePath(name()).getPath();
		synchronized (DataBaseUtils.class) {
			// One helper per database file (a host that resets the app between runs gives a new one)
			if (sHelper == null || !path.equals(sPath)) {
				if (sHelper != null) {
					sHelper.close();
				}
				sPath = path;
				sHelper = new Helper(this.context);
			}
		}
	}

	private static String name() {
		return AppProperties.getInstance().getProductName() + ".db";
	}

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			// The version comes from AppProperties; raising it runs onUpgrade the next time the
			// database is opened.
			super(context, name(), null, AppProperties.getInstance().getDatabaseVersion());
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Uniqueness is per topicID and type, so one id can exist under several types. A
			// repeat within one type is dropped by the CONFLICT_IGNORE insert in
			// initialTopicsIsSuccess.
			db.execSQL("CREATE TABLE " + TOPICS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, topicID TEXT, "
					+ "topicName TEXT, type TEXT, orderNo INTEGER, isEnable INTEGER, priority INTEGER, "
					+ "UNIQUE (topicID, type))");
			// One row per header, article or More row of the home list. orderNo is TEXT here,
			// copied from the topic table.
			db.execSQL("CREATE TABLE " + HOME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, topicID TEXT, "
					+ "storyID TEXT, storyTitle TEXT, pubDate TEXT, topicName TEXT, more TEXT, count INTEGER, "
					+ "orderNo TEXT)");
			// The unique pair makes CONFLICT_REPLACE inserts update a story per topic; the same
			// story can be stored once for each topic.
			db.execSQL("CREATE TABLE " + ARTICLES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, storyID TEXT, "
					+ "storyTitle TEXT, pubDate TEXT, storyDesc TEXT, topicID TEXT, date INTEGER, count INTEGER, "
					+ "dDate TEXT, UNIQUE (storyID, topicID))");
			db.execSQL("CREATE TABLE " + POPULAR + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, storyID TEXT, "
					+ "StoryTitle TEXT, pubDate TEXT, storyDesc TEXT, topicID TEXT)");
			// History, favourites and notes hold one row per story through their primary key, so
			// REPLACE inserts overwrite the earlier row.
			db.execSQL("CREATE TABLE " + HISTORY + " (storyID TEXT PRIMARY KEY, readCount INTEGER)");
			db.execSQL("CREATE TABLE " + FAVORITES + " (storyid TEXT PRIMARY KEY, title TEXT, date TEXT, "
					+ "content TEXT, adding_date INTEGER)");
			db.execSQL("CREATE TABLE " + NOTES + " (storyid TEXT PRIMARY KEY, title TEXT, date TEXT, "
					+ "content TEXT, note TEXT, adding_date INTEGER)");
			// With CONFLICT_IGNORE on insert, a repeated keyword keeps its first _id and so keeps
			// its place in the oldest-first list.
			db.execSQL("CREATE TABLE " + KEYWORDS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, keyword TEXT UNIQUE)");
			db.execSQL("CREATE TABLE " + RESULTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, storyID TEXT, "
					+ "StoryTitle TEXT, pubDate TEXT, storyDesc TEXT, topicID TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every upgrade drops all tables, including history, favourites and notes, and
			// recreates them empty.
			String[] tables = {TOPICS, HOME, ARTICLES, POPULAR, HISTORY, FAVORITES, NOTES, KEYWORDS, RESULTS};
			for (String table : tables) {
				db.execSQL("DROP TABLE IF EXISTS " + table);
			}
			onCreate(db);
		}
	}

	private SQLiteDatabase db() {
		// The first call opens the database (running onCreate or onUpgrade if needed); later calls
		// return the same open database.
		return sHelper.getWritableDatabase();
	}

	/**
	 * The shared database stays open: other holders (and this one, as Popular does) keep using it.
	 */
	public void close() {
	}

	/**
	 * Nulls in the given array are replaced in place. Binding a null selection argument throws in
	 * Android's SQLite layer, so a missing id is looked up as an empty string instead.
	 */
	private static String[] args(String... values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) {
				values[i] = "";
			}
		}
		return values;
	}

	private static String text(Cursor c, String column) {
		return c.getString(c.getColumnIndex(column));
	}

	private boolean exists(String table, String column, String value) {
		// queryNumEntries counts matching rows without reading them.
		return DatabaseUtils.queryNumEntries(db(), table, column + "=?", args(value)) > 0;
	}

	private static int nowSeconds() {
		// Seconds since the epoch, unlike the articles' date column, which is in milliseconds.
		return (int) (System.currentTimeMillis() / 1000);
	}

	// ---- Topics

	/**
	 * Fetches the topic hierarchy and stores it in the order received, replacing the stored
	 * topics. Returns false (and keeps the stored topics) when nothing was fetched.
	 */
	public boolean initialTopicsIsSuccess(Object unused) {
		final List<ContentHierarchy> fetched = new ArrayList<ContentHierarchy>();
		Runnable fetch = new Runnable() {
			public void run() {
				try {
					// An IOException leaves the list empty, so the method returns false and the
					// stored topics stay.
					fetched.addAll(new Hierarchy(context).fetchData());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		// On the main thread the fetch runs on a new thread, but this thread waits for it with
		// join, so the caller still waits for the whole fetch. An interrupt ends the wait, re-sets
		// the interrupt flag and goes on with the list as it is at that moment.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// Android refuses network access on the UI thread (Home calls this there).
			Thread thread = new Thread(fetch);
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} else {
			fetch.run();
		}
		if (fetched.isEmpty()) {
			return false;
		}
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			// Deleting and reinserting in one transaction means readers never see a half-replaced
			// table, and a failure keeps the old topics.
			db.delete(TOPICS, null, null);
			for (int i = 0; i < fetched.size(); i++) {
				ContentHierarchy topic = fetched.get(i);
				ContentValues values = new ContentValues();
				values.put("topicID", topic.topicID);
				values.put("topicName", topic.topicName);
				values.put("type", topic.topicType);
				// Both orderNo and priority take the fetch index: the third fetched topic gets 2
				// for both.
				values.put("orderNo", i);
				values.put("isEnable", topic.frontPageDefault ? 1 : 0);
				values.put("priority", i);
				db.insertWithOnConflict(TOPICS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return true;
	}

	private List<Topic> queryTopics(String selection, String... selectionArgs) {
		List<Topic> topics = new ArrayList<Topic>();
		// Ordered by orderNo, with ties broken by _id, which is insertion order.
		Cursor c = db().query(TOPICS, null, selection, args(selectionArgs), null, null, "orderNo, _id");
		while (c.moveToNext()) {
			topics.add(new Topic(text(c, "topicName"), text(c, "topicID"), c.getInt(c.getColumnIndex("priority")),
					c.getInt(c.getColumnIndex("orderNo")), c.getInt(c.getColumnIndex("isEnable")) == 1,
					text(c, "type")));
		}
		c.close();
		return topics;
	}

	/**
	 * The home topics (type "Topic") in home order; only the switched-on ones when enabledOnly.
	 */
	public List<Topic> getTopics(boolean enabledOnly) {
		if (enabledOnly) {
			// COLLATE NOCASE also matches types stored as "topic" or "TOPIC".
			return queryTopics("type=? COLLATE NOCASE AND isEnable=1", "Topic");
		}
		return queryTopics("type=? COLLATE NOCASE", "Topic");
	}

	public List<Topic> getTopicsForCategories(String type) {
		return queryTopics("type=? COLLATE NOCASE", type);
	}

	public List<Topic> getTopicsSettings() {
		return getTopics(false);
	}

	/**
	 * Saves order and switch of the given home topics; home topics left out of the list are
	 * switched off.
	 */
	public void refreshTopicTable(List<Topic> topics) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			ContentValues off = new ContentValues();
			off.put("isEnable", 0);
			// Switches every home topic off first, then updates the listed ones. Example: passing
			// 2 of 5 topics leaves the other 3 off with their old order. Topics of other types are
			// untouched.
			db.update(TOPICS, off, "type=? COLLATE NOCASE", args("Topic"));
			for (Topic topic : topics) {
				ContentValues values = new ContentValues();
				values.put("orderNo", topic.orderNo);
				values.put("isEnable", topic.isEnable ? 1 : 0);
				db.update(TOPICS, values, "topicID=? AND type=?", args(topic.topicID, topic.type));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private String topicColumn(String column, String selection, String value) {
		// Returns the first match by order, or null when none exists; getTopicID therefore gives
		// the first topic carrying that name.
		Cursor c = db().query(TOPICS, new String[] {column}, selection, args(value), null, null, "orderNo, _id", "1");
		String result = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return result;
	}

	@Override
	public String getTopicID(Object unused, String topicName) {
		return topicColumn("topicID", "topicName=?", topicName);
	}

	public String getTopicName(String topicID) {
		return topicColumn("topicName", "topicID=?", topicID);
	}

	// ---- Home list

	public Cursor getHomeListCursor() {
		// Home order is insertion order (_id). The three flags are worked out per row at query
		// time as 1 or 0 from the favourites, notes and history tables.
		return db().rawQuery("SELECT h.*, "
				+ "EXISTS (SELECT 1 FROM " + FAVORITES + " f WHERE f.storyid=h.storyID) AS isFavorite, "
				+ "EXISTS (SELECT 1 FROM " + NOTES + " n WHERE n.storyid=h.storyID) AS isNoted, "
				+ "EXISTS (SELECT 1 FROM " + HISTORY + " r WHERE r.storyID=h.storyID) AS isInHistory "
				+ "FROM " + HOME + " h ORDER BY h._id", null);
	}

	/**
	 * Reads the cursor's current row; the cursor is not moved.
	 */
	public HomeListItem getHomeList(Cursor c) {
		HomeListItem item = new HomeListItem();
		item.topicID = text(c, "topicID");
		item.storyID = text(c, "storyID");
		item.storyTitle = text(c, "storyTitle");
		item.pubDate = text(c, "pubDate");
		item.topicName = text(c, "topicName");
		item.more = text(c, "more");
		item.orderNo = text(c, "orderNo");
		item.count = c.getInt(c.getColumnIndex("count"));
		item.isFavorite = c.getInt(c.getColumnIndex("isFavorite")) == 1;
		item.isNoted = c.getInt(c.getColumnIndex("isNoted")) == 1;
		item.isInHistory = c.getInt(c.getColumnIndex("isInHistory")) == 1;
		return item;
	}

	public void deleteHomeList() {
		db().delete(HOME, null, null);
	}

	private static ContentValues homeRow(String topicID, String storyID, String storyTitle, String pubDate,
			String topicName, String more, int count, String orderNo) {
		ContentValues values = new ContentValues();
		values.put("topicID", topicID);
		values.put("storyID", storyID);
		values.put("storyTitle", storyTitle);
		values.put("pubDate", pubDate);
		values.put("topicName", topicName);
		values.put("more", more);
		values.put("count", count);
		values.put("orderNo", orderNo);
		return values;
	}

	/**
	 * Builds the home list from the stored articles: for each topic that has any, a header row,
	 * its newest articles (up to the articles-per-topic setting; count = rows in the section) and
	 * a "More" row.
	 */
	public void insertHomeList(ArrayList<String> topicIDs) {
		// The per-topic row limit comes from the articles-per-topic setting and is passed to the
		// query as text.
		String limit = String.valueOf(SharedOptions.getNumArticles(context));
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			db.delete(HOME, null, null);
			for (String topicID : topicIDs) {
				String topicName = getTopicName(topicID);
				// The topic's orderNo is copied onto every row of its section.
				String orderNo = topicColumn("orderNo", "topicID=?", topicID);
				// Newest fetch first; within one fetch, by _id, which keeps the server's order.
				Cursor c = db.query(ARTICLES, null, "topicID=?", args(topicID), null, null, "date DESC, _id", limit);
				int count = c.getCount();
				if (count > 0) {
					// Header row: only the topic name is filled. Example: with a setting of 5 and
					// 3 stored articles, the section is header, 3 article rows and More, and all
					// five rows carry count 3.
					db.insert(HOME, null, homeRow(topicID, "", "", "", topicName, "", count, orderNo));
					while (c.moveToNext()) {
						db.insert(HOME, null, homeRow(topicID, text(c, "storyID"), text(c, "storyTitle"),
								text(c, "pubDate"), "", "", count, orderNo));
					}
					db.insert(HOME, null, homeRow(topicID, "", "", "", "", MORE, count, orderNo));
				}
				c.close();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public String loadHomeStoryDescription(String storyID, String topicID) {
		String desc = description(ARTICLES, "storyID=? AND topicID=?", storyID, topicID);
		// Prefers the copy stored under the given topic and falls back to any topic's copy of the
		// story; returns "" when neither has a description.
		return desc.length() > 0 ? desc : description(ARTICLES, "storyID=?", storyID);
	}

	private String description(String table, String selection, String... values) {
		// _id DESC picks the row inserted most recently.
		Cursor c = db().query(table, new String[] {"storyDesc"}, selection, args(values), null, null, "_id DESC", "1");
		String desc = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return desc == null ? "" : desc;
	}

	// ---- Articles

	public void insertArticles(List<StoryModel> stories) {
		// One timestamp for the whole batch, so getArticles orders a batch among itself by _id.
		long now = System.currentTimeMillis();
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			for (StoryModel story : stories) {
				// REPLACE deletes the conflicting row and inserts a new one, so a re-fetched
				// article gets a new _id and a new date and moves to the front of its topic.
				db.insertWithOnConflict(ARTICLES, null, articleValues(story.storyID, story.storyTitle, story.pubDate,
						story.storyDesc, story.topicID, now, story.count, story.dDate), SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores (or replaces) one article; date is its fetch time in ms. extra is not stored.
	 */
	public void insertArticle(String storyID, String storyTitle, String pubDate, String storyDesc, String topicID,
			String extra, long date, int count, String dDate) {
		db().insertWithOnConflict(ARTICLES, null, articleValues(storyID, storyTitle, pubDate, storyDesc, topicID,
				date, count, dDate), SQLiteDatabase.CONFLICT_REPLACE);
	}

	private static ContentValues articleValues(String storyID, String storyTitle, String pubDate, String storyDesc,
			String topicID, long date, int count, String dDate) {
		ContentValues values = new ContentValues();
		values.put("storyID", storyID);
		values.put("storyTitle", storyTitle);
		values.put("pubDate", pubDate);
		values.put("storyDesc", storyDesc);
		values.put("topicID", topicID);
		values.put("date", date);
		values.put("count", count);
		values.put("dDate", dDate);
		return values;
	}

	/**
	 * The stored articles of a topic, newest fetch first, in the server's order within a fetch.
	 */
	public Cursor getArticles(String topicID) {
		return db().query(ARTICLES, null, "topicID=?", args(topicID), null, null, "date DESC, _id");
	}

	/**
	 * The article at the cursor's current row; withDescription also fills storyDesc.
	 */
	public StoryModel createArticle(Cursor c, boolean withDescription) {
		// Constructor slots with no column behind them get 0, "" or an empty list.
		return new StoryModel(text(c, "storyID"), text(c, "storyTitle"), text(c, "pubDate"),
				withDescription ? text(c, "storyDesc") : "", text(c, "topicID"), 0,
				c.getLong(c.getColumnIndex("date")), "", c.getInt(c.getColumnIndex("count")), text(c, "dDate"),
				new ArrayList<String>());
	}

	public void deleteOldArticle() {
		// The IS NOT NULL filter matters: one NULL in a NOT IN list makes the test unknown for
		// every row, and nothing would be deleted. Example: an article fetched 4 days ago is
		// deleted unless the home list still shows its storyID.
		db().delete(ARTICLES, "date<? AND storyID NOT IN (SELECT storyID FROM " + HOME + " WHERE storyID IS NOT NULL)",
				args(String.valueOf(System.currentTimeMillis() - OLD_ARTICLE_MILLIS)));
	}

	// ---- Popular

	/**
	 * Replaces the stored list of each popular topic (3001..3003) found in the stories.
	 */
	public void insertPopular(List<StoryModel> stories) {
		// Each topic found in the batch has its old list deleted once, before any insert, so
		// stories of this batch never delete each other. Topics absent from the batch keep their
		// lists.
		Set<String> topicIDs = new LinkedHashSet<String>();
		for (StoryModel story : stories) {
			topicIDs.add(story.topicID);
		}
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			for (String topicID : topicIDs) {
				db.delete(POPULAR, "topicID=?", args(topicID));
			}
			for (StoryModel story : stories) {
				ContentValues values = new ContentValues();
				values.put("storyID", story.storyID);
				values.put("StoryTitle", story.storyTitle);
				values.put("pubDate", story.pubDate);
				values.put("storyDesc", story.storyDesc);
				values.put("topicID", story.topicID);
				db.insert(POPULAR, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public Cursor getAllPopular(String topicID) {
		// Ordered by _id, which is the order the stories were received.
		return db().query(POPULAR, null, "topicID=?", args(topicID), null, null, "_id");
	}

	public String loadPopularStoryDescription(String storyID) {
		return description(POPULAR, "storyID=?", storyID);
	}

	// ---- History

	public boolean isInHistory(String storyID) {
		return exists(HISTORY, "storyID", storyID);
	}

	public Cursor getReadingCount(String storyID) {
		// The cursor has zero or one row, because storyID is the primary key.
		return db().query(HISTORY, new String[] {"readCount"}, "storyID=?", args(storyID), null, null, null);
	}

	public void insertHistory(String storyID, int readCount) {
		ContentValues values = new ContentValues();
		values.put("storyID", storyID);
		values.put("readCount", readCount);
		// REPLACE sets the count outright, creating the row if needed.
		db().insertWithOnConflict(HISTORY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateHistory(String storyID, int readCount) {
		ContentValues values = new ContentValues();
		values.put("readCount", readCount);
		// Does nothing for a story that has no history row; insertHistory creates one.
		db().update(HISTORY, values, "storyID=?", args(storyID));
	}

	// ---- Favourites and notes (adding_date in seconds)

	public boolean isFavorite(String storyID) {
		return exists(FAVORITES, "storyid", storyID);
	}

	public void insertFavoriteArticle(String storyID, String title, String date, String content) {
		ContentValues values = new ContentValues();
		values.put("storyid", storyID);
		values.put("title", title);
		values.put("date", date);
		values.put("content", content);
		values.put("adding_date", nowSeconds());
		// Re-adding a favourite renews adding_date, which moves it to the top of
		// getFavoriteArticles.
		db().insertWithOnConflict(FAVORITES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteFavoriteArticles(String storyID) {
		db().delete(FAVORITES, "storyid=?", args(storyID));
	}

	public Cursor getFavoriteArticles() {
		return db().query(FAVORITES, null, null, null, null, null, "adding_date DESC");
	}

	public boolean isNotes(String storyID) {
		return exists(NOTES, "storyid", storyID);
	}

	/**
	 * The story's note, or "" when it has none.
	 */
	public String getSpecifiedNote(String storyID) {
		Cursor c = db().query(NOTES, new String[] {"note"}, "storyid=?", args(storyID), null, null, null);
		String note = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		// A row whose note is NULL also gives "".
		return note == null ? "" : note;
	}

	public void insertNotes(String storyID, String title, String date, String content, String note) {
		ContentValues values = new ContentValues();
		values.put("storyid", storyID);
		values.put("title", title);
		values.put("date", date);
		values.put("content", content);
		values.put("note", note);
		values.put("adding_date", nowSeconds());
		db().insertWithOnConflict(NOTES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateNotes(String storyID, String note) {
		ContentValues values = new ContentValues();
		values.put("note", note);
		// Changes nothing when the story has no note row; insertNotes creates it.
		db().update(NOTES, values, "storyid=?", args(storyID));
	}

	public void deleteNotes(String storyID) {
		db().delete(NOTES, "storyid=?", args(storyID));
	}

	public Cursor getAllNoteArticles() {
		return db().query(NOTES, null, null, null, null, null, "adding_date DESC");
	}

	// ---- Search keywords and results

	/**
	 * Oldest first.
	 */
	public Cursor getSearchKeyWords() {
		return db().query(KEYWORDS, null, null, null, null, null, "_id");
	}

	public void insertSearchKeyWord(String keyword) {
		ContentValues values = new ContentValues();
		values.put("keyword", keyword);
		db().insertWithOnConflict(KEYWORDS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void deleteSearchKeyWords(String keyword) {
		db().delete(KEYWORDS, "keyword=?", args(keyword));
	}

	public void deleteAllSearchResults() {
		db().delete(RESULTS, null, null);
	}

	/**
	 * Appends the stories after the stored ones, in the given order.
	 */
	public void insertSearchResults(List<StoryModel> stories) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			for (StoryModel story : stories) {
				ContentValues values = new ContentValues();
				values.put("storyID", story.storyID);
				values.put("StoryTitle", story.storyTitle);
				values.put("pubDate", story.pubDate);
				values.put("storyDesc", story.storyDesc);
				values.put("topicID", story.topicID);
				// Rows are appended with growing _id values; a new search needs
				// deleteAllSearchResults first, or its results follow the old ones.
				db.insert(RESULTS, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public Cursor getAllSearchResults() {
		return db().query(RESULTS, null, null, null, null, null, "_id");
	}

	public StoryModel getSearchResultStoryModel(Cursor c) {
		StoryModel story = new StoryModel();
		story.storyID = text(c, "storyID");
		// The search results and popular tables spell this column "StoryTitle", unlike articles
		// and the home list.
		story.storyTitle = text(c, "StoryTitle");
		story.pubDate = text(c, "pubDate");
		story.storyDesc = text(c, "storyDesc");
		story.topicID = text(c, "topicID");
		return story;
	}
}
