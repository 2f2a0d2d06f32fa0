/*
 * Checks that LiveParams and LiveId come back from an Android Parcel with their fields intact, and
 * that equality rests on stream name and vdoid alone. Each test writes a value through roundTrip,
 * reads a copy back with the type's CREATOR, then edits the copy and compares it with the source.
 */
package com.elnoren.mobile.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveParamsTest {

    /**
     * Writes into a pooled Parcel and rewinds to position 0, so the creator reads from the start
     * and not from where writing stopped. It then builds the copy and recycles the parcel; the
     * copy is a separate object, so later checks go through equals.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void liveParamsSurviveAParcelAndCompareByStreamAndVdoid() {
        LiveParams params = new LiveParams();
        params.setStreamName("s-1");
        params.setVdoid("v-1");
        params.setPuid(1024);
        params.setPullUrl(new PullLinks("http://pull/s-1"));
        params.setDownUrl(new ReplayUrl("http://replay/s-1"));
        params.setModeType(3);
        params.setLiveIntroduce("intro");
        params.setSource("19");
        LiveParams copy = roundTrip(params, LiveParams.CREATOR);
        assertEquals(params, copy);
        assertEquals(1024, copy.getPuid());
        assertEquals("http://pull/s-1", copy.getPullUrl().getUrl());
        assertEquals("http://replay/s-1", copy.getDownUrl().getUrl());
        assertEquals(3, copy.getModeType());
        // The chat room id was never set, and the copy carries Integer.MIN_VALUE as its unset
        // value.
        assertEquals(Integer.MIN_VALUE, copy.getChatRoomId());
        assertEquals("intro", copy.getLiveIntroduce());
        assertEquals("19", copy.getSource());

        LiveParams other = roundTrip(params, LiveParams.CREATOR);
        // puid now differs (7 against 1024), yet the two stay equal because puid takes no part in
        // equality; changing vdoid to v-2 below breaks it.
        other.setPuid(7);
        assertEquals(params, other);
        other.setVdoid("v-2");
        assertNotEquals(params, other);
        // unset names compare too
        assertEquals(new LiveParams(), new LiveParams());
        assertNotEquals(new LiveParams(), params);
    }

    @Test
    public void liveIdSurvivesAParcelAndTakesEmptyAsUnset() {
        LiveId id = new LiveId();
        id.setStreamName("s-1");
        LiveId copy = roundTrip(id, LiveId.CREATOR);
        // An empty vdoid on the copy must equal the source's never-set vdoid, with matching hash
        // codes so both behave alike as keys in hash sets and maps.
        copy.setVdoid("");
        assertEquals(id, copy);
        assertEquals(id.hashCode(), copy.hashCode());
        copy.setVdoid("v");
        assertNotEquals(id, copy);
    }
}
