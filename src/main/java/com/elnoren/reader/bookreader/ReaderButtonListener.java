package com.elnoren.reader.bookreader;

import android.view.View;

/**
 * Hears the reader's controls: which one, its view, and its value.
 */
public interface ReaderButtonListener {
    void onClickButton(EnumReaderButton button, View view, int value);
}
