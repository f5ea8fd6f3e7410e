/*
 * Holds a fixed amount with its category label; SliceValueGroup keeps a list of these as the
 * children of one group.
 */
package com.bramerex.checkbook.android.statements;

/**
 * One category's amount in a statement group.
 */
class SliceValue {

    private final float value;
    private final String label;

    SliceValue(float value, String label) {
        this.value = value;
        this.label = label;
    }

    float getValue() {
        return value;
    }

    String getLabel() {
        return label;
    }
}
