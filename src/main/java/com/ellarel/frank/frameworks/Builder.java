/*
 * Shared view of anything that exposes a list of build steps. The default methods derive a primary
 * command ID, a lookup by name, a duration, report lists and log lists from that one list, so an
 * implementer only needs to supply the steps and the timestamps.
 */
package com.ellarel.frank.frameworks;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface Builder {
	public List<BuildStep> getBuildSteps();
	
	default String getPrimaryCmdID()
	{
		List<BuildStep> bsList = getBuildSteps();
		if (bsList.isEmpty())
			return null;
		return bsList.get(0).getCmdStepID();
	}
	
	/**
	 * Depth-first search in list order, where the first match wins. Because BuildStep also checks
	 * its own name, the whole tree is searched.
	 */
	default BuildStep getBuildStepByName (String name)
	{
		for (BuildStep bs : getBuildSteps()) {
			BuildStep b2 = bs.getBuildStepByName(name);
			if (b2 != null)
				return b2;
		}
		return null;
	}
	
	public Date getStartTimestamp();
	public Date getEndTimestamp();
	/**
	 * Gives milliseconds: start 1000 and end 4500 give 3500. Returns -1 when either timestamp is
	 * null.
	 */
	default long getDuration()
	{
		Date startTimestamp = getStartTimestamp();
		Date endTimestamp = getEndTimestamp();
		if (startTimestamp == null || endTimestamp == null)
			return -1;
		return endTimestamp.getTime() - startTimestamp.getTime();
	}
	default List<Report> getReports()
	{
		List<BuildStep> bsList = getBuildSteps();
		ArrayList<Report> reports = new ArrayList<>();
		for (BuildStep b : bsList) {
			b.collectReports(reports);
		}
		return reports;
	}
	default List<Report> getNonDuplicateReports()
	{
		List<Report> reports = getReports();
		Report.removeSameReportsDifferentFormat(reports);
		return reports;
	}

	/**
	 * RT_UNKNOWN and FT_UNKNOWN act as wildcards. For example, a real report type with FT_UNKNOWN
	 * keeps every report of that type, whatever its file format.
	 */
	default List<Report> getFilteredReports(Report.ReportType rt, Report.FileType ft)
	{
		List<Report> reports = getReports();
		for (Iterator<Report> iter = reports.iterator(); iter.hasNext(); )	
		{
			Report r = iter.next();
			if (rt != Report.ReportType.RT_UNKNOWN && rt != r.getReportType()) {
				iter.remove();
				continue;
			}
			if (ft != Report.FileType.FT_UNKNOWN && ft != r.getFileType())
				iter.remove();
		}
		return reports;
	}
	default List<Path> getLogs()
	{
		List<BuildStep> bsList = getBuildSteps();
		ArrayList<Path> logs = new ArrayList<>();
		for (BuildStep b : bsList) {
			b.collectLogs(logs);
		}
		return logs;
	}
	
}
