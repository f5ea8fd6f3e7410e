package com.bramerex.checkbook.android.statements;

import java.util.List;

/**
 * Structure of data:
 *
 *          --------------> StatementsData "----------------------------"
 *         |               startBalance, endBalance, (instance variables)
 *         |               groups) --> list - 0-th group is "DEPOSITS", 1-th group "PAYMENTS"
 *         |                                               ↓
 *          --------------> SliceValueGroup "---------------------------"
 *                          label - "DEPOSITS" or "PAYMENTS",    ↑
 *                          value - sum of all child items,
 *                          childList --> list of child items   ↓
 *                                        "---------------------"
 *                                               ↓
 *                                      SliceValue "----------"
 *                                      value,
 *                                      label
 *                                      "----------"
 *
 *
 * This class used to store and transport generated data for statements in StatementsActivity class.
 */
class StatementsData {
    /**
     * Balances are float sums of amounts parsed from stored strings.
     */
    private float startBalance;
    private float endBalance;
    /**
     * Groups are addressed by position: index 0 is deposits, index 1 is payments.
     */
    private List<SliceValueGroup> groups;

    /**
     * Instances are also saved and restored as objects through TinyDB, so the fields make up the
     * saved state.
     */
    float getStartBalance() {
        return startBalance;
    }

    void setStartBalance(float startBalance) {
        this.startBalance = startBalance;
    }

    float getEndBalance() {
        return endBalance;
    }

    void setEndBalance(float endBalance) {
        this.endBalance = endBalance;
    }

    List<SliceValueGroup> getGroups() {
        return groups;
    }

    void setGroups(List<SliceValueGroup> groups) {
        this.groups = groups;
    }
}
