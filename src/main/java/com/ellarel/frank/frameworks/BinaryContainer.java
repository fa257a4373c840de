/*
 * A build target whose type is BINARY_CONTAINER, holding a list of kernels and an optional link to
 * an input binary container. The constructor passes everything to BuildTarget, and kernels and the
 * input container are added only through package-level setters, while getKernels hands out the
 * live list.
 */
package com.ellarel.frank.frameworks;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class BinaryContainer extends BuildTarget {

	@Override
	public BuildTargetType getType() { return BuildTargetType.BINARY_CONTAINER; }

	// Public getters
	public List<Kernel> getKernels() { return m_kernels; }
	public BinaryContainer getInputBinaryContainer() { return m_inputBinaryContainer; }

	// Data
	private List<Kernel>          m_kernels = new ArrayList<>();
	private BinaryContainer       m_inputBinaryContainer = null;  // xclbin read by a package flow

	public BinaryContainer(String name, Path target, String buildDir, String dsaName, Path summaryFilePath)
	{
		super(name, target, buildDir, dsaName, summaryFilePath);
	}
	// Package-level setters to support BuildSummary
	void addKernel(Kernel k)
	{
		// Null kernels are dropped, so addKernel never puts null in the list.
		if (k != null)
			m_kernels.add(k);
	}
	void setInputBinaryContainer(BinaryContainer inputBinaryContainer)
	{
		m_inputBinaryContainer = inputBinaryContainer;
	}
}
