/*
 * Orders ContactListItem objects by plain String comparison of their stored pinyin names. Any
 * other argument type fails the cast with ClassCastException, and a null pinyin name throws
 * NullPointerException.
 */
package com.melnevan.tianshui.utils;

import com.melnevan.tianshui.model.ContactListItem;

import java.util.Comparator;

public class ContactComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        ContactListItem lhsItem = (ContactListItem) lhs;
        ContactListItem rhsItem = (ContactListItem) rhs;
        String lhsPingyinName = lhsItem.getPinyinName();
        String rhsPingyinName = rhsItem.getPinyinName();
        return lhsPingyinName.compareTo(rhsPingyinName);
    }
}
