// Stand-in for Pangle's com.bytedance.sdk.openadsdk.FilterWord (ad SDK not served): a dislike reason; the stand-in's
// reasons have no sub-reasons.
package com.bytedance.sdk.openadsdk;

import java.util.Collections;
import java.util.List;

public class FilterWord {
    private final String name;

    public FilterWord(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<FilterWord> getOptions() {
        return Collections.emptyList();
    }

    public boolean hasSecondOptions() {
        return false;
    }
}
