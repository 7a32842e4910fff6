package fr.norvodor.sdk.utils.core;

/**
 * Result codes of the SDK calls.
 */
public final class CpcResult {

    public enum RESULT {
        OK,
        SERVICE_NOT_FOUND
    }

    /**
     * An error that carries its result code, handed to the error consumer of an SDK Single.
     */
    public static class ResultException extends Exception {
        private final RESULT result;

        public ResultException(String message, RESULT result) {
            super(message);
            this.result = result;
        }

        public RESULT getResult() {
            return result;
        }
    }
}
