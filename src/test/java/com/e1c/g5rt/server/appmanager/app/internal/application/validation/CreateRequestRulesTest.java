/*
 * Checks the "create" validation rules for default and ANS requests as the running program
 * registers them. One program starts in start on a static temporary directory and is closed in
 * stop. Two valid requests must pass, and four requests that each break a single rule must throw
 * ValidationFailureException whose message equals the matching IMessageList.Messages text.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5rt.server.appmanager.app.api.application.AnsApplicationSettingsRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.DefaultApplicationRequest;
import com.e1c.g5rt.server.appmanager.app.internal.application.DefaultApplicationManagementService;
import com.e1c.g5rt.server.appmanager.app.internal.application.TestServer;
import com.e1c.g5rt.server.validation.api.ValidationFailureException;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "create" rules of the default and ANS requests, as the running program registers them.
 */
class CreateRequestRulesTest {

    @TempDir
    static Path dir;

    static TestServer server;

    @BeforeAll
    static void start() {
        server = TestServer.start(dir);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void passesGoodRequestsAndRefusesEachBrokenRule() {
        // The same UUID serves as the only list and the default one, so the default-list rule
        // passes.
        UUID list = UUID.randomUUID();
        validate(new DefaultApplicationRequest.Builder().publicationUri("sales").projectArchiveFileToken("token")
            .userLists(List.of(list), list).build());
        validate(new AnsApplicationSettingsRequest.Builder().publicationUri("reports")
            .connectionUrl("http://localhost:8080/ans").build());

        assertRefused(IMessageList.Messages.publicationUriIsNotSet(),
            new DefaultApplicationRequest.Builder().projectArchiveFileToken("token").build());
        assertRefused(IMessageList.Messages.projectArchiveFileTokenIsNotSet(),
            new DefaultApplicationRequest.Builder().publicationUri("sales").build());
        // The default is a new random UUID absent from the list.
        assertRefused(IMessageList.Messages.userListsShouldIncludeDefaultUserList(),
            new DefaultApplicationRequest.Builder().publicationUri("sales").projectArchiveFileToken("token")
                .userLists(List.of(list), UUID.randomUUID()).build());
        // A URL with no scheme and a space in it.
        assertRefused(IMessageList.Messages.invalidConnectionUrl(), new AnsApplicationSettingsRequest.Builder()
            .publicationUri("reports").connectionUrl("localhost 8080").build());
    }

    private static void validate(Object request) {
        server.bean(DefaultApplicationManagementService.class).validate(request, "create");
    }

    private static void assertRefused(String message, Object request) {
        // assertThrows returns the thrown exception, so its message is compared exactly.
        assertEquals(message, assertThrows(ValidationFailureException.class, () -> validate(request)).getMessage());
    }
}
