/*
 * Turns a transform's configured source and target content types into two reusable factories,
 * which produce one serializer per incoming payload and one per requested target data type. A
 * SourceSerializer parses its payload once, at construction, through
 * MessageTypeInterpreter.valueToMap, whenever a source mapper was resolved. A TargetSerializer
 * builds message headers from the target header tree and produces the outgoing payload in one of
 * two ways. It either forwards the source payload, when no target payload expression exists and
 * both content types are equal, or converts the computed target tree to the requested Java type.
 * Build each factory once per TransformProperties, then call create per message or per data type,
 * then createHeaders and createPayload.
 */
package com.jalverex.connector.core.transform.platform.serialization;

import com.jalverex.connector.core.transform.platform.customizer.PayloadDataType;
import com.jalverex.connector.core.transform.platform.expression.spel.support.ConnectorTransformUtils;
import com.jalverex.connector.core.transform.platform.expression.spel.support.ExpressionUtils;
import com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy.ContentTypeCategory;
import com.jalverex.connector.core.transform.platform.handler.MessageTransformContext;
import com.jalverex.connector.core.transform.platform.properties.TransformProperties;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;
import tools.jackson.dataformat.xml.XmlMapper;

/**
 * Factory for creating {@link SourceSerializer} and {@link TargetSerializer} instances.
 * This factory is responsible for configuring and initializing the appropriate serializers
 * based on the transformation properties and message processing requirements.
 * <p>
 * The factory handles:
 * <ul>
 *   <li>Source payload deserialization configuration</li>
 *   <li>Target payload serialization configuration</li>
 *   <li>Message type interpretation</li>
 *   <li>Object mapper setup for different content types</li>
 * </ul>
 *
 */
public final class MessageSerializerFactory {
    /**
     * Resolves the source and target mappers by content type; both factory methods read from it
     * and nothing else in this class does.
     */
    private final MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry;
    /**
     * Handed unchanged to every TargetSerializer it creates, for the String and byte[] descriptor
     * lookups.
     */
    private final TypeDescriptorCache typeDescriptorCache;

    /**
     * Package-private constructor, so only code in this package can build the factory.
     */
    MessageSerializerFactory(MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry,
            TypeDescriptorCache typeDescriptorCache) {
        this.mimeTypeObjectMapperRegistry = mimeTypeObjectMapperRegistry;
        this.typeDescriptorCache = typeDescriptorCache;
    }

    /**
     * Resolves the mapper for the configured source content type and derives the forwarding flag.
     * The forwarding flag is true only when there is no target payload expression and the source
     * and target content types are equal, so a JSON to JSON transform without an expression
     * forwards the raw payload.
     */
    public SourceSerializer.Factory createSourceSerializerFactory(TransformProperties transformProperties,
            MessageTypeInterpreter messageTypeInterpreter) {
        MimeType sourceContentType = transformProperties.getSourcePayload().getContentType();
        @Nullable
        ObjectMapper objectMapper;
        // The unspecified content type gets no mapper, so SourceSerializer skips parsing and its
        // interpreted payload stays null.
        if (ConnectorTransformUtils.MIME_TYPE_SOLACE_MI_UNSPECIFIED.equals(sourceContentType)) {
            objectMapper = null;
        } else {
            objectMapper = mimeTypeObjectMapperRegistry.getSourceObjectMapper(sourceContentType);
        }
        // The same comparison runs, from the other side, in createTargetSerializerFactory, so
        // forwarding is enabled on both serializers or on neither for one properties object.
        boolean contentTypeSame = sourceContentType.equals(transformProperties.getTargetPayload().getContentType());

        return new SourceSerializer.Factory(sourceContentType, objectMapper, messageTypeInterpreter,
                !ExpressionUtils.hasTargetPayloadExpression(transformProperties) && contentTypeSame);
    }

