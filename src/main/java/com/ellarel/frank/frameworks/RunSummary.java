package com.ellarel.frank.frameworks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.protobuf.util.JsonFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import ui.dispatch.pb.ProfileAnalyzerSystemDiagram;

/**
 * A Run Summary is a collection of information describing what a command did.
 *  It includes pointers to output build files, output reports, and trace files.
 */
public class RunSummary extends Summary {

    private List<Report>	m_reports = new ArrayList<Report>();	///< List of reports found in the run summary

    // Schema Version variables
    private int		m_versionMajor = 1;
    private int		m_versionMinor = 0;
    private int		m_versionPatch = 0;

    ProfileData 	m_profileData;
    String		m_binaryCreationCmdID = null;			///< Extracted from the file (if system diagram is present)
    String		m_linkCreationCmdID = null;			///< Extracted from the file (if system diagram is present)
    String		m_packageCreationCmdID = null;			///< Extracted from the file (if system diagram is present)

    public enum GenSource {
	UNKNOWN, OCL, VP
    }								///< Mode in which the original summary was created

    GenSource		m_genSource = GenSource.UNKNOWN;	///< Generation mode of the run summary
    long		m_genPID = 0L;				///< Generation process ID of the run summary
    Date		m_genTimestamp = null;			///< Generation time of the run summary


    /**
     * Constructor for a file name.
     * @param mode source mode
     * @param summaryFile path specification for run summary file
     * @param embeddedFileName name of archive member if not Archiver.s_summaryNameInArchive
     * @param verbose enable verbose output
     */
    public RunSummary(SourceMode mode, Path summaryFile, String embeddedFileName, boolean verbose) {
	super(mode, summaryFile, embeddedFileName);
	if (verbose) {
	    setTraceLevel(10);
	}
	// readSummary runs here, after super() has returned, so m_reports and the other field
	// initializers exist when the overridden processSummaryData fills them. The trace level is set
	// first so parsing traces honor verbose.
	readSummary();
    }

    /**
     * Constructor for a file name.
     * @param mode source mode
     * @param summaryFile path specification for run summary file
     * @param embeddedFileName name of archive member if not Archiver.s_summaryNameInArchive
     */
    public RunSummary(SourceMode mode, Path summaryFile, String embeddedFileName) {
	this(mode, summaryFile, embeddedFileName, false);
    }

    /**
     * Constructor for a file name.
     * @param mode source mode
     * @param summaryFile path specification for run summary file
     */
    public RunSummary(SourceMode mode, Path summaryFile) {
	this(mode, summaryFile, null, false);
    }

    /**
     * Constructor for a file name.
     * @param summaryFile path specification for run summary file
     */
    public RunSummary(Path summaryFile) {
	this(SourceMode.REGULAR_FILE, summaryFile, null, false);
    }

    /**
     * Constructor for a file name.
     * @param summaryFile name of run summary file
     * @param verbose enable verbose output
     */
    public RunSummary(Path summaryFile, boolean verbose) {
	this(SourceMode.REGULAR_FILE, summaryFile, null, verbose);
    }

    /**
     * Return the list of report files found.
     * @return List of generated report files (may be empty)
     */
    public List<Report> getReports() { return m_reports; }

    /**
     * Changes the given report list into the run summarys report list.
     * @param reports Change to the given reports list
     */
    public void setReports(List<Report> reports) { m_reports = reports; }

    /**
     * Adds the given report to the run summary report list.
     * @param addReport Report to be added to the run summary
     */
    public void addReport(Report addReport) { m_reports.add(addReport); }

    /**
     * Return main path of this run summary file.
     * @return File object for main path of this run summary file
     */
    public File getRunSummaryFile() {
	// Null when the original location cannot be resolved, as for an archive stream whose member
	// path is unknown.
	Path orig = getOriginalSummaryPath();
	if (orig == null) return null;
	return orig.toFile();
    }

