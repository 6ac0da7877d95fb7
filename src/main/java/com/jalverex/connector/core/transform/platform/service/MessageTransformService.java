/*
 * Rewrites a Spring message by running configured SpEL expressions against a context that holds
 * the source message and a target builder. The serializer factory first turns the raw payload into
 * an interpreted source object and picks a target serializer for the resolved target type. The
 * expressions then run in list order with the context as root object. The target serializer turns
 * the filled builder into headers and a payload. Headers must be created after every expression
 * has run, because only then is the builder complete.
 */
package com.jalverex.connector.core.transform.platform.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalverex.connector.core.transform.platform.properties.TransformProperties;
import com.jalverex.connector.core.transform.platform.serialization.MessageSerializerFactory;
import com.jalverex.connector.core.transform.platform.serialization.TypeDescriptorCache;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.Assert;

public class MessageTransformService {

    private final EvaluationContext evaluationContext;
    private final TypeDescriptorCache typeDescriptorCache;
    private final MessageSerializerFactory messageSerializerFactory;

    private final static Logger LOGGER = LoggerFactory.getLogger(MessageTransformService.class);

    public MessageTransformService(EvaluationContext evaluationContext,
                                   MessageSerializerFactory messageSerializerFactory,
                                   TypeDescriptorCache typeDescriptorCache) {
        this.evaluationContext = evaluationContext;
        this.messageSerializerFactory = messageSerializerFactory;
        this.typeDescriptorCache = typeDescriptorCache;
    }

    /**
     * Transforms a message according to the provided transform properties.
     *
     * @param headerAccessor     The headers of the source message
     * @param payload            The payload of the source message
     * @param targetPayloadType  An optional target payload type. If null, the target payload type is resolved
     *                           from the source payload.
     * @param transformProperties The properties that control the transformation
     * @return  A new message with the transformed payload and headers
     */
    public Message<?> transform(MessageHeaderAccessor headerAccessor,
                                Object payload,
                                @Nullable TypeDescriptor targetPayloadType,
                                TransformProperties transformProperties) {
        if (!transformProperties.isEnabled()) {
            LOGGER.trace("Message transformation is disabled, returning original message");
            // When disabled, no serializer or expression runs and targetPayloadType is ignored;
            // the result carries the same payload and headers.
            return MessageBuilder.createMessage(payload, headerAccessor.getMessageHeaders());
        }

        // If no target type is provided, we'll work out the type from the source payload
        targetPayloadType = resolveTargetDataType(targetPayloadType, payload);

        // Both serializers are chosen from the same properties; the source one also supplies the
        // interpreted payload and is passed back in when the target payload is created.
        MessageSerializerFactory.SourceSerializer sourceSerializer = messageSerializerFactory.createSourceSerializer(payload, transformProperties);
        MessageSerializerFactory.TargetSerializer targetSerializer = messageSerializerFactory.createTargetSerializer(targetPayloadType, transformProperties);
        LOGGER.trace("Transforming message from {} to {}", sourceSerializer.getContentType(), targetSerializer.getContentType());

        // Rebuild the source message using the original headers and the interpreted payload
        Object interpretedSourcePayload = sourceSerializer.getInterpretedPayload();
        // A null interpreted payload yields a message whose getPayload throws, so any expression
        // reading source.payload fails and is reported as an expression failure.
        Message<?> sourceMessage = interpretedSourcePayload != null
                ? new GenericMessage<>(interpretedSourcePayload, headerAccessor.getMessageHeaders())
                : new HeadersOnlyMessage(headerAccessor.getMessageHeaders());
        if (sourceMessage instanceof HeadersOnlyMessage) {
            LOGGER.trace("Source message is in headers-only mode, using 'source.payload' is not permitted");
        }

        MessageTransformContext transformContext = new MessageTransformContext(
                sourceMessage, targetSerializer.getContentTypeCategory(),
                targetSerializer.getObjectMapper());
        // Must run before createHeaders and createPayload below, since both read whatever the
        // expressions wrote into the target builder.
        evaluateExpressions(transformContext, transformProperties);

        try {
            // Only JsonProcessingException from these two calls is turned into
            // IllegalArgumentException; the message names the resolved target type, not the
            // requested one.
            MessageHeaders targetHeaders = targetSerializer.createHeaders(transformContext);

            // Back-serialize the target construct to its target type
            Object targetPayload = targetSerializer.createPayload(transformContext, sourceSerializer);

            LOGGER.trace("Message transformation complete, returning transformed message");
            return MessageBuilder.createMessage(targetPayload, targetHeaders);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to write JSON payload back to origin type " + targetPayloadType, e);
        }
    }

