/* Stand-in for Forge's NetworkEvent: the context a message is handled in (its sender on the server side). */
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private boolean handled;
        private final ServerPlayer sender;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** Work for the main thread: the stand-in handles on it already, so it runs now. */
        public java.util.concurrent.CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return java.util.concurrent.CompletableFuture.completedFuture(null);
        }

        public NetworkDirection getDirection() { return direction; }

        public ServerPlayer getSender() { return sender; }

        public boolean getPacketHandled() { return handled; }

        public void setPacketHandled(boolean handled) { this.handled = handled; }
    }
}
