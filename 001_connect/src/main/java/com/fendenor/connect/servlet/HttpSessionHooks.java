package com.fendenor.connect.servlet;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * A class providing hooks for Http Session events such as session creation and destruction.
 */
public class HttpSessionHooks implements HttpSessionListener
{
    /**
     * A Hashtable of active sessions, keyed by session ID.
     */
    private static Hashtable s_tmpDirectoryManagersBySessionId;
    
    /**
     * One table is shared by all listener instances. Hashtable is synchronized because create and
     * destroy events can arrive on different threads. Its values are TmpDirectoryManager.
     */
    static
    {
        s_tmpDirectoryManagersBySessionId = new Hashtable();
    }
        
    /**
     * Creates an instance of <code>HttpSessionHooks</code>.
     */
    public HttpSessionHooks()
    {
        super();
    }
            
    /**
     * The <code>sessionCreated</code> wrapper method.
     * 
     * @param p_event the session event.
     * @see HttpSessionListener#sessionCreated(HttpSessionEvent)
     */
    public void sessionCreated(HttpSessionEvent p_event)
    {
        // Null events and null sessions are ignored.
        HttpSession l_Session = (p_event == null ? null : p_event.getSession());             
        if (l_Session != null)
        {
            // One manager is kept per session ID; a repeated ID replaces the earlier entry.
            s_tmpDirectoryManagersBySessionId.put(l_Session.getId(), new TmpDirectoryManager(l_Session));
        }
    }

    /**
     * The <code>sessionDestroyed</code> wrapper method.
     * 
     * @param p_event the session event.
     * @see HttpSessionListener#sessionDestroyed(HttpSessionEvent)
     */
    public void sessionDestroyed(HttpSessionEvent p_event)
    {                
        HttpSession l_Session = (p_event == null ? null : p_event.getSession());            
        if (l_Session != null)
        {
            // The entry is removed before tidying so that each directory is tidied once. An
            // unrecorded session yields null, and nothing happens.
            TmpDirectoryManager l_tmpDirectoryManager = (TmpDirectoryManager)s_tmpDirectoryManagersBySessionId.remove(l_Session.getId());
            
            if (l_tmpDirectoryManager != null)
            {
                l_tmpDirectoryManager.tidyTmpDirectory();
            }
        }        
    }            
}
