/*
 * Reacts to memory pressure by stopping the agent. A low-memory signal stops it directly, while an
 * OutOfMemoryError first dispatches a fatal Crash error event through the event bus and then stops
 * it.
 */
package com.soltefen.mobile.session;

import com.soltefen.mobile.SoltefenAgent;
import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.event.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

/**
 * An handler to events triggered when running low on memory.
 */
public class MemoryMonitor {

	public static final Logger LOG = LogFactory.getLogger(MemoryMonitor.class);
	public final EventBus eventRecorder;
	/**
	 * Captured once at construction and used as the base for crashDuration.
	 */
	public final long startTime = System.currentTimeMillis();

	public MemoryMonitor(EventBus eventRecorder) {
		this.eventRecorder = eventRecorder;
	}

	/**
	 * Handles running low on memory.
	 */
	public void onLowMemory() {
		LOG.log('i', "On Memory running low");
		shutdownAgent();
	}

	/**
	 * Handles running out of memory during event handling: reports a fatal crash and stops the agent.
	 */
	public void onOutOfMemory(OutOfMemoryError err) {
		LOG.log('e', "Out of memory error when handling last event", err);
		LOG.log('i', "Signaling out of memory");
		EventInfo crash = new EventInfo("Crash");
		// Time since this monitor was built; for example, created at 1000 ms and failing at 4500
		// ms gives 3500.
		crash.putProperty("crashDuration", System.currentTimeMillis() - startTime);
		crash.putProperty("currentThread", Thread.currentThread());
		crash.putProperty("exception", new CrashError(err));
		crash.putProperty("isFatalException", Boolean.TRUE);
		eventRecorder.dispatch(EventBus.EventKind.Error, crash);
		shutdownAgent();
	}
	public final void shutdownAgent(){
		LOG.log('i', "Shutting down Agent due to memory running low");
		SoltefenAgent.stop();
	}

	/**
	 * Carries only the original message. fillInStackTrace returns this without capturing a trace
	 * and getStackTrace returns null, so building one records no stack.
	 */
	public static class CrashError extends OutOfMemoryError{
		public CrashError(Throwable err){
			super(err.getMessage());
		}

		@Override
		public StackTraceElement[] getStackTrace() {
			return null;
		}

		@Override
		public Throwable fillInStackTrace() {
			return this;
		}
	}

}
