/*
 * Callback through which dialogs report their tag, whether cancelled, and a result.
 */
package de.cynotix.dialog;

public interface OnDialogDoneListener
{
    public void onDialogDone(String tag, boolean cancelled, Object message);
}
