/*
 * Pairs a list of content items with a current number starting at zero.
 */
package com.elvodex.android.models;

import java.util.ArrayList;
import java.util.List;

public class ContentRes {
    public int currentNum = 0;
    public List<IContent> contents = new ArrayList<>();
}
