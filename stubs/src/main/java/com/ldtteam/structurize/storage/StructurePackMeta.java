/* Stand-in for Structurize's StructurePackMeta: a style pack's name and folder. */
package com.ldtteam.structurize.storage;

import java.nio.file.Path;

public class StructurePackMeta {
    private final String name;
    private final Path path;

    public StructurePackMeta(String name, Path path) {
        this.name = name;
        this.path = path;
    }

    public String getName() { return name; }

    public Path getPath() { return path; }
}
