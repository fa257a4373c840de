/*
 * Contract for turning system diagram JSON, given as a string or as bytes, into the protobuf
 * outerContainer message.
 */
package com.ellarel.frank.frameworks;

import com.google.protobuf.InvalidProtocolBufferException;

import ui.dispatch.pb.ProfileAnalyzerSystemDiagram;

public interface ProfileAnalyzerSystemDiagramSerializer {
    ProfileAnalyzerSystemDiagram.outerContainer deserializeFromJson(String jsonString) throws InvalidProtocolBufferException;
    ProfileAnalyzerSystemDiagram.outerContainer deserializeFromJson(byte [] jsonString) throws InvalidProtocolBufferException;
}
