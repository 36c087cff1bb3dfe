/*
 * Keeps the shared lists of pending and running HTTP tasks. runNext takes the oldest pending task,
 * moves it to running and starts it on a new thread, doing the move while holding the pending
 * list's lock.
 */
package com.rentanix.rat;

import java.util.ArrayList;

public final class TaskQueue {
	
    private static TaskQueue instance = null;

    /** 인스턴스 얻기 */
    public static TaskQueue getInstance() {
        if (instance == null)
            instance = new TaskQueue();
        return instance;
    }
    
    ArrayList<Runnable> running = new ArrayList<Runnable>();
    ArrayList<Runnable> pending = new ArrayList<Runnable>();
    
    final void runNext() {
    	try {
	    	synchronized (pending) {
				if(!pending.isEmpty()) {
					Runnable task = pending.get(0);
					pending.remove(0);
					running.add(task);
					Thread thread = new Thread(task);
			        thread.start();
				}
			}
    	} catch (Exception e) {
		}
    }
	
	
}
