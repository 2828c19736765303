package org.ow2.util.maven.plugin.deployment.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is used to perform a repeated task following a given interval.
 */
public abstract class RepeatedTask {

    /**
     * Interface used to define an action to be performed just before or after the
     * new task excecution. The method <code>process()</code> can be implemented now and is
     * lauched synchronously with the task execution. Then, the client program can change the
     * interval dynamically for example.
     */
    public interface EventAction {
        void process();
    }

    // ================= Constants =================

    private static final long DEFAULT_TASK_INTERVAL = 1000L;

    // ================= Variables =================

    /**
     * Task interval. (default 1000L)
     */
    private long taskInterval = DEFAULT_TASK_INTERVAL;

    /**
     * Task activation state
     */
    private boolean started = false;

    /**
     * Task timer (a timer per task)
     */
    private Timer timer = null;

    /**
     * Task to be performed
     */
    private TimerTask task = null;

    /**
     * Action to be performed just before the task excecution.
     */
    private EventAction beforeAction = null;

    /**
     * Action to be performed just after the task excecution.
     */
    private EventAction afterAction = null;

    // ================= Methods =================

    /**
     * Method which represents the encapsulated task.
     * It must be defined by the client program.
     */
    protected abstract void executeTask();

    /**
     * Is the task started ?
     *
     * @return <code>true</code> if the task is active
     */
    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * Launch the task now (manual change)
     */
    public synchronized void launchNow() {
        // action
        if (beforeAction != null)
            beforeAction.process();

        // task
        executeTask();

        // action
        if (afterAction != null)
            afterAction.process();
    }

    /**
     * returns the task timer interval
     *
     * @return interval in millisecond
     */
    public long getInterval() {
        return taskInterval;
    }

    /**
     * set the task timer interval
     *
     * @param interval in millisecond
     */
    public synchronized void setInterval(long interval) {
        this.taskInterval = interval;
        scheduleTimer(0);
    }

    /**
     * Set an action to be performed just before the task excecution.
     *
     * @param action event
     */
    public void setActionBeforeScan(EventAction action) {
        this.beforeAction = action;
    }

    /**
     * Set an action to be performed just after the task excecution.
     *
     * @param action event
     */
    public void setActionAfterScan(EventAction action) {
        this.afterAction = action;
    }

    /**
     * Returns the action to be performed just before the task excecution.
     *
     * @return before action
     */
    public EventAction getActionBeforeScan() {
        return beforeAction;
    }

    /**
     * Returns the action to be performed just after the task excecution.
     *
     * @return after action
     */
    public EventAction getActionAfterScan() {
        return afterAction;
    }

    /**
     * Return a new timer task running the task.
     *
     * @return a new timer task
     */
    private TimerTask newTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                launchNow();
            }
        };
    }

    /**
     * Reset the timer.
     */
    private void resetTimer() {
        // scan timer
        if (timer != null) {
            // Both the timer and its task are dropped, so a later schedule always builds fresh
            // ones.
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * (Re)schedule the timer if the task is started.
     */
    private void scheduleTimer(long startIn) {
        if (started) {
            resetTimer();
            // With an interval of 0 or less the task stays "started" but no timer is scheduled, so
            // only launchNow runs it.
            if (taskInterval > 0) {
                // scan
                timer = new Timer(true);
                task = newTimerTask();
                timer.schedule(task, startIn, taskInterval);
            }
        }
    }

    /**
     * Start the repeated task now.
     */
    public void start() {
        start(0);
    }

    /**
     * Start the repeated task in <b>n</b> milliseconds.
     */
    public synchronized void start(long startIn) {
        // Only the first start takes effect; calling it again while running does not change the
        // delay.
        if (!started) {
            started = true;
            scheduleTimer(startIn);
        }
    }

    /**
     * Stop the repeated task.
     */
    public synchronized void stop() {
        if (started) {
            // The timer is cancelled before the flag is cleared. A run already in progress may
            // still finish.
            resetTimer();
            started = false;
        }
    }
}
