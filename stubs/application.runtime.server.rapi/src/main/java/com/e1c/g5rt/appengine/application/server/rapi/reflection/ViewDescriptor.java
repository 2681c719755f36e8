package com.e1c.g5rt.appengine.application.server.rapi.reflection;

import java.util.Objects;

/** Identifies a view by its name. */
public final class ViewDescriptor {
    private final String name;

    public ViewDescriptor(String name) {
        this.name = Objects.requireNonNull(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ViewDescriptor other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
