package com.e1c.g5rt.app.manager.domain.application.read;

import java.util.Arrays;
import java.util.List;

/**
 * The eight descriptive texts of a project, in the order its reader gives them (a project folder
 * gives name, synonym, vendor, version, description, kind, platform version and language; an
 * installed project gives name, vendor, version, description, copyright, status, created and
 * updated).
 */
public record ProjectInfo(List<String> values) {

    public static ProjectInfo create(String first, String second, String third, String fourth, String fifth,
            String sixth, String seventh, String eighth) {
        return new ProjectInfo(Arrays.asList(first, second, third, fourth, fifth, sixth, seventh, eighth));
    }
}
