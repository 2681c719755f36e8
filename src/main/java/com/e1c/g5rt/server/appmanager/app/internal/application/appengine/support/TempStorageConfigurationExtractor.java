/*
 * Turns an uploaded archive held in temp storage into an expanded configuration directory. extract
 * validates the source, asks an ApplicationSourceFactory for a new target directory, creates it
 * and extracts the archive named by the source's token. extractArchive uses the plain
 * ArchiveExtractor, and when that extractor is also an ExtendedArchiveExtractor, a rejected
 * archive gets a second attempt with extractNested. consumeTempFile opens a new read stream for
 * each attempt and maps storage and archive failures to the application's exceptions.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourceFactory;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistent;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistentType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourceTransient;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourceTransientType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationsInstance;
import com.e1c.g5rt.server.appmanager.app.api.application.ArchiveDownloadException;
import com.e1c.g5rt.server.appmanager.app.api.application.ArchiveExtractionException;
import com.e1c.g5rt.server.appmanager.app.api.application.ConfigurationExtractor;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import com.e1c.g5rt.server.appmanager.archive.ArchiveException;
import com.e1c.g5rt.server.appmanager.archive.ArchiveExtractor;
import com.e1c.g5rt.server.appmanager.archive.ExtendedArchiveExtractor;
import com.e1c.g5rt.tempstorage.app.api.ITempStorage;
import com.e1c.g5rt.tempstorage.app.api.TempFileNotFoundException;
import com.e1c.g5rt.tempstorage.app.api.TempFileToken;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.TempStorageConfigurationExtractor")
class TempStorageConfigurationExtractor implements ConfigurationExtractor<ApplicationSourceTransient.ApplicationTempStorageSourceTransient>
{
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private IInstance instance;

    @Autowired
    private ITempStorage tempStorage;

    @Autowired
    private ArchiveExtractor archiveExtractor;

    @Override
    @Nonnull
    public ApplicationSourcePersistent extract(ApplicationSourceTransient.ApplicationTempStorageSourceTransient sourceTransient)
    {
        // All three checks throw IllegalArgumentException, and nothing is created on disk until
        // they pass.
        Preconditions.checkArgument(sourceTransient != null, "sourceTransient must not be null");
        Preconditions.checkArgument(sourceTransient.getSourceType() == ApplicationSourceTransientType.TEMPSTORAGE,
                "Cannot extract configuration from source type " + sourceTransient.getSourceType());
        Preconditions.checkArgument(!Strings.isNullOrEmpty(sourceTransient.getToken()),
                "sourceTransient.getToken() must not be null or empty");

        ApplicationSourcePersistent result = createSourceFactory().createAppSource(ApplicationSourcePersistentType.EXPANDED_ARCHIVE_DIRECTORY);

        Path directory = result.getPath();
        // The token string is converted before extraction starts.
        TempFileToken token = TempFileToken.create(sourceTransient.getToken());

        try
        {
            // IOException from creating the directory is rethrown unchecked, like I/O failures
            // inside the extraction.
            Files.createDirectories(directory);
            extractArchive(directory, token);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }

        return result;
    }

    private void extractArchive(Path directory, TempFileToken token)
    {
        // Without extended support there is one attempt only, and a rejected archive surfaces as
        // ArchiveExtractionException.
        if (!(archiveExtractor instanceof ExtendedArchiveExtractor))
        {
            consumeTempFile(token, createUnzipper(directory), true);
            return;
        }

        /* Try the plain extraction first;
        * if the archive is rejected, read the temp file again with the extended extractor */
        if (!consumeTempFile(token, createUnzipper(directory), false))
        {
            // The temp file is read again because the first stream was consumed and closed; a
            // rejection in this second attempt is rethrown.
            consumeTempFile(token, createArchiveUnzipper((ExtendedArchiveExtractor) archiveExtractor, directory), true);
        }
    }

    private Consumer<InputStream> createUnzipper(Path dir)
    {
        // IOException is rethrown unchecked because Consumer.accept cannot throw checked
        // exceptions.
        return inputStream -> {
            try
            {
                archiveExtractor.extract(dir, inputStream);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
            log.debug("unzip into {}", dir.toAbsolutePath());
        };
    }

    private Consumer<InputStream> createArchiveUnzipper(ExtendedArchiveExtractor extractor, Path dir)
    {
        return inputStream -> {
            try
            {
                extractor.extractNested(dir, inputStream);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
            log.debug("unzip into {}", dir.toAbsolutePath());
        };
    }

    /**
     * Returns true after the consumer finishes and false only when an ArchiveException occurs and
     * rethrowExtractionError is false. A missing temp file always ends in
     * ArchiveDownloadException, whatever the flag, so no second attempt follows. Other I/O
     * failures, including on close, become UncheckedIOException.
     */
    private boolean consumeTempFile(TempFileToken token, Consumer<InputStream> streamConsumer, boolean rethrowExtractionError)
    {
        try (InputStream stream = tempStorage.getReadStream(token))
        {
            streamConsumer.accept(stream);
            return true;
        }
        catch (TempFileNotFoundException e)
        {
            throw new ArchiveDownloadException(() -> IMessageList.Messages.cannotDownloadArchive(token.toString()), e);
        }
        catch (ArchiveException e)
        {
            if (rethrowExtractionError)
            {
                // The new exception carries the archive error's message and its underlying cause,
                // not the ArchiveException itself.
                throw new ArchiveExtractionException(e.getErrorMessage(), e.getCause());
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }

        return false;
    }

    @Nonnull
    private ApplicationSourceFactory createSourceFactory()
    {
        // A new factory is built per call from the instance's current data directory.
        return new ApplicationSourceFactory(new ApplicationsInstance(instance.getDataDirectory()));
    }
}
