/*
 * Builds the reader's brightness and page-colour panel: a 0..255 seek bar whose every change goes
 * to the reader's button listener, plus four swatches (white, yellow, green, dark) for the page
 * background. The host must call setBookReaderInfo, and setActionListener for the seek bar, before
 * the view is created, because initViews reads the stored brightness and background colour at
 * once. changeTheme highlights the swatch whose colour equals the stored background, while a click
 * selects a swatch directly and reports its colour through onColorSelectChanged. The dark swatch
 * switches the icons and the seek bar drawable to their night variants, and the three light
 * swatches use the day variants.
 */
package com.elnoren.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnoren.reader.R;
import com.elnoren.reader.bookreader.BookReaderInfo;
import com.elnoren.reader.bookreader.EnumReaderButton;
import com.elnoren.reader.bookreader.ReaderButtonListener;

/**
 * 亮度设置页面
 */

public class LightNessSettingFragment extends Fragment implements View.OnClickListener {
    private SeekBar sbLightness;
    private View light_adjust_view;
    private TextView whiteTv;
    private TextView yellowTv;
    private TextView greenTv;
    private ImageButton blackIbn;
    private ImageView lowDarkIv;
    private ImageView highBrightIv;


    private View root;
    private Context mContext;
    private ReaderButtonListener actionListener;
    /**
     * Optional; when it is null, clicks are still applied to the panel.
     */
    private onColorSelectChanged mOnColorSelectChanged;
    private BookReaderInfo mBookReaderInfo;


