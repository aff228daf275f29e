/*
 * Places a named Fey with the "changeling" role at a taken character's return position when they
 * land in Elfhame, and removes it when they come home. The entity's UUID is kept in the
 * character's ElfData tag under "changeling", which links leave, called from Crossing.land, to
 * recall, called from Crossing.home.
 */
package xyz.fennerix.elfhame;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import xyz.fennerix.auren.api.AurenApi;
import xyz.fennerix.auren.roster.RosterCharacter;

/**
 * While a character who was taken into Elfhame is away, a fey likeness bearing their name
 * stands at the spot they left from. It is removed when they come back.
 */
public final class Changelings
{
    private Changelings() {}

    /** Spawns a changeling in the character's name at their return position, if they were taken. */
    static void leave(ServerPlayer p)
    {
        String id = AurenApi.characterId(p);
        CompoundTag c = ElfData.get(p.f_8924_).character(String.valueOf(id));
        // cameBy holds the how string recorded by Crossing.beginIn, and any value starting with
        // "taken" qualifies.
        if (!c.m_128461_("cameBy").startsWith("taken")) return;   // only for those taken

        ServerLevel level = p.f_8924_.m_129783_();
        Fey f = ElfContent.FEY.get().m_20615_(level);
        // If the entity cannot be created, nothing is spawned and no UUID is stored, so a later
        // recall has nothing to do.
        if (f == null) return;
        f.setRole("changeling");
        RosterCharacter ch = AurenApi.character(p);
        // The account's profile name is used when the player has no roster character.
        f.m_6593_(Component.m_237113_(ch == null ? p.m_36316_().getName() : ch.name));
        BlockPos pos = BlockPos.m_122022_(c.m_128454_("backPos"));
        // backPos is the packed block position saved by beginIn, and adding 0.5 centres the
        // likeness on that block, which is added to the level from m_129783_ whatever backDim
        // says.
        f.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
        level.m_7967_(f);
        c.m_128362_("changeling", f.m_20148_());
    }

    /** On coming home, the likeness is removed. */
    static void recall(ServerPlayer p)
    {
        CompoundTag c = ElfData.get(p.f_8924_).character(String.valueOf(AurenApi.characterId(p)));
        if (!c.m_128403_("changeling")) return;
        Entity e = p.f_8924_.m_129783_().m_8791_(c.m_128342_("changeling"));
        // The tag is cleared even when no entity is found there, so each likeness is recalled at
        // most once.
        if (e != null) e.m_146870_();
        c.m_128473_("changeling");
    }
}
