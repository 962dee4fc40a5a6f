/*
 * Callback that receives the item tapped in a picker dialog.
 */
package com.nordabex.velvetor.ui.picker;

import com.nordabex.velvetor.model.PickerInterface;

public interface PickerDialogInterface<T extends PickerInterface> {
    public void onPositiveButton(T item);
}
