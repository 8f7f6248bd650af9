/*
 * Titled group of content strings, exposed both as public fields and through getters.
 */
package com.valtaria.emdr.constant;

import java.util.List;

public class CognitionItem {

    public String title;
    public List<String> content;

    public String getTitle() {
        return title;
    }

    public List<String> getContent() {
        return content;
    }
}
