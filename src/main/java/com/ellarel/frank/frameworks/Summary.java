package com.ellarel.frank.frameworks;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This is the base class for summaries.
 */
public class Summary {

    public enum SourceMode {
	REGULAR_FILE, ARCHIVE_FILE, ARCHIVE_STREAM
    }							  ///< Mode in which the source summary is specified

    public enum Type {
	UNKNOWN, 
		ARCHIVE,
		RUNTIME,
		TASK_LOG, 
		VPP_LINK, 
		VPP_COMPILE, 
		VPP_PACKAGE, AIE_COMPILE, AIE_SIM, AIE_EMU, AIE_BOARD,
		XRT, XRT_OCL, XRT_VP
    }							  ///< Type of data in the source summary

    protected SourceMode	m_sourceMode;	///< Mode in which the source summary is specified
    protected Path		m_sourcePath;	///< Name of the summary from the source
    protected String		m_archivePath;	///< If an archive is the data source, this is the basename inside it (if multiple, else null)
    protected Path		m_referenceDir;	///< Directory for resolving relative references

    /**
     * Read an input file and classify it by its type enum.
     * @param summaryFile path to archive or json file to process
     * @param verbose enable verbose mode to return detailed output (true), or only the basic classification (false)
     * @return EnumSet describing type of input file supplied or type of file being processed
     */
    public static EnumSet<Type> getFileType(Path summaryFile, boolean verbose) {
	EnumSet<Type> FileType_UNKNOWN = EnumSet.of(Type.UNKNOWN);

	EnumSet<Type> fileType = EnumSet.noneOf(Type.class);

	// The instance only validates the path and traces. Its trace level stays -1, so the traces in
	// this method never print.
	Summary instance = new Summary(summaryFile);

	File file = instance.getValidFile();
	if (null == file)
	    return FileType_UNKNOWN;

	byte[] magic;

	InputStream magicStream = null;

	try {
	    // Files shorter than four bytes cannot hold any signature below and are UNKNOWN without
	    // being opened.
	    if (file.length() < 4)
		return FileType_UNKNOWN;
	    // Get the first 4 bytes to determine what it could be
	    magicStream = new FileInputStream(file);
	    magic = new byte[4];
	    magicStream.read(magic);

	    SourceMode sourceMode = SourceMode.REGULAR_FILE;
	    byte[] zip_magic = new byte[]{80, 75, 3, 4};	     // PK..

	    // An archive is classified by the first four bytes of its summary member, which then go
	    // through the same checks as a plain file. sourceMode switches to ARCHIVE_FILE so verbose
	    // parsing reads that member.
	    if (Arrays.equals(magic, zip_magic)) {

		// Archive file
		ZipFile zipFile = new ZipFile(file);
		try {

		    sourceMode = SourceMode.ARCHIVE_FILE;

		    // Check the summary entry in the archive
		    ZipEntry firstFile = zipFile.getEntry(Archiver.s_summaryNameInArchive);
		    // getSize() is -1 when the entry size is unknown, which is also treated as UNKNOWN.
		    if (null == firstFile || firstFile.getSize() < 4)
			return FileType_UNKNOWN;
		    // The file stream is closed before being replaced, since the finally block closes only
		    // the last stream held.
		    magicStream.close();
		    magicStream = zipFile.getInputStream(firstFile);
		    magicStream.read(magic);
		    fileType.add(Type.ARCHIVE);
		} finally {
		    zipFile.close();

		}

	    } 

	    // Check for task log files
	    if (Arrays.equals(magic, "<ENT".getBytes())) 
	    // is Log file
	    {
		fileType.add(Type.TASK_LOG);

		// Verbose mode parses the whole log to add its specific Type; UNKNOWN is never added.
		if (verbose) {
		    // check for the full details of the log file
		    BuildSummary buildSummary = new BuildSummary(sourceMode, summaryFile, false);
		    Type buildSummaryType = buildSummary.quickGetType();
		    if (buildSummaryType != Type.UNKNOWN) 
			fileType.add(buildSummaryType);
		}

		return fileType;

	    }

	    byte[] runSummaryJsonStart1 = new byte[]{123, 10, 32, 32};
	    byte[] runSummaryJsonStart2 = new byte[]{123, 13, 10, 32};

	    // Only these two exact openings are accepted as a run summary; the same JSON laid out any
	    // other way stays UNKNOWN.
	    if (Arrays.equals(magic, runSummaryJsonStart1) || Arrays.equals(magic, runSummaryJsonStart2)) 
	    // is possible for a runSummary File
	    {

		fileType.add(Type.RUNTIME);

		if (verbose) 
		{

		    // check for the full details of the runSummary file - most work happens here
		    RunSummary runSummary = new RunSummary(sourceMode, summaryFile);

		    if (runSummary.getGenerationSource() == RunSummary.GenSource.OCL)
			fileType.add(Type.XRT_OCL);
		    else if (runSummary.getGenerationSource() == RunSummary.GenSource.VP)
			fileType.add(Type.XRT_VP);

		    List<Report> reports = runSummary.getReports();
		    // The first report with a classifying type adds one more Type and ends the search;
		    // reports of other types are passed over.
		    for (Report report : reports) {

			switch (report.getReportType()) {

			case SYSTEM_DIAGRAM:
			case PROFILE_SUMMARY:
			case KERNEL_PROFILE:
			case NOC_PROFILE:
			case AIE_PROFILE:
			case XRT_POWER_PROFILE:
			case VITIS_AI_PROFILE:
			    fileType.add(Type.XRT); return fileType;

			case AIE_EVENT_TRACE:
			    fileType.add(Type.AIE_BOARD); return fileType;

			case VARIABLE_CHANGE_DUMP:
			    fileType.add(Type.AIE_EMU); return fileType;
			}
		    } // loop on reports
		} // verbose

		return fileType;
	    }

	} catch (IOException e) {
	    instance.TRACE(1, "getFileType() caught exception: " + e);
	    return FileType_UNKNOWN;
	} finally {
	    if (null != magicStream)
		try { magicStream.close(); } catch (IOException e3) {}
	}

	// Reached when the first bytes match no known signature. This includes an archive whose
	// summary member matches neither, which loses its ARCHIVE flag.
	return FileType_UNKNOWN;
    }

