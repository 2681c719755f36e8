package com.e1c.g5rt.server.appmanager.app.api.application;

/** A request to create an application from a dump file in the temporary storage. */
public interface ImportApplicationRequest {
    String getPublicationUri();

    /** @return the temporary-storage token of the dump file */
    String getDumpFileToken();
}
