/*
 * Builds the server's URLs by appending a path to the static base URL and adding each argument as
 * an encoded query parameter. The base starts empty, so URLs are bare paths until setBaseUrl runs.
 * A later setBaseUrl call changes every URL built after it.
 */
package com.elnoren.mobile;

import android.net.Uri;

/**
 * The addresses of the app's server. The base URL is a setting: {@link #setBaseUrl}.
 */
public class GroupFolderUrls {

    private static String baseUrl = "";

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    private static Uri.Builder url(String path) {
        // The path is joined as is, so a base ending in "/" gives a double slash. The builder
        // encodes each query value: with base "B", getSearchNoteBookUrl("7", "a b", 2) gives
        // "B/apis/notebook/search?uid=7&keyword=a%20b&range=2".
        return Uri.parse(baseUrl + path).buildUpon();
    }

    public static String getLiveStatusUrl(String streamName, String vdoid) {
        return url("/live/status").appendQueryParameter("streamName", streamName)
                .appendQueryParameter("vdoid", vdoid).toString();
    }

    public static String getLiveViewUrl() {
        return url("/live/view").toString();
    }

    public static String getLiveCoursewareUrl(String streamName) {
        return url("/live/courseware").appendQueryParameter("streamName", streamName).toString();
    }

    public static String getMoveGroupToFolderUrl(String userId, String groupId, long folderId) {
        return url("/apis/group/moveGroupToFolder").appendQueryParameter("uid", userId)
                .appendQueryParameter("groupId", groupId)
                .appendQueryParameter("folderId", String.valueOf(folderId)).toString();
    }

    public static String getCreateFolderUrl(String userId, String name, boolean isFromGroup) {
        return url("/apis/folder/create").appendQueryParameter("uid", userId)
                .appendQueryParameter("name", name)
                .appendQueryParameter("isFromGroup", String.valueOf(isFromGroup)).toString();
    }

    public static String getSearchNoteBookUrl(String userId, String keyword, int range) {
        return url("/apis/notebook/search").appendQueryParameter("uid", userId)
                .appendQueryParameter("keyword", keyword)
                .appendQueryParameter("range", String.valueOf(range)).toString();
    }
}
