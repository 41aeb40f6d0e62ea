// Stand-in for the common utility library (the real library is not available): a task pool with a FIFO queue and up to max lazily started threads.
package jp.ac.ixteria.db.common;

import java.util.ArrayDeque;

public class TaskWorkers {
	private static final ThreadLocal<TaskWorkers> OWNER = new ThreadLocal<>();
	private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
	private int max, threads, pending, waiting;	// pending: queued + running; waiting: own tasks inside waitForWorkers
	private boolean daemon;

	/** parent is ignored. */
	public TaskWorkers(TaskWorkers parent, int max) {
		this.max = Math.max(1, max);
	}

	public synchronized void setWorkerAsDaemon(boolean b) { daemon = b; }

	/** Changes the maximum number of threads; extra threads end after their current task. */
	public synchronized void setWorkers(int n) {
		max = Math.max(1, n);
		spawn();
	}

	/** Queues the task and returns; priority is ignored. */
	public synchronized void startWorker(Runnable task, int priority) {
		queue.add(task);
		pending++;
		spawn();
		notifyAll();
	}

	private void spawn() {
		while (threads < max && threads < pending) {
			threads++;
			Thread t = new Thread(this::work, "TaskWorkers-" + System.identityHashCode(this) + "-" + threads);
			t.setDaemon(daemon);
			t.start();
		}
	}

	private void work() {
		OWNER.set(this);
		while (true) {
			Runnable r;
			synchronized (this) {
				if (queue.isEmpty() || threads > max) {
					threads--;
					return;
				}
				r = queue.poll();
			}
			run(r);
		}
	}

	private void run(Runnable r) {
		try {
			r.run();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			synchronized (this) {
				pending--;
				notifyAll();
			}
		}
	}

	/**
	 * Waits until every task started on this pool has ended, including tasks started meanwhile.
	 * Called from a task of this pool, it runs queued tasks itself and does not wait for itself
	 * (nor for other tasks of this pool that are waiting here).
	 */
	public void waitForWorkers() {
		boolean inside = OWNER.get() == this;
		synchronized (this) {
			if (inside) {
				waiting++;
				notifyAll();
			}
		}
		try {
			while (true) {
				Runnable r;
				synchronized (this) {
					int others = inside ? waiting : 0;
					while (pending > others && !(inside && !queue.isEmpty())) {
						wait();
						others = inside ? waiting : 0;
					}
					if (pending <= others) return;
					r = queue.poll();
				}
				run(r);
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		} finally {
			if (inside) {
				synchronized (this) {
					waiting--;
					notifyAll();
				}
			}
		}
	}
}
