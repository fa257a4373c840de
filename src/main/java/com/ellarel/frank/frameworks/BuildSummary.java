package com.ellarel.frank.frameworks;

import com.google.protobuf.util.JsonFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ui.dispatch.pb.Dispatch;
import ui.dispatch.pb.TaskLog;

/**
 * Summary built from a task log of <ENTRY>-delimited JSON transactions. It holds the build
 * targets, the tree of build steps and the reports, and can also do a quick read that only
 * determines the summary type.
 */
public class BuildSummary extends Summary implements Builder {
  // Datafields
  private      Path      m_sfePath;
  private      boolean   m_hasMetaData             = false;
  private      String    m_hardwarePlatform;
  private      String    m_hardwareDSAName;
  private      Path      m_platformDir;
  private      String    m_runtime;
  private      String    m_systemConfiguration;
  private      List<BuildTarget>      m_buildTargets    = new ArrayList<BuildTarget>();
  private      String    m_buildFlow;
  private      String    m_target;
  private      String    m_toolVersion;
  /**
   * m_buildSteps indexes steps by cmdStepID, and m_orderedSteps keeps arrival order for building
   * the tree. addBuildStep fills both together.
   */
  private      ConcurrentHashMap<String,BuildStep>       m_buildSteps      = new ConcurrentHashMap<String,BuildStep>();
  private      List<BuildStep>      m_orderedSteps    = new ArrayList<BuildStep>();
  private      List<Report>   m_reports         = new ArrayList<Report>();
  /**
   * Steps started but not yet finished, in start order.
   */
  private      LinkedHashSet<BuildStep>         m_runningSteps    = new LinkedHashSet<BuildStep>();
  private      BuildStep        m_failedStep      = null;
  private      Path      m_vivadoOpenDir;          // used for vivado targets
  private      String    m_vivadoOpenScript;       // used for vivado targets
  private      String    m_vivadoRelativeProjPath; // used for vivado targets
  private      boolean                    m_readChildren;
  /**
   * Null means a full read; any other value marks a quick read (see quickGetType).
   */
  private      Type                       m_quickType       = null;

  /**
   * readChildren decides whether .link_summary, .compile_summary and AIE child summaries are read
   * for deeper data. Children are always created with it false.
   */
  public BuildSummary(SourceMode mode, Path pathToSummary, boolean readChildren, String replacementPath) {
    super(mode, pathToSummary, replacementPath);
    this.m_readChildren = readChildren;
  }

  public BuildSummary(SourceMode mode, Path pathToSummary, boolean readChildren) {
    this(mode, pathToSummary, readChildren, null);
  }


  // Methods
  public boolean    hasMetaData() { return m_hasMetaData; }

  /**
   * Obtains the BuildTargets referenced by this BuildSummary
   * 
   * @return List<BuildTarget>  The BuildTarget(s) for this BuildSummary
   */
  public List<BuildTarget> getBuildTargets()
  {
    return m_buildTargets;
  }

  /**
   * Obtains the BuildSummary's BuildTarget (expecing only one).  
   * 
   * @return BuildTarget   The BuildTarget for this BuildSummary, or null if
   *                       there is a problem with the BuildSummary.  If the BuildSummary
   *                       has multiple BuildTargets, then only the first is returned
   *                       by this function.
   */
  public BuildTarget getBuildTarget()
  {
    if (m_buildTargets.size() < 1) return null;
    else                           return m_buildTargets.iterator().next();
  }
  
  /**
   * Given a name of kernel, this method searches the list of
   * kernels in the BuildSummary and returns the kernel that
   * matches that name.  If a match was not found, this method
   * will return null.
   * 
   * @return Kernel  Kernel with the given name, or null if such 
   *                 kernel was not found.
   */
  public Kernel getKernel(String kernelName)
  {
    for (BuildTarget t : m_buildTargets) {
      if (t.getType() == BuildTarget.BuildTargetType.KERNEL && t.getName().equals(kernelName)) {
        if (t instanceof Kernel) return (Kernel)t;
      }
    }
    
    return null;
  }
  
  /**
   * Returns the BuildSummary's original file path.
   *
   * @return Path A path to the file from which this BuildSummary object was created.
   */
  public Path getBuildSummaryFile() { return getOriginalSummaryPath(); }

  public String getHardwarePlatform() { return m_hardwarePlatform; }
  public String getHardwareDSAName() { return m_hardwareDSAName; }
  public Path   getPlatformDirectory() { return m_platformDir; }
  public String getRuntime() { return m_runtime; }
  public String getSystemConfig() { return m_systemConfiguration; }
  public String getTarget() { return m_target; }
  public String getBuildFlow() { return m_buildFlow; }
  public String getToolVersion() { return m_toolVersion; }
  public BuildStep getCurrentBuildStep() {
    // Running steps are kept in start order, so the last element is the most recently started step
    // still running. Null when nothing is running.
    return m_runningSteps.stream().reduce((a, b) -> b).orElse(null);
  }
  public BuildStep getFailedStep() { return m_failedStep; }
  @Override
  public List<BuildStep> getBuildSteps() { return m_orderedSteps; }
  
  @Override
  public Date getStartTimestamp()
  {
    if (m_buildTargets.size() < 1) return null;
    
    Date minDate = null;
    
    for (BuildTarget t : m_buildTargets) {
      Date targetDate = t.getStartTimestamp();
      // Targets without a start time are ignored. The result is null when no target has one.
      if (targetDate != null && (minDate == null || minDate.compareTo(targetDate) > 0)) {
        minDate = targetDate;
      }
    }
    
    return minDate;
  }
  
  @Override
  public Date getEndTimestamp()
  {
    if (m_buildTargets.size() < 1) return null;
    
    Date maxDate = null;
    
    for (BuildTarget t : m_buildTargets) {
      Date targetDate = t.getEndTimestamp();
      // Targets without an end time are ignored. The result is null when no target has one.
      if (targetDate != null && (maxDate == null || maxDate.compareTo(targetDate) < 0)) {
        maxDate = targetDate;
      }
    }

    return maxDate;
  }
  public Path getVivadoOpenDir() { return m_vivadoOpenDir; }
  public String getVivadoOpenScript() { return m_vivadoOpenScript; }
  public String getVivadoRelativeProjPath() { return m_vivadoRelativeProjPath; }

