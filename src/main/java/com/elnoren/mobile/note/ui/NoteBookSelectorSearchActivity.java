/*
 * Opens a notebook search in select mode with search range 13, which is set before super.onCreate
 * runs. It closes at once if no extras were passed, and results come from NoteBookSearchFragment.
 */
package com.elnoren.mobile.note.ui;

import android.os.Bundle;

import com.elnoren.mobile.app.BaseSearchActivity;
import com.elnoren.mobile.search.SearchHelper;

public class NoteBookSelectorSearchActivity extends BaseSearchActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        searchRange = 13;
        setSelectMode(true);
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
    }

    @Override
    protected SearchHelper createSearchHelper() {
        return new NoteBookSearchFragment();
    }
}
