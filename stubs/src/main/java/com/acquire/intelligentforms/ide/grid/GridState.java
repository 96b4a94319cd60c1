/* Plain stand-in for the platform class GridState, written from this project's calls. */
package com.acquire.intelligentforms.ide.grid;

/** The keys under which a designer grid keeps its views in its properties. */
public class GridState
{
    public static String getViewCountKey(String p_gridKey)
    {
        return p_gridKey + ".views";
    }

    public static String getViewNameKey(String p_gridKey, int p_view)
    {
        return p_gridKey + ".view" + p_view + ".name";
    }

    public static String getViewColumnsKey(String p_gridKey, int p_view)
    {
        return p_gridKey + ".view" + p_view + ".columns";
    }
}
