package com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

import java.util.function.Function;

import org.springframework.lang.Nullable;
import org.springframework.util.Assert;

/**
 * {@link ContainerNodeElementInitializer} for an element of an {@link ObjectNode} parent with a given name. The child
 * node will be added to the parent node under that name, if it does not exist and if the wrapped node was accessed
 * via {@link #getOrInitElement}. If the wrapped node is not accessed, it will not be added to the parent at all.
 */
final class ObjectNodeElementInitializer implements ContainerNodeElementInitializer {

    private final ObjectMapper objectMapper;
    private final ObjectNode parentNode;
    private final String name;
    /**
     * Cached after the first getOrInitElement call, so the parent is read or changed at most once.
     */
    private @Nullable JsonNode elementNode;

    ObjectNodeElementInitializer(ObjectMapper objectMapper, ObjectNode parentNode, String name) {
        this.objectMapper = objectMapper;
        this.parentNode = parentNode;
        this.name = name;
    }

    @Override
    public <T extends JsonNode> T getOrInitElement(Class<T> elementType,
                                                   Function<ObjectMapper, T> newInstanceSupplier) {
        if (elementNode == null) {
            // An existing JSON null or missing value counts as absent and is overwritten. For
            // example, {"a":null} becomes {"a":{}} when an object is requested.
            if (parentNode.has(this.name) && !parentNode.get(this.name).isNull() && !parentNode.get(this.name).isMissingNode()) {
                elementNode = parentNode.get(this.name);
            } else {
                elementNode = newInstanceSupplier.apply(objectMapper);
                parentNode.set(name, elementNode);
            }
            Assert.notNull(elementNode, "Element node must not be null");
        }
        // Throws ClassCastException if the existing element is of another type, such as an array
        // where an object is requested.
        return elementType.cast(elementNode);
    }

    @Override
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

}
