/*
 * Fills the home list from a database cursor. Each row becomes a HomeListItem through
 * DataBaseUtils, and its view type depends on which fields it has: a more link, a topic header, or
 * a story with favorite and note flags. getView is overridden and builds rows itself through
 * createView and a ViewHolder, so it bypasses newView and bindView; both paths set the same text
 * and icons. Story rows get a yellow background while the bound TTS service binder reports it is
 * speaking that row's unique ID, and white otherwise.
 */
package com.tellerel.wolterskluwer_lib.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.modelclass.HomeListItem;
import com.tellerel.wolterskluwer_lib.service.TTSService;
import com.tellerel.wolterskluwer_lib.utils.DataBaseUtils;
import com.tellerel.wolterskluwer_lib.utils.Tag;

public class HomeAdapter extends CursorAdapter {

    public static final int Header = 1;
    public static final int More = 2;
    public static final int Story = 3;
    public static final int favorites_story = 4;
    public static final int notes_story = 5;
    public static final int favorites_notes_story = 6;

    /**
     * Types run from 1 to 6, and ListView needs every type below the count, so the count is the
     * highest type plus one; 0 goes unused.
     */
    public static final int VIEW_TYPE_COUNT = favorites_notes_story+1;
    public static final String TAG = Tag.getTag(HomeAdapter.class);
    public final DataBaseUtils dbUtil;
    public final Context context;
    private TTSService.TTSServiceBinder mTTSServiceBinder;

    public HomeAdapter(Context context, DataBaseUtils dataBaseUtils, TTSService.TTSServiceBinder ttsServiceBinder) {
        // The cursor comes from the database helper, and autoRequery is true.
        super(context, dataBaseUtils.getHomeListCursor(), true);
        this.context = context;
        this.dbUtil = dataBaseUtils;
        this.mTTSServiceBinder = ttsServiceBinder;
    }

    private boolean isHomeListItemIsStory(HomeListItem homeListItem) {
        return !TextUtils.isEmpty(homeListItem.storyTitle) && TextUtils.isEmpty(homeListItem.more) && TextUtils.isEmpty(homeListItem.topicName);
    }

    /**
     * Precedence: a non-empty more field wins, then a topic name, then the flags of a titled
     * story. Example: a title with favorite and noted both true gives favorites_notes_story (6),
     * and favorite alone gives favorites_story (4). Anything else falls to Story.
     */
    private int getItemViewType(HomeListItem homeListItem) {
        int itemViewType = Story;
        if (!TextUtils.isEmpty(homeListItem.more)) {
            itemViewType = More;
        } else if (! TextUtils.isEmpty(homeListItem.topicName)) {
            itemViewType = Header;
        } else if( !TextUtils.isEmpty(homeListItem.storyTitle) && homeListItem.isNoted && homeListItem.isFavorite) {
            itemViewType = favorites_notes_story;
        } else if( !TextUtils.isEmpty(homeListItem.storyTitle) && homeListItem.isFavorite) {
            itemViewType = favorites_story;
        } else if( !TextUtils.isEmpty(homeListItem.storyTitle) && homeListItem.isNoted) {
            itemViewType = notes_story;
        } else {
            itemViewType = Story;
        }
        return itemViewType;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemViewType(getHomeListItem(position));
    }

