/* Stand-in for Minecraft's StructureTemplateManager (1.20.1, SRG names): structure templates read from data/<ns>/structures/<path>.nbt. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class StructureTemplateManager {
    private final ResourceManager resources;

    public StructureTemplateManager(ResourceManager resources) { this.resources = resources; }

    /** get: empty when there is no such file. */
    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        // Each call reads the file again, whereas Minecraft's manager caches loaded templates.
        Optional<Resource> file = resources.m_213713_(new ResourceLocation(id.m_135827_(), "structures/" + id.m_135815_() + ".nbt"));
        if (file.isEmpty()) return Optional.empty();
        try (InputStream in = file.get().m_215507_()) {
            return Optional.of(new StructureTemplate(NbtIo.m_128939_(in)));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
