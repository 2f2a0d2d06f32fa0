package com.elnoren.reader.bookreader;

/**
 * The reader's controls that report to a {@link ReaderButtonListener}.
 */
public enum EnumReaderButton {
    LightnessSeekBar
}
