package com.e1c.g5.runtime.core.appreflection.runtime.espi;

import com.e1c.g5rt.bytes.ByteString;

/** One metadata entity of an application: its id and serialized content. */
public interface MetadataItem {
    String getId();

    ByteString getContent();
}
