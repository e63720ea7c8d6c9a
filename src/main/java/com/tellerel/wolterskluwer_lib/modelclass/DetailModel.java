/*
 * Serializable record of one saved story: topic and story IDs, title, date text, content, a note,
 * a favorite flag and an int saving date. Every constructor sets all fields. Note defaults to
 * empty, isFavorite to false and the saving date to 0 unless a constructor takes them. The saving
 * date is always stored through setSavingDate.
 */
package com.tellerel.wolterskluwer_lib.modelclass;

import java.io.Serializable;

public class DetailModel implements Serializable {


    public boolean isFavorite;
    public String topicID;
    public String StoryID;
    public String Title;
    public String Date;
    public String Content;
    public String Note;
    public int mSavingdate;

    public int getSavingDate() {
        return mSavingdate;
    }

    public void setSavingDate(int savingDate) {
        this.mSavingdate = savingDate;
    }

    /**
     * Every string starts empty rather than null, so a default-built record can be read without
     * null checks.
     */
    public DetailModel() {
        topicID="";
        StoryID="";
        Title="";
        Date="";
        Content="";
        isFavorite=false;
        Note="";
        setSavingDate(0);
    }

    /**
     * Stores the given strings as passed, nulls included; favorite is false, note empty and saving
     * date 0.
     */
    public DetailModel(String topicID, String storyID, String title, String dates, String content) {
        this.topicID = topicID;
        StoryID = storyID;
        Title = title;
        Date = dates;
        Content = content;
        isFavorite=false;
        Note="";
        setSavingDate(0);
    }

    public DetailModel(String topicID, String storyID, String title, String dates, String content,int savingdate) {
        this.topicID = topicID;
        StoryID = storyID;
        Title = title;
        Date = dates;
        Content = content;
        isFavorite=false;
        Note="";
        setSavingDate(savingdate);
    }

    /**
     * The only constructor that takes a note; favorite still starts false.
     */
    public DetailModel(String topicID, String storyID, String title, String dates, String content,String note,int savingDate) {
        this.topicID = topicID;
        StoryID = storyID;
        Title = title;
        Date = dates;
        Content = content;
        isFavorite=false;
        Note=note;
        setSavingDate(savingDate);
    }

    /**
     * The only constructor that takes the favorite flag; note starts empty.
     */
    public DetailModel(String topicID, String storyID, String title, String dates, String content,boolean isFavorite,int savingDate) {
        this.topicID = topicID;
        StoryID = storyID;
        Title = title;
        Date = dates;
        Content = content;
        this.isFavorite=isFavorite;
        this.Note="";
        setSavingDate(savingDate);

    }
}
