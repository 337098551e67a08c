/*
 * Tracks the progress of one logical job step: its start and finish times, its state, an enabled
 * flag and three counters. The state starts at WAITING, becomes RUNNING on the first started()
 * call and SUCCEEDED on finished(), while the fail and cancel notices only change a step that has
 * not yet succeeded. The counters are AtomicLongs handed out by their getters, so callers
 * increment them in place and may do so from several threads; the other fields are plain.
 * convert() takes a snapshot into a LogicalStepInfo for reporting.
 */
package com.company.core.data;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobConstants.EXECUTION_LOGICAL_STATE;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.util.DatetimeUtils;

import java.sql.Timestamp;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;

public class DetailedInfo 
{
	private final JobConstants.EXECUTION_LOGICAL_STEP step;

	private Timestamp started;

	private Timestamp finished;

	private boolean enabled = true;

	private EXECUTION_LOGICAL_STATE state = EXECUTION_LOGICAL_STATE.WAITING;

	private final AtomicLong discoveredCount = new AtomicLong(0);

	private final AtomicLong processedCount = new AtomicLong(0);

	private final AtomicLong savedCount = new AtomicLong(0);

	public DetailedInfo(final JobConstants.EXECUTION_LOGICAL_STEP step)
	{
		this.step = step;
	}

	/**
	 * Builds a step with a known history; state and timestamps are taken as given, with no check
	 * that they agree.
	 */
	public DetailedInfo(final JobConstants.EXECUTION_LOGICAL_STEP step, final Timestamp started, final Timestamp finished, final EXECUTION_LOGICAL_STATE state)
	{
		this(step);
		this.started = started;
		this.finished = finished;
		this.state = state;
	}

	public boolean isEnabled() {
		return enabled;
	}
    
	public void disable()
	{
		this.enabled = false;
	}
    
	/**
	 * Overwrites the finish time on every call and sets SUCCEEDED without checking the current
	 * state, so a FAILED or STOPPED step becomes SUCCEEDED if this is called later.
	 */
	public void finished()
	{
		this.finished = DatetimeUtils.now();
		this.state = EXECUTION_LOGICAL_STATE.SUCCEEDED;
	}
    
	public Timestamp getFinished()
	{
		return finished;
	}

	public void started()
	{
		// Only the first call counts: a repeated call keeps the first start time and does not
		// reset the state, so a SUCCEEDED step stays SUCCEEDED.
		if (Objects.nonNull(started))
		{
			return;
		}
		started = DatetimeUtils.now();
		state = EXECUTION_LOGICAL_STATE.RUNNING;
	}
	
	public void notifyFailedJob()  {
		 // SUCCEEDED is final for failures; WAITING, RUNNING or STOPPED all become FAILED.
		 if(state != EXECUTION_LOGICAL_STATE.SUCCEEDED) {
			 state = EXECUTION_LOGICAL_STATE.FAILED;
		 }
	}
	
	public void notifyCanceledJob()  {
		if(state != EXECUTION_LOGICAL_STATE.SUCCEEDED) {
			state = EXECUTION_LOGICAL_STATE.STOPPED;
		}
	}
    
	public Timestamp getStarted()
	{
		return started;
	}
    
	public EXECUTION_LOGICAL_STATE getState()
	{
		return state;
	}

	/**
	 * Returns the live counter, not a copy, so increments by callers show up in later convert()
	 * calls.
	 */
	public AtomicLong getDiscoveredCount()
	{
		return discoveredCount;
	}
    
	public AtomicLong getProcessedCount()
	{
		return processedCount;
	}

	public AtomicLong getSavedCount()
	{
		return savedCount;
	}
    
	public LogicalStepInfo convert()
	{
		final LogicalStepInfo info = new LogicalStepInfo();
		info.setStep(step);
		info.setState(state);
		// Only the processed and saved counts are reported; savedCount fills newProcessedItem.
		info.setProcessedItem(getProcessedCount().get());
		info.setNewProcessedItem(getSavedCount().get());
		if (Objects.nonNull(started))
		{
			// Converts the Timestamp's epoch milliseconds to a Joda DateTime in the default time
			// zone; an unset time leaves the date unset.
			info.setStartedDate(new DateTime(started.getTime()));
		}
		if (Objects.nonNull(finished))
		{
			info.setFinishedDate(new DateTime(finished.getTime()));
		}
		return info;
	}
}
