package com.elnoren.mobile.search;

/**
 * Searches the words of a search screen and shows what it finds.
 */
public interface SearchHelper {

    void setSearchRange(int searchRange);

    void setSelectMode(boolean selectMode);

    void search(String words);
}
