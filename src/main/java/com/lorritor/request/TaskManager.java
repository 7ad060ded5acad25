/*
 * Process-wide registry of AsyncTasks so they can all be stopped at once. addTask appends each
 * task, and cancelAll cancels every task with interruption and then empties the list.
 */
package com.lorritor.request;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

public class TaskManager {

    private static TaskManager manager = new TaskManager();
    private ArrayList<AsyncTask> tasks;

    private TaskManager() {
        tasks = new ArrayList<AsyncTask>();
    }

    public static TaskManager getInstance() {
        return manager;
    }

    public void addTask(AsyncTask task) {
        tasks.add(task);
        Log.d("addAsyncTask", task.toString());
    }

    public void cancelAll() {
        for (AsyncTask task : tasks) {
            Log.d("cancelAll", task.toString());
            // With true, a task that is already running may have its thread interrupted.
            task.cancel(true);
        }
        tasks.clear();
    }
}
