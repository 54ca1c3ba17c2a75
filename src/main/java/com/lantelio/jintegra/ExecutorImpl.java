package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;
import com.lantelio.spi.Executor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Executor is used to spawn threads for execution of Executables
 */
public class ExecutorImpl implements Executor {
    private boolean keyedMode = PropertyConfig.isThreadPerContext();
    private Hashtable threadsByKey = new Hashtable();
    private Hashtable keysByThread = new Hashtable();
    private Vector activeQueuedThreads = new Vector();
    private Vector idleQueuedThreads = new Vector();
    private Vector activeThreads = new Vector();
    private Vector idleThreads = new Vector();
    private int threadCounter;
    private long idleThreadTimeout;
    private int maxThreads;
    private long nameCounter = 0;

    /**
     * Constructs the host executor
     */
    public ExecutorImpl() {
        maxThreads = PropertyConfig.getThreadLimit();
        Log.logDebug(xorChars("")+maxThreads);
    }

    /**
     * Invoked by the executor thread to indicate that their thread has been
     * destroyed
     *
     * @param thread thread to remove
     */
    synchronized void removeThread(ExecutorThread thread) {
        Log.logDebug(xorChars("")+thread+ xorChars(""));
        if (thread.queued) {
            if (keyedMode) {
                Object contextObject = keysByThread.remove(thread);
                if (contextObject == null)
                   return;
                threadsByKey.remove(contextObject);
                Log.logDebug(xorChars("")+thread+ xorChars("")+contextObject+ xorChars(""));
            }
            activeQueuedThreads.removeElement(thread);
            idleQueuedThreads.removeElement(thread);
        }
        else
        {
            activeThreads.removeElement(thread);
            idleThreads.removeElement(thread);
        }
    }

    /**
     * Invoked by an executor thread whose idle timeout has passed
     *
     * @param thread the thread about to end
     * @return false if the thread was taken from the idle pool meanwhile
     */
    synchronized boolean retireThread(ExecutorThread thread) {
        return thread.queued && keyedMode || idleThreads.removeElement(thread) || idleQueuedThreads.removeElement(thread);
    }

    /**
     * Invoked by the executor thread to indicate that their task has been
     * completed and the thread is ready to be reused
     *
     * @param thread the thread ready for reuse
     */
    void releaseThread(ExecutorThread thread) {
        Log.log(Log.LEVEL_DEBUG, xorChars("")+thread);
        if (thread.queued) {
            boolean logMessage = false;
            synchronized (this) {
                if (activeQueuedThreads.removeElement(thread)) {
                    logMessage = true;
                    idleQueuedThreads.addElement(thread);
                    notify();
                }
            }
            if (!logMessage) {
                return;
            }
            Log.log(Log.LEVEL_DEBUG, xorChars("")+thread);
        }
        else
        {
            synchronized (this) {
                if (activeThreads.removeElement(thread)) {
                    idleThreads.addElement(thread);
                    Log.log(Log.LEVEL_DEBUG, xorChars("")+thread);
                }
            }
        }
    }

    /**
     * Returns an idle queued thread or a new one, blocking the calling thread
     * while the thread limit is reached
     *
     * @return the thread; a newly created one has not been started yet
     */
    private synchronized ExecutorThread acquireQueuedThread() {
        Log.log(Log.LEVEL_DEBUG, xorChars("")+activeQueuedThreads.size() + xorChars(""));
        boolean canCreate = true;
        while (true) {
            if (canCreate) {
                if (activeQueuedThreads.size() != maxThreads) {
                    ExecutorThread thread = null;
                    if ( (idleQueuedThreads.size() != 0) ) {
                        Log.log(Log.LEVEL_DEBUG, xorChars("")+idleQueuedThreads.size() + xorChars(""));
                        thread = (ExecutorThread) idleQueuedThreads.firstElement();
                        idleQueuedThreads.removeElementAt(0);
                        Log.log(Log.LEVEL_DEBUG, xorChars("")+thread);
                    }
                    else {
                        thread = new ExecutorThread(idleThreadTimeout, this, true);
                        thread.setDaemon(true);
                        thread.setName(xorChars("")+nameCounter++);
                        Log.log(Log.LEVEL_DEBUG, xorChars("")+thread);
                    }
                    activeQueuedThreads.addElement(thread);
                    return thread;
                }
            }
            canCreate = false;
            try {
                Log.log(Log.LEVEL_DEBUG, xorChars(""));
                wait();
            }
            catch (InterruptedException e) {}
            // check the limit again after being woken up
            canCreate = true;
        }
    }