    public HomeListItem getHomeListItem(int position) {
        // CursorAdapter's getItem returns the cursor moved to this position, and the helper reads
        // that cursor into an item.
        Cursor cursor = (Cursor) getItem(position);
        return dbUtil.getHomeList(cursor);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        HomeListItem item = getHomeListItem(position);
        // Only missing views are created here. A recycled view comes from a row of the same type,
        // so its holder already has the fields this type needs.
        if (convertView == null) {
            convertView = createView(type);
        }

        // Header and More rows keep their layout background. Story rows are repainted on every
        // bind, so a recycled row loses a stale yellow.
        if(type != HomeAdapter.Header && type != HomeAdapter.More) {
            if (mTTSServiceBinder != null && mTTSServiceBinder.isSpeaking() && mTTSServiceBinder.getSpeakingListItemID().equals(item.getUniqID())) {
                convertView.setBackgroundColor(Color.YELLOW);
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }
        }

        // Holder fields not used by this type are null. Each case touches only the fields
        // createView filled for it.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        switch (type) {
            case Header:
                holder.categoryTextView.setText(item.topicName);
                break;
            case More:
                holder.more.setText(item.more);
                break;
            case Story:
                setTitle(item, holder);
                break;
            case favorites_story:
                setTitle(item, holder);
                holder.saved.setImageResource(R.drawable.menu_favor_selected);
                break;
            case notes_story:
                setTitle(item, holder);
                holder.saved.setImageResource(R.drawable.menu_notes_pressed);
                break;
            case favorites_notes_story:
                setTitle(item, holder);
                holder.saved.setImageResource(R.drawable.save_home);
                break;
            default:
                break;
        }

        return convertView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Reached only through CursorAdapter's own view path; it picks the layout from the row's
        // type, as getView does.
        HomeListItem item = dbUtil.getHomeList(cursor);
        int type = getItemViewType(item);
        return createView(type);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        HomeListItem item = dbUtil.getHomeList(cursor);
        ViewHolder holder = (ViewHolder) view.getTag();
        int type = getItemViewType(item);
        switch (type) {
            case Header:
                holder.categoryTextView.setText(item.topicName);
                break;
            case More:
                holder.more.setText(item.more);
                break;
            case favorites_story:
                setTitle(item, holder);
                holder.saved.setImageResource(R.drawable.menu_favor_selected);
                break;
            case notes_story:
                setTitle(item, holder);
                holder.saved.setImageResource(R.drawable.menu_notes_pressed);
                break;
            case favorites_notes_story:
                setTitle(item, holder);
                holder.saved.setImageResource(R.drawable.save_home);
                break;
            case Story:
                setTitle(item, holder);
                break;
            default:
                break;
        }
    }

    /**
     * Adds grey font markup for items already in history, parsed as HTML like the story page
     * title.
     */
    private void setTitle(HomeListItem item, ViewHolder holder) {
        StringBuilder sb = new StringBuilder();
        if(item.isInHistory) {
            sb.append("<font color=\"grey\">").append(item.storyTitle).append("</font>");
        } else {
            sb.append(item.storyTitle);
        }
        holder.storyView.setText(Html.fromHtml(sb.toString()));
    }

    private View createView(int type) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder = new ViewHolder();
        View convertView;
        // All story variants share the story layout and differ only in the icon set at bind time.
        // Header and any unknown type fall to the category title layout.
        switch (type) {
            case More:
                convertView = inflater.inflate(R.layout.more, null);
                holder.more = (TextView) convertView.findViewById(R.id.MoreText);
                break;
            case favorites_story:
            case notes_story:
            case favorites_notes_story:
            case Story:
                convertView = inflater.inflate(R.layout.story, null);
                holder.storyView = (TextView) convertView.findViewById(R.id.Story);
                holder.saved = (ImageView) convertView.findViewById(R.id.saved);
                break;
            default:
                convertView = inflater.inflate(R.layout.category_title, null);
                holder.categoryTextView = (TextView) convertView.findViewById(R.id.CategoryTitle);
                break;
        }
        // The holder rides on the view as its tag, where getView and bindView read it back.
        convertView.setTag(holder);
        return convertView;
    }

    public class ViewHolder {
        public TextView storyView;

        public ImageView saved;
        public TextView categoryTextView;
        public TextView more;
    }

    /**
     * Swaps the binder used for the speaking highlight; with null, every story row is painted
     * white.
     */
    public void setTTSServiceBinder(TTSService.TTSServiceBinder ttsServiceBinder) {
        mTTSServiceBinder = ttsServiceBinder;
    }
}
