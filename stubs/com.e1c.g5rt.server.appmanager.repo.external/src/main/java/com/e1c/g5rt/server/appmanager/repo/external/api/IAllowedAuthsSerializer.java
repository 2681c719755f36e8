package com.e1c.g5rt.server.appmanager.repo.external.api;

import java.util.List;

/** Turns an application's allowed authentications into text and back, losslessly. */
public interface IAllowedAuthsSerializer {

    /**
     * @param allowedAuths the allowed authentications
     * @return their text form
     */
    String serialize(List<String> allowedAuths);

    /**
     * @param value a text form made by {@link #serialize}
     * @return the allowed authentications
     */
    List<String> deserialize(String value);
}
