package com.ellarel.frank.frameworks;

import com.google.protobuf.util.JsonFormat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ui.dispatch.pb.Dispatch;
import ui.dispatch.pb.Scout;

public class LogReader
{
    private Path m_filePath;    //full path to parsed log file
    private Path m_currentDir;  //current parsed log file directory (may be different from original)
    private Path m_origDir;     //original parsed log file directory
    private int m_traceLevel = -1;    //debugging trace level
    private BuildSummary m_buildSummary;   //build summary in progress
    private byte[] m_logData = null;
    private boolean m_readKernelSummaries = false;



    public LogReader(Path file, boolean readKernelSummaries)
    {
        m_buildSummary = new BuildSummary();

        // Get the absolute file if possible
        try {
            // toRealPath needs the file to exist and resolves symbolic links. If it fails, the
            // absolute normalized path is used, so m_filePath is never null after construction.
            m_filePath = file.toRealPath();   
        } catch (IOException e) {
            System.err.printf("ERROR: File %s may not be readable. Exception caught trying to resolve path: %s%n",
                    file, e);
            m_filePath = file.toAbsolutePath().normalize();
        }
        // fixPath resolves relocated paths against this directory.
        m_currentDir = m_filePath.getParent();

        // Need to read kernel summaries when processing link summaries. 
        m_readKernelSummaries = readKernelSummaries;
    }

    public LogReader(Path file)
    {
        this(file, true);
    }

    /**
     * This returns null when the path is empty or the file is missing, a directory, unreadable or
     * empty. doPostReadProcessing runs once, after all entries have been handled.
     */
    public BuildSummary readLogFile()
    {
        if (m_filePath == null || m_filePath.toString().isEmpty()) {
            TRACE(1, "readLogFile() called with empty file path");
            return null;
        }

        // Read data from file
        m_logData = readAllBytes(m_filePath);
        if (m_logData == null)
            return null; // Invalid file or file could not be read - invalid summary

        //Final operations after everything has been read
        extractEntries_();
        m_buildSummary.doPostReadProcessing();
        return m_buildSummary;
    }

    public BuildSummary getBuildSummary()
    {
        return m_buildSummary;
    }

    public void setTraceLevel(int level)
    {
        m_traceLevel = level;
        // The level is also passed to the summary. Kernels and containers created later get it
        // from m_traceLevel.
        m_buildSummary.setTraceLevel(m_traceLevel);
    }

    protected void TRACE(int level, String msg, boolean addNewline)
    {
        // A message prints only when its level is at or below m_traceLevel. The default of -1
        // suppresses every call that uses a level of 0 or above.
        if (level > m_traceLevel)
            return;

        System.out.print("Trace("+level+"): "+msg);
        if (addNewline)
            System.out.println("");
    }

    protected void TRACE(int level, String msg)
    {
        TRACE(level, msg, true);
    }

