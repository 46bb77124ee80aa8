/*
 * Callback for being told that the displayed document has changed.
 */
package com.syvirex.dmp.ui.controllers.vReader;

public interface DMPOnDocumentChangedListener {
    void OnDocumentChanged();
}
