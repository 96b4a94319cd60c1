// Plain stand-in for the platform class WorkerUtility, written from this project's calls.
package com.acquire.intelligentforms.presentation.workers.util;

import com.acquire.intelligentforms.entities.NextPhase;
import com.acquire.intelligentforms.presentation.workers.ComponentWorker;
import com.acquire.intelligentforms.presentation.workers.IWorkerProcessor;
import com.acquire.intelligentforms.presentation.workers.Worker;

import java.util.ArrayList;

/** Visits workers. */
public class WorkerUtility
{
    /**
     * The component worker that the component ID's path leads to from the main worker (each id a
     * component worker of the previous level's current phase), or null.
     */
    public static Worker getWorker(Worker p_mainWorker, ComponentID p_componentID)
    {
        Worker worker = p_mainWorker;
        for (Integer id : p_componentID.getIDList())
        {
            NextPhase phase = worker.getFormSession().getCurrentPhase();
            worker = (phase == null) ? null : phase.getComponentWorkerByID(id);
            if (worker == null)
            {
                return null;
            }
        }
        return worker;
    }

    /** Hands each component worker of the worker's session's current phase to the processor, until it says stop. */
    public static void processChildWorkersInCurrentPhase(Worker p_worker, boolean p_flag, IWorkerProcessor p_processor)
    {
        NextPhase phase = p_worker.getFormSession().getCurrentPhase();
        if (phase != null)
        {
            for (ComponentWorker child : new ArrayList<ComponentWorker>(phase.getComponents()))
            {
                if (p_processor.processWorker(child) != IWorkerProcessor.EResult.CONTINUE_PROCESSING)
                {
                    return;
                }
            }
        }
    }
}