  /**
   * Given a cmdStepID, returns the BuildStep object associated
   * with that ID.
   *
   * @param cmdStepId The cmdStepID of the desired BuildStep.
   *
   * @return BuildStep The associated BuildStep, or null if the
   *                   given id does not match a BuildStep in the
   *                   BuildSummary.
   */
  BuildStep getBuildStepByID(String cmdStepId)
  {
    return m_buildSteps.get(cmdStepId);
  }

  // We default to UNKNOWN in lieu of null for quick type queries
  Type quickGetType()
  {
    // Any non-null m_quickType switches reading into quick mode. Processing stops at the first
    // entry that fixes the type, and no placeholder target is added. The field is never reset, so
    // this object stays in quick mode, and a full read needs a new BuildSummary.
    m_quickType = Type.UNKNOWN;
    
    readSummary();
    
    return m_quickType;
  }

  Report makeReport(TaskLog.Report r, Date date)
  {
    // Get the path first
    Path reportPath = fixPath(r.getPath());
    
    // Process the FileType
    String filetype = r.getFileType().name();
    Report.FileType ft;
    try {
      // A file type name with no matching Report.FileType constant maps to FT_UNKNOWN rather than
      // failing the report.
      ft = Report.FileType.valueOf(filetype);
    } catch (IllegalArgumentException ie) {
      ft = Report.FileType.FT_UNKNOWN;
    }
    
    // Process the ReportType
    Report.ReportType rt = Report.ReportType.values()[r.getReportTypeValue()];

    Report report = new Report(reportPath, ft, rt, r.getName(), date, r.getCmdId());
    
    return report;
  }

  /**
   * Attempt to locate a BuildSummary file named like the given xclbin,
   * but with the extension ".link_summary" appended.
   * 
   * The provided xclbin BuildTarget is used to obtain the file location.
   * 
   * If a ".link_summary" BuildSummary is found, then this method will
   * extract the BinaryContainer BuildTarget from the ".link_summary"
   * BuildSummary, and returns that BuildTarget, which will contain
   * more build data than the what was stored in the original BuildSummary.
   * 
   * If any failures occur, then this method returns null.
   * @param xclbin The xclbin to find the ".link_summary" file for.
   * @return   BinaryContainer  A replacement BuildTarget for the given
   *                          xclbin, or null if none could be read.
   */
  BinaryContainer getBuildSummaryReplacementBinary(BinaryContainer xclbin)
  {
    File xclbinFile = xclbin.getFile();
    // The file name is extended, not replaced: "out/app.xclbin" is looked up as
    // "out/app.xclbin.link_summary".
    Path buildSummaryPath = Paths.get(xclbinFile.toString() + ".link_summary");
    BuildSummary bsum = null;
    
    switch (m_sourceMode) {
    case REGULAR_FILE:
      // Check if new BuildSummary for the xclbin file exists
      if (!Files.exists(buildSummaryPath)) {
        TRACE(5, "No link_summary file found for xclbin " + xclbinFile);
        return null;
      }
      
      TRACE(5, "Processing link_summary file for xclbin: " + buildSummaryPath);
      
      bsum = new BuildSummary(SourceMode.REGULAR_FILE, buildSummaryPath, false);
      break;
      
    case ARCHIVE_FILE:
      // Attempt to get the file's inner ARCHIVE_STREAM name
      String buildSummaryArchivePath = getPathMapper().getMappedPath(buildSummaryPath);
      if (buildSummaryArchivePath == null) {
        TRACE(5, "No link_summary archive path found for " + buildSummaryPath);
        return null;
      }
      
      // The child is read from the same archive as this summary, under its own inner entry, and
      // shares the path mapper so its paths resolve the same way.
      bsum = new BuildSummary(SourceMode.ARCHIVE_STREAM, m_sourcePath, false, buildSummaryArchivePath);
      bsum.m_mapper = this.m_mapper;
      
      break;
      
    // A summary read from inside an archive looks up no further children, which limits nesting to
    // one level.
    case ARCHIVE_STREAM:
      TRACE(1, "ERROR: Grandchild nesting of summary files is not supported.");
      return null;
      
    default:
      TRACE(1, "getBuildSummaryReplacementBinary() unrecognized mode " + m_sourceMode.toString());
      return null;
    }
    
    // Read the summary file, and retrieve its BinaryContainer
    bsum.setTraceLevel(m_traceLevel);
    bsum.readSummary();
    
    BuildTarget t = bsum.getBuildTarget();
    if (t != null && t.getType() == BuildTarget.BuildTargetType.BINARY_CONTAINER && t instanceof BinaryContainer) {
      return (BinaryContainer)t;
    }
    
    TRACE(1, "ERROR: BuildSummary for xclbin doesn't have BinaryContainer target.");
    return null;
  }

