package com.elnoren.mobile.note.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ListView;

import com.elnoren.mobile.group.OperationAuth;
import com.elnoren.mobile.group.TopicReply;
import com.elnoren.mobile.note.NoteInfo;

import java.util.ArrayList;

/**
 * Shows a note and its replies in one list: the note and its rows come from the intent
 * ("noteInfo", and "items": top header, texts, images, attachments, bottom header, replies).
 */
public class NoteDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Parcelable> items = getIntent().getParcelableArrayListExtra("items");
        int replyCount = 0;
        for (Parcelable item : items) {
            if (item instanceof TopicReply) {
                replyCount++;
            }
        }
        NoteContentAndNoteReplyListAdapter adapter = new NoteContentAndNoteReplyListAdapter(this, items,
                new OperationAuth());
        adapter.setNoteInfo((NoteInfo) getIntent().getParcelableExtra("noteInfo"));
        adapter.setReplyCount(replyCount);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        setContentView(listView);
    }
}
