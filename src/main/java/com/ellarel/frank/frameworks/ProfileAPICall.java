/*
 * Immutable timing statistics for one API call, read from a Gson JsonObject. The timing values are
 * read through ProfileData.getJsonDouble.
 */
package com.ellarel.frank.frameworks;

import com.google.gson.JsonObject;

public class ProfileAPICall {
	public final int    m_numCalls;
	public final double m_totalTime;
	public final double m_minTime;
	public final double m_maxTime;		
	public final double m_avgTime;
	
	public ProfileAPICall(JsonObject apiCall)
	{
		// JsonObject.get returns null for a missing key, so a record without numCalls fails here
		// with a NullPointerException.
		m_numCalls = apiCall.get("numCalls").getAsInt();
		m_totalTime =    ProfileData.getJsonDouble(apiCall, "totalTime");
		m_minTime =      ProfileData.getJsonDouble(apiCall, "minTime");
		m_maxTime =      ProfileData.getJsonDouble(apiCall, "maxTime");
		m_avgTime =      ProfileData.getJsonDouble(apiCall, "avgTime");
	}
}