  /**
   * Attempt to locate a BuildSummary file named like the given kernel,
   * but with the extension ".compile_summary" appended.
   * 
   * The provided kernel BuildTarget is used to obtain the file location.
   * 
   * If a ".compile_summary" BuildSummary is found, then this method will
   * extract the Kernel BuildTarget from the ".compile_summary" BuildSummary,
   * and returns that BuildTarget, which will contain more build data than the 
   * what was stored in the original BuildSummary.
   * 
   * If any failures occur, then this method returns null.
   * 
   * @param k        The kernel to find the ".compile_summary" file for.
   * @return Kernel  A replacement BuildTarget for the given kernel, or null
   *                 if none could be read.
   */
  Kernel getBuildSummaryReplacementKernel(Kernel k)
  {
    File kernelFile = k.getFile();
    // The file name is extended, not replaced: "out/k.xo" is looked up as
    // "out/k.xo.compile_summary".
    Path buildSummaryPath = Paths.get(kernelFile.toString() + ".compile_summary");
    BuildSummary bsum = null;
    
    switch (m_sourceMode) {
    case REGULAR_FILE:
      // Check if new BuildSummary for the kernel file exists
      if (!Files.exists(buildSummaryPath)) {
        TRACE(5, "No compile_summary file found for kernel " + kernelFile);
        return null;
      }
      
      TRACE(5, "Processing compile_summary file for kernel: " + buildSummaryPath);
      
      bsum = new BuildSummary(SourceMode.REGULAR_FILE, buildSummaryPath, false);
      break;
      
    case ARCHIVE_FILE:
      // Attempt to get the file's inner ARCHIVE_STREAM name
      String buildSummaryArchivePath = getPathMapper().getMappedPath(buildSummaryPath);
      if (buildSummaryArchivePath == null) {
        TRACE(5, "No compile_summary archive path found for " + buildSummaryPath);
        return null;
      }
      
      bsum = new BuildSummary(SourceMode.ARCHIVE_STREAM, m_sourcePath, false, buildSummaryArchivePath);
      bsum.m_mapper = this.m_mapper;
      
      break;
      
    case ARCHIVE_STREAM:
      TRACE(1, "ERROR: Grandchild nesting of summary files is not supported.");
      return null;
      
    default:
      TRACE(1, "getBuildSummaryReplacementKernel() unrecognized mode " + m_sourceMode.toString());
      return null;
    }
    
    // Read the summary file, and retrieve its Kernel
    bsum.setTraceLevel(m_traceLevel);
    bsum.readSummary();
    
    BuildTarget tg = bsum.getBuildTarget();
    if (tg != null && tg.getType() == BuildTarget.BuildTargetType.KERNEL && tg instanceof Kernel) {
      return (Kernel)tg;
    }
    
    TRACE(1, "ERROR: BuildSummary for kernel doesn't have kernel target.");
    return null;
  }

  /**
   * Processes the given AIE partial link BinaryContainer associated with this
   * BuildSummary, and returns the resulting AIE kernel Kernel object.  
   * If the BuildSummary was created with the read children parameter, then this
   * method will expand the AIE kernel with data from the AIE partial link's child
   * that was created by this compile.
   * 
   * @param aie     Protobuf object containing the partial link data for this AIE partial link compile
   * @param dsaName Name of the HW DSA platform that was used for compiling this AIE kernel.
   * @param date    Timestamp given to the reports of this AIE kernel.
   */
  Kernel getBuildSummaryAIE(TaskLog.AieInputs aie, String dsaName, Date date)
  {
    if (aie.hasBase() == false) {
      // In this case, there is no binary to process. Then, no kernel to return
      TRACE(1, "ERROR: Incomplete aieInputs data in BuildSummary transaction.");
      System.err.println("ERROR: Incomplete aieInputs data in BuildSummary transaction.");
      return null;
    }

    TaskLog.BuildTarget aieTarget = aie.getBase();
    TRACE(5, "Processing AieInputs in getBuildSummaryAIE, for " + aieTarget.getFile());

    String   kernelName = aieTarget.getName();
    Path     kernelFile = fixPath(aieTarget.getFile());
    Kernel  k          = new Kernel (kernelName, kernelFile, "<build_dir>", "<bin_name>", dsaName, getOriginalSummaryPath());
    k.setTraceLevel(m_traceLevel);
    k.setOrigin(Kernel.OriginType.AIE);

    // process base
    List<String> sources        = aie.getSourcesList();
   
    for (String s : sources) {
      k.addSource(fixPath(s));
    }

    // Process all reported files

    Report    aieSummary     = null;    
    Path      logicalSummary = null;
    List<TaskLog.Report> reports = aieTarget.getReportsList();

    for (TaskLog.Report r : reports) {
      Report report = makeReport(r, date);
      
      // Add Report to this Kernel
      k.addReport(report);
      
      // Remember the summary report; its file may be read as a child summary
      if (report.getReportType() == Report.ReportType.TASK_LOG_SUMMARY) {
        // If several summary reports are present, the last one is used.
        aieSummary = report;
        logicalSummary = aieSummary.getReportFile();
      }
    }


    if (m_readChildren && logicalSummary != null) {
      BuildSummary bsum = null;
      
      // go fetch the new data for THIS xo file
      // when it is the right kind of xo file that has a summary underneath it
      switch (m_sourceMode) {
      case REGULAR_FILE:
        if (!Files.exists(logicalSummary)) {
          TRACE(5, "No compile summary file found for " + aieTarget.getName());
          return k;
        }
        
        TRACE(5, "Quick processing compile summary file: " + logicalSummary);

        bsum = new BuildSummary(SourceMode.REGULAR_FILE, logicalSummary, false);
        bsum.setTraceLevel(m_traceLevel);
        // The quick read only fills m_sfePath, the path this child summary was first written to.
        // If that path, remapped through fixPath, exists, it is read instead of the reported one.
        bsum.quickGetType(); // Perturb it so it'll read out the SFE

        Path fixedPath = (bsum.m_sfePath == null) ? logicalSummary : fixPath(bsum.m_sfePath.toString());

        if (Files.exists(fixedPath)) {
          TRACE(5, "Found original path found for child summary: " + fixedPath.toString());
          logicalSummary = fixedPath;
        }

        TRACE(5, "Processing compile summary file: " + logicalSummary);
        // A fresh object is needed for the full read, because the quick-read object stays in quick
        // mode.
        bsum = new BuildSummary(SourceMode.REGULAR_FILE, logicalSummary, false);
        break;
        
      case ARCHIVE_FILE:
        // Attempt to get the file's inner ARCHIVE_STREAM name
        String buildSummaryArchivePath = getPathMapper().getMappedPath(logicalSummary);
       if (buildSummaryArchivePath == null) {
          TRACE(5, "No AIE partial compile summary archive path found for " + logicalSummary);
          return k;
        }
        
       bsum = new BuildSummary(SourceMode.ARCHIVE_STREAM, m_sourcePath, false, buildSummaryArchivePath);
       bsum.setTraceLevel(m_traceLevel);
       bsum.m_mapper = this.m_mapper;
       bsum.quickGetType();  // Perturb it so it'll read out the SFE

       // Look up the archive entry for the child's original path. If the archive has none, the
       // entry for the reported path is kept.
       String originalArchivePath = getPathMapper().getMappedPath((bsum.m_sfePath == null) ? logicalSummary : fixPath(bsum.m_sfePath.toString()));
       if (originalArchivePath != null) {
         buildSummaryArchivePath = originalArchivePath;
       } else {
         TRACE(5, "No AIE original compile summary archive path found for " + logicalSummary);
       }

       TRACE(5, "Processing AIE archived compile summary file: " + buildSummaryArchivePath);
       // A new object is required here too, since the quick-read object would stop after the type
       // is known.
       bsum = new BuildSummary(SourceMode.ARCHIVE_STREAM, m_sourcePath, false, buildSummaryArchivePath);
          
        bsum.m_mapper = this.m_mapper;
        break;
        
      case ARCHIVE_STREAM:
        TRACE(1, "ERROR: Grandchild nesting of summary files is not supported.");
        return k;
        
      default:
        TRACE(1, "getBuildSummaryAie() unrecognized mode " + m_sourceMode.toString());
        return k; // Default is just to return the 'shallow' data
      }
      
      // Read the summary file, and get the embedded kernel
      bsum.setTraceLevel(m_traceLevel);
      bsum.readSummary();
      
      BuildTarget tg = bsum.getBuildTarget();
      if (tg != null && tg.getType() == BuildTarget.BuildTargetType.KERNEL && tg instanceof Kernel) {
        // The deep kernel takes the AIE target's file and name, and also gets the summary report
        // it was found through.
        tg.setFile(kernelFile);
        tg.setName(kernelName);
        tg.addReport(aieSummary);
        
        return (Kernel)tg;
      }
      
      TRACE(1, "ERROR: BuildSummary for AIE doesn't have kernel target.");
      return k;
    } else {
      return k;
    }
  }
  