    /**
     * Re-create the summary data and write a RunSummary file.
     * @param path Main path of the file to create
     * @throws IOException while writing new file contents
     */
    public void writeSummaryFile(Path path) throws IOException {

	// The source file is read and parsed again instead of being serialized from the fields, so
	// every member other than "files" is written back as found. The whole file is in memory before
	// writing, so path may name the source file itself.
	ByteArrayOutputStream summaryBytes = readFileData();
	if (summaryBytes == null)
	    return;

	String summaryContents;
	summaryContents = summaryBytes.toString();
	if (summaryContents == null || summaryContents.isEmpty())
	    return;

	TRACE(1, "writeSummaryFile parsing contents");

	// Parse the file looking for errors
	JsonParser parser = new JsonParser();
	JsonElement runSummaryTree;
	try{
	    runSummaryTree = parser.parse(summaryContents);
	} catch(JsonSyntaxException jse){
	    TRACE(1, "ERROR: Malformed JSON Syntax Exception: " + jse.getMessage());
	    return;
	}
	if(!runSummaryTree.isJsonObject()){
	    TRACE(1, "ERROR: There is not JSON object.");
	    return;
	}
	JsonObject runSummaryObject = runSummaryTree.getAsJsonObject();
	if(runSummaryObject == null){
	    TRACE(1, "ERROR: There is not JSON tree.");
	    return;
	}
	JsonElement schemaVersion = runSummaryObject.get("schema_version");
	JsonObject versionObject = (schemaVersion!=null ? schemaVersion.getAsJsonObject() : null);
	// An incompatible or missing version is only traced; the file is still rewritten.
	checkVersion(versionObject);

	// Append the current report files found in this output directory
	JsonArray filesArray = new JsonArray(); 
	for (Report report : m_reports) {
	    
	    // Skip files that have byte array data
	    if (report.supportsFileAsByteArray()) 
		continue;

	    // Skip empty file paths
	    Path filePath = report.getReportFile();
	    if (null == filePath) 
		continue;

	    JsonObject newFile = new JsonObject();

	    // Keep a relative path if possible
	    try {
		// Names are written relative to m_referenceDir when possible, e.g. /run/out/p.csv against
		// /run gives out/p.csv. A path that cannot be relativized against it, such as one on
		// another root, is kept as it was.
		filePath = m_referenceDir.relativize(report.getReportFile());
	    } catch (IllegalArgumentException e) {
		TRACE(1, "Couldn't relativize path; exception: " + e);
		// Keep file path as is
	    }

	    newFile.addProperty("name", filePath.toString());
	    newFile.addProperty("type", report.getReportType().name());
	    filesArray.add(newFile);
	}	
	// May have been a "files" entry, otherwise will add new one
	runSummaryObject.add("files", filesArray); 


	// Create new additional new JSON content
	Gson g = new GsonBuilder()
	    .setPrettyPrinting()
	    .create();
	String json = g.toJson(runSummaryTree);
	TRACE(9, "New JSON content\n"+json);

	// Write new run summary file
	try(FileWriter fileWriter = new FileWriter(path.toFile())){
	    fileWriter.write(json);
	}
    }

    /**
     * Retrieve profile data information.
     * @return Profile data object
     */
    public ProfileData getProfileData() {
	return m_profileData;
    }

    /**
     * Retrieve binary creation command ID string.
     * @return binary creation command ID string
     */
    public String getBinaryCreationCmdID() {
	return m_binaryCreationCmdID;
    }

    /**
     * Retrieve link creation command ID string.
     * @return link creation command ID string
     */
    public String getLinkCreationCmdID() {
	return m_linkCreationCmdID;
    }

    /**
     * Retrieve package creation command ID string.
     * @return package creation command ID string
     */
    public String getPackageCreationCmdID() {
	return m_packageCreationCmdID;
    }

    /**
     * Retrieve source of run summary.
     * @return enum of creation source
     */
    public GenSource getGenerationSource() {
	return m_genSource;
    }

    /**
     * Retrieve process ID of creator of run summary.
     * @return process ID, 0 if not found
     */
    public long getGenerationPID() {
	return m_genPID;
    }

    /**
     * Retrieve timestamp of when run summary was created.
     * @return timestamp, null if not found
     */
    public Date getGenerationTimestamp() {
	return m_genTimestamp;
    }

