/*
 * Contract for highlighting one list position and for clearing it.
 */
package com.dalrovel.weline.player;

public interface ItemHighlighter {
    void highlightItem(int position);

    void clearHighlight();
}