  // Parses the summary data that has been read into memory and builds
  // this BuildSummary from its entries.
  @Override
  protected void processSummaryData(ByteArrayOutputStream os)
  {
    if (os == null) return;
  
    byte data[] = os.toByteArray();
    TRACE(5, "processSummaryData() obtained summary file bytes from input stream");

    // Process the log file
    extractEntries_(data);
    // All entries must be parsed first, because post-processing links steps and reports to the
    // targets they created.
    doPostReadProcessing();
  }
  
  void addBuildStep(BuildStep bs) {
    if (bs == null) return;

    // Add to our queue.
    String cmdStepID = bs.getCmdStepID();
    // On a duplicate cmdStepID the first step is kept, and the new one is added to neither the map
    // nor the ordered list.
    if (getBuildStepByID(cmdStepID) != null) {
      System.err.println("ERROR: BuildStep with cmdStepID: '" + cmdStepID + "' already exists.");
    } else {
      m_buildSteps.put(cmdStepID, bs);
      m_orderedSteps.add(bs);
    }
  }

  void addReport(Report report)
  {
    m_reports.add(report);
  }

  BuildStep updateBuildStepStatus(String cmdStepID, BuildStep.BuildStatus status, Date timestamp) {
    BuildStep bs = getBuildStepByID(cmdStepID);
    if (bs == null) {
      System.out.println("ERROR: BuildSummary could not find BuildStep for cmdStepID: '" + cmdStepID + "'");
      return null;
    }
    
    // Update the BuildStep
    bs.updateStatus(status, timestamp);

    // Adjust bookkeeping
    switch(status) {
    case RUNNING:   // track started but not finished steps in the LinkedHashSet
      m_runningSteps.add(bs);
      break;
    // FAILED falls through to PASSED so a failed step also leaves the running set. Only the first
    // failure is kept in m_failedStep.
    case FAILED:
      if (m_failedStep == null) {
        m_failedStep = bs; // If there is no failing step yet record it as the failing step.
      }
    case PASSED:
      m_runningSteps.remove(bs);
      break;
    case ABANDONED:
    case PROMOTED:
    case DEMOTED:
      m_runningSteps.remove(bs); // stop tracking these steps in the LHS
      break;
    default: 
      System.out.println("ERROR: BuildSummary unexpected status " + status.toString() + " for cmdStepID: '" + cmdStepID + "'");
    }
    return bs;
  }

