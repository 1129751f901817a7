/*
 * Holds a count and a list of content items, starting at zero and empty.
 */
package com.lantaro.core.models;

import java.util.ArrayList;
import java.util.List;

public class ContentRes {

    public int currentNum = 0;
    public List<IContent> contents = new ArrayList<>();
}