    protected Path		m_origDir = null;	///< Found directory for this summary
    protected ArchiveStreamMapper m_mapper = null;	///< Archive mapper object if input was an archive
    protected int		m_traceLevel = -1;	///< Trace level for debugging, defaults to off

    /**
     * Constructor for a file name.
     * @param mode source mode
     * @param summaryFile path specification for summary file
     * @param archivePath name of archive member if not Archiver.s_summaryNameInArchive
     */
    public Summary(SourceMode mode, Path summaryFile, String archivePath) {
	m_sourceMode = mode;
	try {
	    // toRealPath resolves links but fails for a file that does not exist. The fallback keeps
	    // construction working with an absolute normalized path.
	    m_sourcePath = summaryFile.toRealPath();
	} catch (IOException e) {
	    m_sourcePath = summaryFile.toAbsolutePath().normalize();
	}
	// Relative references resolve against the summary's own directory until readSummary replaces
	// it for archive sources.
	m_referenceDir = m_sourcePath.getParent();
	m_archivePath = archivePath;
    }

    /**
     * Constructor for a file name alone.
     * @param mode source mode
     * @param summaryFile path specification for summary file
     */
    public Summary(SourceMode mode, Path summaryFile) {
	this(mode, summaryFile, null);
    }

    /**
     * Constructor for a file name alone.
     * @param summaryFile path specification for summary file
     */
    public Summary(Path summaryFile) {
	this(SourceMode.REGULAR_FILE, summaryFile, null);
    }

    /**
     * Read summary with the parameters given to the constructor.
     * Details depend on class.
     */
    public void readSummary() {
	switch(m_sourceMode) {
	case ARCHIVE_FILE:
	    // If the archive map cannot be built, nothing is parsed and processSummaryData is never
	    // called.
	    if (false == processArchiveMap(m_sourcePath)) {
		return;
	    }
	    m_referenceDir = m_mapper.getSummaryPath().getParent();
	    break;

	case ARCHIVE_STREAM:
	    // ARCHIVE_STREAM needs m_mapper to be set before this call; this method does not create
	    // it.
	    Path archivedSourcePath = m_mapper.getOriginalPath(m_archivePath);
	    if (archivedSourcePath != null) {
		m_referenceDir = archivedSourcePath.getParent();
	    } else {
		TRACE(1, "Summary failed to find original path for embedded stream: "+m_archivePath);
		// leave reference dir unchanged
	    }
	    break;

	default:
	}
	processSummaryData(readFileData());
    }

    /**
     * Path of original summary file used to create the current class instance.
     * @return Summary source path
     */
    public Path getSourcePath() {
	return m_sourcePath;
    }

