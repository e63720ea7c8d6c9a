/*
 * Shows a swipeable list of articles, one page fragment each, taken from the static mDetailPool
 * list, which the launching screen fills before starting it or which is restored from saved state.
 * The current page index lives in the INDEX_EXTRA intent extra: onResume sets the pager from it,
 * onPageSelected writes it back, and getCurrentStoryModel reads it. Each time a story is shown,
 * onStoryShowed tracks the open, updates read counts and sends statistics, refreshes the favorite
 * and notes menu icons, moves text-to-speech to the new article and shows or hides the navigation
 * buttons. Menu actions handle favorites, notes, email and text zoom, and clicked links either
 * download and open a PDF or open a viewer screen. Speech service events are passed to the current
 * page fragment, and reaching the end of speech moves to the next article.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.constants.AppProperties;
import com.tellerel.wolterskluwer_lib.constants.GlobalConstants;
import com.tellerel.wolterskluwer_lib.helpers.TrackerHelper;
import com.tellerel.wolterskluwer_lib.modelclass.DetailModel;
import com.tellerel.wolterskluwer_lib.service.TTSService;
import com.tellerel.wolterskluwer_lib.tts.TTSArticle;
import com.tellerel.wolterskluwer_lib.ui.BaseActivity;
import com.tellerel.wolterskluwer_lib.ui.SpeakingArticleActivity;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;
import com.tellerel.wolterskluwer_lib.utils.DialogUtils;
import com.tellerel.wolterskluwer_lib.utils.NetworkConnectionUtils;
import com.tellerel.wolterskluwer_lib.utils.PreferenceUtils;
import com.tellerel.wolterskluwer_lib.utils.ServerUtils;
import com.tellerel.wolterskluwer_lib.utils.Tag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(8)
public class Details extends SpeakingArticleActivity implements ViewPager.OnPageChangeListener, StorySlidePageFragment.OnFragmentInteractionListener, View.OnClickListener {
    /**
     * Index of the shown article in mDetailPool; it is both an input and the running record of the
     * current page.
     */
    public static final String INDEX_EXTRA = Details.class.getName() + ".INDEX_EXTRA";
    /**
     * Selects which model fields loadExtras refreshes from the database; it defaults to 2, which
     * refreshes both the favorite flag and the note.
     */
    public static final String SOURCE_EXTRA = Details.class.getName() + ".SOURCE_EXTRA";
    //serach key word list extra key
    public static final String SEARCH_KEYS_EXTRA = Details.class.getName() + ".SEARCH_KEYS_EXTRA";
    /**
     * Shared between screens through a static field; getStoryModel indexes it directly, so it must
     * be non-null and non-empty before a story is shown.
     */
    public static ArrayList<DetailModel> mDetailPool = null;
    private static final String DETAIL_KEY = Details.class.getName() + ".DETAIL_KEY";
    private static final String TAG = Tag.getTag(Details.class);
    private MenuItem mFavMenu;
    private MenuItem mNotesMenu;
    private ViewPager mPager;
    private StorySlidePagerAdapter mPagerAdapter;
    private ArrayList<String> searchKey;
    /**
     * Index into mTextScale, kept within 0..2; starting at 1 gives pages a 16 text size.
     */
    private int mCurrentScale = 1;
    //Font sizes for zoom in and zoom out
    private float[] mTextScale = {14, 16, 18};
    private String APP_NAME = AppProperties.getInstance().getProductName();
    /**
     * Downloaded PDFs are cached in this folder on external storage and reused on later clicks.
     */
    private String FOLDER_PATH = Environment.getExternalStorageDirectory() + File.separator + APP_NAME;
    private ViewGroup mNavigationBarsContainer;
    private ImageButton mPrevStoryButton, mNextStoryButton;
    private ProgressBar mProgressBar;
    /**
     * True until the first setupModelForCurrentStory call, which uses it to take the start-speech
     * choice from the intent once.
     */
    private boolean mIsJustCreated = true;
    private boolean mShouldInitiallyStartSpeech = false;
    private DataBaseUtils dataBaseUtils;
    //Per article speech position by article model ID
    private HashMap<String, Integer> speechPositionByModelId = new HashMap<String, Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the pool after the activity is recreated, before loadExtras reads it.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(DETAIL_KEY)) {
            Details.mDetailPool = (ArrayList<DetailModel>) savedInstanceState.getSerializable(DETAIL_KEY);
        }

        setContentView(R.layout.details);
        dataBaseUtils = new DataBaseUtils(this);

        int source = getIntent()
                .getIntExtra(SOURCE_EXTRA, 2);

        // Runs before the adapter is created, so the page fragments are built from models that
        // already have fresh favorite flags and notes.
        loadExtras(source);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mPagerAdapter = new StorySlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(this);
        // Whether speech starts by itself on the first shown article; it is used once, then
        // cleared in setupModelForCurrentStory.
        mShouldInitiallyStartSpeech = getIntent().getBooleanExtra("com.tellerel.wolterskluwer_lib.ui.activity.SpeakingActivity.SHOULD_START_SPEECH_EXTRA", false);

        mNavigationBarsContainer = (ViewGroup) findViewById(R.id.ButtonLayout);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mPrevStoryButton = (ImageButton) findViewById(R.id.prev);
        mNextStoryButton = (ImageButton) findViewById(R.id.next);
        mPrevStoryButton.setOnClickListener(this);
        mNextStoryButton.setOnClickListener(this);
        BaseActivity.initScreenDensity(this);
        // May be null when the caller passed no search keys; it is passed as is to each page
        // fragment the adapter creates.
        searchKey = getIntent().getStringArrayListExtra(SEARCH_KEYS_EXTRA);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set to null after closing, so a second destroy pass does not close it again.
        if (dataBaseUtils != null) {
            dataBaseUtils.close();
            dataBaseUtils = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moving to a different index fires onPageSelected, which calls onStoryShowed. Index 0 on
        // a fresh pager is already current and fires nothing, so the next line shows it by hand,
        // but only once.
        mPager.setCurrentItem(getIntent().getIntExtra(INDEX_EXTRA, 0));
        if (getIntent().getIntExtra(INDEX_EXTRA, 0) == 0 && mIsJustCreated){
            onStoryShowed(getCurrentStoryModel());
        }
        // Refreshes the icons when returning from another screen, for example after a note was
        // added in NoteEditor.
        updateOptionsMenuState(getCurrentStoryModel());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the static pool in the saved state so onCreate can restore it if the process was
        // killed.
        if (Details.mDetailPool != null) {
            outState.putSerializable(DETAIL_KEY, Details.mDetailPool);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.detailmenu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // With no pool, mFavMenu and mNotesMenu stay null and updateOptionsMenuState leaves the
        // icons alone.
        if (mDetailPool == null) {
            return super.onPrepareOptionsMenu(menu);
        }
        mFavMenu = menu.findItem(R.id.favor_menu);
        mNotesMenu = menu.findItem(R.id.notes_menu);

        updateOptionsMenuState(getCurrentStoryModel());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.favor_menu) {
            selectFavorite(item);
            // Rebuilds the menu through onPrepareOptionsMenu, which redraws the favorite icon from
            // the model's new flag.
            invalidateOptionsMenu();

        } else if (item.getItemId() == R.id.zoom_in) {
            increaseTextSize();

        } else if (item.getItemId() == R.id.zoom_out) {
            decreaseTextSize();

        } else if (item.getItemId() == R.id.notes_menu) {
            Intent intent = new Intent();
            intent.setClass(this, NoteEditor.class);
            // The pager position is passed as the note index, so it matches the article's position
            // in mDetailPool.
            intent.putExtra("com.tellerel.wolterskluwer_lib.ui.activity.NoteEditor.NOTE_INDEX_EXTRA", mPager.getCurrentItem());
            startActivity(intent);
            invalidateOptionsMenu();

        } else if (item.getItemId() == R.id.email_menu) {
            email();
            TrackerHelper.trackEmailEvent(this, getCurrentStoryModel());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Load the search activity
     */
    @Override
    public boolean onSearchRequested() {
        Intent intent = new Intent();
        intent.setClass(this, Search.class);
        startActivity(intent);
        return super.onSearchRequested();
    }

    @Override
    protected boolean shouldShowNavigationOptionMenu() {
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int dialogType) {
        return DialogUtils.BuildDialog(this, dialogType);
    }

    @Override
    protected String getScreenTrackedName() {
        return getResources().getString(R.string.DetailsScreenTrackedName);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Must be written before onStoryShowed, because getCurrentStoryModel reads this extra and
        // not the pager.
        getIntent().putExtra(Details.INDEX_EXTRA, position);
        onStoryShowed(getCurrentStoryModel());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /*
     *  Call when one of slide fragments has URL link click
     */
    @Override
    public void onStorySlideURLClick(String url) {
        onURLClick(url);
    }

    /*
     * Call when user click on main body of fragment
     */
    @Override
    public void onStorySlideClick() {
        // The panel is toggled first, so toggleNavigationButtons sees its new state.
        toggleTTSControlPanel();
        toggleNavigationButtons();
    }

    @Override
    public void onClick(View target) { // nav button sinking the click
        if (target == mPrevStoryButton) {
            // ViewPager clamps the index, so pressing previous on the first page does nothing.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
        } else if (target == mNextStoryButton) {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        }
    }

    protected boolean isCurrentPageFirst() {
        return mPager.getCurrentItem() == 0;
    }

    protected boolean isCurrentPageLast() {
        // For example, with 5 articles the last page is index 4, because 4 + 1 == 5.
        return mPager.getCurrentItem() + 1 == Details.mDetailPool.size();
    }

    protected DetailModel getCurrentStoryModel() {
        // Reads the intent extra rather than the pager, so it follows whatever onPageSelected last
        // stored.
        return getStoryModel(getIntent().getIntExtra(INDEX_EXTRA, 0));
    }

    protected DetailModel getStoryModel(int index) {
        return Details.mDetailPool.get(index);
    }

    /**
     * The order matters: the menu and speech model are set up for the new story before the
     * navigation buttons are updated for the new position.
     */
    protected void onStoryShowed(DetailModel storyModel) {
        TrackerHelper.trackStoryOpens(this, storyModel);
        sendPageViewData(storyModel.topicID, storyModel.StoryID);
        updateOptionsMenuState(getCurrentStoryModel());
        setupModelForCurrentStory(storyModel);
        updateNavigationButtonsState();
    }

    /**
     * The favorite icon comes from the model flag, but the notes icon comes from a database query
     * on every call; both are pinned to the action bar only when set.
     */
    protected void updateOptionsMenuState(DetailModel storyModel) {
        if (mFavMenu != null) {
            if (storyModel.isFavorite) {
                mFavMenu.setIcon(R.drawable.menu_favor_selected);
                mFavMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                mFavMenu.setIcon(R.drawable.menu_favor);
                mFavMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }

        if (mNotesMenu != null) {
            if (dataBaseUtils.isNotes(storyModel.StoryID)) {
                mNotesMenu.setIcon(R.drawable.menu_notes_pressed);
                mNotesMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                mNotesMenu.setIcon(R.drawable.menu_notes);
                mNotesMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    /**
     * Until setTTSModel runs below, getCurrentModelId still returns the previous article's ID.
     * That lets the previous article's position be saved before the state is reset. For example,
     * if article A is being read at position 5 and the user swipes to B, A→5 is stored, B starts
     * from the beginning, and swiping back restores 5 for A.
     */
    protected void setupModelForCurrentStory(DetailModel storyModel) {
        TTSArticle.TTSArticleModel articleModel = new TTSArticle.TTSArticleModel(storyModel);
        // update speech position for current (prev) article
        // we need modelID for previous Article
        if (getCurrentModelId() != null) {
            speechPositionByModelId.put(
                    getCurrentModelId(),
                    getTTSServiceBinder().isEndOfDocumentReached() ? 0 :
                            getArticleSpeechPosition()
            );
        }

        //We need resetSpeachState method for previous article.
        resetSpeechState();
        //Restore position for current model index
        if (speechPositionByModelId.containsKey(articleModel.getModelID())) {
            setArticleSpeechPosition(speechPositionByModelId.get(articleModel.getModelID()));
        }
        // After the first story, speech carries on to the new article if it was speaking or had
        // just reached the end; the end case is the automatic move to the next page after an
        // article is read out.
        setTTSModel(
                articleModel,
                mIsJustCreated ?
                        mShouldInitiallyStartSpeech :
                        (getTTSServiceBinder() != null && (getTTSServiceBinder().isSpeaking() || getTTSServiceBinder().isEndOfDocumentReached()))
        );

        mIsJustCreated = false;
        mShouldInitiallyStartSpeech = false;
    }

    protected void updateNavigationButtonsState() {
        mPrevStoryButton.setVisibility(isCurrentPageFirst() ? View.GONE : View.VISIBLE);
        mNextStoryButton.setVisibility(isCurrentPageLast() ? View.GONE : View.VISIBLE);
    }

    protected void toggleNavigationButtons() {
        // The navigation bar is shown only while the speech control panel reports itself hidden,
        // so the two swap places on each body tap.
        mNavigationBarsContainer.setVisibility(isControlPanelShowed() ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens a clicked link: PDF files are downloaded (if needed) and opened,
     * other URLs are shown in ExternalDocumentViewer.
     */
    private void onURLClick(String url) {
        // The progress dialog is opened on the UI thread before the background work and closed
        // after it, whether or not a file came back.
        new AsyncTask<String, File, File>() {
            protected void onPreExecute() {
                showDialog(DialogUtils.PDF_DIALOG);
            }

            protected File doInBackground(String... args) {
                String url = args[0];
                File pdfFile = null;
                //File is ending with pdf file..
                if (url.endsWith(".pdf")) {
                    File filepath = new File(FOLDER_PATH);
                    if (!filepath.exists()) {
                        filepath.mkdir();
                    }

                    // The name keeps its leading separator. For example, ".../docs/a.pdf" gives
                    // "/a.pdf", and the doubled separator in the joined path is collapsed by
                    // java.io.File.
                    String pdfname = url.substring(url.lastIndexOf(File.separator), url
                            .length());
                    pdfFile = new File(FOLDER_PATH + File.separator + pdfname);
                    // if file doesnt exists, then download it
                    if (!pdfFile.exists()) {
                        pdfFile = downloadAndCreateNewPdfFile(url, pdfFile);
                    }

                } else {
                    //URL other than pdf files not require to download
                    Intent i = new Intent(Details.this, ExternalDocumentViewer.class);
                    i.putExtra("com.tellerel.wolterskluwer_lib.ui.activity.ExternalDocumentViewer.URL_EXTRA", url);
                    startActivity(i);
                }

                // Null for a non-PDF URL or a failed download, so onPostExecute only closes the
                // dialog.
                return pdfFile;
            }

            protected void onPostExecute(File result) {
                if (result != null) {
                    openPdf(result);
                }
                try {
                    // dismissDialog throws if the dialog is not registered with this activity
                    // instance, for example after a recreate; the catch keeps that from crashing.
                    dismissDialog(DialogUtils.PDF_DIALOG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }; 
        }.execute(url);
    }

    //Downloading file and setting it had been downloaded
    private File downloadAndCreateNewPdfFile(String url, File pdfFile) {
        // Any failure while creating, connecting or copying removes the file and returns null, so
        // the caller does not try to open it and the next click downloads it again.
        try {
            pdfFile.createNewFile();
            final URL urlObj = new URL(url);
            final HttpURLConnection httpcon = (HttpURLConnection) urlObj.openConnection();

            InputStream is = httpcon.getInputStream();
            OutputStream out = new FileOutputStream(pdfFile);
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            int byteRead;
            while ((byteRead = is.read(buffer)) != -1) {
                out.write(buffer, 0, byteRead);
            }
            is.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            pdfFile.delete();
            pdfFile = null;
            e.printStackTrace();
        }
        return pdfFile;
    }

    //Opening the  file to view..
    private void openPdf(File pdfFile) {
        Uri path = Uri.fromFile(pdfFile);
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(path, "application/pdf");
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            // Wrapped in a chooser, so the user picks the PDF app each time;
            // ActivityNotFoundException is caught below when no app is available.
            startActivity(Intent.createChooser(pdfIntent, "Choose an Application to Open your PDF"));
            mProgressBar.setVisibility(View.GONE);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing but show the no-network dialog when offline. Otherwise it builds an HTML body
     * from the title, date and content, followed by the note as plain text.
     */
    private void email() {
        if (NetworkConnectionUtils.isNetworkAvailable(this)) {
            Intent email = new Intent();
            email.setAction(android.content.Intent.ACTION_SEND);
            String label = getString(R.string.login_title);
            String labelText = " " + label;
            email.putExtra(android.content.Intent.EXTRA_SUBJECT, "From Example Publishing" + labelText);
            StringBuilder eContent = new StringBuilder();
            // Note is filled by loadExtras for sources 1 and 2; an empty note adds no Notes
            // section.
            if (getCurrentStoryModel().Note.compareTo("") != 0) {
                eContent.append("\nNotes:\n\n" + getCurrentStoryModel().Note);
            }

            String date = PreferenceUtils.formatDateByApplicationFormat(getCurrentStoryModel().Date);
            email.putExtra(android.content.Intent.EXTRA_TEXT, TextUtils.concat(
                    Html.fromHtml(getString(R.string.email_extra) + getString(R.string.Empty) + "<b>" + getCurrentStoryModel().Title + "</b>" + "<p>" + date + getCurrentStoryModel().Content + "\n\n"), eContent));
            email.setType("text/plain");
            startActivity(Intent.createChooser(email, "Choose Email Client"));

            // Counts as one email and zero reads for this story.
            sendStoryStatistic(getCurrentStoryModel().StoryID, getCurrentStoryModel().topicID, 0, 1);

        } else {
            showDialog(DialogUtils.NO_NETWORK_DIALOG);
        }
    }

    /**
     * Removing a favorite asks for confirmation first, while adding happens at once with a toast.
     */
    private void selectFavorite(final MenuItem item) {
        DataBaseUtils dbUtils = new DataBaseUtils(this);
        if (getCurrentStoryModel().isFavorite) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.delete_favorite));
            alertDialog.setMessage(getString(R.string.undo_action));
            alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Uses the activity-wide dataBaseUtils, because dbUtils is closed below before
                    // the user can press OK.
                    dataBaseUtils.deleteFavoriteArticles(getCurrentStoryModel().StoryID);
                    getCurrentStoryModel().isFavorite = false;
                    invalidateOptionsMenu();
                }
            });
            alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        } else {
            dbUtils.insertFavoriteArticle(getCurrentStoryModel().StoryID, getCurrentStoryModel().Title, getCurrentStoryModel().Date, getCurrentStoryModel().Content);
            getCurrentStoryModel().isFavorite = true;
            BaseActivity.showToast(this, R.string.favorites_saved);

        }

        // Closed straight away; only the add branch used it synchronously.
        dbUtils.close();
        invalidateOptionsMenu();
    }

    private void increaseTextSize() {
        // With three sizes, starting at index 1, one step up reaches 18 and further presses do
        // nothing. Pages created later get the current size from getItem.
        if (mCurrentScale < mTextScale.length - 1) {
            mPagerAdapter.getRegisteredFragment(mPager.getCurrentItem()).updateTextSize(mTextScale[++mCurrentScale]);
        }
    }

    private void decreaseTextSize() {
        if (mCurrentScale > 0) {
            // Starting at 16, one press goes down to 14, after which index 0 blocks further steps.
            mPagerAdapter.getRegisteredFragment(mPager.getCurrentItem()).updateTextSize(mTextScale[--mCurrentScale]);
        }
    }

    /**
     * Updates the stored read count of the article and sends page view
     * statistics to the server when the network is available.
     */
    protected void sendPageViewData(String topicId, String storyID) {
        int readCount = 1;
        if (dataBaseUtils.isInHistory(storyID)) {
            Cursor resultSet = dataBaseUtils.getReadingCount(storyID);
            int readCountStored = 0;
            if (resultSet.moveToFirst()) {
                // Walks every row and keeps the last readCount seen.
                while (!resultSet.isAfterLast()) {
                    readCountStored = resultSet.getInt(resultSet.getColumnIndex("readCount"));
                    resultSet.moveToNext();
                }
            }
            resultSet.close();

            readCount = ++readCountStored;

            dataBaseUtils.updateHistory(storyID, readCount);
        } else {
            dataBaseUtils.insertHistory(storyID, readCount);
        }

        if (NetworkConnectionUtils.isNetworkAvailable(getApplicationContext())) {
            dataBaseUtils.insertHistory(storyID, 0);
            sendStoryStatistic(storyID, topicId, readCount, 0);
        }

    }

    /**
     * Sends a payload shaped like {"appID": id, "pages": {"keys": [topicID, storyID, readCount,
     * emailCount, date], "values": [[...one row...]]}}, with the date in epoch milliseconds.
     */
    private void sendStoryStatistic(String storyId, String topicID, int readcount, int emailcount) {
        try {
            JSONObject rootObject, pageObject;
            JSONArray firstrow, cols, rows;
            cols = new JSONArray();
            rows = new JSONArray();
            pageObject = new JSONObject();
            pageObject.put("keys", cols);
            pageObject.put("values", rows);
            cols.put(0, "topicID");
            cols.put(1, "storyID");
            cols.put(2, "readCount");
            cols.put(3, "emailCount");
            cols.put(4, "date");

            firstrow = new JSONArray();
            firstrow.put(0, topicID);
            firstrow.put(1, storyId);
            firstrow.put(2, readcount);//readcount
            firstrow.put(3, emailcount);//emailcount
            firstrow.put(4, System.currentTimeMillis());
            rows.put(0, firstrow);
            rootObject = new JSONObject();
            rootObject.put("appID", String.valueOf(AppProperties.getInstance().getAppId()));
            rootObject.put("pages", pageObject);

            // The network call runs off the UI thread; its result is ignored and returns null.
            new AsyncTask<Void, Void, Boolean>() {
                // Copies the local into a field, because an anonymous class may only capture final
                // locals in older Java.
                JSONObject finalrootObject = rootObject;

                @Override
                protected Boolean doInBackground(Void... params) {
                    ServerUtils.sendStoryStatistic(finalrootObject.toString());
                    return null;
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Loading details article and models extra for updating model.(for book
     * marked,notes)
     */
    private void loadExtras(int source) {
        DataBaseUtils dbUtil = new DataBaseUtils(this);
        switch (source) {
            case GlobalConstants.FROM_FAVORITE:

                // Precondition: mDetailPool must be set before onCreate, or this loop throws.
                for (int index = 0; index < Details.mDetailPool.size(); index++) {
                    DetailModel dm = getStoryModel(index);
                    dm.Note = dbUtil.getSpecifiedNote(dm.StoryID);
                    Details.mDetailPool.set(index, dm);
                }
                break;

            case GlobalConstants.FROM_NOTES:
                for (int index = 0; index < Details.mDetailPool.size(); index++) {
                    DetailModel dm = getStoryModel(index);
                    dm.isFavorite = dbUtil.isFavorite(dm.StoryID);
                    Details.mDetailPool.set(index, dm);
                }
                break;

            case 2:
                for (int index = 0; index < Details.mDetailPool.size(); index++) {
                    DetailModel dm = getStoryModel(index);
                    dm.isFavorite = dbUtil.isFavorite(dm.StoryID);
                    dm.Note = dbUtil.getSpecifiedNote(dm.StoryID);
                    Details.mDetailPool.set(index, dm);
                }
                break;

            default:
                break;
        }
        dbUtil.close();

    }

    /**
     * Keeps track of created fragments, so zoom changes and speech events can reach the visible
     * page through getRegisteredFragment.
     */
    private class StorySlidePagerAdapter extends SmartFragmentStatePagerAdapter<StorySlidePageFragment> {
        public StorySlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public DetailModel getStorySlideModel(int position) {
            return Details.this.getStoryModel(position);
        }

        @Override
        public StorySlidePageFragment getItem(int position) {
            // Each new page gets its model, the search keys and the current text size.
            return StorySlidePageFragment.newInstance(
                    getStorySlideModel(position), searchKey, mTextScale[mCurrentScale]);
        }

        @Override
        public int getCount() {
            // A null pool gives an empty pager instead of a crash.
            return Details.mDetailPool != null ? Details.mDetailPool.size() : 0;
        }

    }

    /**
     * Each onEvent method passes one speech service event to the fragment of the page being shown,
     * which updates its highlighting or position.
     */
    public void onEvent(TTSService.TTSServiceStartSpeakingAnotherYetUtteranceEvent event) {

        mPagerAdapter.getRegisteredFragment(mPager.getCurrentItem()).onStartSpeakingAnotherYetUtterance(event.getUtterance());
    }

    public void onEvent(TTSService.TTSServiceJumpToPreviousChapterEvent event) {
        mPagerAdapter.getRegisteredFragment(mPager.getCurrentItem()).onJumpToPreviousChapter();
    }

    public void onEvent(TTSService.TTSServiceJumpToBeginning event) {
        mPagerAdapter.getRegisteredFragment(mPager.getCurrentItem()).onJumpToFirstUtterance();
    }

    public void onEvent(TTSService.TTSServiceReachEndOfSpeakingEvent event) {
        mPagerAdapter.getRegisteredFragment(mPager.getCurrentItem()).onSpeakingReachEndofText();
        // Page changes must run on the UI thread, because this event may be delivered on another
        // thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On the last article, speech stops there instead of moving on.
                if (!isCurrentPageLast())
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
            }
        });
    }

}
