/*
 * Lets SpEL index into element initializers with string keys, treating each target as an object
 * node that is attached to its parent only when first touched. A read returns one of three things:
 * a plain value for a value node, a wrapper around an existing array or object, or a new
 * ObjectNodeElementInitializer for an absent key. That last case lets chained indexing continue
 * without writing anything. A write forces the target into existence and converts the new value
 * with the target's mapper. It then either sets the value or, for initializers that ignore null
 * direct descendents, drops the key.
 */
package com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ContainerNode;
import tools.jackson.databind.node.ObjectNode;
import tools.jackson.databind.node.POJONode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.AccessException;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.IndexAccessor;
import org.springframework.expression.TypedValue;
import org.springframework.lang.Nullable;

/**
 * This {@link IndexAccessor} provides the ability to access any {@link ContainerNode} element via its initializer.
 * For indexes that correspond to existing nodes, the element is returned from the container node. For indexes that
 * do not correspond to existing nodes, the element is only added to the container node when any direct (indexed)
 * access is invoked on the returned initializer.
 */
public final class LazyInitializingContainerNodeIndexAccessor implements IndexAccessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(LazyInitializingContainerNodeIndexAccessor.class);

    /**
     * SpEL uses this list to offer the accessor for targets that implement the initializer
     * interface.
     */
    private static final Class<?>[] SUPPORTED_CLASSES = new Class[]{ContainerNodeElementInitializer.class};

    @Override
    public Class<?>[] getSpecificTargetClasses() {
        return SUPPORTED_CLASSES;
    }

    @Override
    public boolean canRead(EvaluationContext context, @Nullable Object target, Object index) {
        return target instanceof ContainerNodeElementInitializer;
    }

    @Override
    public TypedValue read(EvaluationContext context, @Nullable Object target, Object index) throws AccessException {
        if (target instanceof ContainerNodeElementInitializer elementInitializer) {
            if (index instanceof String name) {
                // Reading forces the target to exist. For example, reading headers['x']['y'] when
                // 'x' is absent first returns an initializer for 'x` without touching headers. The
                // second index then creates headers.x as an empty object before looking up 'y'.
                ObjectNode targetNode = elementInitializer.getOrInitElement(ObjectNode.class,
                        ObjectMapper::createObjectNode);
                JsonNode targetElemNode = targetNode.get(name);
                // An explicit JSON null or missing node counts as absent, just like a key that is
                // not present.
                if (targetElemNode == null || targetElemNode.isNull() || targetElemNode.isMissingNode()) {
                    LOGGER.trace("Element '{}' not found in target node, returning generic initializer", name);
                    // The element is only created in the target node once it is accessed through this initializer
                    return new TypedValue(new ObjectNodeElementInitializer(elementInitializer.getObjectMapper(),
                            targetNode, name));
                } else {
                    if (targetElemNode instanceof POJONode) {
                        throw new IllegalArgumentException("POJO nodes are not supported in this context");
                    }
                    // Value nodes end the chain: they go through JacksonUtils.extractValue and are
                    // returned instead of a further initializer.
                    if (targetElemNode.isValueNode()) {
                        return new TypedValue(JacksonUtils.extractValue(targetElemNode));
                    } else if (targetElemNode instanceof ArrayNode arrayNode) {
                        // Existing arrays and objects are wrapped with the null-ignoring flag off,
                        // so null writes inside them are stored rather than removed.
                        return new TypedValue(new StaticContainerNodeInitializer<>(elementInitializer.getObjectMapper(),
                                arrayNode));
                    } else if (targetElemNode instanceof ObjectNode objectNode) {
                        return new TypedValue(new StaticContainerNodeInitializer<>(elementInitializer.getObjectMapper(),
                                objectNode));
                    } else {
                        throw new IllegalArgumentException("Unsupported node type: " + targetElemNode.getNodeType());
                    }
                }
            } else {
                // Any non-string index is rejected here, integers included.
                throw new IllegalArgumentException("Unsupported index type: " + index.getClass());
            }
        } else {
            throw new IllegalArgumentException("Unsupported target type: "
                    + (target != null ? target.getClass() : null));
        }
    }

    @Override
    public boolean canWrite(EvaluationContext context, @Nullable Object target, Object index) {
        return target instanceof ContainerNodeElementInitializer;
    }

    @Override
    public void write(EvaluationContext context, @Nullable Object target, Object index,
                      @Nullable Object newValue) throws AccessException {
        if (target instanceof ContainerNodeElementInitializer elementInitializer) {
            if (index instanceof String name) {
                ObjectNode targetNode = elementInitializer.getOrInitElement(ObjectNode.class,
                        ObjectMapper::createObjectNode);
                // The value is always converted before the check below. That check looks at both
                // this node and the raw value, so a NullNode or MissingNode passed in directly
                // also counts as null.
                JsonNode newValueNode = elementInitializer.getObjectMapper().valueToTree(newValue);
                // Only initializers that implement the ignorable-nulls interface and have it
                // enabled, such as headers, drop nulls. For example, with headers {"a":1}, writing
                // a value that converts to JSON null under 'a' removes 'a', while the same write
                // under 'b' changes nothing.
                if (target instanceof ContainerNodeWithIgnorableNullDirectDescendents ignorableNullDirectDescendents
                        && ignorableNullDirectDescendents.shouldIgnoreNullDirectDescendents() && (isNullableNode(newValueNode) || isNullableNode(newValue))) {
                    // Remove the index from the target node and stop the write operation
                    if (targetNode.has(name)) {
                        LOGGER.trace("Removing index '{}', since value being written is null", name);
                        targetNode.remove(name);
                    } else {
                        LOGGER.trace("Ignoring null value for index '{}'", name);
                    }
                } else {
                    // Indexed access on an ObjectNode
                    targetNode.set(name, newValueNode);
                }
            } else {
                throw new IllegalArgumentException("Unsupported index type: " + index.getClass());
            }
        } else {
            throw new IllegalArgumentException("Unsupported target type: "
                    + (target != null ? target.getClass() : null));
        }
    }

    /**
     * Returns false for null and for anything that is not a JsonNode; only JSON null and missing
     * nodes qualify.
     */
    private boolean isNullableNode(@Nullable Object value) {
        return value instanceof JsonNode jsonNode && (jsonNode.isNull() || jsonNode.isMissingNode());
    }

}
