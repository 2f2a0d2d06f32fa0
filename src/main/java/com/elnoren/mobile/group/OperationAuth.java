package com.elnoren.mobile.group;

/**
 * What the current user may do with the replies of a topic.
 */
public class OperationAuth {
}
