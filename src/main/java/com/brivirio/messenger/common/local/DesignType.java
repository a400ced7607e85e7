/*
 * Three display design styles; Settings uses BUBBLE as the default.
 */
package com.brivirio.messenger.common.local;

public enum DesignType {
    BUBBLE,
    BUSINESS,
    BUSINESSV2
}
