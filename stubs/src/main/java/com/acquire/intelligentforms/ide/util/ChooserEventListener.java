// Plain stand-in for the platform class ChooserEventListener, written from this project's calls.
package com.acquire.intelligentforms.ide.util;

/** Told when a dialog's chooser opens (false stops it) and when it has chosen. */
public interface ChooserEventListener {
    boolean chooserShowing(ChooserEvent p_chooserEvent);

    void chooserActionPerformed(ChooserEvent p_chooserEvent);
}
