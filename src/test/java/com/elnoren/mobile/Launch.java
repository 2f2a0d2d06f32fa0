/*
 * A single JUnit test looks up the start named by the "start" system property and runs it,
 * printing the start names when the property is missing or unknown. Each start builds an activity
 * through the Examples helpers, or runs SdkExample, and most of them end in show. show idles the
 * main looper, prints the window's texts and renders the decor view into a PNG. Starts that use
 * the API server sign in and set up the server before building their activity.
 */
package com.elnoren.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calvodor.SdkExample;
import com.elnoren.mobile.live.LiveRoomActivity;
import com.elnoren.mobile.note.ui.MoveGroupToFolderActivity;
import com.elnoren.mobile.note.ui.NoteBookSelectorSearchActivity;
import com.elnoren.mobile.note.ui.NoteDetailActivity;
import com.elnoren.reader.ReaderActivity;
import com.elnoren.reader.document.LineInfo;
import com.elnoren.reader.view.BookView;

import com.elnoren.stubs.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start command: {@code mvn -q test -Dtest=Launch -Dstart=NAME} starts one start by name under Robolectric,
 * prints the visible texts of its window and saves a PNG of it under target/screens/. With no name it lists the starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class Launch {

    /**
     * A start may throw; the exception fails the single test.
     */
    interface Start {
        void run() throws Exception;
    }

    /**
     * Insertion order is kept, so the listing of names follows the order of the puts below.
     */
    static final Map<String, Start> STARTS = new LinkedHashMap<>();

    static {
        STARTS.put("sdk", SdkExample::run);
        STARTS.put("note", () -> show(Robolectric.buildActivity(NoteDetailActivity.class,
                Examples.noteIntent(Examples.json("note.json"))).setup().get(), "note"));
        // The same note with its replies replaced by an empty array.
        STARTS.put("note-no-replies", () -> {
            JSONObject note = Examples.json("note.json").put("replies", new JSONArray());
            show(Robolectric.buildActivity(NoteDetailActivity.class, Examples.noteIntent(note)).setup().get(),
                    "note-no-replies");
        });
        STARTS.put("reader", () -> {
            ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class, Examples.readerIntent())
                    .setup().visible().get();
            show(activity, "reader");
            BookView bookView = (BookView) activity.findViewById(com.elnoren.reader.R.id.book_view);
            // Prints each line of the current page, from its first word's offset to its last
            // word's offset.
            for (LineInfo line : bookView.getPageMode().currentPage.pageWordInfo.lines) {
                System.out.println(line.getLineSubString(line.firstWordInfo().offset, line.lastWordInfo().offset));
            }
        });
        STARTS.put("live-broadcaster", () -> live("broadcast", "live-broadcaster"));
        STARTS.put("live-viewer", () -> live("watch", "live-viewer"));
        // The sign-in and the server come first, so the screen finds a current user and base URL
        // when it is set up.
        STARTS.put("move-group", () -> {
            JSONObject example = Examples.json("groups.json");
            Examples.signIn(example);
            Examples.server(example);
            show(Robolectric.buildActivity(MoveGroupToFolderActivity.class, Examples.moveGroupIntent(example))
                    .setup().get(), "move-group");
        });
        STARTS.put("notebook-search", () -> {
            JSONObject example = Examples.json("groups.json");
            Examples.signIn(example);
            Examples.server(example);
            NoteBookSelectorSearchActivity activity = Robolectric.buildActivity(NoteBookSelectorSearchActivity.class,
                    new Intent().putExtra("from", "note")).setup().get();
            ((EditText) activity.findViewById(R.id.et_search)).setText(example.getString("search"));
            activity.findViewById(R.id.btn_search).performClick();
            // Waits until the search has filled the result list before taking the picture.
            Examples.waitFor(() -> ((ListView) activity.findViewById(android.R.id.list)).getCount() > 0);
            show(activity, "notebook-search");
        });
        STARTS.put("notebook-search-no-extras", () -> {
            // Built without extras; prints whether the activity finished itself.
            Activity activity = Robolectric.buildActivity(NoteBookSelectorSearchActivity.class).setup().get();
            System.out.println("finishing: " + activity.isFinishing());
        });
    }

    @Test
    public void start() throws Exception {
        // The default is an empty name, which matches no start and so prints the list.
        String name = System.getProperty("start", "");
        Start start = STARTS.get(name);
        if (start == null) {
            System.out.println("Starts: " + String.join(", ", STARTS.keySet()));
            return;
        }
        start.run();
    }

    /** A live room of the example's live, once it has started pushing or playing. */
    static void live(String which, String name) throws Exception {
        JSONObject example = Examples.json("live.json");
        Examples.signIn(example);
        ApiServer server = Examples.server(example);
        LiveRoomActivity activity = Robolectric.buildActivity(LiveRoomActivity.class,
                Examples.liveIntent(example, which, server)).setup().visible().get();
        // A viewer waits for a view report and a broadcaster for a registered stream, so the live
        // is running before the chat is sent.
        Examples.waitFor(() -> which.equals("watch") ? server.viewReports.size() > 0 : server.streams.size() > 0);
        // the example's chat message, sent a while into the live, is tagged with that time
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(example.getInt("chatAfter")));
        ((EditText) activity.findViewById(R.id.et_chat)).setText(example.getString("chat"));
        activity.findViewById(R.id.btn_send).performClick();
        show(activity, name);
        System.out.println("server: " + server.requests);
    }

    /** Prints the texts shown in the window of the activity and saves it as target/screens/NAME.png. */
    static void show(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " ==");
        System.out.print(Examples.texts(root));
        // A view that has not been laid out reports zero size, and falls back to 480 by 800
        // pixels.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the directory already exists, which is fine here.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