  void doPostReadProcessing()
  {
    BuildTarget topTarget = getBuildTarget();
    if (topTarget == null) {
      TRACE(1, "doPostReadProcessing() called on BuildSummary with no BuildTarget");
      if (m_quickType != null) { // a quick read does not get a placeholder target
        return;
      }
      // Without a target the step tree and top-level reports would have nowhere to attach, so a
      // placeholder stands in.
      BuildTarget defaultTG = new DummyTarget("<unknown>", getOriginalSummaryPath(), "", "", getOriginalSummaryPath());
      m_buildTargets.add(defaultTG);
      topTarget = defaultTG;
    }

    TRACE(3, "Doing post-read processing on BuildSummary");
    
    // Steps are nested into a tree by name and arrival order. The first step hangs off the top
    // target. A dotted name such as "vpl.impl" goes under the step found by the prefix before its
    // last dot ("vpl"). Any other step goes under prevStep, which stays the first step until "vpl"
    // appears.
    BuildStep prevStep = null, lastLevelBase = null;
    for(BuildStep bs : m_orderedSteps) {
      
      if (prevStep == null) {
        prevStep = bs;
        topTarget.addBuildStep(bs);
      } else { 
        String curStepName = bs.getName();
        // rtdgen becomes a peer of vpl rather than a child of it
        if (curStepName.equals("rtdgen")) {
          // rtdgen and the undotted steps after it go back under lastLevelBase, the step vpl was
          // attached to, so they sit beside vpl instead of inside it.
          prevStep = lastLevelBase;
        }
        int lastDot = curStepName.lastIndexOf('.');
        if (lastDot > -1) {
          String prevStepName = curStepName.substring(0, lastDot);
          BuildStep potentialParent = getBuildStepByName(prevStepName);
          if (potentialParent != null) {
            potentialParent.addBuildStep(bs);
          } else {
            TRACE(1, "ERROR: Could not find parent for step " + curStepName);
            prevStep.addBuildStep(bs);
          }
        } else {
          prevStep.addBuildStep(bs);
        }
        // Steps following vpl are nested under it
        if (curStepName.equals("vpl")) {
          // From here on undotted steps nest under vpl. lastLevelBase keeps the level vpl itself
          // was added to, so rtdgen can return to it.
          lastLevelBase = prevStep;
          prevStep = bs;
        }

        if (curStepName.equals("vivado_hls") || curStepName.equals("vitis_hls")) {
          Path logPath = bs.getOutputLogFile();
          // The kernel name is the directory holding the log: "out/krnl_a/vitis_hls.log" gives
          // "krnl_a". A log path with a single name component is not attributed to any kernel.
          if (logPath.getNameCount() > 1) {
            String kname = logPath.getName(logPath.getNameCount()-2).toString();
            
            Kernel k = getKernel(kname);
            if (k != null) {
              k.addBuildStep(bs);
            }
          }
        }
      }
    }
    
    // Obtain the list of kernels this build knows about
    HashMap<String, Kernel> kernels = new HashMap<String, Kernel>();
    for (BuildTarget t : getBuildTargets()) {
      if (t.getType() == BuildTarget.BuildTargetType.KERNEL) {
        TRACE(5, "BuildSummary has top level kernel target: " + t.getName());
        // Any target of type KERNEL is assumed to be a Kernel; another class would throw
        // ClassCastException here.
        kernels.put(t.getName(), (Kernel)t);
      } else if (t.getType() == BuildTarget.BuildTargetType.BINARY_CONTAINER) {
        BinaryContainer b = (BinaryContainer)t;
        TRACE(5, "BuildSummary contains BinaryContainer: " + t.getName());
        for (Kernel k : b.getKernels()) {
          TRACE(7, "  BinaryContainer contains kernel: " + k.getName());
          // A kernel name seen in more than one container maps to the last one read.
          kernels.put(k.getName(), k);
        }
      }
    }

    // Process the reports
    for (Report report : m_reports) {
      String reportFile = report.getReportFile().toString();

      // Will this go to a kernel or top level (link/package) target?
      if (report.getKernelName() != null && !report.getKernelName().isEmpty()) {
        // Kernel-specific report
        String kernelName = report.getKernelName();
        // A report naming an unknown kernel is skipped entirely, including its BuildStep
        // association.
        if (!kernels.containsKey(kernelName)) {
          System.err.printf("ERROR: Could not find kernel %s named in report %s. Report skipped.%n", kernelName, reportFile);
          continue;
        }
        Kernel k = kernels.get(kernelName);
        TRACE(7, "  Adding report '" + reportFile + "' to kernel " + k.getName());
        k.addReport(report);
      } else {
        // Report applies to the overall build (e.g. link/package)
        TRACE(7, "  Adding report '" + reportFile + "' to top target " + topTarget.getName());
        topTarget.addReport(report);
      }

      // Associate this report with the appropriate BuildStep
      String reportCmdId = report.getCmdId();
      if (reportCmdId != null && !reportCmdId.isEmpty()) {
        // Report is from a specific BuildStep that we need to uncover
        BuildStep parent = getBuildStepByID(reportCmdId);
        if (parent == null) {
          TRACE(1, "ERROR: Could not find BuildStep for report '" + reportFile + "' with cmdID: '" + reportCmdId + "'");
          continue;
        }
        TRACE(7, "  Adding report '" + reportFile + "' to BuildStep " + parent.getName());
        parent.addReport(report);
      }
    }
    
  }
  
  // protected processing methods
  protected <T> T updatedField(T currentValue, T newValue)
  {
    // The first non-empty value wins, and later summaries only fill fields still null or empty. An
    // empty platform directory becomes an empty Path whose text is empty, so it also counts as
    // unset.
    return (currentValue == null || currentValue.toString().isEmpty()) ? newValue : currentValue;
  }
  
  protected void updateKernel(Kernel current, Kernel incoming)
  {
    // update sources
    Path[] currentSrces = current.getSources();
    for (Path srcPath : incoming.getSources()) {
      if (!Arrays.asList(currentSrces).contains(srcPath)) {
        current.addSource(srcPath);
      }
    }
    
    // update PS sources
    Path[] currentPsSrces = current.getPsSources();
    for (Path srcPath : incoming.getPsSources()) {
      if (!Arrays.asList(currentPsSrces).contains(srcPath)) {
        current.addPsSource(srcPath);
      }
    }
    
    // update frequency
    if (incoming.getFrequency() != 0.0) {
      current.setFrequency(incoming.getFrequency());
    }
    
    // update frequency units
    if (!incoming.getFreqUnits().isEmpty()) {
      current.setFreqUnits(incoming.getFreqUnits());
    }
  }

