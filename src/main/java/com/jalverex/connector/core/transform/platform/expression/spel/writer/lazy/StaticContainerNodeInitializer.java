/*
 * Wraps a container node that already exists, so getOrInitElement never creates or attaches
 * anything. It ignores its supplier and only casts the held node to the requested type. The flag
 * it carries tells the index accessor whether a null write to a direct child should remove that
 * child instead of storing a JSON null.
 */
package com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ContainerNode;

import java.util.function.Function;

/**
 * {@link ContainerNodeElementInitializer} that wraps an already existing {@link ContainerNode node}, such as one
 * found via indexed access, or the root of the message builder (ie. headers or payload).
 */
final class StaticContainerNodeInitializer<V extends ContainerNode<V>> implements ContainerNodeElementInitializer,
        ContainerNodeWithIgnorableNullDirectDescendents {

    private final ObjectMapper objectMapper;
    private final V node;
    private final boolean shouldIgnoreNullDirectDescendents;

    /**
     * Defaults to keeping null children. This is the form used for nested arrays and objects found
     * on read and for the initial payload.
     */
    StaticContainerNodeInitializer(ObjectMapper objectMapper, V node) {
        this(objectMapper, node, false);
    }

    StaticContainerNodeInitializer(ObjectMapper objectMapper, V node, boolean shouldIgnoreNullDirectDescendents) {
        this.objectMapper = objectMapper;
        this.node = node;
        this.shouldIgnoreNullDirectDescendents = shouldIgnoreNullDirectDescendents;
    }

    @Override
    public <T extends JsonNode> T getOrInitElement(Class<T> elementType,
                                                   Function<ObjectMapper, T> newInstanceSupplier) {
        return elementType.cast(node);
    }

    V getNode() {
        return node;
    }

    @Override
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    @Override
    public boolean shouldIgnoreNullDirectDescendents() {
        return shouldIgnoreNullDirectDescendents;
    }

}
