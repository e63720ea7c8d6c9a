/*
 * Topic record with a name, ID, priority, list order, an enabled flag and a type string, sortable
 * by its order number alone.
 */
package com.tellerel.wolterskluwer_lib.modelclass;

public class Topic implements Comparable<Topic> {

	public String topicName;
	public String topicID ;
    public int priority ;
	public int orderNo ;
	public boolean isEnable ;
    public String type;

	/**
	 * Priority and orderNo start at -1, so default topics sort before any topic with order 0 or
	 * more.
	 */
	public Topic() {
		this.topicName = "";
		this.topicID = "";
        this.priority=-1;
		this.orderNo = -1;
		this.isEnable = false;
        this.type = "";

	}

    public Topic(String topicName, String topicID, int priority,int orderNo,
				 boolean isEnable, String type) {
		this.topicName = topicName;
		this.topicID = topicID;
        this.priority=priority;
		this.orderNo = orderNo;
		this.isEnable = isEnable;
        this.type = type;
    }

	/**
	 * Compares orderNo only, ascending; e.g. 2 against 5 gives -1. Equal orders return 0 whatever
	 * the priority or name. Explicit comparisons avoid the overflow a subtraction could hit.
	 */
	@Override
	public int compareTo(Topic another) {
		int firstOrder = orderNo;
		int secondOrder = another.orderNo;

		if (firstOrder > secondOrder)
		{
			return 1;
		}
		if (firstOrder < secondOrder)
		{
			return -1;
		} 
		return 0;
	}
}
