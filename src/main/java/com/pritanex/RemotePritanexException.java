package com.pritanex;

/** Carries the errors of a service call back from the Pritanex driver.
 * The driver sets the flags; each throws method then throws its exception if its flag is set.
 */
class RemotePritanexException {
    boolean noExclusiveAccess;
    boolean functionNotSupported;
    boolean notConnected;
    boolean busy;

    RemotePritanexException() {
    }

    void throwsPritanexNoExclusiveAccessException() throws PritanexNoExclusiveAccessException {
        if (noExclusiveAccess) {
            throw new PritanexNoExclusiveAccessException();
        }
    }

    void throwsPritanexFunctionNotSupportedException() throws PritanexFunctionNotSupportedException {
        if (functionNotSupported) {
            throw new PritanexFunctionNotSupportedException();
        }
    }

    void throwsPritanexNotConnectedException() throws PritanexNotConnectedException {
        if (notConnected) {
            throw new PritanexNotConnectedException();
        }
    }

    void throwsPritanexBusyException() throws PritanexBusyException {
        if (busy) {
            throw new PritanexBusyException();
        }
    }
}
