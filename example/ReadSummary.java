// Example: prints what the library reads from a summary file (a task log, a run summary, or an archive of one).
// After `mvn -B package`: java -cp "target/classes:target/lib/*" example/ReadSummary.java <summary file>
import com.ellarel.frank.frameworks.*;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;

public class ReadSummary {
	public static void main(String[] args)
	{
		// With no argument, args[0] throws ArrayIndexOutOfBoundsException before anything is
		// printed.
		Path path = Paths.get(args[0]);
		// The result is a set of flags, so one file can be both ARCHIVE and TASK_LOG or RUNTIME.
		EnumSet<Summary.Type> type = Summary.getFileType(path, true);
		System.out.println("Type: " + type);
		// ARCHIVE only decides how the summary is read; which kind it is comes from the checks
		// below, with TASK_LOG tested before RUNTIME, and a file with neither prints only its
		// type.
		boolean archive = type.contains(Summary.Type.ARCHIVE);
		if (type.contains(Summary.Type.TASK_LOG)) {
			BuildSummary bs = archive ? BuildSummaryMgr.getSummaryFromArchive(path, true) : BuildSummaryMgr.getBuildSummary(path, true);
			System.out.println("Flow: " + bs.getBuildFlow());
			for (BuildTarget t : bs.getBuildTargets()) {
				System.out.println("Target " + t.getName() + ": " + t.getStatus());
				// Only binary containers carry kernels; other targets print just their own status.
				if (t instanceof BinaryContainer) {
					for (Kernel k : ((BinaryContainer)t).getKernels())
						System.out.println("  Kernel " + k.getName() + ": " + k.getStatus());
				}
			}
			for (BuildStep s : bs.getBuildSteps())
				System.out.println("Step " + s.getName() + ": " + s.getStatus());
		} else if (type.contains(Summary.Type.RUNTIME)) {
			// The same archive flag picks the source mode that RunSummary reads from.
			RunSummary rs = new RunSummary(archive ? Summary.SourceMode.ARCHIVE_FILE : Summary.SourceMode.REGULAR_FILE, path);
			for (Report r : rs.getReports())
				System.out.println("Report " + r.getReportType() + ": " + (r.getReportFile() != null ? r.getReportFile() : "(in memory)"));
			// Profile data may be absent, in which case no compute units are printed.
			if (rs.getProfileData() != null) {
				for (ProfileComputeUnit cu : rs.getProfileData().m_computeUnits)
					System.out.println("Compute unit " + cu.m_name + " (kernel " + cu.m_kernelName + " on " + cu.m_device + "): " + cu.m_numCalls + " calls");
			}
		}
	}
}
