/*
 * Status and data live in plain files, resolved on every call from the instance data directory and
 * the id's serialized form. A missing status file reads as STOPPED, and failures to read or write
 * the status become EsbException, while export and import pass IOException on.
 */
package com.e1c.g5rt.standin.esb;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.service.esb.common.EsbAutostart;
import com.e1c.g5rt.server.service.esb.common.EsbDataExporter;
import com.e1c.g5rt.server.service.esb.common.EsbException;
import com.e1c.g5rt.server.service.esb.common.EsbService;
import com.e1c.g5rt.server.service.esb.common.EsbStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in: the server's integration bus service, which runs no bus. Per application it keeps, in
 * {@code esb/<application id>} under the instance data directory, the bus status ({@code status}) and the bus data
 * ({@code esb_data.xml}) that an import restored and an export writes back; without such data the export writes an
 * empty bus document.
 */
@Component("StandIn.EsbStandIn")
public class EsbStandIn implements EsbAutostart, EsbDataExporter, EsbService {
    private static final String EMPTY_DATA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<esb/>\n";

    private final IInstance instance;

    @Autowired
    public EsbStandIn(IInstance instance) {
        this.instance = instance;
    }

    @Override
    public void enableAutostart(G5ApplicationId id) {
        setStatus(id, EsbStatus.STARTED);
    }

    @Override
    public void disableAutostart(G5ApplicationId id) {
        setStatus(id, EsbStatus.STOPPED);
    }

    @Override
    public EsbStatus getStatus(G5ApplicationId id) {
        Path status = directory(id).resolve("status");
        try {
            return Files.exists(status) ? EsbStatus.valueOf(Files.readString(status).trim()) : EsbStatus.STOPPED;
        } catch (IOException e) {
            throw new EsbException("Cannot read the bus status of " + id, e);
        }
    }

    @Override
    public void export(G5ApplicationId id, OutputStream out) throws IOException {
        Path data = directory(id).resolve("esb_data.xml");
        if (Files.exists(data)) {
            Files.copy(data, out);
        } else {
            out.write(EMPTY_DATA.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void importEsbData(G5ApplicationId id, InputStream in) throws IOException {
        Path data = Files.createDirectories(directory(id)).resolve("esb_data.xml");
        Files.copy(in, data, StandardCopyOption.REPLACE_EXISTING);
    }

    private void setStatus(G5ApplicationId id, EsbStatus status) {
        try {
            Files.writeString(Files.createDirectories(directory(id)).resolve("status"), status.name());
        } catch (IOException e) {
            throw new EsbException("Cannot set the bus status of " + id, e);
        }
    }

    private Path directory(G5ApplicationId id) {
        return instance.getDataDirectory().resolve("esb").resolve(id.serializeToString());
    }
}
