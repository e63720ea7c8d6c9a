package com.tellerel.wolterskluwer_lib.ui.activity;

import com.tellerel.wolterskluwer_lib.modelclass.Topic;

import java.util.Comparator;

class TopicSortComparator implements Comparator<Topic> {
    private final int GREATER = 1 ;
    private final int LESSER = -1;

    @Override
    public int compare(Topic cList1, Topic cList2) {
        // Sorts by orderNo ascending. Equal orders fall back to topicName, compared
        // case-sensitively.
        return (Integer.valueOf(cList1.orderNo) > Integer.valueOf(cList2.orderNo) ? GREATER : (Integer.valueOf(cList1.orderNo) < Integer.valueOf(cList2.orderNo) ? LESSER : cList1.topicName.compareTo(cList2.topicName)));
    }
}
