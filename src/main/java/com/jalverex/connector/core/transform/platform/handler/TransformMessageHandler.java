/*
 * Turns one inbound message, given as headers plus payload, into an outbound message by running a
 * fixed, ordered list of SpEL expressions against a fresh MessageTransformContext. transform
 * removes the acknowledgment callback header and picks a source serializer for the payload. It
 * then picks a target serializer for the resolved target type, evaluates the expressions, and lets
 * the target serializer build the result headers and payload. The target type comes from
 * classifying the payload, mapping that class through the narrowing policy, and then through the
 * materialization table. Handlers are built through the nested Factory; per-message state lives
 * only in locals and the context.
 */
package com.jalverex.connector.core.transform.platform.handler;

import com.jalverex.connector.core.transform.platform.constraint.MatchingPayloadContentTypesWhenNoTargetPayloadTransforms;
import com.jalverex.connector.core.transform.platform.customizer.PayloadDataType;
import com.jalverex.connector.core.transform.platform.properties.TransformProperties;
import com.jalverex.connector.core.transform.platform.serialization.MessageSerializerFactory;
import com.jalverex.connector.core.transform.platform.serialization.MessageTypeInterpreter;
import com.jalverex.connector.core.transform.platform.serialization.TypeDescriptorCache;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.Assert;

import tools.jackson.core.JacksonException;

public final class TransformMessageHandler {

    private final EvaluationContext evaluationContext;
    private final TypeDescriptorCache typeDescriptorCache;
    private final MessageTypeInterpreter messageTypeInterpreter;
    private final MessageSerializerFactory.SourceSerializer.Factory sourceSerializerFactory;
    private final MessageSerializerFactory.TargetSerializer.Factory targetSerializerFactory;
    /**
     * Kept in the order of the configured expressions; the constructor rejects null entries.
     */
    private final List<Expression> expressions;
    /**
     * Maps a classified source data type to the data type the target should have; a type with no
     * entry maps to itself.
     */
    private final Map<PayloadDataType, PayloadDataType> narrowingPolicy;
    /**
     * The standard table overlaid with the caller's target types; it is read-only after
     * construction.
     */
    private final Map<PayloadDataType, TypeDescriptor> materialization;

    private static final Logger LOGGER = LoggerFactory.getLogger(TransformMessageHandler.class);

    /**
     * Default concrete types per data type; entries passed as targetTypes replace these one by
     * one.
     */
    private static final Map<PayloadDataType, TypeDescriptor> STANDARD_MATERIALIZATION = Map.of(
            PayloadDataType.OBJECT, TypeDescriptor.map(
                    Map.class,
                    TypeDescriptor.valueOf(String.class),
                    TypeDescriptor.valueOf(Object.class)),
            PayloadDataType.ARRAY, TypeDescriptor.collection(List.class, TypeDescriptor.valueOf(Object.class)),
            PayloadDataType.STRING, TypeDescriptor.valueOf(String.class),
            PayloadDataType.BINARY, TypeDescriptor.valueOf(byte[].class));

