/*
 * Holds the headers object and the mapper that both builder kinds share, and leaves payload access
 * to the subclasses. Headers start as an empty object whose initializer drops null entries, and
 * any replacement must keep that setting.
 */
package com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Defines basic functionality all message builders should support, regardless of specific content-type goals.
 */
public abstract sealed class LazyInitializingJsonNodeMessageBuilder
        permits StructuredLazyInitializingJsonNodeMessageBuilder, UnspecifiedLazyInitializingJsonNodeMessageBuilder {

    private final ObjectMapper objectMapper;
    private StaticContainerNodeInitializer<ObjectNode> headers;

    LazyInitializingJsonNodeMessageBuilder(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        setHeadersElementInitializer(new StaticContainerNodeInitializer<>(objectMapper,
                objectMapper.createObjectNode(), true));
    }

    public ObjectNode getHeaders() {
        return headers.getNode();
    }

    public abstract JsonNode getPayload();

    ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    StaticContainerNodeInitializer<ObjectNode> getHeadersElementInitializer() {
        return headers;
    }

    /**
     * Rejects initializers without null-ignoring, so that header writes of null keep removing
     * keys. The property accessor's headers write passes true to satisfy this check.
     */
    void setHeadersElementInitializer(StaticContainerNodeInitializer<ObjectNode> headers) {
        if (!headers.shouldIgnoreNullDirectDescendents()) {
            throw new IllegalArgumentException("Headers element initializer must ignore null direct descendents");
        }
        this.headers = headers;
    }

}
