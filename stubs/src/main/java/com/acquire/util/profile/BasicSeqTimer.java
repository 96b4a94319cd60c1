// Plain stand-in for the platform class BasicSeqTimer, written from this project's calls.
package com.acquire.util.profile;

/** A timer started when made; toString gives the time elapsed. */
public class BasicSeqTimer
{
    private final long m_start = System.nanoTime();

    public long getElapsedMillis()
    {
        return (System.nanoTime() - m_start) / 1000000L;
    }

    public String toString()
    {
        return getElapsedMillis() + " ms";
    }
}