    private void evaluateExpressions(MessageTransformContext transformContext, TransformProperties transformProperties) {
        // Keeps the order of the configured expression list; each entry contributes its transform
        // expression.
        List<Expression> expressions = transformProperties.getExpressions().stream()
                .map(TransformProperties.ExpressionProperties::getTransform)
                .toList();
        for (Expression expression : expressions) {
            LOGGER.atLevel(Level.TRACE).setMessage("Evaluating expression: {}")
                    .addArgument(expression::getExpressionString).log();
            try {
                // The return value is discarded, so an expression only has an effect through side
                // effects on the context, such as writing to target or var.
                expression.getValue(evaluationContext, transformContext);
            } catch (Exception e) {
                // Stops at the first failing expression, so later expressions never run, and keeps
                // the original cause.
                throw new IllegalArgumentException("Failed to evaluate expression: " + expression.getExpressionString(), e);
            }
        }
    }

    private TypeDescriptor resolveTargetDataType(@Nullable TypeDescriptor targetPayloadType, Object payload) {
        TypeDescriptor toReturn;
        // The else branch below allows an override only when both sides are structured. For
        // example, a String payload with any explicit target type fails the first checks, and a
        // Map payload with a String target type fails the later ones.
        if (targetPayloadType == null) {
            // If no target type is provided, we'll work out the type from the source payload
            toReturn = typeDescriptorCache.getForObject(payload);
        } else {
            // Do extra checks if a target type is provided:
            // neither the source payload nor the target type may be byte[] or String
            Assert.isTrue(!(payload instanceof byte[]), "Target payload cannot be overridden when source payload is byte[]");
            Assert.isTrue(!(payload instanceof String), "Target payload cannot be overridden when source payload is String");

            // isAssignableTo also rejects subtypes of the forbidden type, not only an exact match.
            Assert.isTrue(!targetPayloadType.isAssignableTo(typeDescriptorCache.getForClass(byte[].class)),
                    "Target payload type cannot be overridden to byte[]");
            Assert.isTrue(!targetPayloadType.isAssignableTo(typeDescriptorCache.getForClass(String.class)),
                    "Target payload type cannot be overridden to String");
            toReturn = targetPayloadType;
        }
        // Only the cache branch can leave this null, because the override branch has already
        // dereferenced a non-null targetPayloadType.
        Assert.notNull(toReturn, "Payload is null, cannot resolve its type");

        LOGGER.trace("Transforming message with payload type: {}", toReturn);
        return toReturn;
    }

    /**
     * Stands in for a source message whose payload could not be interpreted, exposing the original
     * headers while refusing payload access.
     */
    private static class HeadersOnlyMessage implements Message<Object> {
        private final MessageHeaders headers;

        private HeadersOnlyMessage(MessageHeaders headers) {
            Assert.notNull(headers, "MessageHeaders must not be null");
            this.headers = headers;
        }

        @Override
        public Object getPayload() {
            // Throwing instead of returning null makes misuse of source.payload fail loudly,
            // inside the expression-evaluation catch.
            throw new UnsupportedOperationException("Payload cannot be read");
        }

        @Override
        public MessageHeaders getHeaders() {
            return headers;
        }
    }
}