    /*
     * Read all bytes on a File into a byte array. 
     * If the File is missing, is a directory, can't be read or is empty, 
     * a null array is returned.
     */
    private byte[] readAllBytes(Path path)
    {
        TRACE(1, "Examining file: '"+path.toString()+"'");

        if (Files.notExists(path)) {
            TRACE(1, "File does not exist: '"+path.toString()+"'");
            return null;
        }

        if (Files.isDirectory(path)) {
            TRACE(1, "File is a directory: '"+path.toString()+"'");
            return null;
        }

        File f = path.toFile();

        if (!f.canRead()) {
            TRACE(1, "File cannot be read: '"+path.toString()+"'");
            return null;
        }

        // The file length only sizes the initial buffer. Reading continues until end of stream,
        // whatever that length was.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream((int)f.length());
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path.toString()));
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close(); 
        }
        catch (Exception e) { 
            TRACE(1, "Exception caught: "+e);
            return null;
        } finally {
            if (in != null) 
                try { in.close(); } catch (IOException e) { }
        }

        // An empty file counts the same as an unreadable one, so readLogFile returns null for it.
        if (bytes.size() == 0)
            return null;
        else
            return bytes.toByteArray();
    }

    // Look for a compile_summary file for the given kernel and read it in as a new summary.
    // Then return the new kernel object gathered from the compile summary
    Kernel getBuildSummaryReplacementKernel(Kernel k)
    {
        File kernelFile = k.getFile();
        // The kernel summary is expected beside the kernel file, at the kernel path with
        // ".compile_summary" appended.
        Path summaryPath = Paths.get(kernelFile.toString()+".compile_summary");
        if (!Files.exists(summaryPath)) {
            TRACE(5, "No compile_summary file found for kernel "+kernelFile);
            return null;
        }

        TRACE(5, "Processing compile_summary file for kernel: "+summaryPath);

        // Passing false stops the nested reader from looking for compile summaries of its own
        // kernels, so the lookup goes only one level deep. The caller's trace level is copied so
        // both readers trace alike.
        LogReader kernelLogReader = new LogReader(summaryPath, false);
        kernelLogReader.setTraceLevel(this.m_traceLevel);
        BuildSummary kernelSummary = kernelLogReader.readLogFile();
        BuildTarget target = (kernelSummary != null) ? kernelSummary.getBuildTarget() : null;
        // Only a summary whose target is a KERNEL-typed Kernel can stand in for the kernel. A
        // missing file, an unreadable summary or any other target gives null, and the caller keeps
        // the original.
        if ((target != null) && 
            (target.getType() == BuildTarget.BuildTargetType.KERNEL) &&
            (target instanceof Kernel)) {
            return (Kernel)target;
        }
        
        TRACE(1, "ERROR: BuildSummary for kernel doesn't have kernel target.");
        return null;

    }



    /*
     * Transaction processing functions:
     */
    protected BuildSummary processBuildSummary_(Scout.BuildSummary summaryXact)
    {
        TRACE(5, "Populating BuildSummary... ");

        // This only warns. Processing continues and overwrites the earlier metadata fields on the
        // same summary.
        if (m_buildSummary.hasMetaData())
            System.out.println("Error: BuildSummary transaction found after a build summary has already been created.");

        // The BuildTarget is the main thing this summary was created for;
        // the Kernels are just members of it.
        // The toplevel BuildSummary has a flow and target. The flow we 
        // translate to the buildFlow value, and the target is set by name.

        m_buildSummary.setBuildSummaryFile(m_filePath);
        m_buildSummary.setHardwarePlatform(summaryXact.getHardwarePlatform());
        m_buildSummary.setHardwareDSAName(summaryXact.getHardwareDsa());
        m_buildSummary.setPlatformDirectory(Paths.get(summaryXact.getPlatformDirectory()));
        m_buildSummary.setRuntime(summaryXact.getRuntime());
        m_buildSummary.setSystemConfig(summaryXact.getSystemConfig());
        
        //create kernels in case they're used as the target of a compile/link step
        List<Kernel> kernels = new ArrayList<Kernel>();
        TRACE(9, "Found "+summaryXact.getKernelsCount()+" kernels, processing ... ");
        // Only kernels with a base of type KERNEL are built. Others are reported and skipped,
        // which can leave the BF_COMPILE count below 1.
        for (Scout.Kernel k: summaryXact.getKernelsList()) {
            if (k.hasBase() && (k.getBase().getType() == Scout.BuildTarget.Type.KERNEL)) {
                Scout.BuildTarget kbt = k.getBase();
                Kernel newKernel = new Kernel(kbt.getName(), fixPath(kbt.getFile()), "<build_dir>", "<bin_name>", 
                    summaryXact.getHardwareDsa(), m_filePath);
                newKernel.setTraceLevel(m_traceLevel);
                for (String sourceFile : k.getSourcesList()) {
                    newKernel.addSource(fixPath(sourceFile));
                }

                for (String cuName : k.getCuNamesList()) {
                    newKernel.addCuName(cuName);
                }

                kernels.add(newKernel);
            } else {
                TRACE(1, "ERROR: Incomplete kernel data in BuildSummary transaction.");
                System.err.println("ERROR: Incomplete kernel data in BuildSummary transaction.");
            }
        }
            
        // switch on build flow
        Scout.BuildSummary.BuildFlow flow = summaryXact.getFlow();
        m_buildSummary.setBuildFlow(flow.getValueDescriptor().getName());
            
        switch (flow) {
            case BF_COMPILE: {
                // There should have only been one kernel in the summary target
                if (kernels.size() != 1) {
                    TRACE(1, "ERROR: Did not get a single kernel in summary, got "+kernels.size());
                } else {
                    m_buildSummary.setBuildTarget(kernels.get(0));
                }
                break;
            }
            case BF_LINK: {
                // If this is a link, then this is the place to find kernels.
                if (!summaryXact.hasBinaryContainer()) {
                    TRACE(1, "ERROR: Did not get a binary container for link flow.");
                    break;
                }

                Scout.BuildTarget dcbt = summaryXact.getBinaryContainer().getBase();
                BinaryContainer container = new BinaryContainer(dcbt.getName(), Paths.get(dcbt.getFile()), 
                        "<no_dir>", summaryXact.getHardwareDsa(), m_filePath);
                container.setTraceLevel(m_traceLevel);

                for (Kernel k : kernels) {
                    // If we're going to read kernel summaries, then look for a culled kernel
                    // summary that we will place inside the original one. 
                    if (m_readKernelSummaries) {
                        Kernel bsKernel = getBuildSummaryReplacementKernel(k);
                        if (bsKernel != null) {
                            // Merge CU names from k to bsKernel
                            List<String> names = k.getCuNames();
                            for (String cuName: names) {
                                bsKernel.addCuName(cuName);
                            }
                            k = bsKernel;
                        }
                    }
                    container.addKernel(k);
                }

                m_buildSummary.setBuildTarget(container);
                break;
            }
            default:
                TRACE(1, "ERROR: Unsupported build flow %s."+flow.getValueDescriptor().getName());
                break;
        }
            
        // Set target
        m_buildSummary.setTarget(summaryXact.getTarget().getValueDescriptor().getName());
        m_buildSummary.setHasMetaData(true);
        return m_buildSummary;
    }

     protected BuildStep processBuildStep_(Scout.BuildStep cmdStepXact, Date ts)
    {
        String stepID = cmdStepXact.getCmdId();
        TRACE(7, "Creating BuildStep " + cmdStepXact.getName() + ", stepID: " + stepID);
        
        BuildStep step = new BuildStep(
            cmdStepXact.getCmdId(),         // stepID
            cmdStepXact.getName(),          // tool name
            cmdStepXact.getCommandLine(),   // command line (String)
            cmdStepXact.getArgsList(),      // command line (String[])
            ts                              // start-time 
        );

        // An empty log file name leaves the step's output log unset.
        if (cmdStepXact.getLogFile() != null && !cmdStepXact.getLogFile().isEmpty())
            step.setOutputLogFile(fixPath(cmdStepXact.getLogFile()));
        
        for (Scout.IniFile ini: cmdStepXact.getIniFilesList()) {
            step.addIniFile(fixPath(ini.getPath()), ini.getContent());
        }

        getBuildSummary().addBuildStep(step);
        return step;
    }

    protected BuildStep processStatus_(Scout.Status statusXact, Date ts)
    {
        // NOTE: This returns the BuildStep this status updates
        String stepID = statusXact.getCmdId();
        TRACE(8, "Processing status for BuildStep "+stepID); 

        // This relies on the proto state number being a valid ordinal of BuildStep.BuildStatus. An
        // out-of-range number throws here, and extractEntries_ catches it.
        BuildStep.BuildStatus status = BuildStep.BuildStatus.values()[statusXact.getStateValue()];
        return getBuildSummary().updateBuildStepStatus(stepID, status, ts);
    }

    protected Report processReport_(Scout.Report rptXact, Date ts)
    {
        Report.FileType ft;
        // The file type is matched by enum name, and any name missing from Report.FileType becomes
        // FT_UNKNOWN. The report type below is instead matched by ordinal, the same way as
        // processStatus_.
        String ftName = rptXact.getFileType().name();
        try {
            ft = Report.FileType.valueOf(ftName);
        } catch (IllegalArgumentException e) {
            ft = Report.FileType.FT_UNKNOWN;    
        }
        Report report = new Report(fixPath(rptXact.getPath()), ft, Report.ReportType.values()[rptXact.getReportTypeValue()], 
                rptXact.getName(), ts);
        
        TRACE(7, "Adding report '"+report.getReportFile().toString()+"' to build summary.");
        getBuildSummary().addReport(report);
        return report;
    }


    protected void processTransaction_(Scout.Transaction xact)
    {
        xact.getDateTimestamp();
        Date ts = new Date(xact.getTimestampMillis());
        TRACE(9, "Processing transaction with timestamp millis "+xact.getTimestampMillis());
        
        switch (xact.getType()) {
            case ET_FlowMetaData: {
                if (!xact.hasBuildSummary()) {
                    System.out.println("Error: Incomplete data for transaction type '"+xact.getType().getValueDescriptor().getName()+"'");
                    return;
                }
                // processBuildSummary_ returns m_buildSummary itself, so this reassignment keeps
                // the same object.
                m_buildSummary = processBuildSummary_(xact.getBuildSummary());   
                break;
            }
            case ET_CmdStep:
            case ET_SubCmdStep: { 
                if (!xact.hasBuildStep()) {
                    System.out.println("Error: Incomplete data for transaction type '"+xact.getType().getValueDescriptor().getName()+"'");
                    return;
                }
                processBuildStep_(xact.getBuildStep(), ts);   
                break;
            }
            case ET_Status: { 
                if (!xact.hasStatus()) {
                    System.out.println("Error: Incomplete data for transaction type '"+xact.getType().getValueDescriptor().getName()+"'");
                    return;
                }
                processStatus_(xact.getStatus(), ts);   
                break;
            }
            case ET_Report: { 
                if (!xact.hasReport()) {
                    System.out.println("Error: Incomplete data for transaction type '"+xact.getType().getValueDescriptor().getName()+"'");
                    return;
                }
                processReport_(xact.getReport(), ts);   
                break;
            }
            default:
                System.out.println("Error: Unknown transaction type '"+xact.getType().getValueDescriptor().getName()+"'"); 

        }
    }

    protected void processSessionFileEntry_(Dispatch.SessionFileEntry xact)
    {
        String entryPath = xact.getThisFile();
        // An entry with an empty path leaves m_origDir null, so paths stay as logged.
        if (entryPath.isEmpty())
            return;

        TRACE(3, "Processing SFE with original path "+entryPath);
        Path path = Paths.get(entryPath);
        // m_filePath comes from toRealPath or a normalized absolute path, so this is an exact Path
        // comparison with that form. If they are equal, m_origDir stays null and fixPath leaves
        // every path as logged.
        if (m_filePath.equals(path)) {
            TRACE(5, "Path is unchanged; nothing to do here.");
            return;
        }
    
        m_origDir = path.getParent();  // SFES only have fullpath, not just filename, so we get the dir
        TRACE(3, "File has moved from directory '"+m_origDir+"'");
    }

    /*
     * extractEntries expects to find logfile data as a byte array.
     */
    protected void extractEntries_()
    {
        // Markers delimiting JSON data
        byte[] startTag = "<ENTRY>".getBytes(StandardCharsets.UTF_8);
        byte[] endTag = "</ENTRY>".getBytes(StandardCharsets.UTF_8);

        TRACE(3, "Extracting Entries....");
        TRACE(9, "Log file size: "+m_logData.length);

        // Find text between the matched tags, ignoring any other content
        boolean firstTransactionEntry = false;
        // Entries are the text between "<ENTRY>" and the next "</ENTRY>". Bytes outside those
        // pairs are skipped. A start tag with no end tag after it stops the scan.
        for (int i = 0; i < m_logData.length; ) {
            // Scroll to start of JSON data
            int startEntry = indexOf_(m_logData, i, startTag); 
            if (startEntry < 0) {
                // nothing left
                if (i != startEntry)
                    TRACE(9, "Discarded: '"+new String(m_logData, i, m_logData.length-i, StandardCharsets.UTF_8)+"'");
                TRACE(9, "No start entry found");
                break;
            }
            if (i != startEntry)
                TRACE(9, "Discarded: '"+new String(m_logData, i, startEntry-i, StandardCharsets.UTF_8)+"'");

            // Scroll to end of JSON data
            int endEntry = indexOf_(m_logData, startEntry+startTag.length, endTag); 
            if (endEntry < 0) {
                // nothing left
                if (i != startEntry+startTag.length)
                    TRACE(9, "Discarded: '"+new String(m_logData, startEntry+startTag.length, m_logData.length-startEntry-startTag.length, StandardCharsets.UTF_8)+"'");
                TRACE(9, "End entry '"+new String(endTag, StandardCharsets.UTF_8)+"' missing");
                break;
            }

            String jsonXact = new String(m_logData, startEntry+startTag.length, endEntry-(startEntry+startTag.length), StandardCharsets.UTF_8);
            if (firstTransactionEntry == false) {
                // unmarshal first entry as a SessionFileEntry
                firstTransactionEntry = true;
                try {
                    Dispatch.SessionFileEntry.Builder builder = Dispatch.SessionFileEntry.newBuilder();
                    JsonFormat.parser().merge(jsonXact, builder);
                    // This must run before any transaction is processed. It sets m_origDir, and
                    // fixPath only remaps paths once m_origDir is set. Paths in entries read
                    // before that point are used as logged.
                    processSessionFileEntry_(builder.build());
                    i = endEntry+endTag.length;
                    continue;
                } catch (Exception e) {
                    TRACE(1, "Exception caught: "+e);
                    
                }
            } 

            // unmarshal subsequent entries as a transaction
            try {
                Scout.Transaction.Builder builder = Scout.Transaction.newBuilder();
                JsonFormat.parser().merge(jsonXact, builder);
                processTransaction_(builder.build());
            } catch (Exception e) {
                TRACE(1, "Exception caught: "+e);
            }   
            
            // Move to new scan position
            i = endEntry+endTag.length;

        }  // end for-loop scanning file content
    }
 
    protected int indexOf_(byte[] data, int offset, byte[] pattern)
    {
        int i;
        // The upper bound keeps data[i+j] in range. For example, with 10 bytes of data and a
        // 7-byte pattern, i runs 0..3. A pattern longer than the remaining data gives -1.
        for (i = offset; i < data.length-pattern.length+1; i++) {

            boolean matched = true;
            for (int j = 0; j < pattern.length; j++) {
                if (data[i+j] != pattern[j]) {
                    matched = false;
                    break;
                }
            }
            if (matched)
                return i;
        }
        return -1;
    }
    
    // If we have the original path,
    // then take each logged file path and make it the current path.
    // If the same file exists at the relative location, then we can read it. 
    private Path fixPath(String pathStr)
    {
        if (pathStr == null)
            return null;

        Path path = Paths.get(pathStr);
        if (m_origDir == null)  // means we don't have one yet
            return path;

        TRACE(9, "Reported File Path: '"+pathStr+"'");
        try {
            // This maps a logged path from the original directory onto the current one. For
            // example, with m_origDir=/a/b, m_currentDir=/x/y and path /a/b/c/d.txt, relPath is
            // c/d.txt and the result is /x/y/c/d.txt. A path outside /a/b gets ".." segments. If
            // the paths have different roots, or one is relative and the other absolute,
            // relativize throws and the path is returned unchanged.
            Path relPath = m_origDir.relativize(path);

            // Now see if this path can be resolved in the current directory

            path = m_currentDir.resolve(relPath);
        } catch (IllegalArgumentException e) {
            // couldn't relativize - not on same drive probably (Windows case)
            TRACE(9, "Couldn't relativize path; exception: "+e);
        }

        TRACE(9, "New File Path: '"+path.toString()+"'");
        return path;
    }

}