    //颜色改变接口
    public interface onColorSelectChanged {
        void onColorSelectChanged(int position, int color);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.epub_read_lightness_setting, container, false);
        initViews();
        return root;
    }

    /**
     * Requires root to be inflated and mBookReaderInfo to be set; mContext is taken from the
     * activity and used for every resource lookup.
     */
    private void initViews() {
        mContext = getActivity();
        light_adjust_view = root.findViewById(R.id.light_adjust_view);
        sbLightness = root.findViewById(R.id.sb_light_adjust);
        whiteTv = root.findViewById(R.id.tv_white);
        yellowTv = root.findViewById(R.id.tv_yellow);
        greenTv = root.findViewById(R.id.tv_green);
        blackIbn = root.findViewById(R.id.ib_dark);
        lowDarkIv = root.findViewById(R.id.lum_dark);
        highBrightIv = root.findViewById(R.id.lum_light);

        // Progress runs 0..255, and the stored brightness is shown unchanged. setMax reports the
        // progress too, so the listener is set after it.
        sbLightness.setMax(255);
        sbLightness.setOnSeekBarChangeListener(mLightnessSBListener);
        // A stored brightness other than 0 moves the bar and calls the listener at once, so
        // actionListener must already be set here.
        sbLightness.setProgress(mBookReaderInfo.config.getBrightness());
        whiteTv.setOnClickListener(this);
        yellowTv.setOnClickListener(this);
        greenTv.setOnClickListener(this);
        blackIbn.setOnClickListener(this);

        changeTheme();

        // Consumes touches that reach the panel itself, so taps between the controls go no
        // further.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Copies the old drawable's bounds onto its replacement, so the new track occupies the same
     * area.
     */
    private void setSeekBarStyle(int resourceId) {
        Rect bounds = sbLightness.getProgressDrawable().getBounds();
        sbLightness.setProgressDrawable(mContext.getResources().getDrawable(resourceId));
        sbLightness.getProgressDrawable().setBounds(bounds);
    }


    public void setOnColorSelectChanged(onColorSelectChanged onColorSelectChanged) {
        mOnColorSelectChanged = onColorSelectChanged;
    }

    /**
     * Compares the stored background with the four swatch colours in turn; when none matches,
     * neither the swatch states nor the panel colour change.
     */
    public void changeTheme() {
        if (mContext.getResources().getColor(R.color.color_f5f6f8) == mBookReaderInfo.config.getBackgroundColor()) {
            setWhite();
        } else if (mContext.getResources().getColor(R.color.epub_black_bg_color) == mBookReaderInfo.config.getBackgroundColor()) {
            setDark();
        } else if (mContext.getResources().getColor(R.color.color_faf3e3) == mBookReaderInfo.config.getBackgroundColor()) {
            setYellow();
        } else if (mContext.getResources().getColor(R.color.color_add0b2) == mBookReaderInfo.config.getBackgroundColor()) {
            setGreen();
        }
    }

    public void setActionListener(ReaderButtonListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setBookReaderInfo(BookReaderInfo bookReaderInfo) {
        this.mBookReaderInfo = bookReaderInfo;
    }

    /**
     * Each swatch setter selects exactly one of the four views and paints the panel. The panel
     * colour comes from a different resource than the page colour reported on click.
     */
    private void setWhite() {
        whiteTv.setSelected(true);
        yellowTv.setSelected(false);
        greenTv.setSelected(false);
        blackIbn.setSelected(false);
        light_adjust_view.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        setDarkIcon();
    }

    private void setYellow() {
        whiteTv.setSelected(false);
        yellowTv.setSelected(true);
        greenTv.setSelected(false);
        blackIbn.setSelected(false);
        light_adjust_view.setBackgroundColor(mContext.getResources().getColor(R.color.yellow_f8f4ec));
        setDarkIcon();
    }

    private void setGreen() {
        whiteTv.setSelected(false);
        yellowTv.setSelected(false);
        greenTv.setSelected(true);
        blackIbn.setSelected(false);
        light_adjust_view.setBackgroundColor(mContext.getResources().getColor(R.color.green_cbe9cf));
        setDarkIcon();
    }

    /**
     * The only swatch that uses the night icons and the night seek bar style.
     */
    private void setDark() {
        whiteTv.setSelected(false);
        yellowTv.setSelected(false);
        greenTv.setSelected(false);
        blackIbn.setSelected(true);
        light_adjust_view.setBackgroundColor(mContext.getResources().getColor(R.color.epub_black_title_bar_bg_color));
        setWhiteIcon();
    }

    private void setWhiteIcon() {
        lowDarkIv.setImageResource(R.drawable.low_white);
        highBrightIv.setImageResource(R.drawable.high_bright);
        setSeekBarStyle(R.drawable.epub_seekbar_night_style_ep);
    }

    private void setDarkIcon() {
        lowDarkIv.setImageResource(R.drawable.lightness_dark);
        highBrightIv.setImageResource(R.drawable.lightness_bright);
        setSeekBarStyle(R.drawable.epub_seekbar_style_ep);
    }

    /**
     * Applies the swatch to the panel first, then reports it: the dark swatch reports position 1
     * and the three light ones 0, each with the same colour that changeTheme matches against.
     */
    @Override
    public void onClick(View v) {
        if (v == whiteTv) {
            setWhite();
            if (mOnColorSelectChanged != null)
                mOnColorSelectChanged.onColorSelectChanged(0, mContext.getResources().getColor(R.color.color_f5f6f8));
        } else if (v == blackIbn) {
            setDark();
            if (mOnColorSelectChanged != null)
                mOnColorSelectChanged.onColorSelectChanged(1, mContext.getResources().getColor(R.color.epub_black_bg_color));
        } else if (v == greenTv) {
            setGreen();
            if (mOnColorSelectChanged != null)
                mOnColorSelectChanged.onColorSelectChanged(0, mContext.getResources().getColor(R.color.color_add0b2));
        } else if (v == yellowTv) {
            setYellow();
            if (mOnColorSelectChanged != null)
                mOnColorSelectChanged.onColorSelectChanged(0, mContext.getResources().getColor(R.color.color_faf3e3));
        }
    }

    private SeekBar.OnSeekBarChangeListener mLightnessSBListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Forwards every change, including changes made in code (fromUser is ignored), with
            // the progress passed on unchanged in 0..255.
            actionListener.onClickButton(EnumReaderButton.LightnessSeekBar, seekBar, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
}