  protected BuildSummary processBuildSummary_(TaskLog.BuildSummary bs, Date date) {
    TRACE(5, "Populating BuildSummary... ");
    
    final Path defaultPath = getOriginalSummaryPath();
    
    m_hardwarePlatform = updatedField(m_hardwarePlatform, bs.getHardwarePlatform());
    String dsa = bs.getHardwareDsa();
    m_hardwareDSAName  = updatedField(m_hardwareDSAName, dsa);
    Path pdPath = Paths.get(bs.getPlatformDirectory());
    m_platformDir      = updatedField(m_platformDir, pdPath);
    m_runtime          = updatedField(m_runtime, bs.getRuntime());
    m_systemConfiguration = updatedField(m_systemConfiguration, bs.getSystemConfig());
    m_toolVersion      = updatedField(m_toolVersion, bs.getToolVersion());

    List<Kernel> kernelList = new ArrayList<Kernel>();

    TRACE(9, "Found " + bs.getKernelsCount() + " kernels, processing ... ");
    for (TaskLog.Kernel k : bs.getKernelsList()) {
      if (k.hasBase() == false || k.getBase().getType() != TaskLog.BuildTarget.Type.KERNEL) {
        // In this case, there is no binary to process. Then, no kernel to return
        TRACE(1, "ERROR: Incomplete kernel data in BuildSummary transaction.");
        System.err.println("ERROR: Incomplete kernel data in BuildSummary transaction.");
        continue;
      }
      
      TaskLog.BuildTarget base = k.getBase();
      Kernel kernel = new Kernel(base.getName(), fixPath(base.getFile()), "<build_dir>", "<bin_name>", dsa, defaultPath);
      kernel.setTraceLevel(m_traceLevel);
      
      // process base
      List<String> sources        = k.getSourcesList();
      
      for (String s : sources) {
        kernel.addSource(fixPath(s));
      }
      
      List<String> psSources = k.getPsSourcesList();
      for (String s : psSources) {
        kernel.addPsSource(fixPath(s));
      }

      List<String> cuNames       = k.getCuNamesList();
      for (String cuName : cuNames) {
        kernel.addCuName(cuName);
      }
      
      // Set origin
      switch (k.getType()) {
      case HLS:
        kernel.setOrigin(Kernel.OriginType.HLS);
        break;
      case RTL:
        kernel.setOrigin(Kernel.OriginType.RTL);
        break;
      case AIE:
        kernel.setOrigin(Kernel.OriginType.AIE);
        break;
      default:
        break;
      }
      
      // set freq units and freq
      double freq = k.getFrequency();
      if (freq != 0.0) {
        kernel.setFrequency(freq);
      }
      
      String freqUnits = k.getFreqUnits();
      if (!freqUnits.isEmpty()) {
        kernel.setFreqUnits(freqUnits);
      }

      kernelList.add(kernel);
    }

    // Equally important is determining which flow we come from...
    TaskLog.BuildSummary.BuildFlow flow = bs.getFlow();
    m_buildFlow = flow.getValueDescriptor().getName();
    BinaryContainer xclbinInput = null;

    // Now help those flows along...
    switch (flow) {
    // In quick mode each flow only records its type and returns null before touching any target.
    case BF_COMPILE: // Only the kernel data
      // If got here with quick read, we're done
      if (m_quickType != null) {
        m_quickType = Type.VPP_COMPILE;
        return null;
      } else { // might be a build object
        // A compile summary merges into a kernel already known by name instead of adding a second
        // target.
        for (Kernel k : kernelList) {
          Kernel existing = getKernel(k.getName());
          if (existing != null) {
            updateKernel(existing, k);
          } else {
            m_buildTargets.add(k);
          }
        }        
      }
      break;
      
    case BF_PACKAGE:
      // Returning here keeps VPP_PACKAGE; falling through to the BF_LINK check would overwrite it
      // with VPP_LINK.
      if (m_quickType != null) {
        m_quickType = Type.VPP_PACKAGE;
        return null;
      }
      
      // Only get here when not using a quick-get.  Check for 
      // an inputs
      if (!bs.hasInputBinaryContainer()) {
        TRACE(3, "Package summary does not contain an input binary container.");
      } else {
        TaskLog.BuildTarget inputXclbin = bs.getInputBinaryContainer().getBase();
        Path defaultInputXclbinPath = fixPath(inputXclbin.getFile());
        xclbinInput = new BinaryContainer(inputXclbin.getName(), defaultInputXclbinPath, "<no_dir>", dsa, defaultInputXclbinPath);
        if (m_readChildren) {
          BinaryContainer xclbinReplacement = getBuildSummaryReplacementBinary(xclbinInput);
          if (xclbinReplacement != null) {
            xclbinInput = xclbinReplacement;
          }
        }
  
        xclbinInput.setTraceLevel(m_traceLevel);
      }
      // fall through to see the newly constructed binary
    case BF_LINK:
      // Package reaches here by fall-through with xclbinInput possibly set; for a plain link
      // xclbinInput stays null.
      if (m_quickType != null) {
        m_quickType = Type.VPP_LINK;
        return null;
      }
      
      // Both link and package create binaries
      // if this is to be a deep-read, swap in the xclbin contents
      if (!bs.hasBinaryContainer()) {
        TRACE(1, "ERROR: Did not get a output binary container for link/package flow.");
      } else {
        TaskLog.BuildTarget bo = bs.getBinaryContainer().getBase();
        BinaryContainer xclbin = new BinaryContainer(bo.getName(), fixPath(bo.getFile()), "<no_dir>", dsa, defaultPath);
        xclbin.setTraceLevel(m_traceLevel);
  
        // All kernels belong to this xclbin
        for (Kernel k : kernelList) {
          if (m_readChildren) { // swap in the top-level kernel data
            Kernel kReplacement = getBuildSummaryReplacementKernel(k);
            if (kReplacement != null) {
              // The replacement comes from the kernel's own compile summary, so CU names recorded
              // in this summary are copied onto it.
              for (String cu : k.getCuNames()) {
                kReplacement.addCuName(cu);
              }
              k = kReplacement;
            }
          }
          xclbin.addKernel(k);
        }
        
        if (bs.hasAieInputs()) {
          xclbin.addKernel(getBuildSummaryAIE(bs.getAieInputs(), dsa, date));
        }
        
        // Null for a link flow or for a package summary without an input container.
        xclbin.setInputBinaryContainer(xclbinInput);
        m_buildTargets.add(xclbin);
      }
      break;
      
    default:
      TRACE(1, "ERROR: Unsupported build flow " + flow.getValueDescriptor().getName());
    }

    // Get value of TaskLog.BuildSummary.TargetType
    if (bs.getTarget() != TaskLog.BuildSummary.TargetType.TT_UNKNOWN) {
      m_target           = bs.getTarget().getValueDescriptor().getName();
    }
    
    // Only a full read reaches this point. Quick reads return null above and leave m_hasMetaData
    // false.
    m_hasMetaData = true;
    return this;
  }


