/*
 * Adapts one mixed list of Parcelable items into a note detail page: a top header, text blocks,
 * images, attachment lists, a bottom header and replies. getItemViewType picks the row type from
 * each item's runtime class. getView then reuses the recycled view if it has the matching class,
 * otherwise it builds a new one, and binds it with the item plus adapter-wide state supplied
 * through setters. Header rows show the shared noteInfo rather than their own item. Most setters
 * only store a value, so callers refresh the list themselves afterwards; setPraisePanelVisibility
 * is the one setter that refreshes on its own.
 */
package com.elnoren.mobile.note.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elnoren.mobile.attachment.AttachmentViewLayout;
import com.elnoren.mobile.group.OperationAuth;
import com.elnoren.mobile.group.TopicReply;
import com.elnoren.mobile.group.UserAuth;
import com.elnoren.mobile.login.LoginManager;
import com.elnoren.mobile.note.NoteContentListener;
import com.elnoren.mobile.note.NoteDetailHeader;
import com.elnoren.mobile.note.NoteImage;
import com.elnoren.mobile.note.NoteInfo;
import com.elnoren.mobile.note.NoteText;
import com.elnoren.mobile.note.NoteUtil;
import com.elnoren.mobile.note.bean.AttachmentList;
import com.elnoren.mobile.note.widget.NoteBodyView;
import com.elnoren.mobile.note.widget.NoteHeaderBottomView;
import com.elnoren.mobile.note.widget.NoteHeaderTopView;
import com.elnoren.mobile.note.widget.NoteImageView;
import com.elnoren.mobile.note.widget.NoteTextView;
import com.elnoren.mobile.note.widget.ReplyItemView;
import com.elnoren.mobile.user.UserInfo;
import com.fanzhou.util.DisplayUtils;

import java.util.List;

public class NoteContentAndNoteReplyListAdapter extends BaseAdapter {

    /**
     * Ordinals serve as the view type ids, so the declaration order fixes the numbers 0 to 5 used
     * by getItemViewType and getView.
     */
    private enum ViewType {
        NOTE_HEADER_TOP, NOTE_TEXT, NOTE_IMAGE, NOTE_ATTACHMENT, NOTE_HEADER_BOTTOM, NOTE_REPLY
    };

    protected Context context;
    /**
     * The constructor stores the caller's list itself, so changes the caller makes to it show up
     * after notifyDataSetChanged.
     */
    private List<Parcelable> items;
    private boolean editMode;
    private String noteId;
    private int replyMeId;
    protected ReplyItemView.ReplyItemListener replyListener;
    private NoteInfo noteInfo;
    private NoteBodyView.NoteBodyListener noteBodyListener;
    /**
     * The sign stays shown on the top header unless setShowSign(false) is called.
     */
    private boolean showSignFlag = true;
    private int from;
    private boolean replyOrderEnabled;
    private int loadAllVisibility;
    private int praisePanelVisibility;
    private int replyOrder;
    private String replyOrderName;
    private int replyOrderValue;
    private int replyCount;
    private boolean loadMore;
    private NoteContentListener contentItemListener;
    /**
     * When true, text and image rows get the fixed color 0xff999999 behind their content instead
     * of white.
     */
    private boolean alternateBackground = false;
    protected UserInfo currentUser;
    protected OperationAuth operationAuth;
    private UserAuth userAuth;

    private ReplyListener listener;

    /**
     * Callback that receives a reply; it is stored through setReplyListener and returned by
     * getListener.
     */
    public interface ReplyListener {
        void onReplyClick(TopicReply replyMe);
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public ReplyListener getListener() {
        return listener;
    }

    public void setReplyListener(ReplyListener listener) {
        this.listener = listener;
    }

    public NoteContentAndNoteReplyListAdapter(Context ctx,
            List<Parcelable> objects, OperationAuth operation) {
        // Delegates with a null UserAuth, and that null is what each reply row then receives.
        this(ctx, objects, operation, null);
    }