    /**
     * From the data read in, process the file looking for the relevant information.
     * @param summaryBytes Summary file read in as a byte array
     */
    @Override
    protected void processSummaryData(ByteArrayOutputStream summaryBytes) {

	// m_origDir is the base for relative report names. ARCHIVE_STREAM does not set it here, so
	// unless it was set earlier it falls back to the working directory below.
	switch(m_sourceMode) {
	case REGULAR_FILE:
	    m_origDir = m_sourcePath.getParent();
	    break;

	case ARCHIVE_FILE:
	    m_origDir = m_mapper.getSummaryPath().getParent();
	    break;

	default:
	    TRACE(1, "processSummaryData() did not set m_origDir");
	    break;
	}
	if (m_origDir == null) {
	    m_origDir = Paths.get(".");
	}

	// Remove past file parsing
	m_reports.clear();

	if (null == summaryBytes) {
	    // No data to parse
	    return;
	}
	
	String summaryContents = summaryBytes.toString();
	if (summaryContents == null || summaryContents.isEmpty()) {
	    // No data to parse
	    return;
	}
	TRACE(7, "Contents: \n"+summaryContents);

	TRACE(1, "Parsing contents");

	// Parse the file looking for errors
	JsonParser parser = new JsonParser();
	JsonElement runSummaryTree;
	try{
	    runSummaryTree = parser.parse(summaryContents);
	} catch(JsonSyntaxException jse){
	    TRACE(1, "ERROR: Malformed JSON Syntax Exception: " + jse.getMessage());
	    return;
	}
	if(!runSummaryTree.isJsonObject()){
	    TRACE(1, "ERROR: There is not JSON object.");
	    return;
	}
	JsonObject runSummaryObject = runSummaryTree.getAsJsonObject();
	if(runSummaryObject == null){
	    TRACE(1, "ERROR: There is not JSON tree.");
	    return;
	}
	JsonElement schemaVersion = runSummaryObject.get("schema_version");
	JsonObject versionObject = (schemaVersion!=null ? schemaVersion.getAsJsonObject() : null);
	checkVersion(versionObject);

	// Create generation information object
	JsonElement generationInfo = runSummaryObject.get("generation");
	JsonObject genObject = (generationInfo!=null ? generationInfo.getAsJsonObject() : null);
	createGenerationInfo(genObject);

	// Create report objects based on files found in report
	JsonArray files = runSummaryObject.getAsJsonArray("files");
	// File reports are added before the system diagram report, so a diagram report always follows
	// them in m_reports. getFileType stops at the first classifying report it meets.
	createReportFiles(files, m_reports);

	JsonElement diagramElem = runSummaryObject.get("system_diagram"); // Might be there if run summary has diagram metadata
	JsonObject diagramDescription = (diagramElem!=null ? diagramElem.getAsJsonObject() : null); 
	createSystemDiagramReport(diagramDescription);

	// Parse profile data from profile element(s)
	JsonElement profileElem = runSummaryObject.get("profile"); // Might be there if run summary has profile data.
	JsonObject profileDescription = (profileElem !=null ? profileElem.getAsJsonObject() : null); 
	createProfileData(profileDescription);

	return;
    }

    /**
     * If the rundata element contains system data this function will
     *  create a Report object as well as process system diagram metadata
     *  to retrieve the command IDs of this application binary.
     * @param diagram Run data describing a system diagram report if present
     */
    protected void createSystemDiagramReport(JsonObject diagram){
	if(diagram == null) {
	    TRACE(3,"No system diagram metadata.");
	    return;
	}

	// The payload_16bitEnc element holds the dispatch file in Hex format.

	// Translate payload to byte array
	JsonElement payload = diagram.get("payload_16bitEnc");
	if(payload == null){
	    TRACE(1,"ERROR: Missing system diagram 'payload_16bitEnd' entry.");
	    return;
	}

	// Convert 16bit entry into a byte array
	String payload16bitEnc = payload.getAsString();
	TRACE(9,"Payload 16BitEncoded: \n" + payload16bitEnc);
	// An odd-length payload gives null, and no diagram report is created.
	byte[] payloadBytes = hexStringToByteArray(payload16bitEnc);
	if(payloadBytes == null){
	    return;
	}

	// Decoded with the platform default charset.
	String payloadStringData = new String(payloadBytes);
	TRACE(9,"Decoded Buffer:\n" + payloadStringData);

	// Takes the in-memory image and creates a report for it
	Report diagramReport = new Report(payloadBytes, Report.FileType.TEXT, Report.ReportType.SYSTEM_DIAGRAM, "");
	m_reports.add(diagramReport);

	// Process binary payload to extract the command IDs
	try {
	    // Parse payload looking for specific information
	    ProfileAnalyzerSystemDiagram.outerContainer.Builder outerContBuilder = ProfileAnalyzerSystemDiagram.outerContainer.newBuilder();
	    // The decoded bytes must be protobuf JSON text for outerContainer. Any failure in parsing
	    // or in the getters is caught below and only traced.
	    JsonFormat.parser().merge(payloadStringData, outerContBuilder);

	    ProfileAnalyzerSystemDiagram.xclBinGeneratedBy genBy = outerContBuilder.build().getSystemDiagramMetadata()
		.getXclbin().getGeneratedBy();

	    // Save build binary command ID
	    m_binaryCreationCmdID = genBy.getUuid();

	    // Also save link creation command ID
	    m_linkCreationCmdID = genBy.getLinkUuid();

	    // Also save package creation command ID
	    m_packageCreationCmdID = genBy.getPackageUuid();

	} catch(Exception e) {
	    TRACE(1,"Caught exception parsing system diagram: "+e);
	}

    } // end createSystemDiagramReport()


