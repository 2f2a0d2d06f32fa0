/*
 * Searches the signed-in user's notebooks and lists them by name. search builds a request URL from
 * the user's id, the words and the stored range, then restarts loader 0 so a newer search replaces
 * an earlier one. onLoadFinished refills the list or shows the error message. In select mode a tap
 * hands the chosen notebook back to the calling activity and closes it.
 */
package com.elnoren.mobile.note.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elnoren.mobile.GroupFolderUrls;
import com.elnoren.mobile.login.LoginManager;
import com.elnoren.mobile.note.NoteBook;
import com.elnoren.mobile.search.SearchHelper;
import com.fanzhou.loader.DepDataLoader;
import com.fanzhou.to.TData;
import com.fanzhou.util.ToastUtils;

import java.util.ArrayList;

/**
 * Finds the signed-in user's notebooks whose name holds the words. In select mode, picking one
 * returns it to the caller as the "noteBook" extra.
 */
public class NoteBookSearchFragment extends ListFragment implements SearchHelper,
        LoaderManager.LoaderCallbacks<TData<NoteBook>> {

    /**
     * Passed to the URL builder; 0 until setSearchRange is called.
     */
    private int searchRange;
    private boolean selectMode;
    private ArrayAdapter<NoteBook> adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                new ArrayList<NoteBook>());
        // The adapter starts empty and is refilled on each finished load.
        setListAdapter(adapter);
    }

    @Override
    public void setSearchRange(int searchRange) {
        this.searchRange = searchRange;
    }

    @Override
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    @Override
    public void search(String words) {
        Bundle args = new Bundle();
        args.putString("url", GroupFolderUrls.getSearchNoteBookUrl(
                LoginManager.getInstance(getActivity()).getCurrentUser().getId(), words, searchRange));
        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public Loader<TData<NoteBook>> onCreateLoader(int id, Bundle args) {
        // The URL reaches the loader inside args under the "url" key.
        return new DepDataLoader<>(getActivity(), args, NoteBook.class, true);
    }

    @Override
    public void onLoadFinished(Loader<TData<NoteBook>> loader, TData<NoteBook> data) {
        // Cleared first, so a failed search leaves the list empty rather than showing old results.
        adapter.clear();
        // A result of 1 counts as success; any other value shows the error message.
        if (data.getResult() == 1) {
            adapter.addAll(data.getList());
        } else {
            ToastUtils.showToast(getActivity(), data.getErrorMsg());
        }
    }

    @Override
    public void onLoaderReset(Loader<TData<NoteBook>> loader) {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (selectMode) {
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("noteBook", adapter.getItem(position)));
            getActivity().finish();
        }
    }
}