    /**
     * Picks the target mapper and category: the unspecified type falls back to the JSON mapper
     * with category UNSPECIFIED, JSON and XML become STRUCTURED, and any other type throws when
     * the factory is built rather than per message.
     */
    public TargetSerializer.Factory createTargetSerializerFactory(TransformProperties transformProperties) {
        MimeType contentType = transformProperties.getTargetPayload().getContentType();
        @Nullable
        ObjectMapper objectMapper;
        ContentTypeCategory contentTypeCategory;
        if (ConnectorTransformUtils.MIME_TYPE_SOLACE_MI_UNSPECIFIED.equals(contentType)) {
            // In case we don't know the content type, we serialize to JSON
            objectMapper = mimeTypeObjectMapperRegistry.getTargetObjectMapper(MimeTypeUtils.APPLICATION_JSON);
            contentTypeCategory = ContentTypeCategory.UNSPECIFIED;
        } else {
            objectMapper = mimeTypeObjectMapperRegistry.getTargetObjectMapper(contentType);
            // Spring's MimeType.equals also compares parameters, so a content type that carries a
            // charset parameter does not match these constants and reaches the throw.
            if (MimeTypeUtils.APPLICATION_JSON.equals(contentType)) {
                contentTypeCategory = ContentTypeCategory.STRUCTURED;
            } else if (MimeTypeUtils.APPLICATION_XML.equals(contentType)) {
                contentTypeCategory = ContentTypeCategory.STRUCTURED;
            } else {
                throw new IllegalArgumentException("Unsupported target content type: " + contentType);
            }
        }
        boolean contentTypeSame = contentType.equals(transformProperties.getSourcePayload().getContentType());
        return new TargetSerializer.Factory(contentType, contentTypeCategory, objectMapper,
                !ExpressionUtils.hasTargetPayloadExpression(transformProperties) && contentTypeSame,
                typeDescriptorCache);
    }

    /**
     * Holder for source payload information.
     * Contains the raw source payload, its content type and, when an object mapper
     * is available, its interpreted (parsed) form.
     *
     */
    public final static class SourceSerializer {
        private final Object payload;
        /**
         * Null whenever the source factory had no mapper; otherwise it holds the result of
         * valueToMap, computed once per payload.
         */
        private final @Nullable Object interpretedPayload;
        private final @Nullable ObjectMapper objectMapper;
        private final MimeType contentType;
        private final MessageTypeInterpreter messageTypeInterpreter;
        private final boolean isSourcePayloadForwarded;

        private SourceSerializer(
                Object payload,
                MimeType contentType,
                @Nullable
                ObjectMapper objectMapper,
                MessageTypeInterpreter messageTypeInterpreter,
                boolean isSourcePayloadForwarded) {
            this.payload = payload;
            this.contentType = contentType;
            this.messageTypeInterpreter = messageTypeInterpreter;
            this.objectMapper = objectMapper;
            this.isSourcePayloadForwarded = isSourcePayloadForwarded;

            // Must run last, because interpretPayload reads payload, objectMapper and
            // messageTypeInterpreter. Any parse failure surfaces as an exception from
            // Factory.create.
            this.interpretedPayload = interpretPayload();
        }

        private @Nullable
        Object interpretPayload() {
            // For a String or byte[] payload (bytes decoded as UTF-8) this yields a LinkedHashMap,
            // with an XML document wrapped under its root element name. With the JSON mapper, a
            // Map payload is returned as it is.
            return objectMapper != null ? messageTypeInterpreter.valueToMap(objectMapper, payload) : null;
        }

        public MimeType getContentType() {
            return contentType;
        }

        public @Nullable
        Object getInterpretedPayload() {
            return interpretedPayload;
        }

        /**
         * Captures the per-configuration settings so that create needs only the payload for each
         * message.
         */
        public static final class Factory {
            private final MimeType contentType;
            private final @Nullable
            ObjectMapper objectMapper;
            private final MessageTypeInterpreter messageTypeInterpreter;
            private final boolean isSourcePayloadForwarded;

            private Factory(MimeType contentType,
                    @Nullable
                    ObjectMapper objectMapper,
                    MessageTypeInterpreter messageTypeInterpreter,
                    boolean isSourcePayloadForwarded) {
                this.contentType = contentType;
                this.objectMapper = objectMapper;
                this.messageTypeInterpreter = messageTypeInterpreter;
                this.isSourcePayloadForwarded = isSourcePayloadForwarded;
            }

            public SourceSerializer create(Object payload) {
                return new SourceSerializer(payload, contentType, objectMapper, messageTypeInterpreter,
                        isSourcePayloadForwarded);
            }
        }
    }

    /**
     * Holder for target payload information.
     * Contains the type descriptor and content type for the target payload
     * serialization.
     *
     */
    public static final class TargetSerializer {
        /**
         * Chosen by target content type, with the JSON mapper standing in for the unspecified
         * type. It is used for the headers, for tree conversion and for conversion of forwarded
         * payloads.
         */
        private final ObjectMapper objectMapper;
        /**
         * The requested Java type of the produced payload; both paths of createPayload branch on
         * it.
         */
        private final TypeDescriptor dataType;
        private final MimeType contentType;
        private final ContentTypeCategory contentTypeCategory;
        private final boolean isSourcePayloadForwarded;
        /**
         * Used only to fetch the String and byte[] descriptors that dataType is tested against in
         * the forwarding shortcut.
         */
        private final TypeDescriptorCache typeDescriptorCache;

