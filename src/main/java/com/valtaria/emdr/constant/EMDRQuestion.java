/*
 * One question record: category, text, type string, title number and a list of
 * StableQuestionOptions. The options list has no getter, so callers read the public field
 * directly.
 */
package com.valtaria.emdr.constant;

import com.valtaria.stable.constant.StableQuestionOptions;

import java.util.List;

public class EMDRQuestion {

    public String category;

    public String question;

    public String questionType;

    public List<StableQuestionOptions> options;

    public String titleNo;


    public String getCategory() {
        return category;
    }

    public String getQuestion() {
        return question;
    }

    public String getQuestionType() {
        return questionType;
    }

    public String getTitleNo() {
        return titleNo;
    }
}
