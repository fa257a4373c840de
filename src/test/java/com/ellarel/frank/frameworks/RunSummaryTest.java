/*
 * Tests reading and writing of run summaries. runSummary builds one JSON document with a file
 * list, generation data, a hex-encoded system diagram payload and profile tables. Each test writes
 * it into m_dir and loads it through RunSummary or Summary. The assertions cover how listed files
 * become reports, how the decoded diagram gives the creation IDs, and how the profile tables
 * become ProfileData connections. They also cover version checks, classification and the round
 * trip through writeSummaryFile.
 */
package com.ellarel.frank.frameworks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonParser;

import ui.dispatch.pb.ProfileAnalyzerSystemDiagram;

class RunSummaryTest {
	@TempDir Path m_tmp;
	Path m_dir;

	/**
	 * Smallest diagram JSON: only the three generatedBy IDs u1, u2 and u3 that the tests read
	 * back.
	 */
	static final String DIAGRAM = "{'systemDiagramMetadata':{'xclbin':{'generatedBy':{'uuid':'u1','linkUuid':'u2','packageUuid':'u3'}}}}".replace('\'', '"');

	/**
	 * HexFormat writes two lowercase hex digits per byte, so the result always has even length;
	 * decodesSystemDiagram adds one digit to make it odd.
	 */
	static String hex(String text) { return HexFormat.of().formatHex(text.getBytes(StandardCharsets.UTF_8)); }

	// A run summary as the tool writes it; JSON with single quotes
	static String runSummary(String payload)
	{
		// The payload fills %s before the quote swap, so any single quote in it would become a
		// double quote. devices lists dev0 twice, which getDevices is expected to reduce to one
		// entry.
		return """
			{
			  'schema_version': {'major': 1, 'minor': 0, 'patch': 2},
			  'generation': {'source': 'vp', 'PID': 4242, 'timestamp': 1700000000000},
			  'files': [
			    {'name': 'report/profile.csv', 'type': 'PROFILE'},
			    {'name': '/abs/trace.csv', 'type': 'TRACE'},
			    {'name': 'xsim.wdb', 'type': 'WAVEFORM_DATABASE'}
			  ],
			  'system_diagram': {'payload_16bitEnc': '%s'},
			  'profile': {
			    'header': {'epochTime': 1700000000, 'application': 'host.exe', 'toolVersion': '2026.1', 'flow': 'hw',
			               'devices': ['dev0', 'dev0'], 'totalTime': 12.5},
			    'apiCalls': {'clFinish': {'numCalls': 3, 'totalTime': 1.5, 'minTime': 0.5, 'maxTime': 0.5, 'avgTime': 0.5}},
			    'kernelEnqueues': {'vadd': {'numCalls': 2, 'totalTime': 4, 'minTime': 2, 'maxTime': 2, 'avgTime': 2}},
			    'computeUnitUtilization': [{'name': 'vadd_1', 'device': 'dev0', 'kernel': 'vadd', 'numberOfCalls': 2,
			               'totalTime': 4, 'minTime': 2, 'maxTime': 2, 'avgTime': 2, 'frequency': 300}],
			    'hostToGlobalTransfers': [{'contextDevices': 'dev0', 'name': 'READ', 'numTransfers': 7, 'rate': 1.5, 'util': 'n/a'}],
			    'kernelsToGlobalTransfers': [{'deviceName': 'dev0', 'cuPortName': 'vadd_1/m_axi_gmem', 'args': 'a|b',
			               'memory': 'DDR[0]', 'type': 'WRITE', 'numTransfers': 5, 'avgSize': 64}],
			    'streams': [{'device': 'dev0', 'masterPort': 'mm2s_1/out', 'masterArgs': 's', 'slavePort': 'vadd_1/in', 'slaveArgs': 'in'}],
			    'guidanceMetadata': {'DEVICE_EXEC_TIME': {'dev0': 9.25}}
			  }
			}
			""".formatted(payload).replace('\'', '"');
	}

	@BeforeEach
	void realDir() throws IOException
	{
		m_dir = m_tmp.toRealPath();
	}

	/**
	 * Unlike the helper in BuildSummaryTest, this creates no parent directories, so name must be a
	 * plain file name.
	 */
	Path write(String name, String text) throws IOException
	{
		return Files.writeString(m_dir.resolve(name), text);
	}

