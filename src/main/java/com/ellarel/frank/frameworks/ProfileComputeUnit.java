/*
 * Immutable profile figures for one compute unit: its name, device and kernel, the call count,
 * total, minimum, maximum and average times, and its frequency.
 */
package com.ellarel.frank.frameworks;

public class ProfileComputeUnit {
	public final String m_name;
	public final String m_device;
	public final String m_kernelName;
	
	public final long m_numCalls;
	public final double m_totalTime;
	public final double m_minTime;
	public final double m_maxTime;		
	public final double m_avgTime;
	public final double m_frequency;
	
	public ProfileComputeUnit (String name, String device, String kernelName, long   numCalls, 
			double totalTime, double minTime, double maxTime, double avgTime,
			double frequency)
	{
		m_name = name;
		m_device = device;
		m_kernelName = kernelName;
		m_numCalls = numCalls;
		m_totalTime = totalTime;
		m_minTime = minTime;
		m_maxTime = maxTime;
		m_avgTime = avgTime;
		m_frequency = frequency;
	}
}
