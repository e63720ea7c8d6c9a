/*
 * One row of the home list, with text fields defaulting to empty and an identifier built from the
 * story and topic IDs.
 */
package com.tellerel.wolterskluwer_lib.modelclass;

public class HomeListItem {
    public String topicID = "";
    public String storyID = "";
    public String storyTitle = "";
    public String pubDate = "";
    public String topicName = "";
    public String orderNo = "";
    public String more = "";
    public boolean isFavorite;
    public boolean isNoted;
    public int count=0;
    public boolean isInHistory;
    private String uniqID;

    /**
     * Builds storyID-topicID on the first call and caches it, so later changes to either ID are
     * not reflected; e.g. story 12 in topic 3 gives 12-3.
     */
    public String getUniqID() {
        if (uniqID == null)
            uniqID = storyID + "-" + topicID;
        return uniqID;
    }
}
