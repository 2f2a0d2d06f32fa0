package com.elnoren.mobile.group;

/**
 * A topic of a group.
 */
public class Topic {
}
