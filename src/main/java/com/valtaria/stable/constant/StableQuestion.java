package com.valtaria.stable.constant;

import java.util.List;

/**
 * A question of the stabilization or EMDR safety questionnaire, as the server sends it in
 * stabilityJsonPo.
 */
public class StableQuestion {
    public String question;
    public String questionType;
    public String titleNo;
    public String category;
    public String titleAudioUrl;
    public String mediaUrl;
    public List<StableQuestionOptions> options;

    public String getQuestion() {
        return question;
    }

    public String getQuestionType() {
        return questionType;
    }

    public String getTitleNo() {
        return titleNo;
    }

    public String getCategory() {
        return category;
    }

    public String getTitleAudioUrl() {
        return titleAudioUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }
}
