// Plain stand-in for the platform class IProjectBasedIDE, written from this project's calls.
package com.acquire.intelligentforms.ide;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;

/** A designer window that works on one project. */
public interface IProjectBasedIDE
{
    FormContext getFormContext();

    /** The design-time session that substitutions are resolved against. */
    FormSession getFormSession();
}
