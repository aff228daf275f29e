/*
 * Plain data holders filled from the site's replies: Answer for one account, and Batch for many
 * players at once. Times such as expiresAt, mutedUntil and until are kept as raw strings.
 */
package xyz.fennerix.auren.gate;

import java.util.List;

/**
 * The gate's wire models: plain fields, filled from the site's answers.
 */
public final class GateModels {
    private GateModels() {
    }

    public static final class Answer {
        public String state;
        public String code;
        public String expiresAt;
        public String linkUrl;
        public String discordId;
        public String mutedUntil;
        public String reason;
        public String until;
    }

    public static final class Batch {
        /**
         * Each Entry names its own player through mcUuid, so the batch is a list, not a map keyed
         * by uuid.
         */
        public List<Entry> players;

        public static final class Entry {
            public String mcUuid;
            public String state;
            public String reason;
            public String until;
            public String mutedUntil;
        }
    }

}
