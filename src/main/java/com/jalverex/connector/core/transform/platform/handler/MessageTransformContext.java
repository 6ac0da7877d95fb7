/*
 * Holds the per-message state that transform expressions read and write: the source message, a
 * target builder made for the target content-type category with the given ObjectMapper, and a map
 * of scratch variables. TransformMessageHandler.transform creates one instance per call and passes
 * it as the root object to each expression in turn.
 */
package com.jalverex.connector.core.transform.platform.handler;

import com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy.ContentTypeCategory;
import com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy.LazyInitializingJsonNodeMessageBuilder;

import java.util.HashMap;
import java.util.Map;

import org.springframework.messaging.Message;

import tools.jackson.databind.ObjectMapper;

public final class MessageTransformContext {

    private final Message<?> source;
    private final LazyInitializingJsonNodeMessageBuilder target;
    /**
     * A plain HashMap shared by all expressions of one transformation, so a value put here by one
     * expression is visible to the later ones.
     */
    private final Map<String, Object> var = new HashMap<>();

    MessageTransformContext(
            Message<?> source,
            ContentTypeCategory targetContentTypeCategory,
            ObjectMapper objectMapper) {
        this.source = source;
        this.target = targetContentTypeCategory.createJsonNodeMessageBuilder(objectMapper);
    }

    public Message<?> getSource() {
        return source;
    }

    public LazyInitializingJsonNodeMessageBuilder getTarget() {
        return target;
    }

    public Map<String, Object> getVar() {
        return var;
    }
}
