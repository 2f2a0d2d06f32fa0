/*
 * Builds a fixed vertical stack of five text rows on a light grey background: reply count, reply
 * order, praise panel, load-all and load-more, in the order the constructor adds them. The list
 * adapter fills or toggles each row through the setters. Only the reply count and the order text
 * change content after construction. The other three rows keep fixed string resources and are only
 * shown or hidden. setData stores the note but redraws nothing.
 */
package com.elnoren.mobile.note.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.elnoren.mobile.R;
import com.elnoren.mobile.note.NoteInfo;

/**
 * The bottom header of a note, above its replies: the reply count and order, the praise panel
 * and the load-all and load-more states.
 */
public class NoteHeaderBottomView extends NoteBodyView {

    private final TextView replyCountView;
    private final TextView replyOrderView;
    private final TextView praisePanel;
    private final TextView loadAllView;
    private final TextView loadMoreView;
    private int replyOrder;
    /**
     * replyOrder is set by setReplyOrder, and replyOrderValue by setReplyOrderInfo, which also
     * replaces the shown order text; neither stored number changes what is drawn.
     */
    private int replyOrderValue;

    public NoteHeaderBottomView(Context context) {
        super(context);
        setBackgroundColor(0xfff5f6f8);
        replyCountView = addText(14);
        replyCountView.setTextColor(Color.BLACK);
        replyOrderView = addText(13);
        replyOrderView.setTextColor(Color.DKGRAY);
        praisePanel = addText(13);
        praisePanel.setTextColor(0xffd0021b);
        praisePanel.setText(R.string.note_praise);
        loadAllView = addText(13);
        loadAllView.setTextColor(0xff0099ff);
        loadAllView.setText(R.string.note_load_all);
        loadMoreView = addText(13);
        loadMoreView.setTextColor(Color.DKGRAY);
        loadMoreView.setText(R.string.note_load_more);
    }

    /**
     * Takes a View visibility constant (VISIBLE, INVISIBLE or GONE) as given, unlike the boolean
     * setters, which only choose between VISIBLE and GONE.
     */
    public void setPraisePanelVisiable(int visibility) {
        praisePanel.setVisibility(visibility);
    }

    public void setReplyOrderEnable(boolean enable) {
        replyOrderView.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setLoadAllVisibility(int visibility) {
        loadAllView.setVisibility(visibility);
    }

    public void setReplyOrder(int order) {
        this.replyOrder = order;
    }

    public void setReplyOrderInfo(String info, int order) {
        this.replyOrderValue = order;
        replyOrderView.setText(info);
    }

    public void setReplyCount(int count) {
        // The count is passed as a format argument, so note_reply_count must hold one integer
        // placeholder; a count of 3 fills it with 3.
        replyCountView.setText(getResources().getString(R.string.note_reply_count, count));
    }

    public void setLoadMore(boolean loadMore) {
        loadMoreView.setVisibility(loadMore ? VISIBLE : GONE);
    }

    @Override
    public void setData(NoteInfo noteInfo) {
        this.noteInfo = noteInfo;
    }
}
