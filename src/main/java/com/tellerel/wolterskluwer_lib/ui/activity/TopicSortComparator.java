/*
 * Sorts topics by the integer value of orderNo, ascending, and breaks ties with topicName's
 * compareTo. For example, order 2 comes before order 10.
 */
package com.tellerel.wolterskluwer_lib.ui.activity;

import com.tellerel.wolterskluwer_lib.modelclass.Topic;

import java.util.Comparator;

class TopicSortComparator implements Comparator<Topic> {
    private final int GREATER = 1 ;
    private final int LESSER = -1;

    @Override
    public int compare(Topic o1, Topic o2) {
        return (Integer.valueOf(o1.orderNo) > Integer.valueOf(o2.orderNo) ? GREATER : (Integer.valueOf(o1.orderNo) < Integer.valueOf(o2.orderNo) ? LESSER : o1.topicName.compareTo(o2.topicName)));
    }
}