    /**
     * Translate a Hex string (entry without space) into a byte array.
     * @param hexString String representing a Hex digit with no separating spaces
     *   (e.g., "0102030405" -> 0102030405)
     * @return A byte array with the corresponding binary values. Null on error.
     */
    protected byte[] hexStringToByteArray(String hexString) {
	int hexLen = hexString.length();
	// Odd length returns null before anything is allocated. An empty string passes and gives an
	// empty array.
	if(hexLen % 2 != 0){
	    TRACE(1,"HexString is not even.");
	    return null;
	}

	// Two hex digits per byte: "0aFF" has length 4 and gives {0x0A, (byte)0xFF}, i.e. {10, -1}.
	// Upper and lower case digits are both read by Character.digit.
	byte[] byteArray = new byte[hexLen/2];

	int byteIndex =0, hexIndex =0;

	while (hexIndex < hexLen) {

	    byte dig0 = (byte)Character.digit(hexString.charAt(hexIndex),16);
	    hexIndex++;
	    byte dig1 = (byte)Character.digit(hexString.charAt(hexIndex),16);
	    hexIndex++;

	    // High digit shifted by four plus low digit: (0xF << 4) + 0xF = 255, which the cast stores
	    // as -1.
	    byteArray[byteIndex] = (byte) ((dig0 << 4) + dig1);

	    byteIndex++;
	}

	return byteArray;
    }

    /**
     * Create profiling data objects
     * @param profile Profile elements containing profile data
     */
    protected void createProfileData(JsonObject profile){
	if(profile == null){
	    TRACE(3,"No profile data.");
	    return;
	}

	// Verbose here means a trace level above zero; the default -1 and level 0 both pass false.
	m_profileData = new ProfileData(getOriginalSummaryPath(), profile, (m_traceLevel > 0));
    }
    

    /**
     * From the given file array, create the corresponding report entries.
     * @param files Files found in Run Data description
     * @param reports Collection of reports to save the found file objects (can be empty to start, may have duplicates)
     */
    protected void createReportFiles(JsonArray files, Collection<Report> reports){

	// A missing or empty "files" array leaves the reports collection untouched.
	if(files == null || files.size()==0){
	    TRACE(1, "No files contained in the RunSummary file.");
	    return;
	}

	// Foreach file description create a report
	Iterator<JsonElement> iter = files.iterator();
	while(iter.hasNext()){

	    JsonObject file = iter.next().getAsJsonObject();

	    // An entry without "name" or "type" is skipped, not fatal; the remaining entries are still
	    // processed.
	    String fileName = file.has("name") ? file.get("name").getAsString() : null;
	    if(fileName == null){
		TRACE(1, "ERROR: Missing 'name' entry.");
		continue;
	    }

	    String rawReportType = file.has("type") ? file.get("type").getAsString() : null;
	    if(rawReportType == null){
		TRACE(1, "ERROR: Missing 'type' entry.");
		continue;
	    }

	    // An unrecognized type name keeps RT_UNKNOWN and still creates a report. Only "PROFILE"
	    // and "TRACE" have fallback mappings.
	    Report.ReportType reportType = Report.ReportType.RT_UNKNOWN;

	    try{ 
		reportType = Report.ReportType.valueOf(rawReportType);
	    } catch(IllegalArgumentException iae) {

		// Map the PROFILE and TRACE type names to their report types
		if (rawReportType.equals("PROFILE")) {
		    reportType = Report.ReportType.PROFILE_SUMMARY;
		} else if (rawReportType.equals("TRACE")) {
		    reportType = Report.ReportType.APPLICATION_TIMELINE;
		}
	    }

	    Report.FileType fileType;

	    // Only these three report types get a non-text file type; everything else, including
	    // RT_UNKNOWN, is treated as text.
	    switch (reportType) {
	    case WAVEFORM_DATABASE:
		fileType = Report.FileType.BINARY;
		break;

	    case WAVEFORM_CONFIGURATION:
		fileType = Report.FileType.XML;
		break;

	    case AIE_COMPILER_WORKDIR:
		fileType = Report.FileType.DIR;
		break;

	    default:
		fileType = Report.FileType.TEXT;
		break;
	    }

	    TRACE(3,"File Name: '"+ fileName +"', File Report Type: '"+ rawReportType +"', Report Type: '"+ reportType.toString() +"'");
	    // Relative names resolve against m_origDir and are then normalized: with m_origDir /run,
	    // "out/../p.csv" becomes /run/p.csv. Absolute names are only normalized.
	    Path filePath = Paths.get(fileName);
	    if (!filePath.isAbsolute()) {
		filePath = Paths.get(m_origDir.toString(), fileName);
	    }
	    filePath = filePath.toAbsolutePath().normalize();
	    TRACE(3,"Converted File Path: '"+filePath.toString()+"'");

	    Report currentReport = new Report(filePath, fileType, reportType, "");
	    // No duplicate check: a name listed twice yields two reports.
	    reports.add(currentReport);
	} // end while()

	return;
    } // end createReportFiles()


