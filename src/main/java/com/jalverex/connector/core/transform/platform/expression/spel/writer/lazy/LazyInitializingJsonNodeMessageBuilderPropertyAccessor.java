/*
 * Resolves the two top-level properties of a message builder for SpEL and hands out initializers,
 * so that further indexing goes through the index accessor. Reading headers returns the builder's
 * current headers initializer, and reading payload works only for structured builders. Writing
 * either property replaces the whole container. The value is serialized with the builder's mapper,
 * checked to be the right container type, and wrapped in a new initializer that the builder then
 * stores.
 */
package com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ContainerNode;
import tools.jackson.databind.node.ObjectNode;
import tools.jackson.databind.node.POJONode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.AccessException;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.PropertyAccessor;
import org.springframework.expression.TypedValue;
import org.springframework.lang.Nullable;
import org.springframework.util.Assert;

/**
 * The root writer {@link PropertyAccessor property accessor} which defines how properties (headers and payload) of the
 * root {@link LazyInitializingJsonNodeMessageBuilder message builder} object are accessed. In particular:
 * <ul>
 *     <li>headers may be read and set</li>
 *     <li>payload may only be read and set for structured message builders</li>
 * </ul>
 */
public final class LazyInitializingJsonNodeMessageBuilderPropertyAccessor implements PropertyAccessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(LazyInitializingJsonNodeMessageBuilderPropertyAccessor.class);

    private static final Class<?>[] SUPPORTED_CLASSES = new Class<?>[]{LazyInitializingJsonNodeMessageBuilder.class};
    private static final String HEADERS = "headers";
    private static final String PAYLOAD = "payload";

    @Override
    public Class<?>[] getSpecificTargetClasses() {
        return SUPPORTED_CLASSES;
    }

    @Override
    public boolean canRead(EvaluationContext context, @Nullable Object target, String name) {
        return target instanceof LazyInitializingJsonNodeMessageBuilder;
    }

    @Override
    public TypedValue read(EvaluationContext context, @Nullable Object target, String name) throws AccessException {
        if (target instanceof LazyInitializingJsonNodeMessageBuilder messageBuilder) {
            // canRead accepts any property name, so an unknown name reaches the default branch
            // here and throws.
            return switch (name) {
                case HEADERS -> new TypedValue(messageBuilder.getHeadersElementInitializer());
                case PAYLOAD -> {
                    // Unspecified builders have no payload initializer, so reading payload on them
                    // throws.
                    if (messageBuilder instanceof StructuredLazyInitializingJsonNodeMessageBuilder structuredMessageBuilder) {
                        yield new TypedValue(structuredMessageBuilder.getPayloadElementInitializer());
                    } else {
                        throw new UnsupportedOperationException("Payload cannot be read");
                    }
                }
                default -> throw new IllegalArgumentException("Message does not have property: " + name);
            };
        } else {
            throw new IllegalArgumentException("Unsupported target type: "
                    + (target != null ? target.getClass() : null));
        }
    }

    @Override
    public boolean canWrite(EvaluationContext context, @Nullable Object target, String name) {
        return target instanceof LazyInitializingJsonNodeMessageBuilder;
    }

    @Override
    public void write(EvaluationContext context, @Nullable Object target, String name,
                      @Nullable Object newValue) throws AccessException {
        if (target instanceof LazyInitializingJsonNodeMessageBuilder messageBuilder) {
            switch (name) {
                case HEADERS -> {
                    // Null is refused up front because the conversion below calls getClass on the
                    // value.
                    Assert.notNull(newValue, () -> "Cannot set 'headers' to null");
                    // Headers are rebuilt with null-ignoring on, which
                    // setHeadersElementInitializer requires. For example, assigning a map {"a":1}
                    // produces a new object node {"a":1}, which replaces the old headers entirely.
                    StaticContainerNodeInitializer<ObjectNode> newHeadersNode = wrapInContainerNodeElementInitializer(messageBuilder.getObjectMapper(),
                            newValue, ObjectNode.class, true);
                    messageBuilder.setHeadersElementInitializer(newHeadersNode);
                }
                case PAYLOAD -> {
                    if (messageBuilder instanceof StructuredLazyInitializingJsonNodeMessageBuilder structuredMessageBuilder) {
                        Assert.notNull(newValue, () -> "Cannot set 'payload' to null");
                        // The payload may be either an object or an array, and null writes inside
                        // it are kept rather than dropped. A scalar such as a string fails the
                        // container check.
                        StaticContainerNodeInitializer<?> newPayloadNode = wrapInContainerNodeElementInitializer(structuredMessageBuilder.getObjectMapper(),
                                newValue, ContainerNode.class, false);
                        structuredMessageBuilder.setPayloadElementInitializer(newPayloadNode);
                    } else {
                        throw new UnsupportedOperationException("Payload cannot be written");
                    }
                }
                default -> throw new IllegalArgumentException("Message does not have property: " + name);
            }
        } else {
            throw new IllegalArgumentException("Unsupported target type: "
                    + (target != null ? target.getClass() : null));
        }
    }

    /**
     * A POJONode is unwrapped first, so the object it holds is what gets serialized.
     */
    private static <T extends ContainerNode<T>> StaticContainerNodeInitializer<T> wrapInContainerNodeElementInitializer(
            ObjectMapper objectMapper, Object value, Class<T> containerType, boolean shouldIgnoreNullDirectDescendents) {
        T containerNode = convertPojoToContainerNode(objectMapper, value instanceof POJONode pojoNode
                ? pojoNode.getPojo() : value, containerType);
        return new StaticContainerNodeInitializer<>(objectMapper, containerNode, shouldIgnoreNullDirectDescendents);
    }

    private static <T extends ContainerNode<T>> T convertPojoToContainerNode(ObjectMapper objectMapper, Object pojo,
                                                                             Class<T> containerType) {
        LOGGER.trace("Converting POJO of type {} to a container node of type {}", pojo.getClass(), containerType);
        JsonNode serializedNode = objectMapper.valueToTree(pojo);
        // For example, a List serializes to an ArrayNode, which passes for the payload
        // (ContainerNode) but fails for headers (ObjectNode) with an IllegalArgumentException.
        if (containerType.isInstance(serializedNode)) {
            return containerType.cast(serializedNode);
        } else {
            throw new IllegalArgumentException(String.format("Expected value of type %s, but got %s (serialized from %s) instead",
                    containerType, serializedNode.getClass(), pojo.getClass()));
        }
    }

}
