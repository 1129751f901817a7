/*
 * Holds a list of GuideInfo counters, each keeping a count and a time for "later" and for "enter".
 * A new instance starts with one zeroed entry.
 */
package com.lantaro.core.models.guide;

import java.util.ArrayList;
import java.util.List;

public class GuideInfoPrefs implements Cloneable {
    public List<GuideInfo> list;

    public static class GuideInfo implements Cloneable {
        public int laterCount = 0;
        public long laterTime = 0;

        public int enterCount = 0;
        public long enterTime = 0;

        @Override
        public String toString() {
            return String.format("{later[count:%d;time:%d],enter[count:%d;time:%d]}",laterCount,laterTime,enterCount,enterTime);
        }
    }

    public GuideInfoPrefs() {
        list = new ArrayList<>(10);
        list.add(new GuideInfo());
    }

    @Override
    public String toString() {
        return ""+list;
    }

    public GuideInfoPrefs copy() throws CloneNotSupportedException {
        // clone is Object's shallow copy, so the copy shares the same list and GuideInfo objects
        // with the original.
        return (GuideInfoPrefs) clone();
    }
}
