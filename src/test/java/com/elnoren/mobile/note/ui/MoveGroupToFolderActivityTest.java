/*
 * Tests moving a group to a folder in MoveGroupToFolderActivity against a stub ApiServer seeded
 * from groups.json, and also creating a folder on the way and picking a notebook in
 * NoteBookSelectorSearchActivity. setUp signs in and starts the server before each test, and
 * tearDown stops it. click taps a list row, then waits until the screen finishes or shows a toast,
 * the two ways a move request ends. Assertions read the server's recorded moves and the activity's
 * result code and intent.
 */
package com.elnoren.mobile.note.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.elnoren.mobile.Examples;
import com.elnoren.mobile.R;
import com.elnoren.mobile.group.Group;
import com.elnoren.mobile.group.widget.GroupFolder;
import com.elnoren.mobile.note.NoteBook;
import com.elnoren.mobile.resource.ui.CreateFolderActivity;
import com.elnoren.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoveGroupToFolderActivityTest {

    private JSONObject example;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        example = Examples.json("groups.json");
        Examples.signIn(example);
        server = Examples.server(example);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MoveGroupToFolderActivity moveScreen() throws Exception {
        // Built from the example's move intent and run through setup, so the folder list is in
        // place before any click.
        return Robolectric.buildActivity(MoveGroupToFolderActivity.class, Examples.moveGroupIntent(example))
                .setup().get();
    }

    private static void click(Activity activity, int position) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // Clicks with a null view and position and id both equal to the row index; the wait covers
        // the server round trip that follows.
        list.performItemClick(null, position, position);
        Examples.waitFor(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void movesGroupToPickedFolderAndReturnsIt() throws Exception {
        MoveGroupToFolderActivity activity = moveScreen();
        // Row 2 moves the group g-7 to folder 2 on the server and returns the moved group with
        // RESULT_OK.
        click(activity, 2);
        assertTrue(activity.isFinishing());
        assertEquals(Long.valueOf(2), server.moves.get("g-7"));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("g-7", ((Group) result.getParcelableExtra("group")).getId());
    }

    @Test
    public void rootHeaderMovesToFolderZero() throws Exception {
        MoveGroupToFolderActivity activity = moveScreen();
        // Row 0 is the root header, which moves the group to folder 0.
        click(activity, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Long.valueOf(0), server.moves.get("g-7"));
    }

    @Test
    public void refusalShowsServerMessageAndStays() throws Exception {
        // With folder 1 gone from the server, the move to row 1 is refused; the toast shows the
        // server's message and the screen stays open.
        server.folders.remove(1L);
        MoveGroupToFolderActivity activity = moveScreen();
        click(activity, 1);
        assertFalse(activity.isFinishing());
        assertEquals("文件夹不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void folderMadeInCreateFolderJoinsTheList() throws Exception {
        MoveGroupToFolderActivity activity = moveScreen();
        // The right button starts CreateFolderActivity with isFromGroup true, captured here as the
        // next started intent.
        activity.findViewById(R.id.btnRight).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertTrue(create.getBooleanExtra("isFromGroup", false));

        CreateFolderActivity createScreen = Robolectric.buildActivity(CreateFolderActivity.class, create).setup().get();
        // Saving with an empty name shows a toast and keeps the screen open.
        createScreen.findViewById(R.id.btnRight).performClick();
        assertEquals("请输入文件夹名称", ShadowToast.getTextOfLatestToast());
        ((EditText) createScreen.findViewById(R.id.et_name)).setText("英语组");
        createScreen.findViewById(R.id.btnRight).performClick();
        Examples.waitFor(createScreen::isFinishing);
        Intent created = shadowOf(createScreen).getResultIntent();
        assertEquals("英语组", ((GroupFolder) created.getParcelableExtra("groupFolder")).getName());

        // Handing the created folder back as the result of the create intent adds it to the list,
        // taking it from 3 to 4 rows, and row 3 then moves the group to folder 3.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, created);
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(4, list.getCount());
        click(activity, 3);
        assertEquals(Long.valueOf(3), server.moves.get("g-7"));
    }

    @Test
    public void notebookSearchInSelectModeReturnsThePick() throws Exception {
        // from set to note opens the screen in select mode; the search must send range=13, and the
        // picked row comes back as the noteBook result.
        NoteBookSelectorSearchActivity activity = Robolectric.buildActivity(NoteBookSelectorSearchActivity.class,
                new Intent().putExtra("from", "note")).setup().get();
        ((EditText) activity.findViewById(R.id.et_search)).setText("物理");
        activity.findViewById(R.id.btn_search).performClick();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        Examples.waitFor(() -> list.getCount() > 0);
        assertEquals(2, list.getCount());
        assertTrue(server.requests.get(0).contains("range=13"));
        list.performItemClick(null, 1, 1);
        assertTrue(activity.isFinishing());
        assertEquals("物理错题本",
                ((NoteBook) shadowOf(activity).getResultIntent().getParcelableExtra("noteBook")).getName());
    }

    @Test
    public void notebookSearchWithoutExtrasCloses() {
        // Without the from extra the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(NoteBookSelectorSearchActivity.class).setup().get().isFinishing());
    }
}