  protected BuildStep processBuildStep_(TaskLog.BuildStep buildStep, Date date)
  {
    String cmdStepID =  buildStep.getCmdId();
    String name = buildStep.getName();

    // On a quick read, AIE compiler and simulator steps decide the summary type.
    if (m_quickType != null) {
      // In quick mode an aiecompiler or aiesim step decides the type, and that step is not
      // recorded.
      if (name.equals("aiecompiler")) {
        m_quickType = Type.AIE_COMPILE;
        return null;
      }
      if (name.equals("aiesim")) {
        m_quickType = Type.AIE_SIM;
        return null;
      }
    }

    TRACE(7, "Creating BuildStep " + name + ", stepID: " + cmdStepID);
    
    BuildStep bs = new BuildStep(buildStep.getCmdId(), buildStep.getName(), buildStep.getCommandLine(), buildStep.getArgsList(), date);
    
    if (buildStep.getLogFile() != null && !buildStep.getLogFile().isEmpty()) {
      bs.setOutputLogFile(fixPath(buildStep.getLogFile()));
    }

    for (TaskLog.IniFile init : buildStep.getIniFilesList()) {
      bs.addIniFile(fixPath(init.getPath()), init.getContent());
    }

    if (buildStep.getCwd() != null && !buildStep.getCwd().isEmpty()) {
      bs.setBuildDir(fixPath(buildStep.getCwd()));
    }

    addBuildStep(bs);

    return bs;
  }

  protected BuildStep updateBuildStep_(TaskLog.BuildStep buildStep, Date date)
  {
    String cmdStepID =  buildStep.getCmdId();
    
    BuildStep bs = getBuildStepByID(cmdStepID);
    if (bs == null) {
      System.out.println("ERROR: updateBuildStep_ could not find BuildStep for cmdStepID: '" + cmdStepID + "'");
      return null;
    }
    
    // Fields change only when the update sends a non-empty value.
    if (!buildStep.getName().isEmpty()) {
      bs.setName(buildStep.getName());
    }
    if (!buildStep.getCommandLine().isEmpty()) {
      bs.setCommandLine(buildStep.getCommandLine());
    }
    if (!buildStep.getLogFile().isEmpty()) {
      bs.setOutputLogFile(fixPath(buildStep.getLogFile()));
    }
    if (buildStep.getArgsList().size() > 0) {
      bs.setArgs(buildStep.getArgsList());
    }
    // Ini files are replaced as a whole when the update carries any; an update with none keeps the
    // existing list.
    if (buildStep.getIniFilesList().size() > 0) {
      bs.clearIniFiles();
      for (TaskLog.IniFile init : buildStep.getIniFilesList()) {
        bs.addIniFile(fixPath(init.getPath()), init.getContent());
      }
    }
    if (!buildStep.getCwd().isEmpty()) {
      bs.setBuildDir(fixPath(buildStep.getCwd()));
    }

    return bs;
  }

  protected BuildStep processStatus_(TaskLog.Status status, Date date)
  {
    // Get the CmdStepId, and look up this BuildStep
    String cmdStepID = status.getCmdId();
    TRACE(8, "Processing status for BuildStep " + cmdStepID);
    
    // BuildStep.BuildStatus must follow the protobuf state enum order. An out-of-range value
    // throws, and when reached from extractEntries_ that entry is dropped.
    return updateBuildStepStatus(cmdStepID, BuildStep.BuildStatus.values()[status.getStateValue()], date);
  }


  protected Report processReport_(TaskLog.Report report, Date date)
  {
    Report r = makeReport(report, date);
    
    TRACE(7, "Adding report '" + r.getReportFile().toString() + "' to build summary.");
    addReport(r);
    
    return r;
  }

  protected void processVivado_(TaskLog.VivadoProject vivado)
  {
    m_vivadoOpenDir = fixPath(vivado.getOpenDir());
    m_vivadoOpenScript = vivado.getOpenScript();
    m_vivadoRelativeProjPath = vivado.getRelativeProject();
  }

  // This is a workhorse method.  It takes a transaction, parses
  // the items in the transaction, and then adjusts the BuildSummary
  // which that transaction happens to be part of.
  protected void processTransaction_(TaskLog.Transaction transaction)
  {
    transaction.getDateTimestamp();
    // The timestamp is in milliseconds since the epoch.
    Date date = new Date(transaction.getTimestampMillis());
    
    TRACE(9, "Processing transaction with timestamp millis " + transaction.getTimestampMillis());
    
    switch (transaction.getType()) {
    case ET_FlowMetaData:
      if (!transaction.hasBuildSummary()) {
        System.out.println("Error: Incomplete data for transaction type '" + transaction.getType().getValueDescriptor().getName() + "'");
        return;
      }
      TaskLog.BuildSummary bs = transaction.getBuildSummary();
      processBuildSummary_(bs, date);
      break;

    case ET_UpdateCmdStep:
      if (!transaction.hasBuildStep()) {
        System.out.println("Error: Incomplete data for transaction type '" + transaction.getType().getValueDescriptor().getName() + "'");
        return;
      }
      TaskLog.BuildStep updatebs = transaction.getBuildStep();
      updateBuildStep_(updatebs, date);
      break;
      
    case ET_CmdStep:
    case ET_SubCmdStep:
      if (!transaction.hasBuildStep()) {
        System.out.println("Error: Incomplete data for transaction type '" + transaction.getType().getValueDescriptor().getName() + "'");
        return;
      }
      TaskLog.BuildStep cstep = transaction.getBuildStep();
      processBuildStep_(cstep, date);
      break;

    case ET_Status:
      if (!transaction.hasStatus()) {
        System.out.println("Error: Incomplete data for transaction type '" + transaction.getType().getValueDescriptor().getName() + "'");
        return;
      }
      TaskLog.Status status = transaction.getStatus();
      processStatus_(status, date);
      break;

    case ET_Report:
      if (!transaction.hasReport()) {
        System.out.println("Error: Incomplete data for transaction type '" + transaction.getType().getValueDescriptor().getName() + "'");
        return;
      }
      TaskLog.Report report = transaction.getReport();
      processReport_(report, date);
      break;
      
    // Op-trace entries carry nothing this summary keeps.
    case ET_OpTrace:
      break;

    case ET_VivadoProject:
      if (!transaction.hasVivadoProject()) {
        System.out.println("Error: Incomplete data for transaction type '" + transaction.getType().getValueDescriptor().getName() + "'");
        return;
      }
      TaskLog.VivadoProject vivado = transaction.getVivadoProject();
      processVivado_(vivado);      
      break;
      
    default:
      System.out.println("Error: Unknown transaction type '" + transaction.getType().getValueDescriptor().getName() + "'");
    }
  }

  
  // Process out an individual sessionFile json
  protected void processSessionFileEntry_(Dispatch.SessionFileEntry entry)
  {
    String thisFile = entry.getThisFile();
    // An empty thisFile leaves both m_sfePath and m_origDir untouched.
    if (thisFile.isEmpty()) {
      return;
    }
    
    TRACE(3, "Processing SFE with original path " + thisFile);
    
    // Check if moved
    m_sfePath = Paths.get(thisFile);
    // An unchanged location leaves m_origDir as it was. m_sfePath is still set above, which
    // getBuildSummaryAIE reads after a quick read.
    if(getOriginalSummaryPath().equals(m_sfePath)) {
      TRACE(5, "Path is unchanged; nothing to do here.");
      return;
    }
    
    // fixPath re-roots paths reported relative to this directory, the one the summary was first
    // written in.
    m_origDir = m_sfePath.getParent();
    TRACE(3, "File has moved from directory '" + m_origDir + "'"); 
  }


