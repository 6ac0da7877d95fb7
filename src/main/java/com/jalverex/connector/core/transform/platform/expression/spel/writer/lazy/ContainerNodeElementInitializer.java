package com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

import java.util.function.Function;

/**
 * Representation of an initializer for a {@link JsonNode} element of a
 * {@link tools.jackson.databind.node.ContainerNode} parent, as used by the
 * {@link LazyInitializingContainerNodeIndexAccessor indexed access}. The element is returned if it exists, otherwise
 * it is only created and added to the parent once {@link #getOrInitElement} is invoked.
 */
interface ContainerNodeElementInitializer {

    <T extends JsonNode> T getOrInitElement(Class<T> elementType, Function<ObjectMapper, T> newInstanceSupplier);

    /**
     * Child initializers are created with this mapper, so one mapper is shared down the whole
     * access chain.
     */
    ObjectMapper getObjectMapper();

}
