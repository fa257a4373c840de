/*
 * Tests how build summaries are read. The helpers build summary text as a run of JSON records,
 * each wrapped in ENTRY tags. They write that text into the temporary directory or pack it into a
 * zip with an archive.map. Each test then loads it through BuildSummaryMgr, Summary or the
 * returned BuildSummary and checks the targets, kernels, step tree, reports and paths that come
 * back. m_dir is the temporary directory's real path, and every expected local path is built from
 * it.
 */
package com.ellarel.frank.frameworks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildSummaryTest {
	/**
	 * JUnit injects a new temporary directory here for each test.
	 */
	@TempDir Path m_tmp;
	Path m_dir;

	@BeforeEach
	void realDir() throws IOException
	{
		// toRealPath resolves any symbolic links in the temporary directory's path, so expected
		// paths and written files share one form of the directory.
		m_dir = m_tmp.toRealPath();
	}

	// JSON is written with single quotes in these helpers
	static String entry(String json) { return "<ENTRY>" + json.replace('\'', '"') + "</ENTRY>"; }
	/**
	 * Session-file record naming where the summary first lived, such as /orig/x.link_summary,
	 * which can differ from the directory the file is written to.
	 */
	static String sfe(String thisFile) { return entry("{'thisFile':'" + thisFile + "'}"); }
	/**
	 * The body is spliced in raw before the quote swap. For example, tx(1000, "ET_Status",
	 * "status", "{}") gives
	 * <ENTRY>{"type":"ET_Status","timestampMillis":1000,"status":{}}</ENTRY>. The body must
	 * therefore already be valid JSON written with single quotes.
	 */
	static String tx(long ms, String type, String field, String body)
	{
		return entry("{'type':'" + type + "','timestampMillis':" + ms + ",'" + field + "':" + body + "}");
	}
	/**
	 * Flow metadata record with timestamp 0; rest follows the flow field's comma, so it must start
	 * with a key.
	 */
	static String meta(String flow, String rest) { return tx(0, "ET_FlowMetaData", "buildSummary", "{'flow':'" + flow + "'," + rest + "}"); }
	/**
	 * rest is appended straight after the name value, so any extra fields must begin with a comma,
	 * as in ",'logFile':'/orig/vpl.log'".
	 */
	static String step(String id, String name, String rest) { return tx(0, "ET_CmdStep", "buildStep", "{'cmdId':'" + id + "','name':'" + name + "'" + rest + "}"); }
	/**
	 * The timestamps given here are the only timing data; the step durations asserted later are
	 * differences between them.
	 */
	static String status(long ms, String id, String state) { return tx(ms, "ET_Status", "status", "{'cmdId':'" + id + "','state':'" + state + "'}"); }
	/**
	 * Report record tied to a kernel name and step id, with file type fixed to TEXT; kernel may be
	 * empty, as for XCLBIN_INFO.
	 */
	static String report(String kernel, String id, String path, String type)
	{
		return tx(0, "ET_Report", "report", "{'name':'" + kernel + "','cmdId':'" + id + "','path':'" + path + "','fileType':'TEXT','reportType':'" + type + "'}");
	}
	/**
	 * JSON object giving a build target's name, file and target type.
	 */
	static String target(String name, String file, String type) { return "{'name':'" + name + "','file':'" + file + "','type':'" + type + "'}"; }
	/**
	 * Kernel vadd whose file is dir/vadd.xo; rest goes after a comma that is already supplied, so
	 * it must not start with one.
	 */
	static String kernel(String dir, String rest) { return "{'base':" + target("vadd", dir + "/vadd.xo", "KERNEL") + "," + rest + "}"; }
	/**
	 * BINARY_CONTAINER target stored as dir/name.xclbin.
	 */
	static String xclbin(String dir, String name) { return "{'base':" + target(name, dir + "/" + name + ".xclbin", "BINARY_CONTAINER") + "}"; }
	/**
	 * Smallest link summary used: HLS kernel vadd with compute unit vadd_1 in container x, plus
	 * step #1 v++ with no status records.
	 */
	static String link(String dir) { return meta("BF_LINK", "'kernels':[" + kernel(dir, "'cuNames':['vadd_1'],'type':'HLS'") + "],'binaryContainer':" + xclbin(dir, "x")) + step("#1", "v++", ""); }
	/**
	 * Smallest compile summary used: kernel vadd with source dir/vadd.cpp at 250 MHz and no steps.
	 */
	static String compile(String dir) { return meta("BF_COMPILE", "'kernels':[" + kernel(dir, "'sources':['" + dir + "/vadd.cpp'],'frequency':250,'freqUnits':'MHz'") + "]"); }
	/**
	 * Link summary for container a whose only kernel source is aieInputs: library libadf with
	 * source graph.cpp and a TASK_LOG_SUMMARY report at dir/libadf.summary, the file a later test
	 * writes to act as the child summary.
	 */
	static String aieLink(String dir)
	{
		return meta("BF_LINK", "'binaryContainer':" + xclbin(dir, "a") + ",'aieInputs':{'base':{'name':'libadf','file':'" + dir + "/libadf.a','reports':[{'path':'"
			+ dir + "/libadf.summary','reportType':'TASK_LOG_SUMMARY'}]},'sources':['" + dir + "/graph.cpp']}");
	}

	/**
	 * Creates any missing parent directories and returns the written path, so a call can be passed
	 * straight to a loader.
	 */
	static Path write(Path file, String text) throws IOException
	{
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	// A zip in the archive format: each member with its original path, and archive.map
	static Path zip(Path file, String... memberOriginalContent) throws IOException
	{
		// Map lines are gathered while members are written, and the map is stored as the last
		// member.
		StringBuilder map = new StringBuilder();
		try (OutputStream os = Files.newOutputStream(file); ZipOutputStream zos = new ZipOutputStream(os)) {
			// Arguments come in triples of member name, original path and content. With a count
			// that is not a multiple of three, the reads at i + 1 or i + 2 go past the end and
			// throw ArrayIndexOutOfBoundsException.
			for (int i = 0; i < memberOriginalContent.length; i += 3) {
				zos.putNextEntry(new ZipEntry(memberOriginalContent[i]));
				zos.write(memberOriginalContent[i + 2].getBytes(StandardCharsets.UTF_8));
				// Each map line is member, tab, original path, the layout
				// ArchiveStreamMapper.readFromArchive splits at the first tab.
				map.append(memberOriginalContent[i]).append('\t').append(memberOriginalContent[i + 1]).append('\n');
			}
			// A member named "summary", the value of Archiver.s_summaryNameInArchive, is what
			// getSummaryPath looks up as the main summary.
			zos.putNextEntry(new ZipEntry(ArchiveStreamMapper.s_mapNameInArchive));
			zos.write(map.toString().getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	/**
	 * Loads a link summary whose recorded paths all lie under /orig while the file itself sits in
	 * m_dir.
	 */
	@Test
	void readsLinkSummaryMovedFromItsOriginalDirectory() throws IOException
	{
		// Every path here starts with /orig. Each is expected back under m_dir with its relative
		// part kept, so /orig/vadd/kernel_util.rpt becomes m_dir/vadd/kernel_util.rpt.
		Path file = write(m_dir.resolve("x.link_summary"), sfe("/orig/x.link_summary")
			+ meta("BF_LINK", "'hardwarePlatform':'plat','hardwareDsa':'dsa','toolVersion':'2026.1','target':'TT_HW',"
				+ "'kernels':[" + kernel("/orig", "'cuNames':['vadd_1'],'type':'HLS','frequency':300,'freqUnits':'MHz'") + "],"
				+ "'binaryContainer':" + xclbin("/orig", "x"))
			+ step("#1", "v++", ",'logFile':'/orig/v++.log','iniFiles':[{'path':'/orig/v++.ini','content':'[a]'}]")
			+ tx(0, "ET_UpdateCmdStep", "buildStep", "{'cmdId':'#1','commandLine':'v++ -l'}")
			+ status(1000, "#1", "RUNNING")
			+ step("#2", "system_link", "")
			+ step("#3", "vpl", ",'logFile':'/orig/vpl.log'")
			+ status(2000, "#3", "RUNNING")
			+ step("#4", "vpl.synth", "")
			+ status(2500, "#4", "RUNNING")
			+ status(2800, "#4", "FAILED")
			+ step("#5", "impl", "")
			+ status(3000, "#3", "PASSED")
			+ step("#6", "rtdgen", "")
			+ status(3500, "#6", "RUNNING")
			+ status(5000, "#1", "PASSED")
			+ report("vadd", "#4", "/orig/vadd/kernel_util.rpt", "KERNEL_UTILIZATION_ROUTE")
			+ report("", "#2", "/orig/x.xclbin.info", "XCLBIN_INFO")
			+ tx(0, "ET_VivadoProject", "vivadoProject", "{'openDir':'/orig/_x/vivado','openScript':'open.tcl','relativeProject':'prj/prj.xpr'}"));

		BuildSummary bs = BuildSummaryMgr.getBuildSummary(file);

		assertEquals("plat", bs.getHardwarePlatform());
		assertEquals("2026.1", bs.getToolVersion());
		assertEquals("BF_LINK", bs.getBuildFlow());
		assertEquals("TT_HW", bs.getTarget());
		// The single build target is container x, and its kernel comes from the metadata's kernels
		// list.
		BinaryContainer xclbin = (BinaryContainer)bs.getBuildTarget();
		assertEquals(1, bs.getBuildTargets().size());
		assertEquals("x", xclbin.getName());
		Kernel vadd = xclbin.getKernels().get(0);
		assertEquals(m_dir.resolve("vadd.xo"), vadd.getPath());
		assertEquals(List.of("vadd_1"), vadd.getCuNames());
		assertEquals(Kernel.OriginType.HLS, vadd.getOrigin());
		// The JSON integer 300 is expected back as the double 300.0.
		assertEquals(300.0, vadd.getFrequency());

		// Step tree: parent by dotted name, steps after vpl under it, rtdgen beside vpl
		BuildStep vpp = xclbin.getBuildSteps().get(0);
		// The command line reaches step #1 through the later ET_UpdateCmdStep record, not through
		// the step record.
		assertEquals("v++ -l", vpp.getCommandLine());
		assertEquals(List.of("system_link", "vpl", "rtdgen"), vpp.getBuildSteps().stream().map(BuildStep::getName).toList());
		BuildStep vpl = vpp.findCmdStepID("#3");
		assertEquals(List.of("vpl.synth", "impl"), vpl.getBuildSteps().stream().map(BuildStep::getName).toList());
		assertSame(vpl.getBuildSteps().get(0), bs.getBuildStepByName("vpl.synth"));
		// vpl ends PASSED from its 3000 record, even though its child vpl.synth failed.
		assertEquals(BuildStep.BuildStatus.PASSED, vpl.getStatus());
		// impl never receives a status record, so it stays IDLE and its duration is -1.
		assertEquals(BuildStep.BuildStatus.IDLE, bs.getBuildStepByName("impl").getStatus());
		// The 1000 is 3000 - 2000, from the RUNNING and PASSED times of #3; the summary's 4000 is
		// 5000 - 1000, from step #1.
		assertEquals(1000, vpl.getDuration());
		assertEquals(4000, bs.getDuration());
		assertEquals(-1, bs.getBuildStepByName("impl").getDuration());
		// The failed step is found below a passed parent. rtdgen is RUNNING with no later status,
		// so it is the current step.
		assertEquals("vpl.synth", bs.getFailedStep().getName());
		assertEquals("rtdgen", bs.getCurrentBuildStep().getName());
		// Container x is expected PASSED, matching its top step #1, despite the failed sub-step.
		assertEquals(BuildStep.BuildStatus.PASSED, xclbin.getStatus());
		assertEquals("#1", bs.getPrimaryCmdID());

		// Reports on the top target and their steps
		Report util = bs.getBuildStepByName("vpl.synth").getReports().get(0);
		// The report belongs to step #4, vpl.synth, and its path is moved to m_dir like the
		// others.
		assertEquals(m_dir.resolve("vadd/kernel_util.rpt"), util.getReportFile());
		assertEquals("vadd", util.getKernelName());
		Report info = bs.getBuildStepByName("system_link").getReports().get(0);
		assertEquals(Report.ReportType.XCLBIN_INFO, info.getReportType());
		assertEquals(Report.FileType.TEXT, info.getFileType());
		// The XCLBIN_INFO report on system_link is listed on the container as well.
		assertTrue(xclbin.getReports().contains(info));
		// FT_UNKNOWN as the file-type argument still matches this TEXT report. distinct() drops
		// repeats, so the check holds whether or not the filter returns the report more than once.
		assertEquals(List.of(info), bs.getFilteredReports(Report.ReportType.XCLBIN_INFO, Report.FileType.FT_UNKNOWN).stream().distinct().toList());
		// Each report appears once, util first, then info.
		assertEquals(List.of(util, info), bs.getNonDuplicateReports());

		// Logs come back in step order: v++.log from #1, then vpl.log from #3.
		assertEquals(List.of(m_dir.resolve("v++.log"), m_dir.resolve("vpl.log")), xclbin.getLogs());
		assertEquals(m_dir.resolve("v++.ini"), vpp.getIniFiles().get(0).m_file);
		// openDir is moved to m_dir, while relativeProject is returned as written.
		assertEquals(m_dir.resolve("_x/vivado"), bs.getVivadoOpenDir());
		assertEquals("prj/prj.xpr", bs.getVivadoRelativeProjPath());
	}

	/**
	 * Checks that a kernel in a link summary is filled from its compile summary only when children
	 * are requested.
	 */
	@Test
	void readChildrenReplacesKernelWithItsCompileSummary() throws IOException
	{
		String dir = m_dir.toString();
		// The child is named after the kernel file vadd.xo plus .compile_summary, the name the
		// kernel is expected to report as its summary file.
		write(m_dir.resolve("vadd.xo.compile_summary"), sfe(dir + "/vadd.xo.compile_summary") + compile(dir)
			+ step("#1", "v++", "") + step("#2", "vitis_hls", ",'logFile':'" + dir + "/vadd/vitis_hls.log'"));
		Path link = write(m_dir.resolve("x.link_summary"), link(dir) + report("vadd", "#1", dir + "/vadd/util.rpt", "KERNEL_UTILIZATION_ROUTE"));

		// Without children, the kernel holds only what the link summary states, so it has no
		// sources.
		Kernel shallow = ((BinaryContainer)BuildSummaryMgr.getBuildSummary(link).getBuildTarget()).getKernels().get(0);
		assertEquals(0, shallow.getSources().length);

		// With children, sources, origin VITIS_HLS and frequency units come from the compile
		// summary. The compute unit names and report from the link summary are still expected on
		// the kernel.
		Kernel vadd = ((BinaryContainer)BuildSummaryMgr.getBuildSummary(link, true).getBuildTarget()).getKernels().get(0);
		assertEquals(m_dir.resolve("vadd.xo.compile_summary").toFile(), vadd.getBuildSummaryFile());
		assertArrayEquals(new Path[] {m_dir.resolve("vadd.cpp")}, vadd.getSources());
		assertEquals(List.of("vadd_1"), vadd.getCuNames());
		assertEquals(Kernel.OriginType.VITIS_HLS, vadd.getOrigin());
		assertEquals("MHz", vadd.getFreqUnits());
		assertEquals(m_dir.resolve("vadd/util.rpt"), vadd.getReports().get(0).getReportFile());
	}

	/**
	 * Covers a package summary's input container and a kernel that comes from AIE inputs, each
	 * with and without children.
	 */
	@Test
	void readsPackageInputBinaryContainerAndAieInputs() throws IOException
	{
		String dir = m_dir.toString();
		// Named x.xclbin plus .link_summary, matching the file of the package's input container.
		write(m_dir.resolve("x.xclbin.link_summary"), link(dir));
		Path pkg = write(m_dir.resolve("p.package_summary"),
			meta("BF_PACKAGE", "'inputBinaryContainer':" + xclbin(dir, "x") + ",'binaryContainer':" + xclbin(dir, "p")));

		// Without children, the input container is known only by its path and has no kernels.
		BinaryContainer out = (BinaryContainer)BuildSummaryMgr.getBuildSummary(pkg).getBuildTarget();
		assertEquals("p", out.getName());
		assertEquals(m_dir.resolve("x.xclbin"), out.getInputBinaryContainer().getPath());
		assertTrue(out.getInputBinaryContainer().getKernels().isEmpty());
		// With children, its kernels are read from x.xclbin.link_summary.
		BinaryContainer in = ((BinaryContainer)BuildSummaryMgr.getBuildSummary(pkg, true).getBuildTarget()).getInputBinaryContainer();
		assertEquals("vadd", in.getKernels().get(0).getName());

		Path aie = write(m_dir.resolve("a.link_summary"), aieLink(dir));
		// The AIE inputs become a kernel named after the library, with origin AIE and graph.cpp as
		// its source.
		Kernel libadf = ((BinaryContainer)BuildSummaryMgr.getBuildSummary(aie).getBuildTarget()).getKernels().get(0);
		assertEquals("libadf", libadf.getName());
		assertEquals(Kernel.OriginType.AIE, libadf.getOrigin());
		assertArrayEquals(new Path[] {m_dir.resolve("graph.cpp")}, libadf.getSources());

		// With children, the AIE summary's kernel is taken, though it has no session file entry
		write(m_dir.resolve("libadf.summary"), compile(dir));
		// The kernel keeps the name libadf, while its sources come from compile(dir).
		Kernel child = ((BinaryContainer)BuildSummaryMgr.getBuildSummary(aie, true).getBuildTarget()).getKernels().get(0);
		assertEquals("libadf", child.getName());
		assertArrayEquals(new Path[] {m_dir.resolve("vadd.cpp")}, child.getSources());
		// and an AIE summary without a kernel keeps the shallow kernel
		write(m_dir.resolve("libadf.summary"), link(dir));
		Kernel kept = ((BinaryContainer)BuildSummaryMgr.getBuildSummary(aie, true).getBuildTarget()).getKernels().get(0);
		assertArrayEquals(new Path[] {m_dir.resolve("graph.cpp")}, kept.getSources());
	}

	/**
	 * Classifies files by content, with and without the content check, including zips and
	 * unreadable input.
	 */
	@Test
	void classifiesSummaryFiles() throws IOException
	{
		String dir = m_dir.toString();
		// With true, the flow is identified: BF_COMPILE gives VPP_COMPILE, BF_LINK VPP_LINK,
		// BF_PACKAGE VPP_PACKAGE, and a file holding only an aiecompiler step gives AIE_COMPILE.
		assertEquals(EnumSet.of(Summary.Type.TASK_LOG, Summary.Type.VPP_COMPILE), Summary.getFileType(write(m_dir.resolve("c"), compile(dir)), true));
		assertEquals(EnumSet.of(Summary.Type.TASK_LOG, Summary.Type.VPP_LINK), Summary.getFileType(write(m_dir.resolve("l"), link(dir)), true));
		assertEquals(EnumSet.of(Summary.Type.TASK_LOG, Summary.Type.VPP_PACKAGE), Summary.getFileType(write(m_dir.resolve("p"), meta("BF_PACKAGE", "'runtime':'OpenCL'")), true));
		assertEquals(EnumSet.of(Summary.Type.TASK_LOG, Summary.Type.AIE_COMPILE), Summary.getFileType(write(m_dir.resolve("a"), step("#1", "aiecompiler", "")), true));
		// With false, the link file written above is classed only as TASK_LOG.
		assertEquals(EnumSet.of(Summary.Type.TASK_LOG), Summary.getFileType(m_dir.resolve("l"), false));
		// A zip whose map names a summary member gets ARCHIVE added to the type of that member's
		// content.
		assertEquals(EnumSet.of(Summary.Type.ARCHIVE, Summary.Type.TASK_LOG, Summary.Type.VPP_LINK),
			Summary.getFileType(zip(m_dir.resolve("z.zip"), "summary", "/b/x.link_summary", link("/b")), true));
		// A zip whose only member is other, with no summary entry in its map, is expected UNKNOWN.
		assertEquals(EnumSet.of(Summary.Type.UNKNOWN), Summary.getFileType(zip(m_dir.resolve("n.zip"), "other", "/b/x", link("/b")), true));
		// A cut-off entry tag, plain text and a path with no file are all expected UNKNOWN, with
		// no exception.
		assertEquals(EnumSet.of(Summary.Type.UNKNOWN), Summary.getFileType(write(m_dir.resolve("s"), "<EN"), true));
		assertEquals(EnumSet.of(Summary.Type.UNKNOWN), Summary.getFileType(write(m_dir.resolve("t"), "plain text"), true));
		assertEquals(EnumSet.of(Summary.Type.UNKNOWN), Summary.getFileType(m_dir.resolve("missing"), true));
	}

	/**
	 * Reads a summary, its children and other files from a zip through their original paths.
	 */
	@Test
	void readsSummaryAndFilesFromArchive() throws IOException
	{
		// Four members: the link summary as summary, a compile summary child, and two report
		// files, one in a subdirectory, all under /b.
		Path zip = zip(m_dir.resolve("x.zip"),
			"summary", "/b/x.link_summary", sfe("/b/x.link_summary") + link("/b"),
			"c1", "/b/vadd.xo.compile_summary", compile("/b"),
			"r1", "/b/reports/a.txt", "A",
			"r2", "/b/reports/sub/b.txt", "B");

		BuildSummary bs = BuildSummaryMgr.getSummaryFromArchive(zip, true);
		// The summary file is given by its original path from the map, not by the zip's location.
		assertEquals(Paths.get("/b/x.link_summary"), bs.getBuildSummaryFile());
		assertTrue(bs.isArchivedSummary());
		Kernel vadd = ((BinaryContainer)bs.getBuildTarget()).getKernels().get(0);
		// The child is found inside the archive, and paths stay under /b.
		assertArrayEquals(new Path[] {Paths.get("/b/vadd.cpp")}, vadd.getSources());
		assertEquals(List.of("vadd_1"), vadd.getCuNames());
		// The one-argument call reads no children, so the sources are empty.
		assertEquals(0, ((BinaryContainer)BuildSummaryMgr.getSummaryFromArchive(zip).getBuildTarget()).getKernels().get(0).getSources().length);
		// The AIE child is found inside an archive too, through /b/libadf.summary.
		Path aie = zip(m_dir.resolve("a.zip"), "summary", "/b/a.link_summary", aieLink("/b"), "c2", "/b/libadf.summary", compile("/b"));
		Kernel libadf = ((BinaryContainer)BuildSummaryMgr.getSummaryFromArchive(aie, true).getBuildTarget()).getKernels().get(0);
		assertArrayEquals(new Path[] {Paths.get("/b/vadd.cpp")}, libadf.getSources());

		// The caller must close the returned stream, as ArchiveStreamMapper documents, hence
		// try-with-resources.
		try (InputStream stream = bs.getArchiveStream(Paths.get("/b/reports/a.txt"))) {
			assertEquals("A", new String(stream.readAllBytes(), StandardCharsets.UTF_8));
		}
		// An original path that is not in the map gives null.
		assertNull(bs.getArchiveStream(Paths.get("/b/reports/none.txt")));
		Path out = m_dir.resolve("out");
		// Extraction keeps the layout below /b/reports, so r2 lands at out/sub/b.txt.
		assertTrue(bs.extractDirectory(Paths.get("/b/reports"), out));
		assertEquals("B", Files.readString(out.resolve("sub/b.txt")));
		assertEquals("A", Files.readString(out.resolve("a.txt")));
		// A directory with no archived files below it returns false.
		assertFalse(bs.extractDirectory(Paths.get("/b/none"), out));

		// A summary read from a plain file has no archive, so the stream is null and extraction
		// returns false.
		BuildSummary plain = BuildSummaryMgr.getBuildSummary(write(m_dir.resolve("l"), link("/b")));
		assertNull(plain.getArchiveStream(Paths.get("/b/reports/a.txt")));
		assertFalse(plain.extractDirectory(Paths.get("/b/reports"), out));
	}
}
