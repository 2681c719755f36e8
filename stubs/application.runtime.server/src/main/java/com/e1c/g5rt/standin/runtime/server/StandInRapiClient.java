package com.e1c.g5rt.standin.runtime.server;

import com.e1c.g5rt.appengine.application.server.rapi.ProjectInfoEntryReader;
import com.e1c.g5rt.appengine.application.server.rapi.RapiClient;

import java.nio.file.Path;

import org.springframework.stereotype.Component;

/** Stand-in: the engine's context-free client, reading project information from project folders. */
@Component("StandIn.RapiClient")
public class StandInRapiClient implements RapiClient {
    @Override
    public ProjectInfoEntryReader getProjectReader() {
        return path -> new ProjectFolder(Path.of(path)).info();
    }
}