	@Test
	void readsRunSummaryWithProfileData() throws IOException
	{
		RunSummary rs = new RunSummary(write("run.json", runSummary(hex(DIAGRAM))));

		List<Report> reports = rs.getReports();
		// Reports follow the files list order, and the system diagram built from the payload comes
		// last.
		assertEquals(List.of(Report.ReportType.PROFILE_SUMMARY, Report.ReportType.APPLICATION_TIMELINE,
			Report.ReportType.WAVEFORM_DATABASE, Report.ReportType.SYSTEM_DIAGRAM), reports.stream().map(Report::getReportType).toList());
		// A relative name resolves against the summary's directory, while an absolute one is kept
		// as given.
		assertEquals(m_dir.resolve("report/profile.csv"), reports.get(0).getReportFile());
		assertEquals(Paths.get("/abs/trace.csv"), reports.get(1).getReportFile());
		assertEquals(Report.FileType.BINARY, reports.get(2).getFileType());
		// The diagram report's bytes are the hex payload decoded back to the DIAGRAM text.
		assertEquals(DIAGRAM, new String(reports.get(3).getFileAsByteArray(), StandardCharsets.UTF_8));
		assertEquals(RunSummary.GenSource.VP, rs.getGenerationSource());
		assertEquals(4242, rs.getGenerationPID());
		// The millisecond timestamp is expected to come back unchanged from getTime.
		assertEquals(1700000000000L, rs.getGenerationTimestamp().getTime());
		// The three IDs are read from generatedBy inside the decoded diagram.
		assertEquals(List.of("u1", "u2", "u3"), List.of(rs.getBinaryCreationCmdID(), rs.getLinkCreationCmdID(), rs.getPackageCreationCmdID()));

		ProfileData pd = rs.getProfileData();
		assertEquals("host.exe", pd.getApplication());
		// The duplicate dev0 entries reduce to one.
		assertEquals(List.of("dev0"), pd.getDevices());
		assertEquals(12.5, pd.getTotalTime());
		assertEquals(3, pd.m_apiCalls.get("clFinish").m_numCalls);
		// The integer 4 in kernelEnqueues is read as the double 4.0.
		assertEquals(4.0, pd.m_kernelEnques.get("vadd").m_totalTime);
		ProfileComputeUnit cu = pd.m_computeUnits.get(0);
		assertEquals(List.of("vadd_1", "vadd"), List.of(cu.m_name, cu.m_kernelName));
		assertEquals(300.0, cu.m_frequency);
		// DEVICE_EXEC_TIME under guidanceMetadata gives the per-device execution times.
		assertEquals(9.25, pd.m_execTimes.get("dev0"));

		// One connection per row, in order: host transfer, kernel-to-memory transfer, stream.
		assertEquals(3, pd.m_connections.size());
		ProfileConnection host = pd.m_connections.get(0);
		assertEquals(ProfileConnection.Node.Type.HOST, host.getNode1().m_type);
		assertEquals(7, host.getReadTransfer().m_numTransfers);
		// The non-numeric util value n/a becomes NaN.
		assertTrue(Double.isNaN(host.getReadTransfer().m_utilization));
		ProfileConnection kernel = pd.m_connections.get(1);
		// cuPortName vadd_1/m_axi_gmem is split at the slash into name and port.
		assertEquals(List.of("vadd_1", "m_axi_gmem", "a|b"), List.of(kernel.getNode1().m_name, kernel.getNode1().m_port, kernel.getNode1().m_args));
		assertEquals("DDR[0]", kernel.getNode2().m_name);
		assertEquals(64.0, kernel.getWriteTransfer().m_avgSize);
		// A WRITE row fills only the write transfer, so the read side stays null.
		assertNull(kernel.getReadTransfer());
		ProfileConnection stream = pd.m_connections.get(2);
		// masterPort mm2s_1/out is split the same way, and the row's device is set on the node.
		assertEquals(List.of("mm2s_1", "out", "s", "dev0"), List.of(stream.getNode1().m_name, stream.getNode1().m_port, stream.getNode1().m_args, stream.getNode1().m_device));
		assertEquals(List.of("vadd_1", "in", "in"), List.of(stream.getNode2().m_name, stream.getNode2().m_port, stream.getNode2().m_args));
		assertEquals(ProfileConnection.Node.Type.COMPUTE_UNIT, stream.getNode2().m_type);
	}

	@Test
	void readsStreamSlaveArgsUnderMisspelledKey() throws IOException
	{
		// runSummary has already swapped the quotes, so the replace must match the double-quoted
		// key. The empty payload is enough because only the stream row is read.
		String json = runSummary("").replace("\"slaveArgs\"", "\"slaceArgs\"");
		ProfileData pd = new RunSummary(write("run.json", json)).getProfileData();
		assertEquals("in", pd.m_connections.get(2).getNode2().m_args);
	}

