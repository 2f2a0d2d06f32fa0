/*
 * Drives LiveRoomActivity under Robolectric against a stub ApiServer seeded from live.json, as a
 * broadcaster and as a viewer. setUp signs in and starts the server before each test, and tearDown
 * stops it. room builds the activity and hooks a LiveCallback onto the LiveController, which
 * appends push, pull and pause events to the shared events list. Only then does it bring the
 * activity to visible, so early events reach the list. Tests wait on that list, on the server's
 * recorded streams and view reports, or on texts shown in the controller.
 */
package com.elnoren.mobile.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoren.mobile.Examples;
import com.elnoren.mobile.R;
import com.elnoren.mobile.webapp.ui.WebAppViewerFragment;
import com.elnoren.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveRoomActivityTest {

    private JSONObject example;
    private ApiServer server;
    /**
     * Filled by the callback set in room and read in order by the tests; each test instance gets
     * its own list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        example = Examples.json("live.json");
        Examples.signIn(example);
        server = Examples.server(example);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<LiveRoomActivity> room(String which) throws Exception {
        // which names the example scenario, such as broadcast or watch, that Examples.liveIntent
        // builds the intent from.
        return room(Examples.liveIntent(example, which, server));
    }

    private ActivityController<LiveRoomActivity> room(Intent intent) {
        // Only create runs before the callback is set; start, resume and visible come after it, so
        // pushStart or pullStart cannot fire before anyone listens.
        ActivityController<LiveRoomActivity> controller = Robolectric.buildActivity(LiveRoomActivity.class, intent).create();
        LiveController live = (LiveController) controller.get().findViewById(R.id.live_controller);
        live.setOnLiveCallback(new LiveCallback() {
            public void onPushStart(LiveParams p) { events.add("pushStart " + p.getStreamName()); }
            public void onPushStop(LiveParams p) { events.add("pushStop"); }
            public void onPushWindowChanged(WindowStyle s, int f, int d) { }
            public void onPullStart(LiveParams p, String title) { events.add("pullStart " + title); }
            public void onPullStop(LiveParams p) { events.add("pullStop"); }
            public void onPullWindowChanged(WindowStyle s, int f, int d) { }
            public void onPlaybackStateChanged(boolean paused, int seek, int position) { events.add("paused " + paused); }
        });
        return controller.start().resume().visible();
    }

    @Test
    public void broadcasterPushesOwnLive() throws Exception {
        ActivityController<LiveRoomActivity> controller = room("broadcast");
        LiveController live = (LiveController) controller.get().findViewById(R.id.live_controller);
        // A broadcaster's room has no player.
        assertNull(live.getLivePlayer());
        // Pushing starts on its own once the room opens; the first event names the example's
        // stream s-52001, and the stub server then holds that stream.
        Examples.waitFor(() -> !events.isEmpty());
        assertEquals("pushStart s-52001", events.get(0));
        assertTrue(server.streams.containsKey("s-52001"));
        // once pushing, the broadcaster's side asks its own live's status
        Examples.waitFor(() -> Examples.texts(live).contains("直播状态：1"));
        assertTrue(Examples.texts(live).contains("直播状态：1"));
        // Tearing the activity down stops the push, so pushStop is the last event and the streamer
        // is gone.
        controller.pause().stop().destroy();
        assertEquals("pushStop", events.get(events.size() - 1));
        assertNull(live.getLiveStreamer());
    }

    @Test
    public void tappedFilterIsSetOnTheStreamer() throws Exception {
        ActivityController<LiveRoomActivity> controller = room("broadcast");
        // The filter list's first child is the strip of filter items; clicking its fourth child
        // must set filter 3 on the streamer held by the LiveStreamManager2 singleton.
        ViewGroup strip = (ViewGroup) ((ViewGroup) controller.get().findViewById(R.id.filter_listview)).getChildAt(0);
        strip.getChildAt(3).performClick();
        assertEquals(3, LiveStreamManager2.getInstance().getStreamer().getImgTexFilterMgt().getFilter());
        controller.pause().stop().destroy();
    }

    @Test
    public void chatRowsTellTheLiveTimeAndFullScreenHidesTheChat() throws Exception {
        // setup runs create through visible without a callback, since this test reads chat rows
        // and not events.
        ActivityController<LiveRoomActivity> controller = Robolectric.buildActivity(LiveRoomActivity.class,
                Examples.liveIntent(example, "watch", server)).setup();
        LiveRoomActivity activity = controller.get();
        LiveController live = (LiveController) activity.findViewById(R.id.live_controller);
        // Once the first view report lands, the main looper clock moves 65 seconds, so a row sent
        // now shows 01:05 (65 s is 1 min 5 s).
        Examples.waitFor(() -> server.viewReports.size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertEquals("01:05", timeTag(activity, "老师好"));

        // Removing the stream from the server ends the live; after the end text shows, a new row
        // carries no visible time tag, and timeTag gives an empty string.
        server.streams.remove("s-61002");
        Examples.waitFor(() -> Examples.texts(live).contains("直播已结束"));
        assertEquals("", timeTag(activity, "再见"));

        // Full screen hides the chat container, and normal brings it back.
        live.onPullWindowChanged(WindowStyle.FULL_SCREEN, 0, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.live_chat_container).getVisibility());
        live.onPullWindowChanged(WindowStyle.NORMAL, 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.live_chat_container).getVisibility());
        controller.pause().stop().destroy();
    }

    /** Sends a chat message and gives the time tag that its row shows. */
    private static String timeTag(LiveRoomActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_chat)).setText(text);
        activity.findViewById(R.id.btn_send).performClick();
        ListView chat = (ListView) activity.findViewById(R.id.lv_chat);
        // The row just sent is the adapter's last, so getView at count minus 1 builds it; a hidden
        // time tag counts as empty.
        TextView time = (TextView) chat.getAdapter().getView(chat.getCount() - 1, null, chat).findViewById(R.id.tv_chat_time);
        return time.getVisibility() == View.VISIBLE ? time.getText().toString() : "";
    }

    @Test
    public void viewerPlaysAsksStatusAndReportsViews() throws Exception {
        ActivityController<LiveRoomActivity> controller = room("watch");
        LiveController live = (LiveController) controller.get().findViewById(R.id.live_controller);
        assertNull(live.getLiveStreamer());
        // a report is dropped while the one before is in flight, so the first one ends before the resume
        List<String> reported = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Counts finished reports; waiting for one before pausing keeps the second report from
        // being dropped while the first is still in flight.
        LiveViewListener done = () -> reported.add("done");
        LiveStreamManager.getInstance().addViewListener(done);
        Examples.waitFor(() -> reported.size() == 1 && Examples.texts(live).contains("直播状态：1"));
        LiveStreamManager.getInstance().removeViewListener(done);
        assertEquals("pullStart 高二化学：氧化还原", events.get(0));
        // The first report has isStart 0 and the broadcaster's puid 52001; the one after the pause
        // and resume must have isStart 1.
        assertEquals("0", server.viewReports.get(0).get("isStart"));
        assertEquals("52001", server.viewReports.get(0).get("puid"));
        assertTrue(Examples.texts(live).contains("直播状态：1"));

        // Pausing and resuming sends a second view report and raises a paused true event.
        controller.pause();
        controller.resume();
        Examples.waitFor(() -> server.viewReports.size() == 2);
        assertEquals("1", server.viewReports.get(1).get("isStart"));
        assertTrue(events.contains("paused true"));

        // Removing the stream on the server ends playback, so pullStop arrives and the end text
        // shows.
        server.streams.remove("s-61002");
        Examples.waitFor(() -> events.contains("pullStop"));
        assertTrue(Examples.texts(live).contains("直播已结束"));
        controller.pause().stop().destroy();
    }

    @Test
    public void statusIs3856WhenUnknownOrBadAndCallsInFlightAreDropped() throws Exception {
        // The stub answers with a non-numeric status for stream bad.
        server.liveStatus.put("bad", "abc");
        List<String> statuses = new ArrayList<>();
        LiveStatusListener listener = (stream, status) -> statuses.add(stream + "=" + status);
        // The same listener goes on both singleton managers and is removed below, since the
        // singletons outlive the test.
        LiveStreamManager.getInstance().addStatusListener(listener);
        LiveStreamManager2.getInstance().addStatusListener(listener);
        // The second request goes out while the first is in flight and is dropped, so only one
        // status arrives, for unknown, with 3856; the same holds on LiveStreamManager2 for bad.
        LiveStreamManager.getInstance().requestLiveStatus("unknown", "v");
        LiveStreamManager.getInstance().requestLiveStatus("dropped", "v");
        Examples.waitFor(() -> statuses.size() == 1);
        LiveStreamManager2.getInstance().requestLiveStatus("bad", "t");
        LiveStreamManager2.getInstance().requestLiveStatus("dropped", "t");
        Examples.waitFor(() -> statuses.size() == 2);
        LiveStreamManager.getInstance().removeStatusListener(listener);
        LiveStreamManager2.getInstance().removeStatusListener(listener);
        assertEquals("[unknown=3856, bad=3856]", statuses.toString());
    }

    @Test
    public void chatTabsFollowTheCoursewareAndIntroRules() throws Exception {
        // a viewer of a source "19" live with an introduction: chat, courseware, intro
        ActivityController<LiveRoomActivity> viewer = room("watch");
        ViewPager pager = (ViewPager) viewer.get().findViewById(R.id.live_viewpager);
        // A viewer of this example gets three pages in order, chat, courseware and intro, and each
        // tab click selects its page index.
        assertEquals(3, pager.getAdapter().getCount());
        viewer.get().findViewById(R.id.tv_live_course_ware).performClick();
        assertEquals(1, pager.getCurrentItem());
        viewer.get().findViewById(R.id.tv_live_introduction).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(Examples.texts(pager).contains("本节课讲解氧化还原反应的配平方法。"));
        pager.setCurrentItem(1, false);
        // The courseware page is a WebAppViewerFragment.
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof WebAppViewerFragment);

        // chat rows carry the sender and the text
        pager.setCurrentItem(0, false);
        ((EditText) viewer.get().findViewById(R.id.et_chat)).setText("老师好");
        viewer.get().findViewById(R.id.btn_send).performClick();
        ListView chat = (ListView) viewer.get().findViewById(R.id.lv_chat);
        // Each row text joins the sender's name and the message with a full-width colon.
        assertTrue(Examples.texts(chat.getAdapter().getView(0, null, chat)).contains("王老师：老师好"));
        // the pages are the chat fragment's own: removing it leaves none of them in the room
        FragmentManager fragments = viewer.get().getSupportFragmentManager();
        // commitNow removes the chat fragment at once; the empty fragment list shows that the
        // pager's pages were children of that fragment, not of the activity.
        fragments.beginTransaction().remove(fragments.findFragmentById(R.id.live_chat_container)).commitNow();
        assertEquals("[]", fragments.getFragments().toString());
        viewer.pause().stop().destroy();

        // the broadcaster's own live has no courseware; the intro tab follows chat
        ActivityController<LiveRoomActivity> own = room("broadcast");
        pager = (ViewPager) own.get().findViewById(R.id.live_viewpager);
        // Without courseware there are two pages, the courseware tab is hidden, and intro moves to
        // index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.GONE, own.get().findViewById(R.id.tv_live_course_ware).getVisibility());
        own.get().findViewById(R.id.tv_live_introduction).performClick();
        assertEquals(1, pager.getCurrentItem());
        own.pause().stop().destroy();

        // no title, no introduction, not source "19": chat alone, no tab strip
        Intent plain = Examples.liveIntent(example, "watch", server);
        // The parcelled LiveParams is read from the intent, edited, and put back under the same
        // key, replacing the old extra.
        LiveParams params = plain.getParcelableExtra("liveParams");
        params.setLiveTitle("");
        params.setLiveIntroduce(null);
        params.setSource("7");
        ActivityController<LiveRoomActivity> alone = room(plain.putExtra("liveParams", params));
        // With no title, no introduction and a source other than 19, only the chat page remains
        // and the head view with the tabs is hidden.
        assertEquals(1, ((ViewPager) alone.get().findViewById(R.id.live_viewpager)).getAdapter().getCount());
        assertEquals(View.GONE, alone.get().findViewById(R.id.rlo_head_view).getVisibility());
        alone.pause().stop().destroy();
    }
}