  // Splits the buffer into <ENTRY>...</ENTRY> chunks and parses each one as JSON
  protected void extractEntries_(byte[] buffer)
  {
    byte[] entryStart = "<ENTRY>".getBytes(StandardCharsets.UTF_8);
    byte[] entryEnd   = "</ENTRY>".getBytes(StandardCharsets.UTF_8);
    
    TRACE(3, "Extracting Entries....");
    TRACE(9, "Log file size: " + buffer.length);
    
    String json;
    boolean getSFE = false;
    for(int pos = 0; pos < buffer.length; ) {
      int index = indexOf_(buffer, pos, entryStart);
      if (index < 0) {
        if (pos != index) {
          TRACE(9, "Discarded: '" + new String(buffer, pos, buffer.length - pos, StandardCharsets.UTF_8) + "'");
        }
        TRACE(9, "No start entry found");
        break;
      } 
      // Bytes between entries carry no data and are only traced.
      if (pos != index) {
        TRACE(9, "Discarded: '" + new String(buffer, pos, index - pos, StandardCharsets.UTF_8) + "'");
      }
      
      // Look for the ending entry
      pos = index + entryStart.length;
      int endindex   = indexOf_(buffer, pos, entryEnd);
      // With no closing tag the rest of the buffer is ignored, including a final unterminated
      // entry.
      if (endindex < 0) {
        if (pos != endindex) {
          TRACE(9, "Discarded: '" + new String(buffer, pos, buffer.length - pos, StandardCharsets.UTF_8) + "'");
        }
        TRACE(9, "End entry '" + new String(entryEnd, StandardCharsets.UTF_8) + "' missing");
        break;
      }
      
      // Obtain and parse the contained JSON content
      json = new String(buffer, pos, endindex - pos, StandardCharsets.UTF_8);
      
      // On the first entry, check to see if you can extract out the SessionFileEntry.
      // If you can, then skip other processing of this entry.
      if (getSFE == false){
        // Only the first entry is tried as a SessionFileEntry. getSFE is set before parsing so a
        // failed attempt is not retried, and the same entry then falls through to be parsed as a
        // transaction below.
        getSFE = true;
        try {
          Dispatch.SessionFileEntry.Builder sfeb = Dispatch.SessionFileEntry.newBuilder();
          JsonFormat.parser().merge(json, sfeb);
          processSessionFileEntry_(sfeb.build());
          pos = endindex + entryEnd.length; // skip past the end of the entry
          continue;
        } catch (Exception e) {
          TRACE(1, "SFE extraction exception caught: " + e);
        }
      }
      
      try {
        TaskLog.Transaction.Builder tbuilder = TaskLog.Transaction.newBuilder();
        JsonFormat.parser().merge(json, tbuilder);
        processTransaction_(tbuilder.build());
        // A quick read stops once the summary type is known
        if (m_quickType != null && m_quickType != Type.UNKNOWN) {
          break;
        }

      } catch (Exception e) {
        // A bad entry is only traced. pos still advances past it, so parsing continues with the
        // next entry.
        TRACE(1, "Exception caught: " + e);
      }
      
      pos = endindex + entryEnd.length; // skip past the end of the entry
    }
  }
  
  // A little different from String's indexOf, we want to handle
  // byte[] chunks. 
  protected int indexOf_(byte[] chunk, int start, byte[] search)
  {
    // The last start position must leave room for the whole pattern. For example, a chunk of
    // length 10 and a search of length 7 give positions 0 to 3. The method returns -1 when the
    // pattern is longer than what remains.
    for (int pos = start; pos < chunk.length - search.length + 1; pos++){
      boolean found = true;
      for (int i = 0; i < search.length; i++) {
        if (chunk[pos + i] != search[i]) {
          found = false;
          break;
        }
    }
      if (found) return pos;
    }
    
    return -1;
  }

  /**
   * Re-roots a reported path when the summary has moved: the part relative to m_origDir is
   * resolved against m_referenceDir. With m_origDir "/a/b", "/a/b/x/y.rpt" becomes
   * m_referenceDir/x/y.rpt, and "/a/c/z" becomes m_referenceDir/../c/z, normalized. Null stays
   * null, and with no m_origDir the path is returned as reported.
   */
  private Path fixPath(String p) {
    if (p == null)
      return null;

    Path path = Paths.get(p);

    TRACE(9, "Reported File Path: '" + p + "'");

    if(m_origDir == null)
      return path;

    try {
      Path rel = m_origDir.relativize(path);
      path = m_referenceDir.resolve(rel).normalize();
    } catch(IllegalArgumentException iae) {
      TRACE(9, "Couldn't relativize path; exception: " + iae);
    }

    TRACE(9, "New File Path: '" + path.toString() + "'");
    return path;
  }

}// end class
