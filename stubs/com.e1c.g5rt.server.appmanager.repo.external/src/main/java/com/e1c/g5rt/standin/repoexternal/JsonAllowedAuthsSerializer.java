package com.e1c.g5rt.standin.repoexternal;

import com.e1c.g5rt.server.appmanager.repo.external.api.IAllowedAuthsSerializer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.stereotype.Component;

/** Stand-in: the shared repository's serializer of allowed authentications, writing them as a JSON array. */
@Component("StandIn.JsonAllowedAuthsSerializer")
public class JsonAllowedAuthsSerializer implements IAllowedAuthsSerializer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String serialize(List<String> allowedAuths) {
        try {
            return MAPPER.writeValueAsString(allowedAuths);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public List<String> deserialize(String value) {
        try {
            return MAPPER.readValue(value, new TypeReference<List<String>>() { });
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Not a JSON array of strings: " + value, e);
        }
    }
}
