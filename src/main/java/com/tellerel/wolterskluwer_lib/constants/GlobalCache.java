/*
 * Static, shared array of three StoryModel lists; each slot is null until filled.
 */
package com.tellerel.wolterskluwer_lib.constants;

import com.tellerel.wolterskluwer_lib.modelclass.StoryModel;

import java.util.List;

public class GlobalCache {
    //Store the cached Popular documents
    public static List<StoryModel>[] PopularPool = new List[3];
}