    /**
     * Returns an idle thread from the pool, or creates a new one if
     * none is idle
     *
     * @return the thread; a newly created one has not been started yet
     */
    private synchronized ExecutorThread acquireIdleThread() {
        ExecutorThread thread = null;
        if (idleThreads.size() != 0) {
            thread = (ExecutorThread) idleThreads.firstElement();
            idleThreads.removeElementAt(0);
            Log.log(Log.LEVEL_DEBUG, xorChars("")+thread);
        }
        else {
            thread = new ExecutorThread(idleThreadTimeout, this, false);
            thread.setDaemon(true);
            thread.setName(xorChars(""));
            Log.log(Log.LEVEL_DEBUG, xorChars("")+thread);
        }
        activeThreads.addElement(thread);
        return thread;
    }

    /**
     * Obtains a free thread from the pool, or creates a new thread if
     * the pool is not at capacity, and requests the executable be invoked
     * within it, returning immediately
     *
     * @param executable the executable to be run once
     * @param contextObject the context object on which this execution takes place
     * @return true if thread executing, false if no thread was available
     */
    public boolean executeOnce(Executable executable, Object contextObject, CallerCredentials credentials) {
        if (contextObject == null) {
            ExecutorThread thread = acquireIdleThread();
            thread.enqueue(executable, credentials);
            if (!thread.isAlive()) {
                thread.start();
            }
            return true;
        } else {
            ExecutorThread thread = null;
            if (!keyedMode) {
                thread = acquireQueuedThread();
                if (thread != null) {
                    thread.addTask(executable, credentials);
                    if (!thread.isAlive()) {
                        thread.start();
                    }

                    return true;
                } else {

                    // cannot execute, no thread was obtained
                    return false;
                }
            } else {
                // synch in case we created a thread/contextObject relationship
                synchronized (this) {
                    Log.log(Log.LEVEL_DEBUG, xorChars("")+contextObject);
                    thread = (ExecutorThread) threadsByKey.get(contextObject);
                    if (thread == null) {
                        if (threadsByKey.size() >= maxThreads) {
                            Log.log(Log.LEVEL_DEBUG, xorChars("")+contextObject + xorChars(""));
                            return false;
                        }
                        Log.log(Log.LEVEL_DEBUG, xorChars("") + contextObject + xorChars(""));
                        thread = new ExecutorThread(idleThreadTimeout, this, true);
                        thread.setDaemon(true);
                        thread.setName(xorChars("") + (threadCounter++));
                        thread.start();
                        threadsByKey.put(contextObject, thread);
                        keysByThread.put(thread, contextObject);
                    }
                    Log.logDebug(xorChars("")+thread + xorChars("")+contextObject);
                }
                thread.addTask(executable, credentials);
                return true;
            }
        }
    }

    /**
     * @return the contextObject for the current thread, null if not known
     */
    public Object getCurrentThreadContext() {
        return keysByThread.get(Thread.currentThread());
    }

    /**
     * Associates the calling thread with the specified contextObject,
     * replacing any earlier contextObject for the current thread
     *
     * @param threadContext the context of the current thread
     */
    public void setCurrentThreadContext(Object threadContext) {
        keysByThread.put(Thread.currentThread(), threadContext);
    }

    /**
     * Prepares the caller thread for being pooled by removing any context
     * associated with it
     */
    public void clearCurrentThreadContext() {
        keysByThread.remove(Thread.currentThread());
    }

    /**
     * Obtains a thread and requests the executable be invoked
     * within it repeatedly
     *
     * @param executable the executable to be run repeatedly
     * @param idleInterval the interval between successive runs
     */
    public void executeRepeatedly(Executable executable, long idleInterval) {

        ExecutorThread thread = new ExecutorThread(idleThreadTimeout, this, false);
        thread.setDaemon(true);
        thread.setName(xorChars("")+executable);
        thread.enqueueWithInterval(executable, idleInterval, null);
        thread.start();
    }

    /**
     * Terminates the thread which is associated with the specified contextObject
     *
     * @param contextObject the context  to terminate
     */
    public void releaseThreadContext(Object contextObject) {
        ExecutorThread thread = (ExecutorThread)threadsByKey.get(contextObject);
        if (thread != null) {
            thread.shutdown();
        }
    }

    /**
     * @return true if a thread can be created and started
     */
    public boolean isThreadingAvailable() {
        try {
            Thread thread = new Thread(xorChars(""));
            thread.setDaemon(true);
            thread.start();
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Setter for idle thread timeout. If the thread is idle for more than the
     * specified milliseconds, the thread will destroy itself.
     *
     * @param timeout the thread idle timeout, in milliseconds
     */
    public void setIdleThreadTimeout(long timeout) {
        this.idleThreadTimeout = timeout;
    }
    private static String xorChars(String s) {
        char[] ca = s.toCharArray();
        for (int j, k=ca.length, i=0; i<k; i++) {j=i%5; ca[i] ^= j==0?21:j==1?115:j==2?39:j==3?17:63;}
        return new String(ca);
    }
}
