package com.tellerel.wolterskluwer_lib.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.tellerel.wolterskluwer_lib.R;
import com.tellerel.wolterskluwer_lib.ui.BaseActivity;
import com.tellerel.wolterskluwer_lib.utils.DialogUtils;

public class Legal extends BaseActivity implements View.OnClickListener {


    private TextView mContent;
    private Typeface mFace;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar(R.string.legal);
        setContentView(R.layout.legal);
        // The font is loaded from the app assets on every creation.
        mFace = Typeface.createFromAsset(getAssets(), "Trebuchet.ttf");
        mContent = (TextView) findViewById(R.id.Content);
        // The text is built as HTML so that the &copy; entity and the <br/> breaks are rendered.
        String content = "&copy; " + getResources().getString(R.string.legal01) + "<br/>"
                + getResources().getString(R.string.legal02)
                + "<br/><br/>" + getResources().getString(R.string.legal03);
        mContent.setText(Html.fromHtml(content));
        mContent.setTypeface(mFace);


    }


    @Override
    protected String getScreenTrackedName() {
        return getResources().getString(R.string.LegalScreenTrackedName);
    }


    public void onClick(View v) {


    }


    protected Dialog onCreateDialog(int id) {
        return DialogUtils.BuildDialog(this, id);
    }

    /**
     * Search is opened directly before the default handling result is returned.
     */
    public boolean onSearchRequested() {
        Intent i = new Intent();
        i.setClass(this, Search.class);
        startActivity(i);
        return super.onSearchRequested();
    }


}
