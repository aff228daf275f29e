/* Stand-in for FTB Chunks' ClaimResult: whether a claim or unclaim went through. */
package dev.ftb.mods.ftbchunks.api;

public record ClaimResult(boolean success, String reason) {
    static ClaimResult ok() {
        return new ClaimResult(true, "");
    }

    static ClaimResult refused(String reason) {
        return new ClaimResult(false, reason);
    }

    public boolean isSuccess() {
        return this.success;
    }
}
