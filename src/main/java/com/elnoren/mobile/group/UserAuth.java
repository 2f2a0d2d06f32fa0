package com.elnoren.mobile.group;

/**
 * The rights of the current user in a group.
 */
public class UserAuth {
}
