/*
 * ProfileData builds an in-memory model of one profiling run from a parsed Gson JsonObject. The
 * constructor records the verbose flag and path, then populateFromJsonObject runs one parser per
 * top-level key in a fixed order. Each parser fills its own fields: header scalars and the device
 * list, two API-call maps, the compute-unit list, per-device execution times, and one shared
 * connection list that three parsers append to in turn. A section that is absent or of the wrong
 * JSON type is skipped with a trace. A required key missing inside a present section makes Gson
 * access fail with an exception, which leaves the constructor and stops the remaining parsers.
 */
package com.ellarel.frank.frameworks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Profile Data
 *
 *  The profile data is read from the JSON contents of a run summary file.
 *
 */

public class ProfileData {

    /**
     * UNKNOWN covers a missing or JSON-null field and any text that is not exactly "READ" or
     * "WRITE"; the match is case-sensitive.
     */
    public enum Direction {UNKNOWN, READ, WRITE};

    /**
     * Stored only so getRunSummaryFile can return it; the parsers never read it.
     */
    private Path                    m_runSummaryFile;

    /**
     * Stays 0 when there is no header object; m_totalTime likewise stays 0.0, but becomes NaN when
     * a header exists without a readable totalTime.
     */
    private long                    m_epochTime;
    private double                  m_totalTime;
    private String                  m_application;
    private String                  m_toolVersion;
    private String                  m_buildFlow;
    /**
     * Device names from the header, in first-seen order with duplicates dropped.
     */
    private List<String>            m_devices = new ArrayList<>();
    /**
     * The constructor overwrites this before the first TRACE call, so the default only matters to
     * code that runs before that assignment.
     */
    private boolean                 m_verbose = true;


    public Path getRunSummaryFile () { return m_runSummaryFile; }
    public long getEpochTime () { return m_epochTime; }
    public double getTotalTime () { return m_totalTime; }
    public String getApplication () { return m_application; }
    public String getToolVersion () { return m_toolVersion; }
    public String getBuildFlow () { return m_buildFlow; }
    /**
     * Returns the live list, so changes a caller makes show up in this object.
     */
    public List <String> getDevices () { return m_devices; }


    // API calls, and enqueue information

    public List <ProfileComputeUnit> m_computeUnits = new ArrayList<ProfileComputeUnit> ();
    /**
     * Keyed by the API name taken from each key of the "apiCalls" object; values that are not JSON
     * objects are not stored.
     */
    public HashMap <String, ProfileAPICall>  m_apiCalls = new HashMap <String, ProfileAPICall> ();
    /**
     * Same layout as m_apiCalls, filled from the "kernelEnqueues" object.
     */
    public HashMap <String, ProfileAPICall>  m_kernelEnques = new HashMap <String, ProfileAPICall> ();
    /**
     * Device name to execution time, from guidanceMetadata.DEVICE_EXEC_TIME.
     */
    public HashMap <String, Double>  m_execTimes = new HashMap <String, Double> ();
    /**
     * Filled in this order: one host-to-global connection, then one per kernel transfer entry,
     * then one per stream entry.
     */
    public List <ProfileConnection> m_connections = new ArrayList <ProfileConnection> ();

    /**
     * m_verbose must be assigned before populateFromJsonObject, because every parser calls TRACE
     * while it runs.
     */
    public ProfileData(Path aRunSummaryFile, JsonObject json, boolean verbose) {
        m_verbose = verbose;
        m_runSummaryFile = aRunSummaryFile;
        populateFromJsonObject (json);
    }

    /**
     * Example: {"type":"WRITE"} with str "type" gives WRITE; {"type":"write"} or a missing "type"
     * gives UNKNOWN.
     */
    static Direction getDirection (JsonObject json, String str) {
        if (json == null) return Direction.UNKNOWN;
        JsonElement je = json.get(str);
        if (je == null || je.isJsonNull()) return Direction.UNKNOWN;
        String contents = je.getAsString();
        if (contents != null) {
            if (contents.equals(Direction.READ.name())) return Direction.READ;
            if (contents.equals(Direction.WRITE.name())) return Direction.WRITE;
        }
        return Direction.UNKNOWN;
    }

    // Parse out the number, if we can, or... return NaN

    static double getJsonDouble (JsonObject json, String str) {
        // NaN lets callers tell a missing or unreadable value apart from a real 0. A numeric
        // string such as "2.5" still converts through Gson, while a non-numeric string or an
        // object makes Gson throw, which the catch turns into NaN.
        if (json == null) return Double.NaN;
        JsonElement je = json.get(str);
        if (je == null || je.isJsonNull()) return Double.NaN;
        try {
            return je.getAsDouble();
        } catch (Exception exception) {
            // Return nan as we were unable to parse the value...
            return Double.NaN;
        }
    }

