// Plain stand-in for the platform class IGenericDialogHandler, written from this project's calls.
package com.acquire.intelligentforms;

/** Made by class name for an entity's dialog; set up with the dialog and the entity when it opens. */
public interface IGenericDialogHandler {
    void initialiseGenericDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object);
}
