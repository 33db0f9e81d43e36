/*
 * Provides one shared thread pool for learning tasks, sized from LearningConfig's static getters.
 * Its sizes are therefore that class's defaults unless LearningConfig.getInstance ran before the
 * first getInstance call here. Workers are daemon threads, queued work waits in a bounded array
 * queue, and tasks the pool cannot take are dropped without notice. beforeExecute and afterExecute
 * only defer to ThreadPoolExecutor's hooks, which do nothing by default.
 */
package com.eg.jtm.learning;

import com.eg.btm.AppLogger;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LearningThreadPoolExecutor extends ThreadPoolExecutor {
	/**
	 * Volatile so that the unlocked first check in getInstance sees a fully configured pool.
	 */
	private static volatile LearningThreadPoolExecutor instance = null;

	private LearningThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);

	}

	public static LearningThreadPoolExecutor getInstance() {
		if (instance == null) {
			synchronized (LearningThreadPoolExecutor.class) {
				if (instance == null) {
					int corePoolSize = LearningConfig.getCorePoolSize();
					int maximumPoolSize = LearningConfig.getMaxPoolSize();
					long keepAliveTime = LearningConfig.getKeepAliveTime();
					int queueCapacity = LearningConfig.getQueueCapacity();

					// With the defaults (core 2, max 3, queue 50), tasks beyond the 2 running wait
					// in the queue. A full queue lets a third thread start, and a task arriving
					// while 3 run and 50 wait is discarded.
					BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(queueCapacity);

					LearningThreadPoolExecutor pool = new LearningThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
							TimeUnit.MILLISECONDS, queue);

					AppLogger.logger.info("EgThreadPoolExecutor is created with the following properties");
					AppLogger.logger.info(
							"**********************************************************************************************************************************************");
					// remainingCapacity equals the configured capacity here because the queue is
					// still empty.
					AppLogger.logger.info("CorePool Size : {} Max.Pool Size : {}  KeepAlive Time : {} ms & Queue Size : {} ",
							corePoolSize, maximumPoolSize, keepAliveTime, queue.remainingCapacity());
					AppLogger.logger.info(
							"***********************************************************************************************************************************************");

					pool.setThreadFactory(new ThreadFactory() {

						public Thread newThread(Runnable r) {
							try {
								Thread t = new Thread(r);
								// Daemon workers do not keep the JVM running at shutdown.
								t.setDaemon(true);
								return t;
							} catch (RunnableException e) {
								return null;
							}
						}

					});

					// rejected tasks are silently discarded
					pool.setRejectedExecutionHandler(new RejectedExecutionHandler() {

						// With this empty handler, execute returns normally and the caller gets no
						// sign that the task was dropped.
						public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {

						}

					});
					// published only once it is configured
					instance = pool;
				}
			}

		}
		return instance;
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		try {

			super.beforeExecute(t, r);
		} catch (RunnableException e) {

		}
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		try {
			super.afterExecute(r, t);
		} catch (RunnableException e) {

		}
	}
}
