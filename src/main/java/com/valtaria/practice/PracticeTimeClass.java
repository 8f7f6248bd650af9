/*
 * Holds one lesson's practice record, which PracticeListAdapter parses with Gson from the JSON
 * stored under the lesson name and reads for its practice count.
 */
package com.valtaria.practice;

public class PracticeTimeClass {
    public String practiceTitle;

    public PracticeTimeClass(String practiceTitle, String practiceNum, String practiceID) {
        this.practiceTitle = practiceTitle;
        this.practiceNum = practiceNum;
        this.practiceID = practiceID;
    }

    /**
     * The count is kept as text; the list shows 0 when it is empty.
     */
    public String practiceNum;

    public String getPracticeTitle() {
        return practiceTitle;
    }

    public void setPracticeTitle(String practiceTitle) {
        this.practiceTitle = practiceTitle;
    }

    public String getPracticeNum() {
        return practiceNum;
    }

    public void setPracticeNum(String practiceNum) {
        this.practiceNum = practiceNum;
    }

    /**
     * The id is stored alongside the title and count; the list reads only the count.
     */
    public String practiceID;

    public String getPracticeID() {
        return practiceID;
    }

    public void setPracticeID(String practiceID) {
        this.practiceID = practiceID;
    }
}
