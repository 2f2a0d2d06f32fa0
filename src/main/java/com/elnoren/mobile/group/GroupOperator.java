package com.elnoren.mobile.group;

/**
 * Carries out operations on groups.
 */
public class GroupOperator {
}
