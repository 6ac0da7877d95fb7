/*
 * Builder for messages whose payload is not modelled: only headers are available, and any payload
 * access throws.
 */
package com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

final class UnspecifiedLazyInitializingJsonNodeMessageBuilder extends LazyInitializingJsonNodeMessageBuilder {

    UnspecifiedLazyInitializingJsonNodeMessageBuilder(ObjectMapper objectMapper) {
        super(objectMapper);
    }

    @Override
    public JsonNode getPayload() {
        throw new UnsupportedOperationException("Payload access is not supported");
    }

}
