/*
 * Drives the periodic tasks from a background loop that wakes every 500 ms and alternates between
 * two halves, so each half runs once per second. One half calls RefreshDataTask.run and then
 * CommandTask.slope, and the other calls CommandTask.speed. After every tick it re-posts message 1
 * on the handler with a 2000 ms delay. The loop ends once GVariable.isExit is true.
 */
package com.zalvavex.phone.run.task;

import android.os.Handler;

import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.util.HLog;

public class TaskThread extends Thread {

    private final String TAG = getClass().getSimpleName();
    /**
     * Toggle that picks which half runs on this tick.
     */
    boolean isSecond = false;
    Handler taskHandler;

    public TaskThread(Handler taskHandler) {
        this.taskHandler = taskHandler;
    }

    @Override
    public synchronized void run() {
        // isExit is read once per tick, so exiting can wait up to one 500 ms sleep.
        while (!GVariable.isExit) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                HLog.v(TAG, "TaskThread", "e=" + e.getMessage());
            }
            if (isSecond) {
                isSecond = false;
                if (GVariable.mRefreshDataTask != null) {
                    GVariable.mRefreshDataTask.run();
                }
                if (GVariable.mCommandTask != null) {
                    GVariable.mCommandTask.slope();
                }

            } else {
                isSecond = true;

                if (GVariable.mCommandTask != null) {
                    GVariable.mCommandTask.speed();
                }
            }
            // Removing first keeps a single pending message. Because ticks come every 500 ms, it
            // is delivered only after the loop stops or stalls for 2 seconds.
            taskHandler.removeMessages(1);
            taskHandler.sendEmptyMessageDelayed(1, 2000);
        }
        HLog.v(TAG, "TaskThread", "GVariable.isExit=" + GVariable.isExit);
    }

}
