/*
 * Declares showCCPADialog, which CCPAHandler implements to ask the user about data collection.
 */
package com.nordabex.velvetor.CCPA;

public interface ICCPADialogHandler {

    void showCCPADialog();
}
