/*
 * Takes a folder name from a form, asks the server to create the folder through a loader, and
 * hands the created folder back to the caller as the result. The right title button trims and
 * checks the name, then builds the create URL from the signed-in user's id, the name and the
 * "isFromGroup" flag. It then restarts loader 0 with that URL. onLoadFinished either finishes with
 * RESULT_OK or shows the server's message and leaves the form open for another try. The left
 * button finishes without setting a result.
 */
package com.elnoren.mobile.resource.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.common.BaseActivity;
import com.elnoren.mobile.GroupFolderUrls;
import com.elnoren.mobile.R;
import com.elnoren.mobile.group.widget.GroupFolder;
import com.elnoren.mobile.login.LoginManager;
import com.fanzhou.loader.DepDataLoader;
import com.fanzhou.to.TData;
import com.fanzhou.util.ToastUtils;

/**
 * Asks for a folder name, creates the folder on the server ("isFromGroup": a folder of groups) and
 * returns it as the "groupFolder" extra.
 */
public class CreateFolderActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<TData<GroupFolder>> {

    private EditText nameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_folder);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.folder_name_hint);
        nameView = (EditText) findViewById(R.id.et_name);
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createFolder();
            }
        });
    }

    private void createFolder() {
        String name = nameView.getText().toString().trim();
        // A name made only of spaces trims to empty and is refused before any request is sent.
        if (name.length() == 0) {
            ToastUtils.showToast(this, getString(R.string.folder_name_empty));
            return;
        }
        Bundle args = new Bundle();
        args.putString("url", GroupFolderUrls.getCreateFolderUrl(
                LoginManager.getInstance(this).getCurrentUser().getId(), name,
                getIntent().getBooleanExtra("isFromGroup", false)));
        // restartLoader discards any earlier loader 0, so a second press after a failure sends a
        // fresh request with the current name instead of returning the old result.
        getSupportLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public Loader<TData<GroupFolder>> onCreateLoader(int id, Bundle args) {
        return new DepDataLoader<>(this, args, GroupFolder.class, false);
    }

    @Override
    public void onLoadFinished(Loader<TData<GroupFolder>> loader, TData<GroupFolder> data) {
        // A result of 1 counts as success. Any other value keeps the activity open and shows the
        // server's error text.
        if (data.getResult() == 1) {
            setResult(RESULT_OK, new Intent().putExtra("groupFolder", data.getData()));
            finish();
        } else {
            ToastUtils.showToast(this, data.getErrorMsg());
        }
    }

    @Override
    public void onLoaderReset(Loader<TData<GroupFolder>> loader) {
    }
}
