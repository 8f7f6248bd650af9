package com.valtaria.stable.constant;

/**
 * One answer of a question: text is the button label, value is the answer sent back.
 */
public class StableQuestionOptions {
    public String text;
    public String value;

    public String getText() {
        return text;
    }

    public String getValue() {
        return value;
    }
}
