/*
 * Holds a list of items grouped under the label in alpha.
 */
package com.brivirio.messenger.module.contact.adapter;

import java.util.ArrayList;

public class Section<T> {
    public String alpha;
    public ArrayList<T> items = new ArrayList<T>();
}