    private TransformMessageHandler(
            EvaluationContext evaluationContext,
            MessageSerializerFactory messageSerializerFactory,
            MessageTypeInterpreter messageTypeInterpreter,
            TypeDescriptorCache typeDescriptorCache,
            TransformProperties transformProperties,
            Map<PayloadDataType, PayloadDataType> narrowingPolicy,
            Map<PayloadDataType, TypeDescriptor> targetTypes) {

        Assert.notNull(evaluationContext, "evaluationContext must not be null");
        Assert.notNull(messageSerializerFactory, "messageSerializerFactory must not be null");
        Assert.notNull(messageTypeInterpreter, "messageTypeInterpreter must not be null");
        Assert.notNull(typeDescriptorCache, "typeDescriptorCache must not be null");
        Assert.notNull(transformProperties, "transformProperties must not be null");
        Assert.notNull(narrowingPolicy, "narrowingPolicy must not be null");
        Assert.notNull(targetTypes, "targetTypes must not be null");

        // Assert failures here and below throw IllegalArgumentException, so an invalid
        // configuration stops construction.
        Assert.isTrue(transformProperties.isEnabled(), "Transform properties is disabled");

        // Applies the pass-through content-type rule at construction by calling the constraint's
        // validator directly, with no validator context.
        Assert.isTrue(
                new MatchingPayloadContentTypesWhenNoTargetPayloadTransforms
                        .MatchingPayloadContentTypesForPassThroughValidator()
                        .isValid(transformProperties, null),
                "Target payload content-type must match source payload content-type "
                        + "when no target payload transformations are defined");

        this.evaluationContext = evaluationContext;
        this.messageTypeInterpreter = messageTypeInterpreter;
        // The source side gets the same interpreter that resolveTargetDataType uses for
        // classification.
        this.sourceSerializerFactory = messageSerializerFactory
                .createSourceSerializerFactory(transformProperties, messageTypeInterpreter);
        this.targetSerializerFactory = messageSerializerFactory
                .createTargetSerializerFactory(transformProperties);
        this.typeDescriptorCache = typeDescriptorCache;
        this.narrowingPolicy = narrowingPolicy;

        // Copies the defaults into an EnumMap before overlaying. For example, if targetTypes maps
        // only BINARY to another descriptor, BINARY resolves to it while OBJECT, ARRAY and STRING
        // keep their defaults.
        var resolvedMaterialization = new EnumMap<PayloadDataType, TypeDescriptor>(STANDARD_MATERIALIZATION);
        resolvedMaterialization.putAll(targetTypes);
        this.materialization = Collections.unmodifiableMap(resolvedMaterialization);

        this.expressions = transformProperties.getExpressions().stream()
                .map(TransformProperties.ExpressionProperties::getTransform)
                .toList();

        // The message is built lazily from the index. A null third expression, for example, fails
        // with "Expression at index 2 must not be null".
        IntStream.range(0, expressions.size()).boxed().forEachOrdered(i -> Assert.notNull(
                expressions.get(i),
                () -> "Expression at index %s must not be null".formatted(i)));
    }

    public Message<Object> transform(MessageHeaders headers, Object payload) {
        // Works on a copy of the caller's headers that has the acknowledgment callback removed, so
        // the callback does not reach the expressions through the source message.
        headers = createSourceHeaders(headers);

        var sourceSerializer = sourceSerializerFactory.create(payload);

        // Resolved before the target serializer is created, because the serializer is chosen by
        // this type.
        TypeDescriptor targetPayloadType = resolveTargetDataType(payload);
        var targetSerializer = targetSerializerFactory.create(targetPayloadType);

        LOGGER.trace(
                "Transforming message from {} to {}",
                sourceSerializer.getContentType(),
                targetSerializer.getContentType());

        var interpretedSourcePayload = sourceSerializer.getInterpretedPayload();

        // A null interpreted payload switches to headers-only mode, in which any expression
        // reading source.payload fails.
        var sourceMessage = interpretedSourcePayload != null
                ? new GenericMessage<>(interpretedSourcePayload, headers)
                : new HeadersOnlyMessage(headers);
        if (sourceMessage instanceof HeadersOnlyMessage) {
            LOGGER.trace("Source message is in headers-only mode, using 'source.payload' is not permitted");
        }

        var transformContext = new MessageTransformContext(
                sourceMessage,
                targetSerializer.getContentTypeCategory(),
                targetSerializer.getObjectMapper());

        if (!expressions.isEmpty()) {
            evaluateExpressions(transformContext);
        }

        // Only JacksonException from building the target is translated, and its message names the
        // resolved target type. Other exceptions pass through unchanged.
        try {
            MessageHeaders targetHeaders = targetSerializer.createHeaders(transformContext);
            Object targetPayload = targetSerializer.createPayload(transformContext, sourceSerializer);

            LOGGER.trace("Message transformation complete, returning transformed message");
            return MessageBuilder.createMessage(targetPayload, targetHeaders);
        } catch (JacksonException e) {
            throw new IllegalArgumentException(
                    "Failed to write JSON payload back to origin type " + targetPayloadType,
                    e);
        }
    }

    /**
     * The list comes from Stream.toList, so callers cannot modify it.
     */
    List<Expression> getExpressions() {
        return expressions;
    }

    /**
     * setLeaveMutable keeps the returned headers tied to an accessor that can still be changed
     * rather than sealing them.
     */
    private MessageHeaders createSourceHeaders(MessageHeaders headers) {
        var headerAccessor = MessageHeaderAccessor.fromMessageHeaders(headers);
        headerAccessor.removeHeader("acknowledgmentCallback");
        headerAccessor.setLeaveMutable(true);
        return headerAccessor.getMessageHeaders();
    }

