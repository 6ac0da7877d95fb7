package com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;

import java.util.function.Function;

import org.springframework.lang.Nullable;
import org.springframework.util.Assert;

/**
 * {@link ContainerNodeElementInitializer} for an element of an {@link ArrayNode} parent at a given index. If no usable
 * element exists at that index, a new one is only created when it is first requested via {@link #getOrInitElement},
 * in which case the {@link ArrayNode} is extended with nulls as needed and the new element is set at the given index.
 */
final class ArrayNodeElementInitializer implements ContainerNodeElementInitializer {

    private final ObjectMapper objectMapper;
    private final ArrayNode parentNode;
    private final int index;
    /**
     * Cached after the first getOrInitElement call, so later calls return this same node without
     * re-reading the parent.
     */
    private @Nullable JsonNode elementNode;

    ArrayNodeElementInitializer(ObjectMapper objectMapper, ArrayNode parentNode, int index) {
        this.objectMapper = objectMapper;
        this.parentNode = parentNode;
        this.index = index;
    }

    @Override
    public <T extends JsonNode> T getOrInitElement(Class<T> elementType,
                                                   Function<ObjectMapper, T> newInstanceSupplier) {
        if (elementNode == null) {
            // An existing JSON null or missing node counts as absent and is replaced by a new
            // instance.
            if (parentNode.has(this.index) && !parentNode.get(this.index).isNull() && !parentNode.get(this.index).isMissingNode()) {
                elementNode = parentNode.get(this.index);
            } else {
                elementNode = newInstanceSupplier.apply(objectMapper);
                // Fill in the array with nulls
                for (int i = parentNode.size(); i <= this.index; i++) {
                    parentNode.addNull();
                }
                // The array is padded with nulls first so that set only replaces an existing slot.
                // For example, size 2 and index 4 adds nulls at 2, 3 and 4, then index 4 is
                // replaced.
                parentNode.set(this.index, elementNode);
            }
            Assert.notNull(elementNode, "Element node must not be null");
        }
        // Throws ClassCastException if an existing element is of another type, such as an array
        // where an object is requested.
        return elementType.cast(elementNode);
    }

    @Override
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

}
