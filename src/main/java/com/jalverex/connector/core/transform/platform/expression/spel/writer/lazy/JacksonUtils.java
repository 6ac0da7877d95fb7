package com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy;

import tools.jackson.databind.JsonNode;

/**
 * Utilities for handing the values of existing {@link JsonNode scalar nodes} to expressions.
 */
final class JacksonUtils {

    private JacksonUtils() {
    }

    /**
     * Extracts the plain Java value of a scalar node: a String, Number, Boolean or byte[].
     */
    static Object extractValue(JsonNode node) {
        return switch (node.getNodeType()) {
            case STRING -> node.stringValue();
            case NUMBER -> node.numberValue();
            case BOOLEAN -> node.booleanValue();
            case BINARY -> node.binaryValue();
            default -> throw new IllegalArgumentException("Unsupported value node type: " + node.getNodeType());
        };
    }

}
