/*
 * Lays out one reply as a blue author row above a black text row, both filled from the TopicReply
 * by setData. The other setters only keep the reply-to id, the two authorisation objects and the
 * listener on the view; nothing drawn depends on them. The child views are built once per
 * instance, so a reused row needs setData again to show another reply.
 */
package com.elnoren.mobile.note.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnoren.mobile.group.OperationAuth;
import com.elnoren.mobile.group.TopicReply;
import com.elnoren.mobile.group.UserAuth;

/**
 * One reply under a note: its author and text.
 */
public class ReplyItemView extends LinearLayout {

    /**
     * Listens to the reply rows.
     */
    public interface ReplyItemListener {
    }

    private final TextView authorView;
    private final TextView contentView;
    private TopicReply reply;
    private int replyMeId;
    private OperationAuth operationAuth;
    private UserAuth userAuth;
    private ReplyItemListener replyListener;

    public ReplyItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (15 * getResources().getDisplayMetrics().density);
        // Top and bottom padding are a third of the 15dp side padding; on a density-3 screen that
        // is 45px at the sides and 15px above and below.
        setPadding(padding, padding / 3, padding, padding / 3);
        authorView = new TextView(context);
        authorView.setTextColor(0xff0099ff);
        addView(authorView);
        contentView = new TextView(context);
        contentView.setTextColor(Color.BLACK);
        addView(contentView);
    }

    public void setData(TopicReply reply) {
        this.reply = reply;
        // Both rows are overwritten on every call, so a reused row keeps no text from its previous
        // reply.
        authorView.setText(reply.getCreatorName());
        contentView.setText(reply.getContent());
    }

    public void setReplyMeId(int replyMeId) {
        this.replyMeId = replyMeId;
    }

    public void setmOperationAuth(OperationAuth operationAuth) {
        this.operationAuth = operationAuth;
    }

    public void setUserAuth(UserAuth userAuth) {
        this.userAuth = userAuth;
    }

    public void setReplyListener(ReplyItemListener listener) {
        this.replyListener = listener;
    }
}
