/*
 * Supplies shared screen behaviour. On create it titles the action bar with an up button and
 * finishes the screen if the app properties fail to load. On resume it reports a screen view when
 * a subclass names one, and on destroy it flushes the tracker. The options menu routes navigation
 * items to their screens, and static helpers show long toasts and keep one screen-size snapshot
 * that initScreenDensity must fill before getMetrics is read.
 */
package com.tellerel.wolterskluwer_lib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.constants.AppProperties;
import com.tellerel.wolterskluwer_lib.helpers.TrackerHelper;
import com.tellerel.wolterskluwer_lib.ui.activity.Categories;
import com.tellerel.wolterskluwer_lib.ui.activity.Home;
import com.tellerel.wolterskluwer_lib.ui.activity.Notes;
import com.tellerel.wolterskluwer_lib.ui.activity.Options;
import com.tellerel.wolterskluwer_lib.ui.activity.Search;
import com.tellerel.wolterskluwer_lib.utils.Tag;

/*
 * Base activity
 * Provides action bar initialization and mechanism to get the current dimensions of the screen
 */
public class BaseActivity extends SherlockFragmentActivity {
	private final static String TAG = Tag.getTag(BaseActivity.class);
	
	/**
	 * Shared by every activity and by other classes; stays null until initScreenDensity runs, and
	 * each later call replaces it.
	 */
	private static Metrics metrics;

	/**
	 * Subclasses return a screen name to have it tracked; the null default skips tracking in
	 * onResume.
	 */
	protected String getScreenTrackedName() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every screen starts with the login title; a subclass can retitle by calling
		// initActionBar after super.onCreate.
		initActionBar(R.string.login_title);
		
		checkAppProperties(this);	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(getScreenTrackedName() != null ){
			TrackerHelper.trackScreenView(this, getScreenTrackedName());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TrackerHelper.flush(this);
	}
	
	/**
	 * AppProperties.getInstance is called only as a check: an IllegalArgumentException is logged
	 * and the given activity is finished instead of being rethrown.
	 */
	public static void checkAppProperties(Activity activity){
		try{
			//check if exception will be thrown here
			AppProperties.getInstance();
		}catch (IllegalArgumentException e) {
			Log.e(TAG, "", e);
			activity.finish();
		}
		
	}
	
	/**
	 * Copies pixel height, width and density scale from the activity's default display into a new
	 * Metrics object.
	 */
	public static void initScreenDensity(Activity activity) {
		metrics = new Metrics();
		DisplayMetrics dm=new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		metrics.screenHeight = dm.heightPixels; 
		metrics.screenWidth = dm.widthPixels; 
		metrics.screenDensity = dm.density; 
	}
	
	public static Metrics getMetrics() { 
		// Throws instead of returning null, so callers cannot silently read an uninitialised
		// snapshot.
		if (metrics == null ) throw new IllegalArgumentException("metrics not initialized");
		return metrics;
	}
	
	public static void showToast(Context context, int resId) {
		showToast(context, context.getString(resId));
	}
	
	public static void showToast(Context context, String text){
		Toast.makeText(context , text,Toast.LENGTH_LONG).show();
	}
	
	/**
	 * @return true if menu options should be added in the Action bar.
	 */
	protected boolean shouldShowNavigationOptionMenu(){
		return true;
	}
	
	/**
	 * Each recognised item starts its screen with a fresh explicit intent, and the up button acts
	 * as back; true is returned for every item, including unrecognised ones.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent callingIntent = new Intent();

		if (item.getItemId() == R.id.home_menu) {
			callingIntent.setClass(this, Home.class);
			startActivity(callingIntent);
		} else if (item.getItemId() == R.id.categories_menu) {
			callingIntent.setClass(this, Categories.class);
			startActivity(callingIntent);
		} else if (item.getItemId() == R.id.saved_menu) {
			callingIntent.setClass(this, Notes.class);
			startActivity(callingIntent);
		}
		else if (item.getItemId() == R.id.searching_menu) {
			callingIntent.setClass(this, Search.class);
			startActivity(callingIntent);
		}
		else if (item.getItemId() == R.id.more_menu) {
			callingIntent.setClass(this, Options.class);
			startActivity(callingIntent);
		}
		else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		// Inflation depends on the subclass, but true is returned either way so the menu is still
		// displayed.
		if(shouldShowNavigationOptionMenu()){
			inflater.inflate(R.menu.optionmenu,menu);
		}
		return true;
	}
	
	protected void initActionBar(int titleResourceId){
		initActionBar(getString(titleResourceId));
	}
	
	protected void initActionBar(String title){
		// The title and up button are set only when an action bar exists.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
	}
	
	/**
	 * Screen size in pixels and density scale; only initScreenDensity writes these fields.
	 */
	public static class Metrics {
		private int screenHeight;
		private int screenWidth;
		private float screenDensity;
		public int getScreenHeight() {
			return screenHeight;
		}

		public int getScreenWidth() {
			return screenWidth;
		}

		public float getScreenDensity() {
			return screenDensity;
		}
	}
}