    /**
     * Each expression is evaluated with the context as its root object, and the result is
     * discarded; expressions act only through the context's target and var. The first failing
     * expression stops the loop and is rethrown as IllegalArgumentException carrying its
     * expression string. The trace argument is a supplier, so the string is only fetched when
     * trace logging is on.
     */
    private void evaluateExpressions(MessageTransformContext transformContext) {
        for (Expression expression : expressions) {
            LOGGER
                    .atLevel(Level.TRACE)
                    .setMessage("Evaluating expression: {}")
                    .addArgument(expression::getExpressionString)
                    .log();
            try {
                expression.getValue(evaluationContext, transformContext);
            } catch (Exception e) {
                throw new IllegalArgumentException(
                        "Failed to evaluate expression: " + expression.getExpressionString(), e);
            }
        }
    }

    /**
     * Suppose a payload classifies as BINARY and the policy maps BINARY to STRING: concrete
     * becomes the String descriptor, and a byte[] payload is no String, so that descriptor is
     * returned. A String payload classified as STRING with no policy entry is already an instance,
     * so its own cached descriptor is returned instead.
     */
    private TypeDescriptor resolveTargetDataType(Object payload) {
        PayloadDataType sourceType = messageTypeInterpreter.classify(payload);
        PayloadDataType target = narrowingPolicy.getOrDefault(sourceType, sourceType);
        TypeDescriptor concrete = materialization.get(target);
        // Keep the payload's own type when it already fits the materialized target type
        if (concrete.getType().isInstance(payload)) {
            return sourcePayloadType(payload);
        }
        LOGGER.trace("Transforming message with target payload type: {}", concrete);
        return concrete;
    }

    /**
     * The cache is asked for the payload's own descriptor, and a null result is rejected with
     * IllegalArgumentException.
     */
    private TypeDescriptor sourcePayloadType(Object payload) {
        TypeDescriptor sourceType = typeDescriptorCache.getForObject(payload);
        Assert.notNull(sourceType, "Payload is null, cannot resolve its type");
        return sourceType;
    }

    /**
     * A source message that has only headers. getPayload always throws, and inside an expression
     * that error is wrapped by evaluateExpressions.
     */
    private static final class HeadersOnlyMessage implements Message<Object> {
        private final MessageHeaders headers;

        private HeadersOnlyMessage(MessageHeaders headers) {
            Assert.notNull(headers, "MessageHeaders must not be null");
            this.headers = headers;
        }

        @Override
        public Object getPayload() {
            throw new UnsupportedOperationException("Payload cannot be read");
        }

        @Override
        public MessageHeaders getHeaders() {
            return headers;
        }
    }

    /**
     * Holds the collaborators shared by every handler it builds; only the interpreter is created
     * anew per handler.
     */
    public static final class Factory {
        private final EvaluationContext evaluationContext;
        private final MessageSerializerFactory messageSerializerFactory;
        private final MessageTypeInterpreter.Factory messageTypeInterpreterFactory;
        private final TypeDescriptorCache typeDescriptorCache;

        Factory(
                EvaluationContext evaluationContext,
                MessageSerializerFactory messageSerializerFactory,
                MessageTypeInterpreter.Factory messageTypeInterpreterFactory,
                TypeDescriptorCache typeDescriptorCache) {
            this.evaluationContext = evaluationContext;
            this.messageSerializerFactory = messageSerializerFactory;
            this.messageTypeInterpreterFactory = messageTypeInterpreterFactory;
            this.typeDescriptorCache = typeDescriptorCache;
        }

        /**
         * sourceTypes configure the new handler's interpreter, and targetTypes overlay the
         * standard materialization table. Invalid properties make this throw
         * IllegalArgumentException from the handler's constructor.
         */
        public TransformMessageHandler create(
                TransformProperties transformProperties,
                Map<PayloadDataType, PayloadDataType> narrowingPolicy,
                Map<PayloadDataType, TypeDescriptor> sourceTypes,
                Map<PayloadDataType, TypeDescriptor> targetTypes) {
            return new TransformMessageHandler(
                    evaluationContext,
                    messageSerializerFactory,
                    messageTypeInterpreterFactory.create(sourceTypes),
                    typeDescriptorCache,
                    transformProperties,
                    narrowingPolicy,
                    targetTypes);
        }
    }
}
