package com.elnoren.mobile;

import android.content.Intent;
import android.os.Parcelable;

import com.elnoren.mobile.group.TopicReply;
import com.elnoren.mobile.note.NoteDetailHeader;
import com.elnoren.mobile.note.NoteImage;
import com.elnoren.mobile.note.NoteInfo;
import com.elnoren.mobile.note.NoteText;
import com.elnoren.mobile.note.bean.AttachmentList;
import com.elnoren.mobile.note.ui.NoteDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;

/** Builds the starts' intents from the example input under src/test/resources/starts/. */
public class Examples {

    public static JSONObject json(String name) throws Exception {
        try (InputStream in = Examples.class.getResourceAsStream("/starts/" + name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static ArrayList<String> strings(JSONArray array) throws Exception {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        return list;
    }

    /** A note screen's intent: top header, texts, images, attachments, bottom header, replies. */
    public static Intent noteIntent(JSONObject note) throws Exception {
        ArrayList<Parcelable> items = new ArrayList<>();
        items.add(new NoteDetailHeader(0));
        for (String text : strings(note.getJSONArray("texts"))) items.add(new NoteText(text));
        for (String image : strings(note.getJSONArray("images"))) items.add(new NoteImage(image));
        items.add(new AttachmentList(strings(note.getJSONArray("attachments"))));
        items.add(new NoteDetailHeader(1));
        JSONArray replies = note.getJSONArray("replies");
        for (int i = 0; i < replies.length(); i++) {
            items.add(new TopicReply(replies.getJSONArray(i).getString(0), replies.getJSONArray(i).getString(1)));
        }
        return new Intent(RuntimeEnvironment.getApplication(), NoteDetailActivity.class)
                .putExtra("noteInfo", new NoteInfo(note.getString("title"), note.getString("author")))
                .putParcelableArrayListExtra("items", items);
    }
}
