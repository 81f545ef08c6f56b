/*
 * Sorts friend list entries by the pinyin spelling of each entry's display name.
 */
package com.melnevan.tianshui.utils;

import android.text.TextUtils;

import com.melnevan.tianshui.model.FriendListItem;

import java.util.Comparator;

public class PinyinComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        FriendListItem lhsItem = (FriendListItem) lhs;
        FriendListItem rhsItem = (FriendListItem) rhs;
        // A null or empty nickname falls back to the real name before conversion to pinyin.
        String lhsPingyinName = PingYinUtil.getPingyinName(TextUtils.isEmpty(lhsItem.getCNickname()) ? lhsItem.getCName() : lhsItem.getCNickname());
        String rhsPingyinName = PingYinUtil.getPingyinName(TextUtils.isEmpty(rhsItem.getCNickname()) ? rhsItem.getCName() : rhsItem.getCNickname());
        // Plain String comparison, so order follows character codes and is case-sensitive.
        return lhsPingyinName.compareTo(rhsPingyinName);
    }
}
