/*
 * Static factories that build a BuildSummary for a path, read either as a regular file or as an
 * archive. Each calls readSummary before returning, so callers always receive a summary that has
 * already been read. The overloads without readChildren pass false.
 */
package com.ellarel.frank.frameworks;

import java.nio.file.Path;

public class BuildSummaryMgr {
	
	public static BuildSummary getBuildSummary(Path path)
	{
		BuildSummary buildSummary = new BuildSummary(Summary.SourceMode.REGULAR_FILE, path, false);
		buildSummary.readSummary();
		return buildSummary;
	}
	
	/**
	 * Same as getBuildSummary, except that the path is read in archive source mode.
	 */
	public static BuildSummary getSummaryFromArchive(Path path) 
	{	
		BuildSummary buildSummary = new BuildSummary(Summary.SourceMode.ARCHIVE_FILE, path, false);
		buildSummary.readSummary();		
		return buildSummary;
	}
	
	public static BuildSummary getBuildSummary(Path path, boolean readChildren)
	{
		BuildSummary buildSummary = new BuildSummary(Summary.SourceMode.REGULAR_FILE, path, readChildren);
		buildSummary.readSummary();
		return buildSummary;
	}
	
	public static BuildSummary getSummaryFromArchive(Path path, boolean readChildren) 
	{	
		BuildSummary buildSummary = new BuildSummary(Summary.SourceMode.ARCHIVE_FILE, path, readChildren);
		buildSummary.readSummary();		
		return buildSummary;
	}
}
