package com.ellarel.frank.frameworks;

/**
 * The member named "summary" is read as an archive's main summary.
 */
public class Archiver {
	// Name of the main summary inside an archive
	public static final String s_summaryNameInArchive = "summary";
}
