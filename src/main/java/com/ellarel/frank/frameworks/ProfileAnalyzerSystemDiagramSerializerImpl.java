/*
 * Parses system diagram JSON into a protobuf outerContainer using the protobuf JsonFormat parser.
 * The byte overload decodes the bytes and then reuses the string path.
 */
package com.ellarel.frank.frameworks;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import java.nio.charset.StandardCharsets;

import ui.dispatch.pb.ProfileAnalyzerSystemDiagram;

public class ProfileAnalyzerSystemDiagramSerializerImpl implements ProfileAnalyzerSystemDiagramSerializer{

    @Override
    public ProfileAnalyzerSystemDiagram.outerContainer deserializeFromJson(String jsonString) throws InvalidProtocolBufferException {
        ProfileAnalyzerSystemDiagram.outerContainer.Builder builder = ProfileAnalyzerSystemDiagram.outerContainer.newBuilder();
        // Unknown JSON fields are skipped rather than rejected. Malformed JSON still throws
        // InvalidProtocolBufferException.
        JsonFormat.parser().ignoringUnknownFields().merge(jsonString, builder);
        return builder.build();
    }
    
    @Override
    public ProfileAnalyzerSystemDiagram.outerContainer deserializeFromJson(byte [] jsonString) throws InvalidProtocolBufferException {
        // The bytes are always decoded as UTF-8, whatever encoding the caller used.
        return deserializeFromJson(new String(jsonString, StandardCharsets.UTF_8));
    }
}
