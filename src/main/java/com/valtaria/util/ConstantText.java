/*
 * Four fixed HTML strings, one per practice week, each an h3 heading followed by paragraphs; each
 * concatenation is a single compile-time constant.
 */
package com.valtaria.util;

/**
 * The lesson text of each practice week, as HTML for Html.fromHtml.
 */
public class ConstantText {
    /**
     * As static final string constants, these are compiled into the classes that use them, so
     * changing the text requires rebuilding those classes too.
     */
    public static final String firstWeek = "<h3>第一周 身体扫描</h3>"
            + "<p>找一个安静的地方，舒服地躺下或坐好，轻轻闭上眼睛。</p>"
            + "<p>把注意力放到呼吸上，感受气息进出身体。</p>"
            + "<p>从脚趾开始，慢慢地把注意力移到脚、小腿、膝盖，一直到头顶，留意每个部位的感觉，不需要改变它们。</p>";
    public static final String secondWeek = "<h3>第二周 身体扫描</h3>"
            + "<p>继续身体扫描的练习。</p>"
            + "<p>当注意力离开身体、跑到想法上时，觉察到这一点，再温和地把它带回到正在扫描的部位。</p>";
    public static final String thirdWeek = "<h3>第三周 呼吸</h3>"
            + "<p>坐直，放松肩膀，把注意力放在腹部随呼吸的起伏上。</p>"
            + "<p>不去控制呼吸，只是陪伴每一次吸气和呼气。</p>";
    public static final String fourthWeek = "<h3>第四周 觉察想法</h3>"
            + "<p>先安住在呼吸上，然后留意头脑中出现的想法。</p>"
            + "<p>把想法看作天空中飘过的云，看着它们出现、停留、离开，不去评判，也不去追随。</p>";
}
