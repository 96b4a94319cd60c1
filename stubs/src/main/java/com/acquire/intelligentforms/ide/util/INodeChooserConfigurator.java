// Plain stand-in for the platform class INodeChooserConfigurator, written from this project's calls.
package com.acquire.intelligentforms.ide.util;

/** Changes a chooser before it opens (returning what restoreChooser needs) and puts it back after. */
public interface INodeChooserConfigurator
{
    Object configureChooser(INodeChooser p_chooser, ChooserObject p_chooserObject);

    void restoreChooser(INodeChooser p_chooser, ChooserObject p_chooserObject, Object p_restoreData);
}
