/*
 * Adds a replaceable payload container to the base builder. The payload starts as an empty object
 * that keeps null children, and the property accessor swaps in a new initializer whenever the
 * payload is assigned.
 */
package com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Defines message builders that work with messages of structured content types.
 */
final class StructuredLazyInitializingJsonNodeMessageBuilder extends LazyInitializingJsonNodeMessageBuilder {

    private StaticContainerNodeInitializer<?> payload;

    StructuredLazyInitializingJsonNodeMessageBuilder(ObjectMapper objectMapper) {
        super(objectMapper);

        payload = new StaticContainerNodeInitializer<>(objectMapper, objectMapper.createObjectNode());
    }

    @Override
    public JsonNode getPayload() {
        // Returns whichever container the latest assignment stored, object or array.
        return payload.getNode();
    }

    StaticContainerNodeInitializer<?> getPayloadElementInitializer() {
        return payload;
    }

    void setPayloadElementInitializer(StaticContainerNodeInitializer<?> payload) {
        this.payload = payload;
    }

}