	@Test
	void checksSchemaVersion() throws IOException
	{
		RunSummary rs = new RunSummary(write("run.json", runSummary("")));
		// Against this 1.0.2 summary, a patch-only difference (1.0.9) is expected false, while a
		// higher major or minor, or null, is expected true.
		assertFalse(rs.checkVersion(JsonParser.parseString("{\"major\": 1, \"minor\": 0, \"patch\": 9}").getAsJsonObject()));
		assertTrue(rs.checkVersion(JsonParser.parseString("{\"major\": 2, \"minor\": 0, \"patch\": 0}").getAsJsonObject()));
		assertTrue(rs.checkVersion(JsonParser.parseString("{\"major\": 1, \"minor\": 1, \"patch\": 0}").getAsJsonObject()));
		assertTrue(rs.checkVersion(null));
	}

	@Test
	void writesSummaryWithAddedReport() throws IOException
	{
		RunSummary rs = new RunSummary(write("run.json", runSummary(hex(DIAGRAM))));
		// The added report lies in m_dir/extra, and the written file stores it relative to the
		// summary's directory, as the quoted extra/power.csv check shows.
		rs.addReport(new Report(m_dir.resolve("extra/power.csv"), Report.FileType.TEXT, Report.ReportType.XRT_POWER_PROFILE, ""));
		Path out = m_dir.resolve("out.json");
		rs.writeSummaryFile(out);

		assertTrue(Files.readString(out).contains("\"extra/power.csv\""));
		RunSummary back = new RunSummary(out);
		// The three listed files keep their order and the added report is fourth; subList leaves
		// any later report unchecked.
		assertEquals(List.of(m_dir.resolve("report/profile.csv"), Paths.get("/abs/trace.csv"), m_dir.resolve("xsim.wdb"), m_dir.resolve("extra/power.csv")),
			back.getReports().subList(0, 4).stream().map(Report::getReportFile).toList());
		assertEquals(Report.ReportType.XRT_POWER_PROFILE, back.getReports().get(3).getReportType());
		// The diagram payload survives writing, since its link ID is still read back.
		assertEquals("u2", back.getLinkCreationCmdID());
	}

	@Test
	void classifiesRunSummaries() throws IOException
	{
		Path run = write("run.json", runSummary(hex(DIAGRAM)));
		// A summary generated by vp is classed RUNTIME, XRT_VP and XRT with the content check on,
		// and only RUNTIME with it off.
		assertEquals(EnumSet.of(Summary.Type.RUNTIME, Summary.Type.XRT_VP, Summary.Type.XRT), Summary.getFileType(run, true));
		assertEquals(EnumSet.of(Summary.Type.RUNTIME), Summary.getFileType(run, false));

		// The same JSON is packed as the archive's summary member with original path /b/run.json.
		Path zip = BuildSummaryTest.zip(m_dir.resolve("run.zip"), "summary", "/b/run.json", runSummary(hex(DIAGRAM)));
		assertEquals(EnumSet.of(Summary.Type.ARCHIVE, Summary.Type.RUNTIME, Summary.Type.XRT_VP, Summary.Type.XRT), Summary.getFileType(zip, true));
		// In an archive, relative report names resolve against the original directory /b.
		assertEquals(Paths.get("/b/report/profile.csv"), new RunSummary(Summary.SourceMode.ARCHIVE_FILE, zip).getReports().get(0).getReportFile());
	}

	@Test
	void decodesSystemDiagram() throws IOException
	{
		// The extra name, by and empty computeUnits fields are included, and the String and byte[]
		// overloads are expected to give equal generatedBy objects.
		String json = "{'systemDiagramMetadata':{'xclbin':{'name':'x','generatedBy':{'uuid':'u1','linkUuid':'u2','packageUuid':'u3','by':'v++'}}},'computeUnits':[]}".replace('\'', '"');
		ProfileAnalyzerSystemDiagramSerializer serializer = new ProfileAnalyzerSystemDiagramSerializerImpl();
		ProfileAnalyzerSystemDiagram.xclBinGeneratedBy fromString = serializer.deserializeFromJson(json).getSystemDiagramMetadata().getXclbin().getGeneratedBy();
		assertEquals(List.of("u1", "u2", "u3"), List.of(fromString.getUuid(), fromString.getLinkUuid(), fromString.getPackageUuid()));
		assertEquals(fromString, serializer.deserializeFromJson(json.getBytes(StandardCharsets.UTF_8)).getSystemDiagramMetadata().getXclbin().getGeneratedBy());

		// One extra hex digit makes the payload odd in length. The summary still loads, but with
		// no diagram report and a null binary creation ID.
		RunSummary odd = new RunSummary(write("odd.json", runSummary(hex(DIAGRAM) + "7")));
		assertTrue(odd.getReports().stream().noneMatch(r -> r.getReportType() == Report.ReportType.SYSTEM_DIAGRAM));
		assertNull(odd.getBinaryCreationCmdID());
	}
}
