/*
 * Models one build step as a tree node that holds its command, arguments, ini files, status,
 * timestamps, reports, an output log and child steps. Code in the same package fills the tree
 * through the package-private setters and reports status changes through updateStatus, which also
 * records the start and end timestamps. Reports and logs are read by walking the step and its
 * sub-steps depth-first. Each step owns its own report list.
 */
package com.ellarel.frank.frameworks;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BuildStep implements Builder{
	/**
	 * Pairs an ini file path with its text. The path is final, but the content can be reassigned.
	 */
	public static class IniFile {
		public final Path m_file;
		public String m_content;
		IniFile(Path iniFile, String content)
		{
			m_file = iniFile;
			m_content = content;
		}
	};
	public enum BuildStatus {
		UNKNOWN, 
		IDLE, 
		RUNNING, 
		FAILED, 
		PASSED, 
		PARTIALLY_DONE, 
		PROMOTED, 
		DEMOTED, 
		ABANDONED
	};
	// Public getters
	public String getCmdStepID() {return m_cmdStepID;}
	public String getName() {return m_name;}
	public String getCommandLine() {return m_commandLine;}
	public List<String> getArgs() {return m_args;}
	public List<IniFile> getIniFiles() {return m_iniFiles;}
	@Override
	public Date getStartTimestamp() {return m_startTimestamp;}
	@Override
	public Date getEndTimestamp() {return m_endTimestamp;}
	@Override
	public List<Report> getReports() 
	{ 
		ArrayList<Report> reports = new ArrayList<>();
		collectReports(reports);
		return reports;
	}
	@Override
	public List<Path> getLogs() 
	{ 
		ArrayList<Path> logs = new ArrayList<>();
		collectLogs(logs);
		return logs;
	}
	public BuildStatus getStatus() {return m_buildStatus;}
	public BuildStatus getMultiStatus() {return m_multiStatus;}
	public Path getOutputLogFile() {return m_outputLogFile;}
	public Path getBuildDir() {return m_buildDir;}
	@Override
	public List<BuildStep> getBuildSteps() { return m_subBuildSteps; }
	@Override
	public BuildStep getBuildStepByName(String name) 
	{
		// The Builder default only searches the child steps, so without this check a lookup could
		// never match the step it starts from. With both, the search covers the whole subtree.
		if (name.equals(m_name))
			return this; // Checking root level step also
		return Builder.super.getBuildStepByName(name);
	}
	// Data
	private String m_cmdStepID; // sdx_command ( Example: #2.hls) 
	private String m_name;   // kernels.<kernel-name>.<kernel-compilation-step>.<sub-step>
	private String m_commandLine;
	private List<String> m_args;
	private Date m_createdTimestamp;
	private Date m_startTimestamp;
	private Date m_endTimestamp;
	private BuildStatus m_buildStatus;
	/**
	 * Holds the final PROMOTED, DEMOTED or ABANDONED outcome. It stays UNKNOWN until updateStatus
	 * receives one of those values.
	 */
	private BuildStatus m_multiStatus;

	private Path m_outputLogFile = null;

	private Path m_buildDir = null;
	private List<BuildStep> m_subBuildSteps = new ArrayList<>();
	private List<Report> m_reports = new ArrayList<>();
	private List<IniFile> m_iniFiles = new ArrayList<>();
	
	private Path m_transactionLogFile;
	
	
	public BuildStep(String cmdStepID, String name, String commandLine, List<String> args, Date createTimestamp) {
		m_cmdStepID = cmdStepID;
		m_name = name;
		m_commandLine = commandLine;
		m_createdTimestamp = createTimestamp;
		m_args = args;
		// A new step starts IDLE and has no start or end timestamp until updateStatus records one.
		m_buildStatus = BuildStatus.IDLE;
		m_multiStatus = BuildStatus.UNKNOWN;
	}
	// Package-level setters (for BuildSummary)
	void setName (String name) 
	{
		m_name = name;
	}
	void setCommandLine (String newCommandLine) 
	{
		m_commandLine = newCommandLine;
	}
	void setArgs(List<String> newArgs)
	{
		m_args = newArgs;
	}
	void clearIniFiles()
	{
		// Replaces the list instead of emptying it, so a list returned earlier by getIniFiles
		// keeps its old entries.
		m_iniFiles = new ArrayList<>();
	}
	void addBuildStep(BuildStep bs) 
	{
		if (bs != null)
			m_subBuildSteps.add(bs);
	}
	void addReport(Report r)
	{
		if (r != null)
			m_reports.add(r);
	}
	void addIniFile(Path file, String content)
	{	
		IniFile iniFile = new IniFile(file, content);
		m_iniFiles.add(iniFile);
	}
	
	public void setOutputLogFile(Path logFile) 
	{
		m_outputLogFile = logFile;
	}
	void setBuildDir(Path buildDir)
	{
		m_buildDir = buildDir;
	}
	
	/**
	 * Searches only this step and its direct children, not deeper levels. Returns null when
	 * nothing matches.
	 */
	public BuildStep findCmdStepID (String cmdStepID) 
	{
		if (getCmdStepID().equals(cmdStepID))
			return this;
		for (BuildStep bs : m_subBuildSteps) {
			if (bs.getCmdStepID().equals(cmdStepID))
				return bs;
		}
		return null;
	}
	
	void updateStatus (BuildStatus bs, Date buildStepTimestamp)
	{
		// A final outcome sets the end time and maps onto a plain status: PROMOTED gives PASSED,
		// while DEMOTED or ABANDONED gives FAILED. For example, ABANDONED sets m_multiStatus to
		// ABANDONED and m_buildStatus to FAILED.
		if (bs == BuildStatus.PROMOTED || bs == BuildStep.BuildStatus.DEMOTED || bs == BuildStatus.ABANDONED) {
			m_multiStatus = bs;
			m_endTimestamp = buildStepTimestamp;
			m_buildStatus = bs == BuildStatus.PROMOTED ? BuildStatus.PASSED : BuildStatus.FAILED;
		} else {
			m_buildStatus = bs;
			// RUNNING stamps the start time and PASSED or FAILED stamps the end time. Any other
			// status changes only m_buildStatus and leaves both timestamps as they were.
			switch(bs) {
			case RUNNING:
				m_startTimestamp = buildStepTimestamp;
				break;
			case PASSED:
			case FAILED:
				m_endTimestamp = buildStepTimestamp;
				break;
			}
		}	
	}
	/**
	 * Appends in pre-order: this step's reports first, then each child's in list order. A null
	 * list is ignored, and duplicate reports are kept.
	 */
	public void collectReports(List<Report> reports) 
	{
		if (reports == null) 
			return;
		for (Report r : m_reports) {
			reports.add(r);
		}
		for (BuildStep bs: m_subBuildSteps) {
			bs.collectReports(reports);
		}
	}
	
	public void collectLogs(List<Path> logs) 
	{
		if (logs == null) 
			return;
		// The contains check means a log path shared by several steps appears only once in the
		// result.
		if (m_outputLogFile != null && !logs.contains(m_outputLogFile))
			logs.add(m_outputLogFile);
		for (BuildStep bs: m_subBuildSteps) {
			bs.collectLogs(logs);
		}
	}
	
	/**
	 * Moves matching reports instead of copying them. Each match is removed from its step, so a
	 * second call for the same kernel finds nothing. Removing through the iterator avoids a
	 * ConcurrentModificationException.
	 */
	public void extractKernelReports(String kernelName, List<Report> reports) 
	{
		for (Iterator<Report> iter = m_reports.iterator(); iter.hasNext();) {
			Report r = iter.next(); 
			if (r.getKernelName().compareTo(kernelName) == 0) {
				reports.add(r);
				iter.remove();  
			}
		}
		for (BuildStep bs: m_subBuildSteps) {
			bs.extractKernelReports(kernelName, reports);
		}
	}
	
}
