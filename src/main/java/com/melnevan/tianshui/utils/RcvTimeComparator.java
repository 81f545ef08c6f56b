/*
 * Orders GroupMemberListItem objects newest first: a larger receive time returns -1 and sorts
 * ahead, and equal times give 0.
 */
package com.melnevan.tianshui.utils;

import com.melnevan.tianshui.model.GroupMemberListItem;

import java.util.Comparator;

public class RcvTimeComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        long lhsRcvTime = ((GroupMemberListItem) lhs).getRcvTime();
        long rhsRcvTime = ((GroupMemberListItem) rhs).getRcvTime();
        return lhsRcvTime>rhsRcvTime?-1:(lhsRcvTime<rhsRcvTime?1:0);
    }
}
