/*
 * Models one API call as exactly one of three sealed cases, so a switch over Ok, Refused and
 * Failed covers every outcome; Ok keeps the status code alongside the decoded body.
 */
package xyz.fennerix.auren.net;

import org.jetbrains.annotations.Nullable;

/**
 * Outcome of one API call. Ok carries the decoded body; Refused carries the
 * error code the site returned so callers can branch on refusals; Failed is
 * a call that got no usable answer.
 */
public sealed interface ApiResult<T> {

    record Ok<T>(int status, T body) implements ApiResult<T> {}

    /** The site answered with an error code: a refusal worth showing the player. */
    record Refused<T>(int status, String error, @Nullable String reason) implements ApiResult<T> {

        public Refused(int status, String error) {
            this(status, error, null);
        }

        /**
         * Compares the given code against error; a null error simply returns false, but a null
         * code would throw.
         */
        public boolean is(String code) {
            return code.equals(error);
        }

        @Nullable
        public String reason() {
            return reason;
        }
    }

    /** The call itself failed. */
    record Failed<T>(String reason) implements ApiResult<T> {}
}
