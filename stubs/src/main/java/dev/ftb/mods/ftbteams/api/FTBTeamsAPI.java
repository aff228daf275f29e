/* Stand-in for FTB Teams' FTBTeamsAPI: the entry point to the one team manager. */
package dev.ftb.mods.ftbteams.api;

public final class FTBTeamsAPI {
    private static final API API = new API();

    private FTBTeamsAPI() {
    }

    public static API api() {
        return API;
    }

    /** The API object: the manager is there from the start. */
    public static final class API {
        private final TeamManager manager = new TeamManager();

        public TeamManager getManager() {
            return this.manager;
        }

        public boolean isManagerLoaded() {
            return true;
        }
    }
}