    /**
     * Path of original summary file used to create the current class instance,
     *   resolved to the "original" location from which the file was archived. 
     *   Mostly for internal use but sometimes used to see original location.
     * @return Summary source path with internal archive directory replaced by actual location
     */
    public Path getOriginalSummaryPath() {
	Path originalPath;
	switch (m_sourceMode) {
	case ARCHIVE_FILE:
	    // Both archive modes read from m_mapper. The stream case may give null when the member's
	    // original path is unknown.
	    originalPath = m_mapper.getSummaryPath();
	    break;
	case ARCHIVE_STREAM:
	    originalPath = m_mapper.getOriginalPath(m_archivePath);
	    break;
	default:
	    originalPath = m_sourcePath;
	    break;
	}
	return originalPath;
    }

    /**
     * Set the trace level for the summary and its subobjects.
     * @param newLevel new trace level
     */
    public void setTraceLevel(int newLevel) {
	m_traceLevel = newLevel;
    }

    /**
     * Indicate whether the source was an archive of any type.
     * @return true if source was an archive, false if not from an
     *   archive or not known
     */
    public boolean isArchivedSummary() {
	return m_mapper != null;
    }

    /**
     * Obtain an input stream for reading the given file, which must be in 
     *   an archive from which this object was created. The calling 
     *   program must close the stream when done.
     * @param fileName Name of file embedded in the archive
     * @return Input stream for given file; null if names don't match
     *   or object instance was not created from an archive
     */
    public InputStream getArchiveStream(Path fileName) {
	if (!this.isArchivedSummary()) {
	    return null;
	}
	return m_mapper.getArchiveStream(fileName);
    }

    /**
     * Extract a directory tree from an archive file into a file system location.
     * @param srcPath Name of directory to be extracted (should be a directory name in the archive)
     * @param dstPath Destination path to which the tree should be extracted
     * @return true if all files were extracted; false if this object was not created from an
     *   archive file, the directory is unknown, a file was missing or an error occurred
     */

    public boolean extractDirectory(Path srcPath, Path dstPath) {

	if (!isArchivedSummary()) {
	    return false;
	}

	ArrayList<String> files = m_mapper.getDirectoryFileList(srcPath.toString());
	if (files == null) {
	    return false;
	}

	boolean returnVal = true;

	try {

	    Files.createDirectories(dstPath);
	    Path baseDir = dstPath.toAbsolutePath().normalize();

	    for (String fileString : files) {
		Path archivePath = Paths.get(fileString);
		// Listed entries are relative to srcPath, so the archive lookup rebuilds the full member
		// name.
		Path relPath = srcPath.resolve(archivePath);	// Rebuild path with original name
		// Each destination is normalized and must stay under dstPath. An entry that escapes, e.g.
		// "../x", is skipped and makes the result false.
		if (!dstPath.resolve(archivePath).toAbsolutePath().normalize().startsWith(baseDir)) {
		    TRACE(1,"Archive entry resolves outside destination directory: "+fileString);
		    returnVal = false;
		    continue;
		}
		try (InputStream stream = getArchiveStream(relPath)) {
		    if (stream == null) {
			TRACE(3,"Couldn't find archive stream for "+relPath.toFile());
			returnVal = false;
			continue;
		    }
		    Path myPath = dstPath.resolve(archivePath);		// Destination path relative to where tree is rebuilt
		    Files.createDirectories(myPath.getParent());
		    // Files.copy without options throws when the target already exists. That ends the
		    // whole extraction with false through the outer catch.
		    Files.copy(stream, myPath);
		}
	    }
	} catch (Exception e) {
	    TRACE(1,"Summary.extractDirectory() caught exception: "+e);
	    return false;
	}

	return returnVal;
    }

    /**
     * Get the mapper for a file, archive stream, or archive.
     * @return Path to file for extraction
     */
    ArchiveStreamMapper getPathMapper() {
	return m_mapper;
    }

    /**
     * Find and report try File instance.
     * @return File instance if it exists and is readable, null otherwise
     */
    protected File getValidFile() {

	// A null or empty path, a directory and an unreadable file all give null, which callers treat
	// as no data.
	if (m_sourcePath == null || m_sourcePath.toString().isEmpty()) {
	    TRACE(1,"Summary.getValidFile() called with empty file path");
	    return null;
	}

	if (Files.isDirectory(m_sourcePath)) {	//  Directory object
	    TRACE(1,"File is a directory: '"+m_sourcePath.toString()+"'");
	    return null;
	}

	File readableFile = m_sourcePath.toFile();
	if (!readableFile.canRead()) {
	    TRACE(1,"File cannot be read: '"+m_sourcePath.toString()+"'");
	    return null;
	}

	return readableFile;
    }

