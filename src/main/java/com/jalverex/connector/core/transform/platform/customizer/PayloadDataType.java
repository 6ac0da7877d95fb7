package com.jalverex.connector.core.transform.platform.customizer;

/**
 * Models the type of a payload of a message
 * 
 */
public enum PayloadDataType {
    /**
     * The order of the constants fixes their ordinal values.
     */
    STRING,
    BINARY,
    ARRAY,
    OBJECT;
}
