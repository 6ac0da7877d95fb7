/*
 * Test helpers that start the library through auto-configuration and build configurations and
 * handlers from MIME strings and SpEL expression strings. properties builds the configuration, and
 * handler asks the factory for a handler with empty mapping arguments. transform chains the two
 * and runs one message with a fixed header.
 */
package com.jalverex.connector.core.transform.platform;

import com.jalverex.connector.core.transform.platform.handler.TransformMessageHandler;
import com.jalverex.connector.core.transform.platform.properties.TransformProperties;

import java.util.Arrays;
import java.util.Map;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.util.MimeType;

/**
 * Starts the library as an application does, through its auto-configuration registration, and builds configurations.
 */
public final class TransformTestSupport {

    public static final String JSON = "application/json";
    public static final String XML = "application/xml";
    /**
     * Tests use this vendor content type for payloads that pass through without being read.
     */
    public static final String UNSPECIFIED = "application/vnd.solace.micro-integration.unspecified";

    /**
     * Enabling auto-configuration here brings in the library's beans the way an application
     * receives them.
     */
    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    public static class Application {
    }

    private TransformTestSupport() {
    }

    public static TransformProperties properties(String source, String target, String... expressions) {
        var properties = new TransformProperties();
        properties.getSourcePayload().setContentType(MimeType.valueOf(source));
        properties.getTargetPayload().setContentType(MimeType.valueOf(target));
        // Expressions are parsed and appended in the order given, and that order is the order they
        // run in; with no expressions the configuration has none.
        Arrays.stream(expressions).forEach(e -> {
            var expression = new TransformProperties.ExpressionProperties();
            expression.setTransform(new SpelExpressionParser().parseExpression(e));
            properties.getExpressions().add(expression);
        });
        return properties;
    }

    public static TransformMessageHandler handler(TransformMessageHandler.Factory factory, TransformProperties properties) {
        return factory.create(properties, Map.of(), Map.of(), Map.of());
    }

    public static Message<Object> transform(TransformMessageHandler.Factory factory, Object payload,
            String source, String target, String... expressions) {
        // Every message carries the header in=v, which tests read back through
        // source.headers['in'].
        return handler(factory, properties(source, target, expressions))
                .transform(new MessageHeaders(Map.of("in", "v")), payload);
    }
}
