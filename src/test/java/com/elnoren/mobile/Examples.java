/*
 * Turns example JSON files under /starts/ on the test classpath into app and SDK state: a
 * signed-in user, configured local servers and Intents for the app's screens. It also offers a
 * text dump of a view tree and a polling wait on the main looper. Callers load an example with
 * json and pass it to the other builders. server and cloud change process-wide settings (the group
 * folder base URL, the default TLS setup and the SDK root host). They therefore have to run before
 * any activity that relies on those settings is built.
 */
package com.elnoren.mobile;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnoren.mobile.group.TopicReply;
import com.elnoren.mobile.note.NoteDetailHeader;
import com.elnoren.mobile.note.NoteImage;
import com.elnoren.mobile.note.NoteInfo;
import com.elnoren.mobile.note.NoteText;
import com.elnoren.mobile.note.bean.AttachmentList;
import com.elnoren.mobile.note.ui.NoteDetailActivity;

import com.calvodor.sdkbase.impl.RKCloudImpl;
import com.calvodor.stubs.CloudServer;
import com.elnoren.mobile.group.Group;
import com.elnoren.mobile.group.widget.GroupFolder;
import com.elnoren.mobile.live.LiveParams;
import com.elnoren.mobile.live.LiveRoomActivity;
import com.elnoren.mobile.live.PullLinks;
import com.elnoren.mobile.login.LoginManager;
import com.elnoren.mobile.note.ui.MoveGroupToFolderActivity;
import com.elnoren.mobile.user.UserInfo;
import com.elnoren.stubs.ApiServer;

import com.elnoren.reader.ReaderActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

/** Builds the starts' intents from the example input under src/test/resources/starts/. */
public class Examples {

