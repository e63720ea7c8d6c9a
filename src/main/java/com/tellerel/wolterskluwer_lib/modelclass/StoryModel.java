/*
 * Serializable story record holding IDs, title, date text, description, list position, a numeric
 * date, a count, a second date string and search keywords. Only storyID, topicID and count appear
 * in its text form.
 */
package com.tellerel.wolterskluwer_lib.modelclass;

import java.io.Serializable;
import java.util.ArrayList;

public class StoryModel implements Serializable{
	public String storyID;
	public String storyTitle ;
	public String pubDate ;
	public String storyDesc ;
	public String topicID ;
	public int positionNo ;
    public long dates;
    public int count;
    public String dDate;
    public ArrayList<String> searchKeyWords=new ArrayList<String>();

	/**
	 * Strings start empty and numbers zero; searchKeyWords keeps the empty list from its
	 * initializer.
	 */
	public StoryModel() {
		this.storyID = "";
		this.storyTitle = "";
		this.pubDate = "";
		this.storyDesc = "";
		this.topicID = "";
        this.positionNo=0;
        this.dates=0L;
        this.count = 0;
        this.dDate="";
	}

	/**
	 * The keyword list is stored by reference, not copied, so later edits by the caller show up in
	 * this object.
	 */
	public StoryModel(String storyID, String storyTitle, String pubDate,String storyDesc,
                      String topicID, int positionNo, long Sdate, String callpage, int count,
                      String ddate, ArrayList<String> searchKeyWords) {
		this.storyID = storyID;
		this.storyTitle = storyTitle;
		this.pubDate = pubDate;
		this.storyDesc = storyDesc;
		this.topicID = topicID;
        this.positionNo=positionNo;
        this.dates=Sdate;
        this.count = count;
        this.dDate=ddate;
        this.searchKeyWords=searchKeyWords;
	}

    /**
     * Prints only the story ID, topic ID and count; the title and description are left out.
     */
    @Override
    public String toString() {
        return "StoryModel{" +
                "storyID='" + storyID + '\'' +
                ", topicID='" + topicID + '\'' +
                ", count=" + count +
                '}';
    }
}
