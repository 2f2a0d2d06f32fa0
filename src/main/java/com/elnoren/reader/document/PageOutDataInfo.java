package com.elnoren.reader.document;

/**
 * What a page shows besides its words.
 */
public class PageOutDataInfo {
}
