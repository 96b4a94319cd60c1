/* Plain stand-in for the platform class ILogger, written from this project's calls. */
package com.acquire.intelligentforms;

/** A log that messages go to when there is no form session. */
public interface ILogger
{
    boolean canOutputLogMessage(int p_level);

    void outputLogMessage(StringBuilder p_message, Object p_owner, int p_level);
}
