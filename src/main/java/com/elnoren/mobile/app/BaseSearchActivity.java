package com.elnoren.mobile.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.common.BaseActivity;
import com.elnoren.mobile.R;
import com.elnoren.mobile.search.SearchHelper;

/**
 * A search screen: a search box whose words go to the {@link SearchHelper} that the screen creates,
 * and the helper's results below it. {@link #searchRange} says what is searched; in select mode a
 * pick is returned to the caller.
 */
public abstract class BaseSearchActivity extends BaseActivity {

    protected int searchRange;
    protected boolean selectMode;
    protected SearchHelper searchHelper;
    protected EditText searchBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        searchBox = (EditText) findViewById(R.id.et_search);
        searchHelper = createSearchHelper();
        searchHelper.setSearchRange(searchRange);
        searchHelper.setSelectMode(selectMode);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.search_results, (Fragment) searchHelper).commitNow();
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                return true;
            }
        });
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    protected void search() {
        String words = searchBox.getText().toString().trim();
        if (words.length() > 0) {
            searchHelper.search(words);
        }
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    protected abstract SearchHelper createSearchHelper();
}
