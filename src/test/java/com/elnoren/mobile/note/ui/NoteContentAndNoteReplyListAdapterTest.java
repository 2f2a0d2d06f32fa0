/*
 * Tests NoteContentAndNoteReplyListAdapter, which turns a mixed list of parcelable note parts into
 * list rows of matching view types. The first test reads the adapter off a real NoteDetailActivity
 * built from note.json and checks the rows in order. The others build the adapter directly through
 * the adapter helper and check row kinds, view reuse and background.
 */
package com.elnoren.mobile.note.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.elnoren.mobile.Examples;
import com.elnoren.mobile.attachment.AttachmentViewLayout;
import com.elnoren.mobile.group.OperationAuth;
import com.elnoren.mobile.group.TopicReply;
import com.elnoren.mobile.note.NoteDetailHeader;
import com.elnoren.mobile.note.NoteImage;
import com.elnoren.mobile.note.NoteText;
import com.elnoren.mobile.note.bean.AttachmentList;
import com.elnoren.mobile.note.widget.NoteHeaderBottomView;
import com.elnoren.mobile.note.widget.NoteHeaderTopView;
import com.elnoren.mobile.note.widget.NoteImageView;
import com.elnoren.mobile.note.widget.NoteTextView;
import com.elnoren.mobile.note.widget.ReplyItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NoteContentAndNoteReplyListAdapterTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void noteScreenShowsEveryRowKindInOrder() throws Exception {
        Intent intent = Examples.noteIntent(Examples.json("note.json"));
        NoteDetailActivity activity = Robolectric.buildActivity(NoteDetailActivity.class, intent).setup().get();
        ListView list = (ListView) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        NoteContentAndNoteReplyListAdapter adapter = (NoteContentAndNoteReplyListAdapter) list.getAdapter();
        assertEquals(9, adapter.getCount());
        NoteHeaderTopView top = (NoteHeaderTopView) adapter.getView(0, null, list);
        assertTrue(Examples.texts(top).contains("第三章 读书笔记"));
        // the example's image file is shown, the missing one as the placeholder
        assertEquals(0xff3c9a3c, pixel(adapter.getView(3, null, list)));
        assertEquals(0xff9db4c0, pixel(adapter.getView(4, null, list)));
        assertTrue(Examples.texts(adapter.getView(5, null, list)).contains("讲义.pdf"));
        assertTrue(Examples.texts(adapter.getView(6, null, list)).contains("2 条回复"));
        assertTrue(Examples.texts(adapter.getView(8, null, list)).contains("第二段能再讲讲吗？"));
    }

    @Test
    public void rowKindComesFromClassAndHeaderNumber() {
        // One item of each kind, in type order; the type comes from the item's class and, for
        // NoteDetailHeader, from its number, so headers 0 and 2 give types 0 and 4.
        NoteContentAndNoteReplyListAdapter adapter = adapter(new NoteDetailHeader(0), new NoteText("a"),
                new NoteImage(null), new AttachmentList(new ArrayList<>()), new NoteDetailHeader(2),
                new TopicReply("b", "c"));
        for (int i = 0; i < 6; i++) {
            assertEquals(i, adapter.getItemViewType(i));
        }
        // A null parent is enough to build these rows.
        assertTrue(adapter.getView(4, null, null) instanceof NoteHeaderBottomView);
        assertTrue(adapter.getView(3, null, null) instanceof AttachmentViewLayout);
    }

    @Test
    public void recycledViewOfAnotherKindIsReplaced() {
        NoteContentAndNoteReplyListAdapter adapter = adapter(new NoteText("a"), new TopicReply("b", "c"));
        View text = adapter.getView(0, null, null);
        // A convertView of the same kind comes back as is; one of another kind is not reused, and
        // a new ReplyItemView is built.
        assertSame(text, adapter.getView(0, text, null));
        View reply = adapter.getView(1, text, null);
        assertNotSame(text, reply);
        assertTrue(reply instanceof ReplyItemView);
    }

    @Test
    public void alternateBackgroundGraysContentRows() {
        NoteContentAndNoteReplyListAdapter adapter = adapter(new NoteText("a"));
        NoteTextView row = (NoteTextView) adapter.getView(0, null, null);
        assertEquals(Color.WHITE, ((ColorDrawable) row.contentView.getBackground()).getColor());
        // The flag takes effect when a row is bound, so binding the same row again turns its
        // content background from white to gray.
        adapter.setAlternateBackground(true);
        adapter.getView(0, row, null);
        assertEquals(0xff999999, ((ColorDrawable) row.contentView.getBackground()).getColor());
    }

    private static int pixel(View image) {
        // Pixel (0, 0) of the bitmap behind an image row's content view.
        return ((BitmapDrawable) ((NoteImageView) image).contentView.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static NoteContentAndNoteReplyListAdapter adapter(Parcelable... items) {
        // Copies the items into a mutable ArrayList, since the list from Arrays.asList has a fixed
        // size.
        return new NoteContentAndNoteReplyListAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(items)), new OperationAuth());
    }
}
