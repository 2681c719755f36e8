/*
 * Checks that an application request's default user list is one of its listed user lists. The
 * check applies only when the request lists at least one user list.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.validation;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.server.appmanager.app.api.application.BaseApplicationRequest;
import com.e1c.g5rt.server.validation.api.ValidationError;
import com.e1c.g5rt.server.validation.api.ValidationTarget;
import com.e1c.g5rt.server.validation.spi.AbstractValidationCheck;

import java.util.Optional;

public final class DefaultUserListCheck extends AbstractValidationCheck<BaseApplicationRequest> {

    @Nonnull
    @Override
    public Optional<ValidationError> validate(final ValidationTarget<BaseApplicationRequest> target) {
        // For example, lists [A, B] with default C give the error, while default A passes.
        if (!target.getValue().getUserLists().contains(target.getValue().getDefaultUserList())) {
            return invalid(IMessageList.Messages::userListsShouldIncludeDefaultUserList);
        }
        return valid();
    }

    @Override
    public boolean isApplicable(final ValidationTarget<BaseApplicationRequest> target) {
        // An empty list set makes the check inapplicable, so requests without user lists are never
        // rejected by it.
        return !target.getValue().getUserLists().isEmpty();
    }
}
