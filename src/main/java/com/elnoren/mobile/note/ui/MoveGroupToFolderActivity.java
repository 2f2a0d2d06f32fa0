/*
 * Lets the user pick a destination folder for a group, or the root, and submits the move through a
 * loader. The folder list and the group come in as intent extras, and the rest of the screen
 * relies on both being supplied. Tapping a folder row, or the root header, builds a move URL from
 * the current user id, the group id and the folder id (0 for root), then restarts loader 0 with
 * that URL. A result of 1 returns the group to the caller with RESULT_OK; any other result shows
 * the server's error message. The right button opens folder creation, and a folder that comes back
 * is appended to the list.
 */
package com.elnoren.mobile.note.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.common.BaseActivity;
import com.elnoren.mobile.GroupFolderUrls;
import com.elnoren.mobile.R;
import com.elnoren.mobile.group.Group;
import com.elnoren.mobile.group.GroupOperator;
import com.elnoren.mobile.group.Topic;
import com.elnoren.mobile.group.widget.GroupFolder;
import com.elnoren.mobile.login.LoginManager;
import com.elnoren.mobile.resource.ui.CreateFolderActivity;
import com.elnoren.mobile.user.UserInfo;
import com.fanzhou.loader.DepDataLoader;
import com.fanzhou.to.TData;
import com.fanzhou.util.ToastUtils;

import java.util.ArrayList;

public class MoveGroupToFolderActivity extends BaseActivity implements
        View.OnClickListener {

    private Button leftButton;
    private TextView titleView;
    private ListView folderListView;
    private Button rightButton;
    private FolderAdapter folderAdapter;
    private LoaderManager loaderManager;
    private ArrayList<GroupFolder> folders;
    private static final int RESULT_CODE_DEFAULT = 0;
    /**
     * Request code for folder creation; it is the only request onActivityResult acts on.
     */
    private static final int REQUEST_CODE_CREATE_FOLDER = 0;
    private UserInfo loggedInUser;

    private GroupOperator groupManager;
    private Group group;
    private UserInfo currentUser;
    private Topic topic;

    private int pendingPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movetopic2folder);
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        titleView = findViewById(R.id.tvTitle);
        leftButton = findViewById(R.id.btnLeft);
        rightButton = findViewById(R.id.btnRight);
        folderListView = findViewById(R.id.listview);
    }

    private void initData() {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.sub_moveToFolder));

        rightButton.setVisibility(View.VISIBLE);
        rightButton.setBackgroundResource(R.drawable.note_create_folder);
        rightButton.setOnClickListener(this);

        // The current user's id goes into every move URL built in loadFolder.
        currentUser = LoginManager.getInstance(this).getCurrentUser();

        Bundle bundle = getIntent().getExtras();
        // Without extras, folders and group stay null, yet the adapter and loadFolder both
        // dereference them.
        if (bundle != null) {
            folders = bundle.getParcelableArrayList("folder");
            group = bundle.getParcelable("group");
        }

        // 添加根目录HeaderView
        View view = getLayoutInflater().inflate(
                R.layout.item_topicfolder_root, null);
       ((TextView) view.findViewById(R.id.root))
                .setText(getString(R.string.comment_root_folder));
        // Clicking the root header passes a null folder, which loadFolder turns into folder id 0.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFolder(null);
            }
        });
        // The header is added before the adapter is set, so list position 0 is the root row and
        // folder rows follow it.
        folderListView.addHeaderView(view);
        folderAdapter = new FolderAdapter();
        folderListView.setAdapter(folderAdapter);

        // The loader manager is kept so loadFolder can destroy and restart loader 0 on each
        // selection.
        loaderManager = getSupportLoaderManager();

        loggedInUser = LoginManager.getInstance(this).getCurrentUser();
    }

    private void initListeners() {
        leftButton.setOnClickListener(this);
        folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The header occupies list position 0 and means the root folder, so folder rows
                // start at position 1 and map to folders index position - 1.
                if (position == 0) {
                    loadFolder(null);
                } else {
                    loadFolder(folders.get(position - 1));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The left button closes the screen without a result, and the right button starts folder
        // creation.
        switch (v.getId()) {
        case R.id.btnLeft:
            finish();
            break;
        case R.id.btnRight:
            openCreateFolder(true);
            break;
        default:
            break;
        }
    }

    private void openCreateFolder(boolean isFromGroup) {
        Intent intent = new Intent(this, CreateFolderActivity.class);
        intent.putExtra("isFromGroup", true);
        startActivityForResult(intent, REQUEST_CODE_CREATE_FOLDER);
    }

    private class FolderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts only the folders; the root header row is added by the ListView and is not
            // part of this count.
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the index into folders, which is one less than the ListView position
            // because of the header.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new view is inflated only when ListView has none to reuse.
            if (convertView == null) {
                convertView = View.inflate(MoveGroupToFolderActivity.this,
                        R.layout.item_topicfolder_move, null);
            }
            TextView tv = convertView.findViewById(R.id.tv_name);
            tv.setText(folders.get(position).getName());
            return convertView;
        }
    }

    private void loadFolder(GroupFolder folder) {
        // The old loader is destroyed first because initLoader on an existing id would keep the
        // old loader and ignore the new URL in the arguments.
        loaderManager.destroyLoader(0);
        Bundle bundle = new Bundle();
        // For example, the root with group id 42 calls getMoveGroupToFolderUrl(userId, "42", 0L),
        // while a chosen folder passes that folder's own id instead of 0.
        String url = folder == null ? GroupFolderUrls.getMoveGroupToFolderUrl(
                currentUser.getId(), group.getId() + "", 0L) : GroupFolderUrls
                .getMoveGroupToFolderUrl(currentUser.getId(), group.getId() + "",
                        folder.getId());
        bundle.putString("url", url);
        loaderManager.initLoader(0, bundle, new MoveFolderLoaderCallbacks());
    }

    private class MoveFolderLoaderCallbacks implements
            LoaderManager.LoaderCallbacks<TData<String>> {

        @Override
        public Loader<TData<String>> onCreateLoader(int id, Bundle args) {
            // The loader receives the bundle holding the "url" key and is typed to return a String
            // payload.
            return new DepDataLoader<String>(MoveGroupToFolderActivity.this,
                    args, String.class, false);
        }

        @Override
        public void onLoadFinished(Loader<TData<String>> loader,
                TData<String> data) {
            handleResult(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<TData<String>> loader) {

        }

        public void handleResult(Loader<TData<String>> loader,
                TData<String> data) {
            // A result of 1 counts as success: the group goes back under the "group" key and the
            // screen closes; anything else leaves the screen open so another folder can be tried.
            if (data.getResult() == 1) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelable("group", group);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                ToastUtils.showToast(MoveGroupToFolderActivity.this, data.getErrorMsg());
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-null result intent is read as a newly created folder under "groupFolder", appended
        // to the end of folders and shown by refreshing the adapter.
        switch (requestCode) {
        case REQUEST_CODE_CREATE_FOLDER:
            if (data != null) {
                GroupFolder groupFolder = data.getParcelableExtra("groupFolder");
                folders.add(groupFolder);
                folderAdapter.notifyDataSetChanged();
            }
            break;
        }
    }

}