    /**
     * Construct an archive map.
     * @param archivePath Path to zipped file
     * @return true if map was constructed successfully
     */
    protected boolean processArchiveMap(Path archivePath) {
	m_mapper = new ArchiveStreamMapper();
	// The mapper's trace level is copied once here; later setTraceLevel calls do not reach it.
	m_mapper.setTraceLevel(m_traceLevel);
	return m_mapper.readFromArchive(archivePath);
    }

    /**
     * Read file or an archive and return an output stream for parsing.
     * @return the bytes read, or null if no data could be read
     */
    protected ByteArrayOutputStream readFileData() {

	File readableFile = getValidFile();
	if (null == readableFile) {
	    return null;
	}

	String fileToRead = m_archivePath;
	long streamSize = 0;
	InputStream stream = null;
	ZipFile zipFile = null;
	BufferedInputStream inStream = null;

	try {
	    switch(m_sourceMode) {

	    case ARCHIVE_FILE:
		// Archive files use the main Summary name
		fileToRead = Archiver.s_summaryNameInArchive;
	    // ARCHIVE_FILE falls through on purpose: it only substitutes the summary member name, then
	    // reads like an archive stream.
	    case ARCHIVE_STREAM:

		// Handle file from archive
		TRACE(1,"Examining stream '"+fileToRead+"' in file '"+m_sourcePath.toString()+"'");

		// Find given stream in archive
		zipFile = new ZipFile(readableFile);
		ZipEntry jsonFile = zipFile.getEntry(fileToRead);
		if (null == jsonFile) {
		    TRACE(3,"No stream found in archive "+m_sourcePath+" for summary "+fileToRead);
		    return null;
		}

		//  Get member's file size
		streamSize = jsonFile.getSize();
		stream = zipFile.getInputStream(jsonFile);
		break;

	    case REGULAR_FILE:
		// Handle plain file
		TRACE(1,"Examining file: '"+m_sourcePath.toString()+"'");
		stream = new FileInputStream(readableFile);
		streamSize = readableFile.length();
		break;

	    default:
		TRACE(1,"readFileData() unrecognized mode " + m_sourceMode.toString());
		return null;
	    }

	    // Make sure file size is not greater than max buffer size of 2GB
	    if (streamSize > Integer.MAX_VALUE) {
		TRACE(1,"readFileData() reports summary file is too big to read");
		return null;
	    }

	    // Read stream from chosen file source into output buffer
	    ByteArrayOutputStream fileData = new ByteArrayOutputStream((int)streamSize);

	    try {
		inStream = new BufferedInputStream(stream);
		int nextByte;
		while ((nextByte = inStream.read()) != -1) {
		    fileData.write(nextByte);
		}

	    } catch (Exception e) {
		TRACE(1, "readFileData() caught exception: " + e);
		return null;
	    }

	    // An empty file or member returns null, the same as an unreadable one, so callers never
	    // receive an empty buffer.
	    if (fileData.size() == 0)
		return null;

	    TRACE(5, "readFileData() obtained summary file bytes from input stream");

	    return fileData;

	} catch (IOException e) {
	    TRACE(1, "readFileData() caught exception: " + e);
	    return null;

	} finally {
	    // Close streams and zipFile
	    if (null != inStream) 
		try { inStream.close(); } catch (IOException e3) {}
	    if (null != stream)
		try { stream.close(); } catch (IOException e2) {}
	    if (null != zipFile)
		try { zipFile.close(); } catch (IOException e1) {}
	}

    }

    /**
     * From the data read in, process the file looking for the relevant information.
     * @param fileData Summary file read in as a byte array
     */
    protected void processSummaryData(ByteArrayOutputStream fileData) {

    }

    /**
     * Method used to print out useful data dependant on the debugging level.
     * @param level Debugging level of the message
     * @param message Message to print
     * @param addEOL Add an EOL to the message
     */
    protected void TRACE(int level, String message, boolean addEOL){
	// A message prints only when level is at most m_traceLevel. With the default -1 nothing
	// prints; verbose level 10 prints levels up to 10.
	if (level > m_traceLevel)
	    return;

	System.out.print("Trace("+level+"): "+message);
	if(addEOL){
	    System.out.println("");
	}
    }

    /**
     * Method used to print out useful data dependant on the debugging level, includes EOL.
     * @param level Debugging level of the message
     * @param message Message to print
     */
    protected void TRACE(int level, String message){
	TRACE(level, message, true);
    }

} // end class Summary