    /**
     *  Check version numbers of runSummary file.
     *  The file is incompatible when its major version differs from the
     *  one supported by this instance of the API, or when its minor
     *  version is greater than the supported one.
     * 
     * @param version JSON object that contains the schema_version
     * @return true for incompatible version number, a missing version object or unreadable numbers;
     *   false for same version number or treated as compatible
     */

    protected boolean checkVersion(JsonObject version) {

	// A missing schema_version counts as incompatible.
	if (null == version)
	    return true;

	int major = 0, minor= 0, patch = 0;

	// Get the version numbers from version object
	try{ 
	    // A missing member makes get() return null and getAsInt throw NullPointerException, so
	    // major, minor and patch must all be present.
	    major= version.get("major").getAsInt();
	    minor= version.get("minor").getAsInt();
	    patch= version.get("patch").getAsInt();

	} catch(NumberFormatException | NullPointerException nfe){
	    TRACE(1, "ERROR: Exception translating the given value to an integer: " + nfe.getMessage());
	    return true;
	}

	TRACE(7, "Supported Version: " + String.format("%d.%d.%d",m_versionMajor,m_versionMinor,m_versionPatch) +
	      ", File Version: " + String.format("%d.%d.%d",major,minor,patch));

	boolean bad_version = false;

	// Major version must match; minor version must not be newer than supported
	if (major != m_versionMajor) bad_version = true;
	else if (minor > m_versionMinor) bad_version = true;

	if (bad_version) 
	    TRACE(1, "ERROR: Incompatiable RunSummary file schema version."); 

	return bad_version;
    }


    /**
     * Creates generation information object.
     * @param generation Generation information object of runSummary file
     * @return true if setting generation information successfully created; otherwise false.
     */
    protected boolean createGenerationInfo(JsonObject generation) {

	if (null == generation)
	    return false;

	JsonElement genSource = generation.get("source");
	if (genSource != null) {
	    try {
		// The source is matched case-insensitively, e.g. "ocl" gives OCL. An unknown name keeps
		// the previous value.
		m_genSource = GenSource.valueOf(genSource.getAsString().toUpperCase());
	    } catch(IllegalArgumentException iae) {
		TRACE(1, "ERROR: Exception translating the given source to enum value: " + iae.getMessage());
	    }
	}

	JsonElement genPid = generation.get("PID");
	if (genPid != null) {
	    try {
		// The PID keeps its previous value when absent or not numeric.
		m_genPID = genPid.getAsLong();
	    } catch(NumberFormatException nfe){
		TRACE(1, "ERROR: Exception translating the given PID to an integer: " + nfe.getMessage());
	    }
	}

	JsonElement genTimestamp = generation.get("timestamp");
	if (genTimestamp != null) {
	    try {
		// The timestamp is read as milliseconds since the epoch, the unit Date expects.
		m_genTimestamp = new Date(genTimestamp.getAsLong());
	    } catch(NumberFormatException nfe){
		TRACE(1, "ERROR: Exception translating the timestamp milliseconds to an integer: " + nfe.getMessage());
	    }
	}

	// Any field still at its default counts as failure, so a PID of 0 read from the file looks the
	// same as a missing one.
	if ((m_genSource == GenSource.UNKNOWN) || (m_genPID == 0) || (m_genTimestamp == null))
	    return false;

	return true;
    }

} // end class RunSummary
