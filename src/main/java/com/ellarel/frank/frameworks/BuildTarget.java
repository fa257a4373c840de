/*
 * Abstract base for a named build output, such as a binary container or kernel, that owns an
 * ordered list of top-level build steps. Its status and timestamps are derived from that list on
 * each call, and equality depends only on the name and target path. Subclasses state their kind
 * through getType and can write level-gated trace output with TRACE.
 */
package com.ellarel.frank.frameworks;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public abstract class BuildTarget implements Builder {
	public enum LogFileName
	{
		SOLUTION,
		SOLUTION_SHORT,
		SOLUTIONLESS,
		SOLUTION_SHORTER,
		AUTO_DISCOVER
	}
	public enum BuildTargetType {UNKNOWN, BINARY_CONTAINER, KERNEL};
	public abstract BuildTargetType getType();

	// Public getters
	public String getName() { return m_name; }
	public File getFile() { return m_target.toFile(); }
	public Path getPath() { return m_target; }
	public String getBuildDirectory() { return m_buildDir; }
	/**
	 * The first step not PASSED decides the result. For example, steps [PASSED, RUNNING, FAILED]
	 * give RUNNING. PROMOTED, DEMOTED or ABANDONED give UNKNOWN, and an empty list also gives
	 * UNKNOWN.
	 */
	public BuildStep.BuildStatus getStatus() 
	{
		if (m_buildSteps.size() > 0) {
			for (BuildStep b : m_buildSteps) {
				switch(b.getStatus()) {
				case PASSED:
					continue;
				case UNKNOWN:
				case IDLE:
				case RUNNING:
				case FAILED:
				case PARTIALLY_DONE:
					return b.getStatus();
				default:
					return BuildStep.BuildStatus.UNKNOWN;
				}
			}
			return BuildStep.BuildStatus.PASSED;
		} else {
			return BuildStep.BuildStatus.UNKNOWN;
		}
	}
	public File getBuildSummaryFile() { return m_buildSummaryPath == null ? null : m_buildSummaryPath.toFile(); }
	@Override
	public List<BuildStep> getBuildSteps() { return m_buildSteps; }
	@Override
	public Date getStartTimestamp() 
	{
		// Start comes from the first step and end from the last, which relies on the list being in
		// execution order. Both return null when there are no steps.
		List<BuildStep> bsList = getBuildSteps();
		if (bsList.size() == 0) 
			return null;
		return bsList.get(0).getStartTimestamp();
	}
	@Override
	public Date getEndTimestamp() 
	{ 
		List<BuildStep> bsList = getBuildSteps();
		if (bsList.size() == 0) 
			return null;
		return bsList.get(bsList.size() - 1).getEndTimestamp();
	}

	// Data
	protected String m_name;        // <binary_container name> or <kernel_name>
	protected Path   m_target = null;  
	protected String m_buildDir;
	protected String m_dsaName;
	/**
	 * With the default of -1, every trace level of 0 or above is suppressed until setTraceLevel
	 * raises it.
	 */
	protected int    m_traceLevel = -1;
	protected List<BuildStep> m_buildSteps = new ArrayList<>();
	protected Path m_tlog = null; 
	protected Path m_buildSummaryPath = null;
	
	
	public BuildTarget(String name, Path target, String buildDir, String dsaName, Path summaryFile) 
	{
		m_name = name;
		m_target = target;
		m_buildDir = buildDir;
		m_dsaName = dsaName;
		m_buildSummaryPath = summaryFile;
	}
	public void setTraceLevel (int level) 
	{ 
		m_traceLevel = level; 
	}
	protected void TRACE (int level, String pattern, boolean newline) 
	{ 
		if (level > m_traceLevel)
			return;
		System.out.print("Trace(" + level + "): " + pattern);
		if (newline)
			System.out.println("");
	}
	protected void TRACE (int level, String pattern) 
	{
		TRACE(level, pattern, true);
	}
	
	// Package-level setters to support BuildSummary
	void resetData()
	{
		m_buildSteps.clear();
	}
	void addBuildStep(BuildStep bs) 
	{
		m_buildSteps.add(bs);
	}
	/**
	 * The report is attached to the first step. It is silently dropped when there are no steps, so
	 * steps must be added before reports.
	 */
	void addReport(Report r)
	{
		if (m_buildSteps.size() > 0) {
			m_buildSteps.get(0).addReport(r);
		}
	}
	void setName (String name) 
	{
		m_name = name;
	}
	void setFile (Path file) 
	{
		m_target = file;
	}
	@Override
	public boolean equals(Object o)
	{
		// Requires the exact same class plus an equal name and target. hashCode uses the same two
		// fields, so changing them with setName or setFile while the object sits in a hash set
		// breaks later lookups.
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass()) 
			return false;
		BuildTarget that = (BuildTarget)o;
		return Objects.equals(m_name, that.m_name) &&
			   Objects.equals(m_target, that.m_target);
	}
	@Override
	public int hashCode()
	{
		return Objects.hash(m_name, m_target);
	}
	public String getDsaName() {
		return m_dsaName;
	}
}
