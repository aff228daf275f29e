/*
 * Defines the quest events that game logic posts on the Forge event bus. Each event carries the
 * player and a character id, taken from Mana.id when the event is built, along with details of its
 * own. Listeners can read these fields, which are final and set at construction. post stops a
 * listener's RuntimeException from reaching the code that posted the event, logging it together
 * with the event's class name so the game action that posted it carries on.
 */
package xyz.fennerix.wending;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

/**
 * Quest events posted from game logic to the Forge event bus.
 *
 * <p>{@link #post} logs a failing listener instead of letting the failure break the caller.
 */
public final class Hooks
{

    /** Base for events about a player's character: the player and their character id. */
    public abstract static class CharacterEvent extends Event
    {

        public final ServerPlayer player;
        public final String character;

        protected CharacterEvent(ServerPlayer player) {
            this.player = player;
            // The id is taken once, at construction, so listeners see the character the player had
            // when the event was created.
            this.character = Mana.id(player);
        }
    }

    public static final class WendingCompleted extends CharacterEvent
    {

        /**
         * The size value given when the wending completed, passed on unchanged.
         */
        public final int size;

        public WendingCompleted(ServerPlayer p, int size) {
            super(p);
            this.size = size;
        }
    }

    public static final class SkillUnlocked extends CharacterEvent
    {

        public final String node;

        public SkillUnlocked(ServerPlayer p, String node) {
            super(p);
            this.node = node;
        }
    }

    public static final class WyrdstoneCharged extends CharacterEvent
    {

        public final UUID stone;
        /**
         * The amount charged into the stone identified by stone.
         */
        public final int amount;

        public WyrdstoneCharged(ServerPlayer p, UUID stone, int amount) {
            super(p);
            this.stone = stone;
            this.amount = amount;
        }
    }

    public static final class ForbiddenTurn extends CharacterEvent
    {

        public final String mark;

        public ForbiddenTurn(ServerPlayer p, String mark) {
            super(p);
            this.mark = mark;
        }
    }

    public static final class FormulaCast extends CharacterEvent
    {

        public final String formula;

        public FormulaCast(ServerPlayer p, String formula) {
            super(p);
            this.formula = formula;
        }
    }

    public static final class FormulaDiscovered extends CharacterEvent
    {

        public final String formula;
        /**
         * Set by the caller to say whether this discovery was the first of the formula on the
         * server.
         */
        public final boolean firstOnServer;

        public FormulaDiscovered(ServerPlayer p, String formula, boolean firstOnServer) {
            super(p);
            this.formula = formula;
            this.firstOnServer = firstOnServer;
        }
    }

    public static final class SilenceCrossed extends CharacterEvent
    {

        public final String road;

        public SilenceCrossed(ServerPlayer p, String road) {
            super(p);
            this.road = road;
        }
    }

    public static final class BossDefeated extends CharacterEvent
    {

        public final String boss;
        /**
         * Names the ending that went with defeating this boss, as given by the caller.
         */
        public final String ending;

        public BossDefeated(ServerPlayer p, String boss, String ending) {
            super(p);
            this.boss = boss;
            this.ending = ending;
        }
    }

    public static final class LicenceGranted extends CharacterEvent
    {

        public LicenceGranted(ServerPlayer p) {
            super(p);
        }
    }

    /** Posts a quest event, logging any listener failure. */
    public static void post(Event event) {
        // Only RuntimeException is caught; Errors and other throwables still reach the caller.
        try {
            MinecraftForge.EVENT_BUS.post(event);
        } catch (RuntimeException failure) {
            // The event's simple class name identifies which quest event failed, and the exception
            // itself is passed along with it.
            Wending.LOG.error("[Wending] Quest listener failed for {} after server resolution",
                    event.getClass().getSimpleName(), failure);
        }
    }
}
