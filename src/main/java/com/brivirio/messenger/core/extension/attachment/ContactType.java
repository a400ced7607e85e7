/*
 * Four kinds of contact detail: phone, email, web address and organization.
 */
package com.brivirio.messenger.core.extension.attachment;

public enum ContactType {
    PHONE, EMAIL, WEB, ORGANIZATION;
}