    /**
     * Reads the "header" object into the scalar fields and m_devices.
     */
    void populateHeaderData (JsonObject json) {

        // Grab the header information

        final String target = "header";
        JsonElement headerElement = json.get(target);

        if ((headerElement != null) && headerElement.isJsonObject()) {

            // This fetches the same object that headerElement already holds, with its type now
            // checked.
            JsonObject headerObject = json.getAsJsonObject (target);

            // These four keys are required: a missing one makes get return null, and the chained
            // call throws out of the constructor.
            m_epochTime = headerObject.get("epochTime").getAsLong();
            m_application = headerObject.get ("application").getAsString ();
            m_toolVersion = headerObject.get ("toolVersion").getAsString ();
            m_buildFlow = headerObject.get ("flow").getAsString ();

            // Devices, which can be in an array of a single item.

            JsonElement deviceElement = headerObject.get ("devices");
            // Only an array is read; any other value, such as a bare string, leaves m_devices
            // empty. The contains check drops repeats, so ["a","b","a"] yields [a, b].
            if ((deviceElement != null) && deviceElement.isJsonArray())
            {
                JsonArray deviceArray = headerObject.getAsJsonArray("devices");
                for (JsonElement jsonElement : deviceArray) {
                    String deviceName = jsonElement.getAsString();
                    if (!m_devices.contains(deviceName)) {
                        m_devices.add (deviceName);
                    }
                }
            }

            // Total time
            m_totalTime = getJsonDouble(headerObject, "totalTime");

        } else {
            TRACE ("No " + target + " data found.");
        }

    }

