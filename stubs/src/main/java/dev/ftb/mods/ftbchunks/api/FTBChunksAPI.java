/* Stand-in for FTB Chunks' FTBChunksAPI: the entry point to the one claim manager. */
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbchunks.data.ClaimedChunkManagerImpl;

public final class FTBChunksAPI {
    private static final API API = new API();

    private FTBChunksAPI() {
    }

    public static API api() {
        return API;
    }

    /** The API object: the manager is there from the start. */
    public static final class API {
        private final ClaimedChunkManagerImpl manager = new ClaimedChunkManagerImpl();

        public ClaimedChunkManager getManager() {
            return this.manager;
        }

        public boolean isManagerLoaded() {
            return true;
        }
    }
}