        private static final Logger LOGGER = LoggerFactory.getLogger(TargetSerializer.class);

        private TargetSerializer(
                TypeDescriptor dataType,
                MimeType contentType,
                ContentTypeCategory contentTypeCategory,
                ObjectMapper objectMapper,
                boolean isSourcePayloadForwarded,
                TypeDescriptorCache typeDescriptorCache) {
            this.dataType = dataType;
            this.contentType = contentType;
            this.contentTypeCategory = contentTypeCategory;
            this.isSourcePayloadForwarded = isSourcePayloadForwarded;
            this.objectMapper = objectMapper;
            this.typeDescriptorCache = typeDescriptorCache;
        }

        @SuppressWarnings("unchecked")
        public MessageHeaders createHeaders(MessageTransformContext transformContext) throws JacksonException {
            ObjectNode headersNode = transformContext.getTarget().getHeaders();
            Map<String, Object> headersMap = headersNode.isEmpty() ? null : objectMapper.treeToValue(headersNode, new TypeReference<Map<String, Object>>() {
            });

            MessageHeaderAccessor messageHeaderAccessor = MessageHeaderAccessor.fromMap(headersMap);
            // Keeps the returned MessageHeaders changeable through the accessor, so later steps
            // can still add or alter headers.
            messageHeaderAccessor.setLeaveMutable(true);
            return messageHeaderAccessor.getMessageHeaders();
        }

        /**
         * Either forwards the source payload (with a cheap pass-through or a conversion) or
         * renders the computed target payload tree into dataType.
         */
        public Object createPayload(MessageTransformContext transformContext, SourceSerializer sourceSerializer)
                throws JacksonException {
            if (isSourcePayloadForwarded) {
                LOGGER.trace("forwarding source payload");

                // Pass-through only when the payload already fits the requested type. For example,
                // a String payload with a String target comes back untouched. A String payload
                // with a byte[] target falls through to convertObject.
                if (sourceSerializer.payload instanceof String stringSourcePayload
                        && dataType.isAssignableTo(typeDescriptorCache.getForClass(String.class))) {
                    LOGGER.trace("Object is already of String ({}) target type, returning it as-is", dataType);
                    return stringSourcePayload;
                } else if (sourceSerializer.payload instanceof byte[] byteArraySourcePayload
                        && dataType.isAssignableTo(typeDescriptorCache.getForClass(byte[].class))) {
                    LOGGER.trace("Object is already of byte[] ({}) target type, returning it as-is", dataType);
                    return byteArraySourcePayload;
                }
                // Covers every other forwarded case, such as a Map payload, a mismatched String or
                // byte[] pairing, or a target type that is not assignable to String or byte[].
                return convertObject(sourceSerializer);
            } else {
                LOGGER.trace("returning computed target payload");
                // The tree comes from the transform context, so the expressions must already have
                // populated the target payload before this call.
                return interpretTreeToValue(objectMapper, transformContext.getTarget().getPayload(), dataType);
            }
        }

        private Object interpretTreeToValue(ObjectMapper objectMapper, JsonNode node, TypeDescriptor targetType)
                throws JacksonException {
            // The checks use exact class equality, so a supertype target such as Object skips
            // these three branches and goes to treeToValue.
            if (JsonNode.class.equals(targetType.getType())) {
                return node;
            } else if (String.class.equals(targetType.getType())) {
                return objectMapper.writeValueAsString(node);
            } else if (byte[].class.equals(targetType.getType())) {
                return objectMapper.writeValueAsBytes(node);
            } else {
                // We can reach this point if:
                // 1. the message content type is application/json
                // => objectMapper is the ObjectMapper instance, targetType is one of String, byte[], JsonNode or a
                // structural type
                // 2. the message content type is application/xml
                // => objectMapper is the XmlMapper instance, targetType is one of String, byte[], JsonNode or
                // a structural type
                // the handling for a String, byte[] and JsonNode targets is handled before
                if (objectMapper instanceof XmlMapper) {
                    throw new IllegalArgumentException("Target XML payloads cannot be provided as "
                            + targetType.getType().getSimpleName());
                }
                // A JSON tree binds to the requested class; for example, a Map target yields a map
                // built from the tree's fields.
                return objectMapper.treeToValue(node, targetType.getType());
            }
        }

