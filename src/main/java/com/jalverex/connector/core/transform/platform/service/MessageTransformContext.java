/*
 * Bundles the state that transform expressions see for a single message: the source message to
 * read, a target builder to write into, and a scratch map. A new context is built for each
 * transformed message, so nothing here carries over between messages.
 */
package com.jalverex.connector.core.transform.platform.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy.ContentTypeCategory;
import com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy.LazyInitializingJsonNodeMessageBuilder;

import java.util.HashMap;
import java.util.Map;

import org.springframework.messaging.Message;

@SuppressWarnings("unused")
public class MessageTransformContext {

    private final Message<?> source;
    private final LazyInitializingJsonNodeMessageBuilder target;
    /**
     * Lives only as long as this context, so values put here by one expression can be read by
     * later expressions of the same transform.
     */
    private final Map<String, Object> var = new HashMap<>();

    @SuppressWarnings({"rawtypes"})
    MessageTransformContext(Message<?> source, ContentTypeCategory targetContentTypeCategory, ObjectMapper objectMapper) {
        this.source = source;
        // The target content-type category decides which builder is created; the object mapper is
        // passed on so the builder can produce JSON nodes.
        this.target = targetContentTypeCategory.createJsonNodeMessageBuilder(objectMapper);
    }

    public Message<?> getSource() {
        return source;
    }

    public LazyInitializingJsonNodeMessageBuilder getTarget() {
        return target;
    }


    // Utility map for sharing data across expressions
    public Map<String, Object> getVar() {
        return var;
    }
}
