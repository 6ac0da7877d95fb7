/*
 * Maps each content type category to a factory for its message builder: STRUCTURED yields a
 * builder whose payload can be read and replaced, and UNSPECIFIED yields one whose payload access
 * throws.
 */
package com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy;

import tools.jackson.databind.ObjectMapper;

import java.util.function.Function;

/**
 * Enum of message builder content type categories.
 */
public enum ContentTypeCategory {

    /**
     * Structured content type category.
     */
    STRUCTURED(StructuredLazyInitializingJsonNodeMessageBuilder::new),

    /**
     * Unspecified content type category.
     */
    UNSPECIFIED(UnspecifiedLazyInitializingJsonNodeMessageBuilder::new);

    private final Function<ObjectMapper, LazyInitializingJsonNodeMessageBuilder> messageBuilderFactory;

    ContentTypeCategory(Function<ObjectMapper, LazyInitializingJsonNodeMessageBuilder> messageBuilderFactory) {
        this.messageBuilderFactory = messageBuilderFactory;
    }

    /**
     * Applies the factory on every call, so each call returns a new builder bound to the given
     * mapper.
     */
    public LazyInitializingJsonNodeMessageBuilder createJsonNodeMessageBuilder(ObjectMapper objectMapper) {
        return messageBuilderFactory.apply(objectMapper);
    }

}
