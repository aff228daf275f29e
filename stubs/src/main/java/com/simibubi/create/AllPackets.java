/* Stand-in for Create's AllPackets: Create's network channel, with the one packet the project sends on it. */
package com.simibubi.create;

import com.simibubi.create.content.contraptions.ContraptionBlockChangedPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class AllPackets {
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("create", "main"),
            () -> "1", "1"::equals, "1"::equals);

    static {
        // Create registers many packets here; this stub registers only this one, as id 0.
        CHANNEL.messageBuilder(ContraptionBlockChangedPacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ContraptionBlockChangedPacket::write).decoder(ContraptionBlockChangedPacket::new)
                .consumerMainThread(ContraptionBlockChangedPacket::handle).add();
    }

    public static SimpleChannel getChannel() {
        return CHANNEL;
    }
}
