// Plain stand-in for the platform class IWorkerProcessor, written from this project's calls.
package com.acquire.intelligentforms.presentation.workers;

/** Called back for each worker visited by WorkerUtility. */
public interface IWorkerProcessor
{
    /** Whether the visit goes on after a worker. */
    enum EResult
    {
        CONTINUE_PROCESSING, STOP_PROCESSING, FINISHED_PROCESSING
    }

    EResult processWorker(Worker p_worker);
}
