/* Stand-in for Minecraft's BlockPosArgument (1.20.1, SRG names): three block coordinates, each a whole number or ~ (relative to the source). */
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    private static final SimpleCommandExceptionType INCOMPLETE = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));

    /** The three coordinates as typed: each relative (~) or not, and its number. */
    public record Coordinates(boolean[] relative, int[] value) {
        BlockPos resolve(Vec3 origin) {
            double[] at = {origin.f_82479_, origin.f_82480_, origin.f_82481_};
            int[] out = new int[3];
            for (int i = 0; i < 3; i++) out[i] = relative[i] ? (int) Math.floor(at[i]) + value[i] : value[i];
            return new BlockPos(out[0], out[1], out[2]);
        }
    }

    /** blockPos */
    public static BlockPosArgument m_118239_() { return new BlockPosArgument(); }

    /** getLoadedBlockPos */
    public static BlockPos m_118242_(CommandContext<CommandSourceStack> context, String name) {
        // Vanilla also throws here when the chunk is unloaded or the position lies outside the
        // world; this stub checks neither.
        return context.getArgument(name, Coordinates.class).resolve(context.getSource().m_81371_());
    }

    /** getBlockPos: the position, loaded or not. */
    public static BlockPos m_264582_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).resolve(context.getSource().m_81371_());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        boolean[] relative = new boolean[3];
        int[] value = new int[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw INCOMPLETE.createWithContext(reader);
                reader.skip();
            }
            // Only ~ is read; vanilla also accepts ^ local coordinates.
            if (reader.canRead() && reader.peek() == '~') {
                relative[i] = true;
                reader.skip();
                if (!reader.canRead() || reader.peek() == ' ') continue;
            }
            value[i] = reader.readInt();
        }
        return new Coordinates(relative, value);
    }
}
