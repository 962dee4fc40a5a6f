// Stand-in for Matisse, which cannot be had here; written from the app's callers only.
package com.zhihu.matisse.internal.entity;

/** Why an item is refused; form NONE refuses silently, the others show message in a toast. */
public class IncapableCause {
    public static final int TOAST = 0, DIALOG = 1, NONE = 2;
    public final int form;
    public final String message;

    public IncapableCause(int form, String message) { this.form = form; this.message = message; }
}
