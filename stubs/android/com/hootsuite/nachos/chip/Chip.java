// Stand-in for Nachos, which cannot be had here; written from the app's callers only.
package com.hootsuite.nachos.chip;

/** A finished tag: the text it shows and the data it was made with (may be null). */
public interface Chip {
    CharSequence getText();
    Object getData();
}
