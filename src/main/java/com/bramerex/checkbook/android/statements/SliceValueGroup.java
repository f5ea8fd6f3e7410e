package com.bramerex.checkbook.android.statements;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement group (deposits or payments): its name, its total and its categories.
 */
class SliceValueGroup {

    private final String name;
    private float value;
    private final List<SliceValue> childList = new ArrayList<>();

    SliceValueGroup(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    float getValue() {
        return value;
    }

    void setValue(float value) {
        this.value = value;
    }

    List<SliceValue> getChildList() {
        return childList;
    }
}
