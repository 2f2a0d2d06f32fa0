/*
 * Holds the signed-in user's id, puid, real name and avatar URL, set once in the constructor.
 * There are only getters, so a changed profile needs a new instance.
 */
package com.elnoren.mobile.user;

/**
 * The signed-in user as the app knows it.
 */
public class UserInfo {

    private String id;
    private String puid;
    private String realName;
    private String avatarUrl;

    public UserInfo(String id, String puid, String realName, String avatarUrl) {
        this.id = id;
        this.puid = puid;
        this.realName = realName;
        this.avatarUrl = avatarUrl;
    }

    public String getId() {
        return id;
    }

    public String getPuid() {
        return puid;
    }

    public String getRealName() {
        return realName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
