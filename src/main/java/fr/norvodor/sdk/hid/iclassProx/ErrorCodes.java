/*
 * Maps numeric error codes to constants with readable descriptions. Codes 0 to 60 sit beside 250
 * to 255 (timeout, port, input, fail and ER_OK) and a block from 65531 to 65535 for message-level
 * failures. Callers turn a raw code into a constant through getEnumByValue and then read its
 * description. Success is ER_OK at 255, not 0; 0 is ER_COMMUNICATION_ERROR.
 */
package fr.norvodor.sdk.hid.iclassProx;

public enum ErrorCodes {
    ER_COMMUNICATION_ERROR(0, "A communications error was detected"),
    ER_CARD_NOT_FOUND(1, "A card was not found by the performAnticollision command"),
    ER_NOT_SUPPORTED(3, "Command not supported in current version of the iCLASS SE Reader Module"),
    ER_TLV_NOT_FOUND(4, "Message TLV not found in current version of the iCLASS SE Reader Module"),
    ER_TLV_MALFORMED(5, "The message TLV is not constructed properly"),
    ER_ISO7816_EXCEPTION(6, "An unrecoverable violation of ISO/IEC 7816 occurred"),
    ER_OUT_OF_VOLATILE_MEMORY(8, "Memory / storage exceptions"),
    ER_OUT_OF_PERSISTENT_MEMORY(13, "Memory / storage exceptions"),
    ER_STORE_FULL(16, "Memory / storage exceptions"),
    ER_INVALID_STORE_OPERATION(17, "Object has not been found in the store"),
    ER_STORE_ACCESS_LOCKED(18, "Security conditions have not been met so access to the store has been blocked"),
    ER_SNMP_INVALID_ENGINE_ID(21, "SNMP message processing exceptions : Invalid Engine ID"),
    ER_SNMP_INVALID_MESSAGE_SECURITY_FLAGS(22, "SNMP message processing exceptions : Invalid Message Security Flags"),
    ER_SNMP_INVALID_MESSAGE_VERSION(23, "SNMP message processing exceptions : Invalid MEssage Security Flags"),
    ER_SNMP_INSUFFICIENT_BUFFER(24, "SNMP message processing exceptions : Invalid Message Version"),
    ER_SNMP_INVALID_MESSAGE_AUTHENTICATION(25, "SNMP message processing exceptions : Insufficient buffer"),
    ER_SNMP_INVALID_USERNAME(28, "SNMP message processing exceptions : Invalid Message Authentication"),
    ER_SNMP_INVALID_MESSAGE(29, "SNMP message processing exceptions : Invalid User Name"),
    ER_SNMP_INVALID_SECURITY_MODEL(30, "SNMP message processing exceptions : Invalid Message"),
    ER_APPLICATION_EXCEPTION(31, "Exception while processing an application"),
    ER_SIO_ERROR(34, "Exception from SIO processing of a card"),
    ER_ARTEMIS_EXCEPTION(60, "Exception from iCLASS SE Reader Module, likely due to an invalid parameter"),

    ER_TIMEOUT(250, "Timeout communication"),
    ER_COM_PORT_ALREADY_OPENED(251, "Com port Already Opened"),
    ER_INPUT_DATA_WRONG(252, "Input data wrong"),
    ER_NOT_IMPLEMENTED(253, "Not implemented"),
    ER_FAIL(254, "Fail"),
    ER_OK(255, "Ok  : no error"),
    INVALID_MESSAGE_CRC(65535, "INVALID MESSAGE CRC"),
    INVALID_MESSAGE_SOURCE_NODE_ID(65534, "INVALID MESSAGE SOURCE NODE ID"),
    INVALID_MESSAGE_LENGTH(65533, "INVALID_MESSAGE_LENGTH"),
    SYSTEM_NOT_INITIALIZED(65532, "INVALID_MESSAGE_LENGTH"),
    MESSAGE_DROPPED(65531, "MESSAGE_DROPPED");

    /**
     * Numeric code matched by getEnumByValue; each constant has its own value.
     */
    private int mValue;
    private String mDescription;

    ErrorCodes(int value, String description) {
        mValue = value;
        mDescription = description;
    }

    /**
     * Scans the constants in declaration order and returns the first whose value matches. The
     * numbering has gaps, so a code such as 2 or 7 gives null instead of a constant, and callers
     * must check for null before calling getDescription. With only 33 constants, the linear scan
     * is cheap.
     */
    public static ErrorCodes getEnumByValue(int value) {
        for (ErrorCodes errorCode : ErrorCodes.values()) {
            if (value == errorCode.getValue()) {
                return errorCode;
            }
        }
        return null;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getValue() {
        return mValue;
    }
}
