/*
 * Turns a version string into a tree of number, qualifier and list items and orders versions by
 * walking two trees side by side. The constructor parses once; compareTo, equals and hashCode all
 * work on that parsed tree, and toString returns the text as given. Each '-' and each switch
 * between letters and digits opens a nested list, so "1.0-rc1" parses to [1, 0, [rc, [1]]], which
 * normalizing shrinks to [1, [rc, [1]]]. Comparison pairs items at the same position and treats a
 * missing item like 0 or a release, so only trailing parts that differ from those decide the
 * order.
 */
package com.brivirio.messenger.module.update;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Version string compared the way Maven orders versions. The string is split at '.', '-' and at
 * every change between digits and letters. Numbers compare by value ("1.10" is newer than "1.9"),
 * trailing zeros do not count ("1.0" equals "1"), and qualifiers order as
 * alpha &lt; beta &lt; milestone &lt; rc &lt; snapshot &lt; release &lt; sp, with unknown
 * qualifiers after sp in text order. An empty string is older than any release with a non-zero
 * part.
 */
public class ComparableVersion implements Comparable<ComparableVersion> {

    private final String mValue;
    /**
     * Root of the parsed and normalized tree; it is built once and never changed.
     */
    private final ListItem mItems;

    public ComparableVersion(String version) {
        mValue = version == null ? "" : version;
        // Lower-casing with a fixed locale makes "RC1" equal "rc1" on any device language.
        mItems = parse(mValue.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public int compareTo(ComparableVersion other) {
        return mItems.compareTo(other.mItems);
    }

    @Override
    public boolean equals(Object o) {
        // Equality follows the ordering, so "1.0" equals "1" and "1-ga" equals "1".
        return o instanceof ComparableVersion && compareTo((ComparableVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes the normalized tree text, so "1.0" and "1" both hash the text "1", matching
        // equals for those inputs.
        return mItems.toString().hashCode();
    }

    @Override
    public String toString() {
        return mValue;
    }

    private static ListItem parse(String version) {
        ListItem root = new ListItem();
        ListItem list = root;
        // Every list created is pushed here, so popping normalizes inner lists before the outer
        // lists that test them for emptiness.
        Deque<ListItem> stack = new ArrayDeque<>();
        stack.push(list);

        boolean isDigit = false;
        int start = 0;
        for (int i = 0; i < version.length(); i++) {
            char c = version.charAt(i);
            if (c == '.' || c == '-') {
                // An empty segment, as in "1..2" or a leading '.', counts as 0.
                list.add(i == start ? IntItem.ZERO : parseItem(isDigit, version.substring(start, i)));
                start = i + 1;
                // After '-' the rest of the version nests one level deeper, so "1-1" sorts below
                // "1.1".
                if (c == '-') {
                    ListItem sub = new ListItem();
                    list.add(sub);
                    list = sub;
                    stack.push(list);
                }
            } else if (Character.isDigit(c)) {
                // A digit right after letters closes the qualifier and nests the number below it.
                if (!isDigit && i > start) {
                    // "rc1": the qualifier is followed by a digit, so "a1" means "alpha-1"
                    list.add(new StringItem(version.substring(start, i), true));
                    start = i;
                    ListItem sub = new ListItem();
                    list.add(sub);
                    list = sub;
                    stack.push(list);
                }
                isDigit = true;
            } else {
                // Letters right after digits close the number and nest the qualifier, so "1rc"
                // parses like "1-rc".
                if (isDigit && i > start) {
                    list.add(parseItem(true, version.substring(start, i)));
                    start = i;
                    ListItem sub = new ListItem();
                    list.add(sub);
                    list = sub;
                    stack.push(list);
                }
                isDigit = false;
            }
        }
        // A version ending in '.' or '-' adds no final item here.
        if (version.length() > start) {
            list.add(parseItem(isDigit, version.substring(start)));
        }
        while (!stack.isEmpty()) {
            stack.pop().normalize();
        }
        return root;
    }

    private static Item parseItem(boolean isDigit, String text) {
        return isDigit ? new IntItem(text) : new StringItem(text, false);
    }

    private interface Item {
        int INT_ITEM = 0;
        int STRING_ITEM = 1;
        int LIST_ITEM = 2;

        /**
         * Compares with another item; null stands for a missing item (end of the version).
         */
        int compareTo(Item item);

        int getType();

        /**
         * True for items equal to a missing one: 0, a release qualifier, an empty list.
         */
        boolean isNull();
    }

    private static final class IntItem implements Item {
        /**
         * Shared item for empty segments; it is never modified.
         */
        static final IntItem ZERO = new IntItem("0");

        /**
         * BigInteger keeps digit runs of any length exact, with no overflow.
         */
        private final BigInteger mValue;

        IntItem(String text) {
            mValue = new BigInteger(text);
        }

        @Override
        public int getType() {
            return INT_ITEM;
        }

        @Override
        public boolean isNull() {
            return BigInteger.ZERO.equals(mValue);
        }

        @Override
        public int compareTo(Item item) {
            if (item == null) {
                // A missing item counts as 0, so "1.0" equals "1" and "1.1" is newer than "1".
                return isNull() ? 0 : 1;
            }
            switch (item.getType()) {
                case INT_ITEM:
                    // Worked example: "1.10" against "1.9" compares 10 with 9, so the first is
                    // newer.
                    return mValue.compareTo(((IntItem) item).mValue);
                case STRING_ITEM:
                case LIST_ITEM:
                    // 1.1 > 1-sp and 1.1 > 1-1
                    return 1;
                default:
                    throw new IllegalStateException("invalid item: " + item.getClass());
            }
        }

        @Override
        public String toString() {
            return mValue.toString();
        }
    }

    private static final class StringItem implements Item {
        private static final List<String> QUALIFIERS =
                Arrays.asList("alpha", "beta", "milestone", "rc", "snapshot", "", "sp");
        /**
         * Index of the empty release qualifier, "5", compared as text against other indexes.
         */
        private static final String RELEASE_VERSION_INDEX = String.valueOf(QUALIFIERS.indexOf(""));

        private final String mValue;

        StringItem(String value, boolean followedByDigit) {
            // A lone "a", "b" or "m" is expanded only when digits follow it; a bare "a" stays an
            // unknown qualifier.
            if (followedByDigit && value.length() == 1) {
                switch (value.charAt(0)) {
                    case 'a':
                        value = "alpha";
                        break;
                    case 'b':
                        value = "beta";
                        break;
                    case 'm':
                        value = "milestone";
                        break;
                    default:
                        break;
                }
            }
            // Synonyms of a plain release become the empty qualifier, which normalizing then
            // drops.
            if ("ga".equals(value) || "final".equals(value) || "release".equals(value)) {
                value = "";
            } else if ("cr".equals(value)) {
                value = "rc";
            }
            mValue = value;
        }

        /**
         * Known qualifiers map to their index, unknown ones sort after all of them by text.
         */
        private static String comparableQualifier(String qualifier) {
            int i = QUALIFIERS.indexOf(qualifier);
            // Known indexes are single digits, so text order equals number order; an unknown such
            // as "foo" becomes "7-foo", which sorts after "6" (sp).
            return i == -1 ? (QUALIFIERS.size() + "-" + qualifier) : String.valueOf(i);
        }

        @Override
        public int getType() {
            return STRING_ITEM;
        }

        @Override
        public boolean isNull() {
            // Only ga, final, release and an empty text match the release index.
            return comparableQualifier(mValue).compareTo(RELEASE_VERSION_INDEX) == 0;
        }

        @Override
        public int compareTo(Item item) {
            if (item == null) {
                // 1-rc < 1, 1-ga == 1, 1-sp > 1
                return comparableQualifier(mValue).compareTo(RELEASE_VERSION_INDEX);
            }
            switch (item.getType()) {
                case INT_ITEM:
                    // A qualifier is older than a number at the same place: "1-rc" is older than
                    // "1.1".
                    return -1;
                case STRING_ITEM:
                    return comparableQualifier(mValue).compareTo(comparableQualifier(((StringItem) item).mValue));
                case LIST_ITEM:
                    return -1;
                default:
                    throw new IllegalStateException("invalid item: " + item.getClass());
            }
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    /**
     * Holds the items of one nesting level in order; it is both a list and an item so levels can
     * nest.
     */
    private static final class ListItem extends ArrayList<Item> implements Item {

        @Override
        public int getType() {
            return LIST_ITEM;
        }

        @Override
        public boolean isNull() {
            return isEmpty();
        }

        /**
         * Drops trailing items that equal a missing one, so "1.0.0" and "1" compare equal.
         */
        void normalize() {
            // Walks from the end; a trailing non-empty list is stepped over, so in [1, 0, [rc]]
            // the 0 is dropped too, making "1.0-rc" equal "1-rc".
            for (int i = size() - 1; i >= 0; i--) {
                Item last = get(i);
                if (last.isNull()) {
                    remove(i);
                } else if (!(last instanceof ListItem)) {
                    break;
                }
            }
        }

        @Override
        public int compareTo(Item item) {
            if (item == null) {
                if (isEmpty()) {
                    return 0;
                }
                // A list against nothing is decided by its first item: [rc, ...] is older than the
                // release because rc sorts below it.
                return get(0).compareTo(null);
            }
            switch (item.getType()) {
                case INT_ITEM:
                    return -1;
                case STRING_ITEM:
                    return 1;
                case LIST_ITEM:
                    Iterator<Item> left = iterator();
                    Iterator<Item> right = ((ListItem) item).iterator();
                    while (left.hasNext() || right.hasNext()) {
                        Item l = left.hasNext() ? left.next() : null;
                        Item r = right.hasNext() ? right.next() : null;
                        // When only the right side has an item left, its comparison with nothing
                        // is negated to give the left side's result.
                        int result = l == null ? (r == null ? 0 : -1 * r.compareTo(null)) : l.compareTo(r);
                        if (result != 0) {
                            return result;
                        }
                    }
                    return 0;
                default:
                    throw new IllegalStateException("invalid item: " + item.getClass());
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (Item item : this) {
                if (sb.length() > 0) {
                    // Nested lists are joined with '-' and other items with '.', so [1, [rc, [1]]]
                    // prints as "1-rc-1".
                    sb.append(item instanceof ListItem ? '-' : '.');
                }
                sb.append(item);
            }
            return sb.toString();
        }
    }
}