    /**
     * Shared by both call maps: the caller chooses the source key and the target map. put replaces
     * any existing entry with the same name.
     */
    void populateCallData (JsonObject json, String target, HashMap <String, ProfileAPICall> map) {

        // Read the information about the specific APIs called, and the number of times that they were
        // called, and the time that they took.

        JsonElement element = json.get(target);
        if ((element != null) && element.isJsonObject()) {

            // Hash into API data, adding data for each

            TRACE("Adding data from " + target);
            JsonObject object = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                String apiName = entry.getKey();
                JsonElement data = entry.getValue();
                if (data != null && data.isJsonObject()) {
                    ProfileAPICall apiCall = new ProfileAPICall (data.getAsJsonObject());
                    map.put(apiName, apiCall);
                }
            }

        } else {
            TRACE ("No " + target + " data found.");
        }
    }

    /**
     * Builds one ProfileComputeUnit for each entry of the "computeUnitUtilization" array.
     */
    void populateComputeUnits (JsonObject json) {

        // Grab the compute unit utilization information

        final String target = "computeUnitUtilization";
        JsonElement cuElement = json.get(target);

        if ((cuElement != null) && cuElement.isJsonArray())
        {
            JsonArray cuArray = json.getAsJsonArray(target);
            if (cuArray.size() == 0) {
                TRACE ("No compute units contained in the profile data of the RunSummary file.");
                return;
            }
            for (JsonElement jsonElement : cuArray) {
                // Every array element must be a JSON object; any other value makes getAsJsonObject
                // throw.
                JsonObject cuObject = jsonElement.getAsJsonObject();

                String name;
                String device;
                String kernel;


                // Only "name" is optional here: an entry without it is traced and skipped. Entries
                // without "device" or "kernel" throw on the lines that follow.
                name = cuObject.has("name") ? cuObject.get("name").getAsString() : null;
                if (name == null) {
                    TRACE ("ERROR: Missing 'name' entry.");
                    continue;
                }

                device = cuObject.get("device").getAsString();
                kernel = cuObject.get("kernel").getAsString();

                // -1 marks a missing or unreadable call count, because a long has no NaN; the
                // empty catch keeps that value.
                long    numCalls = -1;
                try {
                    numCalls = cuObject.get("numberOfCalls").getAsLong();
                } catch (Exception exception) {
                    // Keep -1 when the call count is missing or unreadable
                }

                // Each of these is NaN when its key is missing or cannot be read as a number.
                double  totalTime = getJsonDouble(cuObject, "totalTime");
                double  minTime = getJsonDouble(cuObject, "minTime");
                double  maxTime = getJsonDouble(cuObject, "maxTime");
                double  avgTime = getJsonDouble(cuObject, "avgTime");
                double  frequency = getJsonDouble(cuObject, "frequency");

                // Add to our list as a ProfileComputeUnit

                TRACE ("Adding compute unit " + name + " to profile data");
                ProfileComputeUnit cu = new ProfileComputeUnit(name, device, kernel,
                        numCalls, totalTime, minTime, maxTime, avgTime, frequency);

                m_computeUnits.add(cu);
            }

        } else {
            TRACE ("No " + target + " data found.");
        }

    }

    /**
     * Every entry of "hostToGlobalTransfers" is folded into one host-to-global connection instead
     * of one connection per entry.
     */
    void populateHostToGlobal (JsonObject json) {

        // Read the information about host transfers to global memory.

        final String target = "hostToGlobalTransfers";
        JsonElement element = json.get(target);
        if ((element != null) && element.isJsonArray()) {

            JsonArray transferArray = json.getAsJsonArray(target);
            if (transferArray.size() == 0) {
                TRACE ("No " + target + " transfers contained in the profile data.");
                return;
            }

            // Construct the node data
            ProfileConnection.Node source = new ProfileConnection.Node
                    (ProfileConnection.Node.Type.HOST, "host", "", "", ""
                    );

            // Host and memory nodes carry empty strings for device, port and args; only
            // compute-unit nodes fill those in.
            ProfileConnection.Node destination = new ProfileConnection.Node
                    (ProfileConnection.Node.Type.MEMORY, "global", "", "", ""
                    );

            // And then, construct a connection from the source -> destination
            ProfileConnection connection = new ProfileConnection (source, destination);

            // Walk the transfer information
            for (JsonElement jsonElement : transferArray) {
                // "contextDevices" and "numTransfers" must be present in each entry, or the reads
                // below throw.
                JsonObject transferObject = jsonElement.getAsJsonObject();

                // Need to be able to get... and then set the singular direction
                String contextDeviceName = transferObject.get("contextDevices").getAsString();
                // Host transfers take their direction from the "name" field, whereas kernel
                // transfers use "type".
                Direction direction = getDirection(transferObject, "name");

                // Now, create a transfer object from the data
                ProfileTransfer transfer = new ProfileTransfer (transferObject);

                // Every entry goes to the same single connection, keyed by its direction.
                connection.setTransferData (direction, transfer);
            }

            // Now, add this to our set of connections
            m_connections.add(connection);

        } else {
            TRACE ("No " + target + " data found.");
        }
    }

    /**
     * Unlike host transfers, this creates a separate compute-unit-to-memory connection for each
     * array entry.
     */
    void populateKernelToGlobal (JsonObject json) {

        // Read the information about the compute unit level access to global memory, including
        // the information about bandwidth and the time spent tied up in the using the
        // interface.

        final String target = "kernelsToGlobalTransfers";
        JsonElement element = json.get(target);

        if ((element != null) && element.isJsonArray()) {

            JsonArray transferArray = json.getAsJsonArray(target);
            if (transferArray.size() == 0) {
                TRACE ("No " + target + " transfers contained in the profile data.");
                return;
            }

            TRACE ("Adding data from " + target + ", found " + transferArray.size() + " entries.");

            // Walk the transfer information
            for (JsonElement jsonElement : transferArray) {
                JsonObject transferObject = jsonElement.getAsJsonObject();

                String deviceName = transferObject.get("deviceName").getAsString();
                String cuPortName = transferObject.get("cuPortName").getAsString();
                String cuName;
                String cuPort;

                // Splits at the first slash: "cu_1/m_axi_gmem" gives cuName "cu_1" and cuPort
                // "m_axi_gmem"; "cu_1" gives port ""; "a/b/c" gives "a" and "b/c".
                int portSlash = cuPortName.indexOf('/');
                if (portSlash == -1) {
                    cuName = cuPortName;
                    cuPort = "";
                } else {
                    cuName = cuPortName.substring(0, portSlash);
                    cuPort = cuPortName.substring(portSlash + 1);
                }

                String cuArgs = transferObject.get("args").getAsString();
                String memName = transferObject.get("memory").getAsString();

                // Direction for this transfer comes from its "type" field.
                Direction direction = getDirection (transferObject, "type");

                // Now, create a transfer object from the data
                ProfileTransfer transfer = new ProfileTransfer (transferObject);

                // The node arguments are type, name, device, port and args, so the compute-unit
                // side carries the device, port and argument list.
                ProfileConnection.Node source = new ProfileConnection.Node
                        (ProfileConnection.Node.Type.COMPUTE_UNIT,
                         cuName,
                                deviceName,
                                cuPort,
                                cuArgs
                                 );

                ProfileConnection.Node destination = new ProfileConnection.Node
                        (ProfileConnection.Node.Type.MEMORY,
                          memName,
                          "",
                          "",
                          ""
                         );

                ProfileConnection connection = new ProfileConnection (source, destination);
                connection.setTransferData (direction, transfer);

                // Now, add this to our set of connections
                m_connections.add(connection);
            }

        } else {
            TRACE ("No " + target + " data found.");
        }
    }

    /**
     * Adds one connection per stream, from master port to slave port; no transfer data is attached
     * to these connections.
     */
    void populateStreams (JsonObject json) {

        // Read the information about the connections, via the streams...

        final String target = "streams";
        JsonElement element = json.get(target);

        if ((element != null) && element.isJsonArray()) {

            JsonArray streamArray = json.getAsJsonArray(target);
            if (streamArray.size() == 0) {
                TRACE ("No " + target + " transfers contained in the profile data.");
                return;
            }

            TRACE ("Adding data from " + target + ", found " + streamArray.size() + " entries.");

            // Walk the stream information
            for (JsonElement jsonElement : streamArray) {
                JsonObject streamObject = jsonElement.getAsJsonObject();

                String device = streamObject.get("device").getAsString();

                String masterPortName = streamObject.get("masterPort").getAsString();
                String masterPortArgs = streamObject.get("masterArgs").getAsString();

                String slavePortName = streamObject.get("slavePort").getAsString();
                // When "slaveArgs" is absent, the key "slaceArgs" is read instead; if neither key
                // is present, the next line throws.
                String slavePortArgs = streamObject.has("slaveArgs") ? streamObject.get("slaveArgs").getAsString() : null;

                if (slavePortArgs == null)
                    slavePortArgs = streamObject.get("slaceArgs").getAsString();

                // The master becomes the source and the slave the destination, and both nodes get
                // the same device.
                m_connections.add(new ProfileConnection(computeUnitNode(masterPortName, device, masterPortArgs),
                        computeUnitNode(slavePortName, device, slavePortArgs)));

            }

        } else {
            TRACE ("No " + target + " data found.");
        }
    }

    // A compute unit node from a "cu/port" name
    static ProfileConnection.Node computeUnitNode (String cuPortName, String device, String args) {
        // Uses the same first-slash split as populateKernelToGlobal: "krnl/out" gives a node named
        // "krnl" with port "out".
        int portSlash = cuPortName.indexOf('/');
        String cuName = (portSlash == -1) ? cuPortName : cuPortName.substring(0, portSlash);
        String cuPort = (portSlash == -1) ? "" : cuPortName.substring(portSlash + 1);
        return new ProfileConnection.Node (ProfileConnection.Node.Type.COMPUTE_UNIT, cuName, device, cuPort, args);
    }

    /**
     * Of the "guidanceMetadata" object, only DEVICE_EXEC_TIME is read; any other sub-entries are
     * ignored.
     */
    void populateMetadata (JsonObject json) {

        // Grab the guidance metadata

        final String target = "guidanceMetadata";
        JsonElement element = json.get(target);

        if ((element != null) && element.isJsonObject()) {

            // Now, grab the sub-entries

            JsonObject object = element.getAsJsonObject();

            TRACE ("Adding data from " + target );

            JsonElement entries;

            // Execution time data

            entries = object.get("DEVICE_EXEC_TIME");
            if ((entries != null) && (entries.isJsonObject())) {
                JsonObject deviceExecObject = entries.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : deviceExecObject.entrySet()) {
                    String deviceName = entry.getKey();
                    // Unlike getJsonDouble, nothing catches a failure here, so a value that cannot
                    // be read as a double throws out of parsing.
                    double deviceTimes = entry.getValue().getAsDouble();
                    m_execTimes.put (deviceName, deviceTimes);
                }
            }


        } else {
            TRACE ("No " + target + " data found.");
        }

    }

    /**
     * Runs the header first, then the API calls, compute units and the three connection parsers,
     * and ends with the metadata. The order of those three parsers sets the order of
     * m_connections, and an exception in any step skips every later step.
     */
    void populateFromJsonObject (JsonObject json) {

        TRACE ("Populating ProfileData from JSON!");

        populateHeaderData (json);
        populateCallData (json, "apiCalls", m_apiCalls);
        populateCallData (json, "kernelEnqueues", m_kernelEnques);
        populateComputeUnits (json);
        populateHostToGlobal (json);
        populateKernelToGlobal (json);
        populateStreams (json);
        populateMetadata (json);
    }

    /**
     * Prints to standard output with a "Trace: " prefix only when verbose is on; because the
     * method is protected, a subclass can redirect or silence it.
     */
    protected void TRACE (String string) {

        if (m_verbose) {
            System.out.println("Trace: " + string);
        }

    }

}