        private Object convertObject(SourceSerializer sourceSerializer) {
            var payload = sourceSerializer.payload;
            var interpreted = sourceSerializer.getInterpretedPayload();
            var interpreter = sourceSerializer.messageTypeInterpreter;

            // classify throws for a payload type it cannot place, so an unsupported payload fails
            // here before any conversion is tried.
            var sourceMedium = interpreter.classify(payload);
            // A payload counts as structured if it was parsed, or if it is itself map-like or
            // list-like. For example, JSON bytes that were parsed into a map are structured. A
            // String under the unspecified source type has no interpreted form, classifies as
            // STRING and is unstructured.
            var structured = interpreted != null || sourceMedium == PayloadDataType.OBJECT || sourceMedium == PayloadDataType.ARRAY;
            // The parsed form wins, so forwarded JSON text is re-rendered from the map rather than
            // copied byte for byte.
            var valueToConvert = interpreted != null ? interpreted : payload;
            var targetType = dataType.getType();

            LOGGER.trace("Converting {} payload of type {} to target type {}",
                    structured ? "structured" : "unstructured", payload.getClass().getName(), dataType);

            if (structured) {
                // Structured values are serialized by the target mapper for text or byte targets
                // and converted for any other type, for example a parsed map to a POJO.
                if (byte[].class.equals(targetType)) {
                    return objectMapper.writeValueAsBytes(valueToConvert);
                } else if (String.class.equals(targetType)) {
                    return objectMapper.writeValueAsString(valueToConvert);
                } else {
                    return objectMapper.convertValue(valueToConvert, targetType);
                }
            }

            // Unstructured: the payload was not parsed, so only String and byte[] payloads can be narrowed
            // (as UTF-8) into a String or byte[] target. Anything else is a configuration mismatch.
            if (byte[].class.equals(targetType)) {
                if (payload instanceof byte[] b) {
                    return b;
                } else if (payload instanceof String s) {
                    // For example, "hé" becomes three bytes, because é takes two bytes in UTF-8.
                    return s.getBytes(StandardCharsets.UTF_8);
                }
            } else if (String.class.equals(targetType)) {
                if (payload instanceof String s) {
                    return s;
                } else if (payload instanceof byte[] b) {
                    return new String(b, StandardCharsets.UTF_8);
                }
            }

            // Reached when an unstructured payload meets a target other than String or byte[], for
            // example a plain String payload with a Map target.
            throw new IllegalArgumentException(
                    "Cannot narrow an unstructured %s payload into %s: declare a source-payload content-type (e.g. JSON or XML) "
                            .formatted(payload.getClass().getSimpleName(), targetType.getSimpleName())
                            + "so it can be parsed, or convert it upstream with a ConsumerBindingMessageInterceptor");
        }

        public MimeType getContentType() {
            return contentType;
        }

        /**
         * UNSPECIFIED only when the target content type was the unspecified type; JSON and XML
         * targets report STRUCTURED.
         */
        public ContentTypeCategory getContentTypeCategory() {
            return contentTypeCategory;
        }

        public ObjectMapper getObjectMapper() {
            return objectMapper;
        }

        /**
         * Holds the configuration shared by all TargetSerializers of one transform, so create
         * needs only the data type.
         */
        public static final class Factory {
            private final MimeType contentType;
            private final ContentTypeCategory contentTypeCategory;
            private final ObjectMapper objectMapper;
            private final boolean isSourcePayloadForwarded;
            private final TypeDescriptorCache typeDescriptorCache;


            public Factory(MimeType contentType, ContentTypeCategory contentTypeCategory,
                           ObjectMapper objectMapper, boolean isSourcePayloadForwarded,
                           TypeDescriptorCache typeDescriptorCache) {
                this.contentType = contentType;
                this.contentTypeCategory = contentTypeCategory;
                this.objectMapper = objectMapper;
                this.isSourcePayloadForwarded = isSourcePayloadForwarded;
                this.typeDescriptorCache = typeDescriptorCache;
            }

            /**
             * Every serializer built here shares the same mapper, category, forwarding flag and
             * cache; only dataType differs between them.
             */
            public TargetSerializer create(TypeDescriptor dataType) {
                return new TargetSerializer(dataType, contentType, contentTypeCategory, objectMapper,
                        isSourcePayloadForwarded, typeDescriptorCache);
            }
        }
    }
}
