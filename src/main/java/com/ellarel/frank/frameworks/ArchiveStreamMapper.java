package com.ellarel.frank.frameworks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Maps the members of a summary archive to the original paths of the files they hold.
 * The member "archive.map" has one line per stored member: name, a tab, original absolute path.
 */
public class ArchiveStreamMapper {

    public static final String s_mapNameInArchive = "archive.map";	///< Member that maps members to original paths

    protected Path		m_archivePath = null;	///< Zip file being mapped
    protected Map<String, Path>	m_originalPaths = new LinkedHashMap<>();	///< Member name to original path
    protected Map<Path, String>	m_memberNames = new LinkedHashMap<>();	///< Original path to member name
    protected int		m_traceLevel = -1;	///< Trace level for debugging, defaults to off

    /**
     * Read the map of an archive.
     * @param archivePath Path to zipped file
     * @return true if the file is an archive with a map that names the main summary
     */
    public boolean readFromArchive(Path archivePath) {
	m_archivePath = archivePath;
	m_originalPaths.clear();
	m_memberNames.clear();
	try (ZipFile zipFile = new ZipFile(archivePath.toFile())) {
	    ZipEntry mapEntry = zipFile.getEntry(s_mapNameInArchive);
	    if (null == mapEntry) {
		TRACE(1, "No " + s_mapNameInArchive + " in archive " + archivePath);
		return false;
	    }
	    String map;
	    try (InputStream stream = zipFile.getInputStream(mapEntry)) {
		map = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
	    }
	    for (String line : map.split("\r?\n")) {
		int tab = line.indexOf('\t');
		if (tab < 0)
		    continue;
		Path originalPath = Paths.get(line.substring(tab + 1)).normalize();
		m_originalPaths.put(line.substring(0, tab), originalPath);
		m_memberNames.put(originalPath, line.substring(0, tab));
	    }
	} catch (IOException e) {
	    TRACE(1, "readFromArchive() caught exception: " + e);
	    return false;
	}
	return getSummaryPath() != null;
    }

    /**
     * Original path of the main summary.
     * @return path, or null when the map does not name it
     */
    public Path getSummaryPath() {
	return getOriginalPath(Archiver.s_summaryNameInArchive);
    }

    /**
     * Original path of an archive member.
     * @param memberName Name of the member in the archive
     * @return path, or null when unknown
     */
    public Path getOriginalPath(String memberName) {
	return m_originalPaths.get(memberName);
    }

    /**
     * Archive member that holds an original file.
     * @param originalPath Original path of the file
     * @return member name, or null when unknown
     */
    public String getMappedPath(Path originalPath) {
	return m_memberNames.get(originalPath.normalize());
    }

    /**
     * Obtain a stream of an archived file's bytes. The caller closes it.
     * @param originalPath Original path of the file
     * @return stream, or null when the file is not in the archive
     */
    public InputStream getArchiveStream(Path originalPath) {
	String memberName = getMappedPath(originalPath);
	if (null == memberName)
	    return null;
	try (ZipFile zipFile = new ZipFile(m_archivePath.toFile())) {
	    ZipEntry entry = zipFile.getEntry(memberName);
	    if (null == entry)
		return null;
	    try (InputStream stream = zipFile.getInputStream(entry)) {
		return new ByteArrayInputStream(stream.readAllBytes());
	    }
	} catch (IOException e) {
	    TRACE(1, "getArchiveStream() caught exception: " + e);
	    return null;
	}
    }

    /**
     * List the archived files below an original directory.
     * @param originalDir Original directory
     * @return paths relative to the directory, or null when there are none
     */
    public ArrayList<String> getDirectoryFileList(String originalDir) {
	Path dir = Paths.get(originalDir).normalize();
	ArrayList<String> files = new ArrayList<>();
	for (Path originalPath : m_memberNames.keySet()) {
	    if (originalPath.startsWith(dir) && !originalPath.equals(dir))
		files.add(dir.relativize(originalPath).toString());
	}
	return files.isEmpty() ? null : files;
    }

    /**
     * Set the trace level.
     * @param newLevel new trace level
     */
    public void setTraceLevel(int newLevel) {
	m_traceLevel = newLevel;
    }

    protected void TRACE(int level, String message) {
	if (level <= m_traceLevel)
	    System.out.println("Trace("+level+"): "+message);
    }
}
