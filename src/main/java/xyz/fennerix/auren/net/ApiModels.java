/*
 * Defines the JSON bodies exchanged with the site API. Request types are built here through
 * constructors, and response types have public mutable fields that Gson fills by reflection.
 * Nested types mirror nested objects: a RosterResponse holds RosterCharacter entries, and each of
 * those holds a House with its Rung, a BirthOrigin with BirthGoods, and a Skin. Boxed Integer and
 * Boolean fields stay null when the JSON omits them, while primitive fields fall back to 0 or
 * false. Callers can therefore tell "absent" from "zero" only on the boxed fields.
 */
package xyz.fennerix.auren.net;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Plain DTOs for the site API's JSON, serialized with Gson. */
public final class ApiModels {

    private ApiModels() {}

    /**
     * Sent with a claim code plus the player's UUID and username; ClaimResponse comes back with an
     * account id and a display name.
     */
    public static final class ClaimRequest {
        public final String code;
        public final String mcUuid;
        public final String mcUsername;
        public ClaimRequest(String code, String mcUuid, String mcUsername) {
            this.code = code;
            this.mcUuid = mcUuid;
            this.mcUsername = mcUsername;
        }
    }

    public static final class ClaimResponse {
        public String accountId;
        public String displayName;
    }

    /**
     * Any field may be null after decoding, including the boxed elder, age, ar and wemm, so
     * readers must check for null before unboxing.
     */
    public static final class RosterCharacter {
        public String id;
        public String name;
        public String race;
        public String title;
        public String status;
        public Boolean elder;
        public String trade;
        public String born;
        public String oath;
        public String flaw;
        public String lineage;
        public Integer age;
        public Integer ar;
        public String lookSheet;
        public String blurb;
        /** The character's own skin, if any. */
        public Skin skin;
        public House house;
        public BirthOrigin origin;
        public Integer wemm;
    }

    public static final class House {
        public String id;
        public String name;
        public String colour;
        /** The house's place in the hierarchy. */
        public Rung rung;
        public String originTown;
        public Integer weave;
        public String second;
        public String outfit;
        public String cape;
    }

    /**
     * rank is a primitive, so a Rung decoded without a rank reads 0.
     */
    public static final class Rung {
        public int rank;
        public String name;
    }

    /** Where a character was born. */
    public static final class BirthOrigin {
        /**
         * x and z are boxed, so an origin without coordinates keeps both null rather than reading
         * as 0, 0.
         */
        public String town;
        public Integer x;
        public Integer z;
        public BirthGoods goods;
    }

    public static final class BirthGoods {
        /**
         * Each list is null, not empty, when its key is missing from the JSON.
         */
        public java.util.List<String> tools;
        public java.util.List<String> clothes;
        public java.util.List<String> food;
    }

    public static final class Skin {
        public String hash;
        public String model;
        public String path;
    }

    public static final class RosterResponse {
        public String accountId;
        public List<RosterCharacter> characters;
    }

    public static final class PresenceRequest {
        public final String mcUuid;
        public final String characterId;
        public PresenceRequest(String mcUuid, String characterId) {
            this.mcUuid = mcUuid;
            this.characterId = characterId;
        }
    }

    /**
     * All fields are final and set once; the matching MarketSale reply keeps its pence amounts as
     * longs and its taken count as an int.
     */
    public static final class MarketSell {
        public final String mcUuid;
        public final String characterId;
        public final String item;
        public final int count;
        public MarketSell(String mcUuid, String characterId, String item, int count) {
            this.mcUuid = mcUuid;
            this.characterId = characterId;
            this.item = item;
            this.count = count;
        }
    }

    public static final class MarketSale {
        public int taken;
        public long paidPence;
        public long pursePence;
    }

    /** One Aedre line: its capacity, what is available and the hourly refill. */
    public static final class AedreLine {
        public String name;
        public int capacity;
        public int available;
        public int refillPerHour;
    }

    /** One spend inside a draw request. */
    public static final class AedreDraw {
        /**
         * Unlike the other request types, these fields are not final, but only the constructor
         * here sets them.
         */
        public String line;
        public String characterId;
        public int amount;
        public int wemm;
        public AedreDraw(String line, String characterId, int amount, int wemm) {
            this.line = line;
            this.characterId = characterId;
            this.amount = amount;
            this.wemm = wemm;
        }
    }

    /** Result of one spend. */
    public static final class AedreResult {
        public String line;
        public String characterId;
        public int took;
        public int remaining;
        /**
         * wemm is boxed, so a result can leave it null, and error stays null unless the site sends
         * one.
         */
        public Integer wemm;
        public String error;
    }

    public static final class AedreReport {
        public List<AedreResult> results;
        public List<AedreLine> lines;
    }

    /** POST body: the draw list wrapped as {draws:[...]}. */
    private static final class AedreDraws {
        /**
         * The list reference is stored as passed, not copied, so later changes to the caller's
         * list show up in the serialized body.
         */
        final List<AedreDraw> draws;
        AedreDraws(List<AedreDraw> draws) { this.draws = draws; }
    }