    public NoteContentAndNoteReplyListAdapter(Context ctx,
            List<Parcelable> objects, OperationAuth operation,
            UserAuth userAuth) {
        this.context = ctx;
        items = objects;
        // The current user is read once, when the adapter is built.
        currentUser = LoginManager.getInstance(ctx).getCurrentUser();
        this.operationAuth = operation;
        this.userAuth = userAuth;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return items == null ? 0 : items.size();
    }

    public Parcelable getItemAt(int position) {
        // A null list yields a null item; otherwise the position must lie within the list's
        // bounds.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Parcelable data = getItemAt(position);
        // A null item produces a null row view.
        if (data == null) {
            return null;
        }

        int type = getItemViewType(position);
        if (type == ViewType.NOTE_HEADER_TOP.ordinal()) {
            // The instanceof check keeps a recycled view of another row type from being cast to
            // the wrong class; a mismatch creates a fresh view.
            if (view == null || !(view instanceof NoteHeaderTopView)) {
                view = new NoteHeaderTopView(context);
            }
            // The top header ignores its list item and shows noteInfo, together with the listener
            // and the flags stored by the setters.
            NoteHeaderTopView topView = (NoteHeaderTopView) view;
            topView.setNoteBodyListener(noteBodyListener);
            topView.setShowSign(showSignFlag);
            topView.setFrom(from);
            topView.setData(noteInfo);

        } else if (type == ViewType.NOTE_TEXT.ordinal()) {
            if (view == null || !(view instanceof NoteTextView)) {
                view = new NoteTextView(context);
            }
            NoteTextView etItem = (NoteTextView) view;
            NoteText nt = (NoteText) data;
            etItem.setPosition(position);
            // Content rows in this list are always shown read-only.
            etItem.setEditMode(false);
            if (nt != null) {
                etItem.setNoteText(nt);
            }
            if (alternateBackground) {
                etItem.contentView.setBackgroundColor(0xff999999);
            } else {
                etItem.contentView.setBackgroundColor(Color.WHITE);
            }
            etItem.setContentItemListener(contentItemListener);

        } else if (type == ViewType.NOTE_IMAGE.ordinal()) {
            if (view == null || !(view instanceof NoteImageView)) {
                view = new NoteImageView(context);
            }
            NoteImageView imageView = (NoteImageView) view;
            NoteImage ni = (NoteImage) data;
            imageView.setEditMode(false);
            if (ni != null) {
                imageView.setNoteImage(ni);
            }
            imageView.setPosition(position);
            if (alternateBackground) {
                imageView.contentView.setBackgroundColor(0xff999999);
            } else {
                imageView.contentView.setBackgroundColor(Color.WHITE);
            }
            imageView.setContentItemListener(contentItemListener);

        } else if (type == ViewType.NOTE_ATTACHMENT.ordinal()) {
            if (view == null || !(view instanceof AttachmentViewLayout)) {
                view = new AttachmentViewLayout(context);
            }
            AttachmentList commentAtts = (AttachmentList) data;
            AttachmentViewLayout groupAttachmentViewLayout = (AttachmentViewLayout) view;
            // Adds 15dp of horizontal padding on each side, converted to pixels for the screen
            // density, with no vertical padding.
            groupAttachmentViewLayout.setPadding(DisplayUtils.dpToPx(context, 15.0F), 0,
                    DisplayUtils.dpToPx(context, 15.0F), 0);
            NoteUtil.setupAttachmentView(groupAttachmentViewLayout);
            groupAttachmentViewLayout.setShowTailView(false);
            groupAttachmentViewLayout.setAttachmentList(commentAtts
                    .getAttachmentList());

        } else if (type == ViewType.NOTE_HEADER_BOTTOM.ordinal()) {
            if (view == null || !(view instanceof NoteHeaderBottomView)) {
                view = new NoteHeaderBottomView(context);
            }

            // The bottom header takes reply ordering, the reply count, load-more state and the
            // visibility settings from fields set by the caller, then binds noteInfo.
            NoteHeaderBottomView headView = (NoteHeaderBottomView) view;
            headView.setFrom(from);
            headView.setNoteBodyListener(noteBodyListener);
            headView.setPraisePanelVisiable(praisePanelVisibility);
            headView.setReplyOrderEnable(replyOrderEnabled);
            headView.setLoadAllVisibility(loadAllVisibility);
            headView.setReplyOrder(replyOrder);
            headView.setReplyOrderInfo(replyOrderName, replyOrderValue);
            headView.setReplyCount(replyCount);
            headView.setLoadMore(loadMore);
            headView.setData(noteInfo);

        } else if (type == ViewType.NOTE_REPLY.ordinal()) {
            if (view == null || !(view instanceof ReplyItemView)) {
                view = new ReplyItemView(context);
            }
            ReplyItemView replyItem = (ReplyItemView) view;
            // getItemViewType sends every unrecognised item class here, so such items must be
            // TopicReply instances or this cast throws.
            TopicReply tp = (TopicReply) data;
            replyItem.setData(tp);
            replyItem.setReplyMeId(replyMeId);
            replyItem.setmOperationAuth(operationAuth);
            replyItem.setUserAuth(userAuth);
            replyItem.setReplyListener(replyListener);

        }

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        Parcelable data = getItemAt(position);
        // A header numbered 0 maps to NOTE_HEADER_TOP (0), and any other number, such as 2, maps
        // to NOTE_HEADER_BOTTOM (4); a null item fails every instanceof check and falls through to
        // NOTE_REPLY (5).
        if (data instanceof NoteDetailHeader) {
            NoteDetailHeader header = (NoteDetailHeader) data;
            return (header.getNumber() == 0 ? ViewType.NOTE_HEADER_TOP
                    : ViewType.NOTE_HEADER_BOTTOM).ordinal();
        } else if (data instanceof NoteText) {
            return ViewType.NOTE_TEXT.ordinal();
        } else if (data instanceof NoteImage) {
            return ViewType.NOTE_IMAGE.ordinal();

        } else if (data instanceof AttachmentList) {
            return ViewType.NOTE_ATTACHMENT.ordinal();

        } else {
            return ViewType.NOTE_REPLY.ordinal();
        }
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    public void setReplyMeId(int replyMeId) {
        this.replyMeId = replyMeId;
    }

    // 添加回复监听
    public void setReplyItemListener(ReplyItemView.ReplyItemListener replyListener) {
        this.replyListener = replyListener;
    }

    public void setNoteInfo(NoteInfo item) {
        this.noteInfo = item;
    }

    // 添加列表头部监听
    public void setNoteBodyListener(NoteBodyView.NoteBodyListener listener) {
        this.noteBodyListener = listener;
    }

    public void setShowSign(boolean showSign) {
        this.showSignFlag = showSign;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public void setReplyOrderEnable(boolean enable) {
        this.replyOrderEnabled = enable;
    }

    public void setLoadAllVisibility(int visibility) {
        this.loadAllVisibility = visibility;
    }

    public void setPraisePanelVisibility(int visibility) {
        this.praisePanelVisibility = visibility;
        // Unlike the other setters, this one redraws the list straight away, so the praise panel
        // updates without the caller having to refresh.
        notifyDataSetChanged();
    }

    public void setReplyOrder(int order) {
        this.replyOrder = order;
    }

    public void setReplyOrderInfo(String info, int order) {
        // The name and the value are handed to the bottom header together through
        // setReplyOrderInfo.
        this.replyOrderName = info;
        this.replyOrderValue = order;
    }

    public void setReplyCount(int count) {
        this.replyCount = count;
    }

    public void setLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
    }

    public void setContentItemListener(NoteContentListener listener) {
        this.contentItemListener = listener;
    }

    public void setAlternateBackground(boolean alternateBackground) {
        this.alternateBackground = alternateBackground;
    }

}
