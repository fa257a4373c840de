/*
 * A kernel build target that records its source files, compute unit names, clock frequency and
 * origin. The origin is worked out lazily from the names of its build steps unless code in the
 * same package sets it directly.
 */
package com.ellarel.frank.frameworks;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Kernel extends BuildTarget  {
	public enum OriginType {UNKNOWN, HLS, RTL, AIE, VIVADO_HLS, VITIS_HLS};

	@Override
	public BuildTargetType getType() { return BuildTargetType.KERNEL; }

	// Public Getters
	public Path[] getSources() { 
		Path[] tmp = new Path[m_sources.size()];
		m_sources.toArray(tmp);
		return tmp;
	}
	public Path[] getPsSources() { 
		Path[] tmp = new Path[m_psSources.size()];
		m_psSources.toArray(tmp);
		return tmp;
	}
	public List<String> getCuNames() { return m_cuNames; }
	public OriginType getOrigin() 
	{ 
		// The origin is computed on first use. If checkOrigin still finds nothing, the result
		// stays UNKNOWN and the check runs again on every call.
		if (m_origin == OriginType.UNKNOWN) {
			m_origin = checkOrigin();
		}
		return m_origin; 
	}
	public double getFrequency() { return m_frequency; }
	public String getFreqUnits() { return m_freqUnits; }	
	
	// Data
	private String                m_binaryContainerName;
	private List<Path>             m_sources = new ArrayList<>();
	private List<Path>             m_psSources = new ArrayList<>();
	private List<String>          m_cuNames = new ArrayList<>();
	private OriginType            m_origin = OriginType.UNKNOWN;
	/**
	 * Stays 0.0, with m_freqUnits null, until setFrequency and setFreqUnits are called.
	 */
	private double                m_frequency = 0.0;
	private String                m_freqUnits;
		
	public Kernel (String name, Path target, String buildDir, String binaryContainerName, String dsaName, Path summaryFilePath) 
	{
		super (name, target, buildDir, dsaName, summaryFilePath);
		m_binaryContainerName = binaryContainerName;
	}
	public void addSource(Path source)
	{
		m_sources.add(source);
	}
	public void addPsSource(Path psSource)
	{
		m_psSources.add(psSource);
	}
	// Package-level setters to support BuildSummary
	void addCuName(String cuName) 
	{
		m_cuNames.add(cuName);
	}
	
	void setOrigin(OriginType origin) {
		m_origin = origin;
	}
	
	/**
	 * Checks the names in priority order across the whole step tree, so a vivado_hls step wins
	 * over a vitis_hls step. Both vitis_hls and scout_hls map to VITIS_HLS.
	 */
	OriginType checkOrigin() 
	{
		// If there is a step with name "vivado_hls" 
		if (getBuildStepByName("vivado_hls") != null) {
			return OriginType.VIVADO_HLS;
		} else if (getBuildStepByName("vitis_hls") != null ) {
			return OriginType.VITIS_HLS;
		} else if (getBuildStepByName("scout_hls") != null ) {
			return OriginType.VITIS_HLS;
		}
		return OriginType.UNKNOWN;
	}
	
	void setFrequency(double frequency) {
		m_frequency = frequency;
	}
	
	void setFreqUnits(String freqUnits) {
		m_freqUnits = freqUnits;
	}
}
