/*
 * Worker thread for ExecutorImpl that runs Executables one at a time from a queue of tasks and
 * matching credentials. Callers add work with enqueue or enqueueWithInterval. run loops on
 * takeNext, sets each task's credentials around execute, and requeues the task when a poll
 * interval is set. When it has no work the thread returns itself to the executor, and after the
 * idle timeout it ends once the executor agrees to retire it. removeThread runs on every exit.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.lang.reflect.Method;
import java.util.Vector;

class ExecutorThread extends Thread
{
    /**
     * Evaluated once when the class loads; a null group lets the Thread constructor choose the
     * group in its usual way.
     */
    private static ThreadGroup mainThreadGroup = PropertyConfig.useMainThreadGroup() ? getMainThreadGroup() : null;

    private Vector pendingExecutables = new Vector();
    private Vector pendingCredentials = new Vector();
    boolean queued = false;
    private boolean stopped = false;
    private long idleTimeout;
    ExecutorImpl executor;

    /**
     * -1 means each task runs once; any other value makes run requeue the task and sleep that many
     * milliseconds.
     */
    long pollInterval = -1;

    ExecutorThread(long idleTimeout, ExecutorImpl executor, boolean queued)
    {
        super(mainThreadGroup, "");
        this.idleTimeout = idleTimeout;
        this.executor = executor;
        this.queued = queued;
    }

    synchronized void shutdown()
    {
        stopped = true;
        notify();
    }

    synchronized void enqueue(Executable e, CallerCredentials c)
    {
        addTask(e, c);
    }

    /*
    The pollInterval is the amount of time to sleep between calls
    to the passed executable.
    */
    synchronized void enqueueWithInterval(Executable e, long pollInterval, CallerCredentials c)
    {
        addTask(e, c);
        // The interval is stored on the thread rather than the task, so every later task on this
        // thread repeats too.
        this.pollInterval = pollInterval;
    }

    synchronized void addTask(Executable e, CallerCredentials c)
    {
        pendingExecutables.addElement(e);
        // A null credential is stored as a plain Object, which takeNext maps back to null, keeping
        // both vectors the same length and index-aligned.
        pendingCredentials.addElement(c == null ? new Object() : c);
        notify();
    }

    private synchronized void takeNext(Executable[] executable, CallerCredentials[] credentials) throws InterruptedException
    {
        // An empty queue hands the thread back to the executor and waits up to idleTimeout; after
        // that it keeps waiting until a task or stop arrives, or until retireThread returns true.
        if (pendingExecutables.size() == 0 && !stopped)
        {
            executor.releaseThread(this);
            wait(idleTimeout);
            // taken from the idle pool as the timeout passed: its task is on the way
            while (pendingExecutables.size() == 0 && !stopped && !executor.retireThread(this))
                wait();
        }
        if (stopped) return;

        if (pendingExecutables.size() != 0)
        {
            executable[0] = (Executable) pendingExecutables.firstElement();
            Object cred = pendingCredentials.firstElement();
            credentials[0] = cred instanceof CallerCredentials ? (CallerCredentials) cred : null;
            pendingExecutables.removeElementAt(0);
            pendingCredentials.removeElementAt(0);
            Log.log(Log.LEVEL_DEBUG, decode("") + executable[0] + decode("") + this);
        }
        else
        {
            // Leaving executable[0] null makes run end the thread.
            return;
        }
    }

    public void run()
    {
        try
        {
            // Any failure of this reflective call is ignored, and the task loop starts regardless.
            Class clazz = Class.forName(decode(""));
            Method method = clazz.getMethod(decode(""));
            method.invoke(null);
            Log.log(Log.LEVEL_DEBUG, decode("") + this);
        }
        catch (Throwable ignore)
        {
        }

        try
        {
            while (!stopped)
            {
                Executable[] executable = new Executable[]{ null };
                CallerCredentials[] credentials = new CallerCredentials[]{ null };
                takeNext(executable, credentials);

                // nothing arrived within the idle timeout, or the thread was stopped
                if (stopped || executable[0] == null) return;

                try
                {
                    AuthInfo.setCallerCredentials(credentials[0]);
                    executable[0].execute();
                }
                catch (Throwable t)
                {
                    Log.logError(ErrorMessages.translate(ErrorMessages.EXECUTOR_UNEXPECTED_ERROR, t, executable[0]));
                    Log.printStackTrace(t);
                }
                finally
                {
                    // Cleared even when execute throws, so the next task never inherits these
                    // credentials.
                    AuthInfo.setCallerCredentials(null);
                }
                if (stopped) return;

                if (pollInterval != -1)
                {
                    // The repeat is queued with null credentials, so later runs of a polled task
                    // have no caller credentials.
                    addTask(executable[0], null);
                    Thread.sleep(pollInterval);
                }
            }
        }
        catch (InterruptedException i)
        {
            return;
        }
        finally
        {
            executor.removeThread(this);
        }
    }

    public static ThreadGroup getMainThreadGroup()
    {
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        // When the current group's name differs, parents are climbed and the first one with a
        // matching name is returned; with no match the top-level group is returned.
        if (!tg.getName().equals(decode("")))
        {
            while (tg.getParent() != null)
            {
                tg = tg.getParent();
                if (tg.getName().equals(decode("")))
                    return tg;
            }
        }
        return tg;
    }

    private static String decode(String s)
    {
        char r [] = s.toCharArray();
        for (int i = 0, c = r.length; i < c; i++)
            r[i] ^= "8`n*X".charAt(i % 5);
        return new String(r);
    }

}
