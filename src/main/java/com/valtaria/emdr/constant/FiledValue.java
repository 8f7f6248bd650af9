/*
 * Pairs each step key with a Chinese prompt string and offers two lookups over those keys. getText
 * maps a key to its prompt, and getNextValue returns the key that follows in the opening question
 * chain. The keys are final, but the prompt strings are public non-final statics. Code elsewhere
 * can therefore replace a prompt, and getText returns whatever is stored when it is called.
 */
package com.valtaria.emdr.constant;

public class FiledValue {

    public static final String targetEvent = "targetEvent";
    public static String targetEventText = "你今天想解决的问题是什么，请清晰简洁地回答。";

    public static final String memory = "memory";
    public static String memoryText = "当你想到刚才描述的那件事时，哪个画面在你头脑中出现？";

    public static final String badPicture = "badPicture";
    public static String badPictureText = "请用一句话描述一下最能代表那件事中最令你感到困扰或最糟糕部分的画面。";

    public static final String badCognition = "badCognition";
    public static String badCognitionText = "下列哪些内容和这幅画面最匹配，能最好的表达你现在对自己所持有的负性信念？请在选择的时候将选择的内容读出来。";

    public static final String goodCognition = "goodCognition";
    public static String goodCognitionText = "当你想到这个画面时，你现在希望自己是个什么样的人？请从下面的内容中选择一个最匹配的条目，在你选择的时候将选择的内容读出来。";

    public static final String goodLevel = "goodLevel";
    public static String goodLevelText = "当你想到那个画面时，请选择你觉得刚才自己希望的描述可信度有多大？请用1-7评分，1表示你感觉完全不相信，7表示完全相信。";

    public static final String goodReason = "goodReason";
    public static String goodReasonText = "请你将原因描述出来。";

    public static final String worryLevel = "worryLevel";
    public static String worryLevelText = "现在你觉得那个事件对你的困扰有多大，请用0-10来评分，0表示没有困扰，10表示最严重困扰。";

    public static final String worryReason = "worryReason";
    public static String worryReasonText = "请你将原因描述出来。";

    /**
     * The key's value is "FEEl" in mixed case, and getText matches it exactly. "FEEL", as used in
     * JumpPageFlag, does not reach feelText and falls to the default.
     */
    public static final String feel = "FEEl";
    public static String feelText = "好，请你深呼吸，现在你留意到了什么？";

    public static final String emotion = "emotion";
    public static String emotionText = "当你想到刚才自己描述的负性信念时，你现在感觉的情绪是什么？";

    public static final String bodyFeel = "bodyFeel";
    public static String bodyFeelText = "现在你身体的哪个部位能感受到它？";

    public static final String node = "NODE";
    public static String nodeText = "当你想到最初那个事件时，你现在留意到了什么？";

    /**
     * trustGoodCanUp, trustWorryCanDown and guide have no prompt field, so getText returns
     * nodeText for them through its default.
     */
    public static final String trustGoodCanUp = "trustGoodCanUp";

    /**
     * The stored value is spelled "trusetWorryCanDown", which differs from the field name. Compare
     * against this constant rather than retyping the text.
     */
    public static final String trustWorryCanDown = "trusetWorryCanDown";

    public static final String endFeel = "endFeel";
    public static String endFeelText = "我们今天的时间快到了，一会儿就该结束治疗了，你刚才做的真的很好，很开心看到你所付出的努力，你现在感觉怎么样？";

    public static final String harvest = "harvest";
    public static String harvestText = "在今天的治疗中，你有什么新的领悟或想法？";

    public static final String guide = "guide";

    /**
     * The cases repeat the key values as literals, so changing a key constant also means changing
     * its case here. A null key throws NullPointerException from the string switch, and any
     * unmatched key returns nodeText. goodReason and worryReason start with identical text, so
     * both return the same prompt unless one is reassigned.
     */
    public static String getText(String field) {
        switch (field) {
            case "targetEvent":
                return targetEventText;
            case "memory":
                return memoryText;
            case "badPicture":
                return badPictureText;
            case "badCognition":
                return badCognitionText;
            case "goodCognition":
                return goodCognitionText;
            case "goodLevel":
                return goodLevelText;
            case "worryLevel":
                return worryLevelText;
            case "emotion":
                return emotionText;
            case "bodyFeel":
                return bodyFeelText;
            case "FEEl":
                return feelText;
            case "NODE":
                return nodeText;
            case "endFeel":
                return endFeelText;
            case "harvest":
                return harvestText;
            case "worryReason":
                return worryReasonText;
            case "goodReason":
                return goodReasonText;
            default:
                return nodeText;
        }
    }

    /**
     * Steps through targetEvent, memory, badPicture, badCognition, goodCognition and goodLevel in
     * order. Keys outside this chain give an empty string, and null throws.
     */
    public static String getNextValue(String field) {
        // goodLevel is the last key in the chain and matches no branch, so it also yields "" here;
        // callers can treat the empty string as the end. For example, "badPicture" gives
        // "badCognition" and "goodLevel" gives "".
        String nextValue = "";
        if (field.equals("targetEvent")) {
            nextValue = "memory";
        } else if (field.equals("memory")) {
            nextValue = "badPicture";
        } else if (field.equals("badPicture")) {
            nextValue = "badCognition";
        } else if (field.equals("badCognition")) {
            nextValue = "goodCognition";
        } else if (field.equals("goodCognition")) {
            // FiledValue.goodLevel holds "goodLevel", the same value the other branches would
            // write as a literal.
            nextValue = FiledValue.goodLevel;
        }

        return nextValue;
    }
}