    public static JSONObject json(String name) throws Exception {
        // A missing resource gives a null stream, which fails with a NullPointerException at
        // readAllBytes.
        try (InputStream in = Examples.class.getResourceAsStream("/starts/" + name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static ArrayList<String> strings(JSONArray array) throws Exception {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        return list;
    }

    /** Signs in the example user. */
    public static UserInfo signIn(JSONObject example) throws Exception {
        // The user object must have id, puid and name; avatar is optional and defaults to an empty
        // string.
        JSONObject user = example.getJSONObject("user");
        UserInfo info = new UserInfo(user.getString("id"), user.getString("puid"), user.getString("name"),
                user.optString("avatar", ""));
        LoginManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentUser(info);
        return info;
    }

    /** Starts the API server stand-in on a free port, points the app at it and gives it the example's data. */
    public static ApiServer server(JSONObject example) throws Exception {
        ApiServer server = new ApiServer(0);
        GroupFolderUrls.setBaseUrl(server.getBaseUrl());
        JSONArray folders = example.optJSONArray("folders");
        // Each folder is an [id, name] pair. When the file has no "folders", the null check in the
        // loop condition skips the loop.
        for (int i = 0; folders != null && i < folders.length(); i++) {
            server.folders.put(folders.getJSONArray(i).getLong(0), folders.getJSONArray(i).getString(1));
        }
        JSONArray books = example.optJSONArray("noteBooks");
        // A LinkedHashMap keeps the file's order of [id, name] pairs. The map is stored under the
        // user's id, so "user" is required even when no noteBooks are given.
        Map<String, String> own = new LinkedHashMap<>();
        for (int i = 0; books != null && i < books.length(); i++) {
            own.put(books.getJSONArray(i).getString(0), books.getJSONArray(i).getString(1));
        }
        server.noteBooks.put(example.getJSONObject("user").getString("id"), own);
        return server;
    }

    /**
     * Starts the SDK's stand-in servers with the example's accounts, makes this process trust their
     * certificate and points the SDK's root host at them.
     */
    public static CloudServer cloud(JSONObject example) throws Exception {
        CloudServer server = CloudServer.start();
        // Sets both the default SSLContext and the HttpsURLConnection default factory, so code
        // using either default accepts the server's certificate.
        SSLContext.setDefault(server.getTls());
        HttpsURLConnection.setDefaultSSLSocketFactory(server.getTls().getSocketFactory());
        JSONObject accounts = example.getJSONObject("accounts");
        // Copies each name and password pair; tests may add more accounts to the map afterwards.
        for (java.util.Iterator<String> names = accounts.keys(); names.hasNext(); ) {
            String name = names.next();
            server.accounts.put(name, accounts.getString(name));
        }
        // The root host is set last, once the server and its accounts are ready.
        RKCloudImpl.setRootHost("127.0.0.1", server.getPort());
        return server;
    }

    /** The move screen's intent: the example's folders and group. */
    public static Intent moveGroupIntent(JSONObject example) throws Exception {
        ArrayList<GroupFolder> folders = new ArrayList<>();
        JSONArray list = example.getJSONArray("folders");
        for (int i = 0; i < list.length(); i++) {
            folders.add(new GroupFolder(list.getJSONArray(i).getLong(0), list.getJSONArray(i).getString(1)));
        }
        JSONArray group = example.getJSONArray("group");
        return new Intent(RuntimeEnvironment.getApplication(), MoveGroupToFolderActivity.class)
                .putParcelableArrayListExtra("folder", folders)
                .putExtra("group", new Group(group.getString(0), group.getString(1)));
    }

    /** The texts of the visible text views in the view and below it, a line each. */
    public static String texts(View view) {
        // An invisible or gone view yields nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A TextView, including subclasses such as EditText or Button, is a leaf. Its children are
        // never searched, and empty text yields nothing.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() > 0 ? text + "\n" : "";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.append(texts(group.getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of an idle plus a 10 ms sleep. On timeout it returns quietly,
        // leaving the caller's assertion to report the failure.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs any tasks posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A live room's intent for the example's "broadcast" or "watch" live; its push and pull links point at
     * the server, which gets the watched live's status and stream.
     */
    public static Intent liveIntent(JSONObject example, String which, ApiServer server) throws Exception {
        JSONObject live = example.getJSONObject(which);
        String stream = live.getString("streamName");
        LiveParams params = new LiveParams();
        params.setStreamName(stream);
        params.setVdoid(live.getString("vdoid"));
        params.setPuid(live.getInt("puid"));
        params.setLiveTitle(live.getString("liveTitle"));
        params.setLiveIntroduce(live.getString("liveIntroduce"));
        params.setSource(live.getString("source"));
        // Both the push and the pull URL go to the server's base URL, with the stream name as the
        // query.
        params.setPushUrl(server.getBaseUrl() + "/live/push?streamName=" + stream);
        params.setPullUrl(new PullLinks(server.getBaseUrl() + "/live/play?streamName=" + stream));
        // Only lives that have a "stream" register content and a status on the server, and such
        // lives then also need "livestatus".
        if (live.has("stream")) {
            server.streams.put(stream, live.getString("stream"));
            server.liveStatus.put(stream, live.getString("livestatus"));
        }
        return new Intent(RuntimeEnvironment.getApplication(), LiveRoomActivity.class)
                .putExtra("liveParams", params).putExtra("type", example.getInt("type"));
    }

    /** The reader's intent: the example book. */
    public static Intent readerIntent() throws Exception {
        return new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra("bookPath", new File(Examples.class.getResource("/starts/book.txt").toURI()).getPath())
                .putExtra("bookId", "book-1");
    }

    /** A note screen's intent: top header, texts, images, attachments, bottom header, replies. */
    public static Intent noteIntent(JSONObject note) throws Exception {
        ArrayList<Parcelable> items = new ArrayList<>();
        // Header 0 opens the list, and header 1 comes before the replies.
        items.add(new NoteDetailHeader(0));
        for (String text : strings(note.getJSONArray("texts"))) items.add(new NoteText(text));
        for (String image : strings(note.getJSONArray("images"))) {
            java.net.URL found = Examples.class.getResource("/starts/" + image);
            // A name found under /starts/ becomes that file's path; any other name is passed on
            // unchanged.
            items.add(new NoteImage(found == null ? image : new File(found.toURI()).getPath()));
        }
        items.add(new AttachmentList(strings(note.getJSONArray("attachments"))));
        items.add(new NoteDetailHeader(1));
        JSONArray replies = note.getJSONArray("replies");
        for (int i = 0; i < replies.length(); i++) {
            // Each reply is a pair of two strings, passed to TopicReply in order.
            items.add(new TopicReply(replies.getJSONArray(i).getString(0), replies.getJSONArray(i).getString(1)));
        }
        return new Intent(RuntimeEnvironment.getApplication(), NoteDetailActivity.class)
                .putExtra("noteInfo", new NoteInfo(note.getString("title"), note.getString("author")))
                .putParcelableArrayListExtra("items", items);
    }
}
