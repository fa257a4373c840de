/*
 * A placeholder target whose type is always UNKNOWN and which otherwise behaves like the base
 * BuildTarget.
 */
package com.ellarel.frank.frameworks;

import java.nio.file.Path;

public class DummyTarget extends BuildTarget {

	public DummyTarget(String name, Path target, String buildDir, String dsaName, Path summaryFilePath) {
		super(name, target, buildDir, dsaName, summaryFilePath);
	}

	@Override
	public BuildTargetType getType() {
		return BuildTargetType.UNKNOWN;
	}
	

}