    /**
     * Returns Object so the wrapper type stays private while still serving as a request body; Gson
     * writes it under its field name, as {"draws": [...]}.
     */
    public static Object aedreDraws(List<AedreDraw> draws) { return new AedreDraws(draws); }

    public static final class MarketPending {
        public java.util.List<MarketOrder> orders;
    }

    public static final class MarketOrder {
        public String id;
        public String item;
        public int count;
    }

    public record MarketClaim(String mcUuid, String characterId, String token) {}

    /** mcUuid is the holder; held groups each receipt token with the order ids it stands for. */
    public record MarketReconcile(String mcUuid, List<MarketReceipt> held) {}

    /** One holding's token and the order ids inside it. */
    public record MarketReceipt(String token, List<String> ids) {}

    /**
     * settled lists order ids; released is a plain count that reads 0 when absent.
     */
    public static final class MarketReconciled {
        public List<String> settled;
        public int released;
    }

    public static final class MarketCollected {
        public final String mcUuid;
        public final String characterId;
        public final List<String> ids;
        /**
         * The ids list is kept by reference, so it must not be changed after this body is built.
         */
        public MarketCollected(String mcUuid, String characterId, List<String> ids) {
            this.mcUuid = mcUuid;
            this.characterId = characterId;
            this.ids = ids;
        }
    }

    /**
     * Nests KinWho for me, spouse and heir, and KinAsk lists for asked and sent, each pointing
     * from and to a KinWho; any of these may be null when absent.
     */
    public static final class KinState {
        public KinWho me;
        public KinWho spouse;
        public List<KinAsk> asked;
        public List<KinAsk> sent;
        public List<KinChild> children;
        public KinWho heir;
    }

    public static final class KinWho {
        public String id;
        public String name;
        public String house;
        public Boolean played;
    }

    public static final class KinAsk {
        public String id;
        public String kind;
        public KinWho from;
        public KinWho to;
    }

    /**
     * grown and hoursLeft are primitives, so missing keys read as false and 0.
     */
    public static final class KinChild {
        public String id;
        public String name;
        public boolean grown;
        public int hoursLeft;
        public String other;
    }

    /**
     * Can carry a full KinState, so one reply holds both the outcome and the state whenever the
     * site includes it.
     */
    public static final class KinDone {
        public boolean ok;
        public String heirId;
        public Integer successions;
        public KinState state;
    }

    public static final class SuccessionRequest {
        public String mcUuid;
        public String characterId;
        public String heirName;
        public String epitaph;
        public SuccessionRequest(String mcUuid, String characterId, String heirName, String epitaph) {
            this.mcUuid = mcUuid;
            this.characterId = characterId;
            this.heirName = heirName;
            this.epitaph = epitaph;
        }
    }

    public static final class SuccessionResponse {
        public String heirId;
        public int successions;
    }

    public static final class LookRequest {
        public String mcUuid;
        public String characterId;
        public int face;
        public int hair;
        public LookRequest(String mcUuid, String characterId, int face, int hair) {
            this.mcUuid = mcUuid;
            this.characterId = characterId;
            this.face = face;
            this.hair = hair;
        }
    }

    /**
     * Every field but mcUuid starts as an empty string, so an unset field is sent as "" rather
     * than dropped, since Gson skips null fields by default.
     */
    public static final class CensusRequest {
        public final String mcUuid;
        public String town = "";
        public String race = "";
        public String name = "";
        public String house = "";
        public String colour = "";
        public String craft = "";
        public String age = "";
        public String weave = "";
        public String second = "";
        public String outfit = "";
        public String cut = "";
        /**
         * The annotation fixes the JSON key as heightCm whatever the field is called.
         */
        @SerializedName("heightCm")
        public String heightCm = "";
        public String build = "";
        public String bearing = "";
        public String hair = "";
        public String eyes = "";
        public String complexion = "";
        public String voice = "";
        public String marks = "";
        public String born = "";
        public String tongue = "";
        public String account = "";
        public CensusRequest(String mcUuid) { this.mcUuid = mcUuid; }
    }

    /**
     * living and pending share the Soul shape; cap and full are primitives, reading 0 and false
     * when omitted.
     */
    public static final class CensusOptions {
        public List<Race> races;
        public List<Town> towns;
        public List<Soul> living;
        public List<Soul> pending;
        public int cap;
        public boolean full;
        public List<String> colours;
    }

    public static final class Race {
        public String key;
        public String name;
        public String gloss;
        public String note;
        public String traits;
    }

    public static final class Town {
        public String name;
        public String region;
        public boolean forsaken;
        public String note;
    }

    public static final class Soul {
        public String id;
        public String name;
        public String house;
    }

    public static final class CensusHouse {
        public StandingHouse house;
    }

    public static final class StandingHouse {
        public String id;
        public String name;
        public String originTown;
    }

    public static final class CensusEntry {
        public String characterId;
        public String house;
        public boolean petitioned;
    }

    /**
     * Holds the same error and reason pair that ApiResult.Refused carries.
     */
    public static final class ErrorBody {
        public String error;
        public String reason;
    }
}
