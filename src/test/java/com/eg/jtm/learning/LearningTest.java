package com.eg.jtm.learning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.eg.btm.AgentUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LearningConfig from btmOther.props with its fallbacks, the learning pool and the flag setter.
 */
class LearningTest {

	/**
	 * Set through ReflectionFlagSetter from the two parts "learned" and "Flag".
	 */
	static boolean learnedFlag;

	@TempDir
	Path configDir;

	/**
	 * Reads btmOther.props of the given lines the way LearningConfig.getInstance() does once.
	 */
	private void readConfig(String... lines) throws Exception {
		// Points configDir at a temp directory only while a new LearningConfig is built, then
		// restores it.
		Files.write(configDir.resolve("btmOther.props"), Arrays.asList(lines));
		String saved = AgentUtils.configDir;
		AgentUtils.configDir = configDir.toString();
		try {
			Constructor<LearningConfig> constructor = LearningConfig.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			// Building an instance rereads the file into the values the static getters return.
			constructor.newInstance();
		} finally {
			AgentUtils.configDir = saved;
		}
	}

	@Test
	void learningConfigReadsBtmOtherPropsWithFallbacks() throws Exception {
		try {
			// Expected results: core 4 with max 4 reads max as 5; a negative keep-alive and a
			// non-numeric capacity fall back to 5000 and 50; a negative fast count stays -3; the
			// missing slow count is 100.
			readConfig("Learning_Mode=yes", "Core_Pool_Size=4", "Max_Pool_Size=4", "Keep_Alive_Time=-1", "Queue_Capacity=many",
					"Fast_Methods_Per_Request=-3");
			assertTrue(LearningConfig.isLearningMode());
			assertEquals(4, LearningConfig.getCorePoolSize());
			assertEquals(5, LearningConfig.getMaxPoolSize());
			assertEquals(5000L, LearningConfig.getKeepAliveTime());
			assertEquals(50, LearningConfig.getQueueCapacity());
			assertEquals(-3, LearningConfig.getFastMethodsPerRequest());
			assertEquals(100, LearningConfig.getSlowMethodsPerRequest());
		} finally {
			// Puts the default values back for other tests sharing the static config.
			readConfig("Learning_Mode=OFF", "Core_Pool_Size=2", "Max_Pool_Size=3", "Keep_Alive_Time=5000", "Queue_Capacity=50",
					"Fast_Methods_Per_Request=100", "Slow_Methods_Per_Request=100", "Slow_Method_Invocation_Limit=25");
		}
	}

	@Test
	void poolRunsTasksOnDaemonThreadsAndDropsThosePastItsQueue() throws Exception {
		LearningThreadPoolExecutor pool = LearningThreadPoolExecutor.getInstance();
		// Capacity at full load: every thread busy plus free queue slots; assumes the pool starts
		// idle.
		int room = pool.getMaximumPoolSize() + pool.getQueue().remainingCapacity();
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger ran = new AtomicInteger();
		AtomicInteger daemon = new AtomicInteger();
		// The three tasks past capacity must be dropped without an exception reaching the caller.
		for (int i = 0; i < room + 3; i++) {
			pool.execute(() -> {
				try {
					// Holds every task until all are submitted, so threads and queue fill up.
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				ran.incrementAndGet();
				if (Thread.currentThread().isDaemon()) {
					daemon.incrementAndGet();
				}
			});
		}
		release.countDown();
		// Waits up to 5 s (100 × 50 ms) for the pool to empty.
		for (int i = 0; i < 100 && pool.getActiveCount() + pool.getQueue().size() > 0; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(100);
		// Exactly the tasks that fit ran.
		assertEquals(room, ran.get());
		assertEquals(room, daemon.get());
	}

	@Test
	void setStaticFlagSetsTheNamedStaticFlag() {
		// Class name in slash form; the field name is the second and third arguments joined.
		ReflectionFlagSetter.setStaticFlag("com/eg/jtm/learning/LearningTest", "learned", "Flag");
		assertTrue(learnedFlag);
	}
}
