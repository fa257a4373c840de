package com.ellarel.frank.frameworks;

import com.google.gson.JsonObject;

/** Profile Transfer
 *
 *  This is the transfer profiling information between entities.
 *  The transfers can be between the various nodes (i.e. CUs, memory, host)
 *
 */

public class ProfileTransfer {

    // Common transfer information for a singular link.

    public final long m_numTransfers;
    public final double        m_rate;
    public final double        m_utilization;
    public final double        m_totalTime;
    public final double        m_avgSize;
    public final double        m_avgLatency;
    public final double        m_starve;
    public final double        m_stall;


    public ProfileTransfer (JsonObject json) {
        // numTransfers must be present. Every other field becomes NaN when missing or unparseable.
        // The JSON key "util" feeds m_utilization.
        m_numTransfers = json.get("numTransfers").getAsLong();
        m_rate = ProfileData.getJsonDouble(json, "rate");
        m_avgSize = ProfileData.getJsonDouble(json,"avgSize");
        m_utilization = ProfileData.getJsonDouble(json,"util");
        m_totalTime = ProfileData.getJsonDouble(json,"totalTime");
        m_avgLatency = ProfileData.getJsonDouble(json,"avgLatency");
        m_starve = ProfileData.getJsonDouble(json,"starve");
        m_stall = ProfileData.getJsonDouble(json,"stall");
    }
}
