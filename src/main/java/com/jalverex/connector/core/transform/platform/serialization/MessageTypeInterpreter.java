package com.jalverex.connector.core.transform.platform.serialization;

import com.jalverex.connector.core.transform.platform.customizer.PayloadDataType;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.core.convert.TypeDescriptor;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.dataformat.xml.XmlMapper;

/**
 * The interpreter for messages that is type aware and takes into account the
 * different types of source
 * payloads that can be provided.
 *
 */
public final class MessageTypeInterpreter {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageTypeInterpreter.class);

    /**
     * Compatibility types for payload classification.
     * Checked with {@link Class#isAssignableFrom(Class)} to determine if a payload represents a
     * JSON object or array. This allows supporting various collection and map
     * implementations beyond the standard Java types. A medium may have no entry.
     */
    private final Map<PayloadDataType, Class<?>> compatibilityTypes;

    /**
     * XML input factory for parsing XML payloads.
     * Used to extract root element names from XML messages.
     */
    private final XMLInputFactory factory = createInputFactory();

    // per-medium caches of compatibility checks
    private final Map<PayloadDataType, ConcurrentHashMap<Class<?>, Boolean>> compatibilityTypesCaches = Arrays
            .stream(PayloadDataType.values())
            .collect(Collectors.toUnmodifiableMap(Function.identity(), (val) -> new ConcurrentHashMap<>()));

    /**
     * Each registered descriptor is reduced to its object type, with primitives boxed. The map is
     * unmodifiable and is fixed for the life of the interpreter.
     */
    private MessageTypeInterpreter(Map<PayloadDataType, TypeDescriptor> sourceTypes) {
        compatibilityTypes = sourceTypes.entrySet()
                .stream()
                .collect(Collectors.toUnmodifiableMap(Entry::getKey, e -> e.getValue().getObjectType()));
    }

    private static XMLInputFactory createInputFactory() {
        // One factory per interpreter, used only to find the root element name of XML payloads.
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // message payloads must not pull in DTDs or external entities
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return inputFactory;
    }

    public static final class Factory {
        /**
         * Package-private constructor: interpreters are obtained through this factory from within
         * the package.
         */
        Factory() {
        }

        public MessageTypeInterpreter create(Map<PayloadDataType, TypeDescriptor> sourceTypes) {
            return new MessageTypeInterpreter(sourceTypes);
        }
    }

    /**
     * Classifies an Object into its {@link PayloadDataType}, used to select a target data type.
     * <ul>
     *   <li>{@link PayloadDataType#OBJECT} is a {@link Map} or a registered object compatibility type.</li>
     *   <li>{@link PayloadDataType#ARRAY} is a {@link List} or a registered array compatibility type.</li>
     *   <li>{@link PayloadDataType#STRING} is identified using the String type.</li>
     *   <li>{@link PayloadDataType#BINARY} is identified using the byte[] type.</li>
     * </ul>
     * If the type cannot be assigned to any medium an {@link IllegalArgumentException} is thrown.
     *
     * @param valObj
     *            the Object to be classified
     *
     * @return the medium that the Object can be interpreted as
     */
    public PayloadDataType classify(Object valObj) {
        // Built-in types are tested first, so Map, List, String and byte[] never reach the caches.
        // A class matching both registered types classifies as OBJECT, since OBJECT is checked
        // first.
        if (valObj instanceof Map) {
            return PayloadDataType.OBJECT;
        } else if (valObj instanceof List) {
            return PayloadDataType.ARRAY;
        } else if (valObj instanceof String) {
            return PayloadDataType.STRING;
        } else if (valObj instanceof byte[]) {
            return PayloadDataType.BINARY;
        }

        // A null value passes every instanceof test above and fails here with
        // NullPointerException.
        Class<?> type = valObj.getClass();

        if (this.isCompatibilityType(PayloadDataType.OBJECT, type)) {
            return PayloadDataType.OBJECT;
        } else if (this.isCompatibilityType(PayloadDataType.ARRAY, type)) {
            return PayloadDataType.ARRAY;
        }

        throw new IllegalArgumentException("Unsupported payload type: " + type.getName()
                + " (expected a Map, List, String, byte[], or a registered map-/list-like vendor type)");
    }

    /**
     * Normalises a value into a map representation. String and byte[] values are parsed with the
     * given object mapper; map and map-like values are returned as-is unless the mapper is an XML mapper.
     * Any other value is rejected with an {@link IllegalArgumentException}.
     *
     * @param objectMapper the object mapper to use for deserialization
     * @param value        the value to be interpreted
     *
     * @return the interpreted value
     */
    Object valueToMap(ObjectMapper objectMapper, Object value) {
        String payloadString;
        // Bytes are always decoded as UTF-8, whatever charset parameter the source content type
        // carries.
        if (value instanceof String valStr) {
            payloadString = valStr;
        } else if (value instanceof byte[] valByteArr) {
            payloadString = new String(valByteArr, StandardCharsets.UTF_8);
        } else if (Map.class.isAssignableFrom(value.getClass())) {
            // we don't know the content type, but we know that the value is a map and the object mapper can serialize
            // the value
            LOGGER.trace("Payload is already a map: {} (mapper type: {})", value.getClass()
                    .getName(), objectMapper.getClass()
                            .getName());
            // For XML, map inputs are rejected because no root element name can be derived from
            // them.
            if (objectMapper instanceof XmlMapper) {
                // without a root element name, a map cannot be used as an XML payload
                throw new IllegalArgumentException("Unsupported payload source type: " + value.getClass()
                        .getName());
            }
            return value;
        } else if (this.isCompatibilityType(PayloadDataType.OBJECT, value.getClass())) {
            LOGGER.trace("Payload is already a map-like object: {}", value.getClass()
                    .getName());
            if (objectMapper instanceof XmlMapper) {
                // without a root element name, a map-like object cannot be used as an XML payload
                throw new IllegalArgumentException("Unsupported payload source type:" + value.getClass()
                        .getName());
            }
            return value;
        } else {
            throw new IllegalArgumentException("Unsupported payload source type: " + value.getClass()
                    .getName());
        }

        try {
            if (objectMapper instanceof XmlMapper xmlMapper) {
                // The value is a string, if the mime type of the payload is XML, we need to parse it as XML element
                LOGGER.trace("Parsing payload {} as XML", value.getClass()
                        .getName());

                // The XML mapper's map leaves out the root element name, so StAX reads it first.
                // The map is then rewrapped as {root: ...}, e.g. <order><id>1</id></order> becomes
                // {"order": {"id": "1"}}.
                String rootName = extractRootElementName(payloadString);
                // Deserialize without the root wrapper first
                var payloadMap = xmlMapper.readValue(payloadString, new TypeReference<LinkedHashMap<String, Object>>() {
                });

                // For consistency with JSON processing, return the root element wrapped in a Map
                // This ensures that "msg.payload.childData" works for both JSON and XML sources
                var newMap = new LinkedHashMap<String, Object>();
                // When the mapper yields only {"": "Bob"} for <name>Bob</name>, the result is
                // {"name": "Bob"}, not {"name": {"#text": "Bob"}}. A null map from the parser is
                // still wrapped, as {root: null}.
                if (payloadMap != null && payloadMap.size() == 1 && payloadMap.containsKey("")) {
                    // A single empty key holding a non-map value is the text content of the root element;
                    // key it by the root element name instead
                    Object rootElementValue = payloadMap.get("");
                    if (!(rootElementValue instanceof Map)) {
                        payloadMap.remove("");
                        payloadMap.put(rootName, rootElementValue);
                        return XmlAttributeValueEnhancer.fix(payloadMap);
                    }
                }
                newMap.put(rootName, payloadMap);

                return XmlAttributeValueEnhancer.fix(newMap);
            } else {
                LOGGER.trace("Parsing payload {} as JSON", value.getClass()
                        .getName());
                // The JSON top level must be an object to bind to a LinkedHashMap. An array or
                // scalar payload fails in readValue and is not caught here.
                return objectMapper.readValue(payloadString, new TypeReference<LinkedHashMap<String, Object>>() {
                });
            }
        } catch (XMLStreamException e) {
            // Only StAX errors from reading the root name are wrapped here. JacksonException from
            // either mapper propagates unchanged.
            throw new IllegalArgumentException("Failed to parse payload as XML", e);
        }
    }

    private String extractRootElementName(String xml) throws XMLStreamException {
        XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(xml));
        try {
            while (reader.hasNext()) {
                // The first START_ELEMENT skips the prolog, comments and processing instructions.
                // getLocalName drops any prefix, so <ns:order> gives "order".
                if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                    return reader.getLocalName();
                }
            }
            // Reached for input that contains no element at all.
            throw new IllegalArgumentException("parse payload as XML, XML start element can't be found");
        } finally {
            // Closing in finally releases the reader whether a name is returned or an exception is
            // thrown.
            reader.close();
        }
    }

    /**
     * Checks if the provided Class is one of the compatibility types for a certain
     * medium.
     * Uses a cache, so that only potentially unknown classes need to be checked
     * using {@link Class#isAssignableFrom(Class)}.
     *
     * @param medium
     *            the medium to check
     * @param type
     *            the class to be checked
     *
     * @return whether the class is one of the compatibility types
     */
    private boolean isCompatibilityType(PayloadDataType medium, Class<?> type) {
        var cache = this.compatibilityTypesCaches.get(medium);

        // computeIfAbsent also stores false results, so each class is checked only once per
        // medium. Each cache grows by one entry for every distinct non-built-in payload class
        // seen.
        return cache.computeIfAbsent(type, (k) -> {
            LOGGER.atLevel(Level.TRACE)
                    .setMessage("Checking compatibility of {} with medium {} (approx. cache size = {})")
                    .addArgument(k)
                    .addArgument(medium)
                    .addArgument(() -> cache.size() + 1)
                    .log();
            var compatibilityType = compatibilityTypes.get(medium);
            // A medium with no registered type never matches.
            return compatibilityType != null && compatibilityType.isAssignableFrom(k);
        });
    }

    /**
     * Utility class that normalizes the text content of XML elements in a parsed map.
     * The XML mapper stores the text of an element that also has attributes under an empty key;
     * this class moves such a non-null value to a dedicated text key ({@code #text} by default),
     * recursively through nested maps and lists.
     */
    static final class XmlAttributeValueEnhancer {
        public static final String DEFAULT_TEXT_KEY = "#text";

        private XmlAttributeValueEnhancer() {
            // Blocks instantiation, including through reflection.
            throw new AssertionError("Utility class");
        }

        /**
         * Fixes the given map and its children, storing element text under
         * the default text key {@value XmlAttributeValueEnhancer#DEFAULT_TEXT_KEY}.
         *
         * @param map the map to fix
         * @return the fixed map
         */
        public static <T extends Map<String, Object>> T fix(T map) {
            return fix(map, DEFAULT_TEXT_KEY);
        }

        /**
         * Fixes the given map and its children.
         * The text data of an element having both attributes and a text content will be stored with the provided
         * {@code textKey}.
         *
         * @param map     the map to fix
         * @param textKey the key to use for the text content of the element that has attributes and a text content
         * @return the fixed map
         */
        public static <T extends Map<String, Object>> T fix(T map, String textKey) {
            // The map is changed in place and the same instance is returned.
            fixRecursive(map, textKey);
            return map;
        }

        @SuppressWarnings("unchecked")
        private static void fixRecursive(Object obj, String textKey) {
            if (obj instanceof Map) {
                // If we find a Map, we need to ensure that it is a Map<String, Object>
                // and fix its content recursively.
                fixMap((Map<String, Object>) obj, textKey);
            } else if (obj instanceof List) {
                // If we find a List, we need to ensure that its content is fixed recursively.
                fixList((List<Object>) obj, textKey);
            }
            // Other types (String, Number, Boolean) do not need to be fixed.
        }

        private static void fixMap(Map<String, Object> map, String textKey) {
            // A map can hold at most one empty key, so the loop stops at the first match.
            String emptyKey = null;
            Object emptyValue = null;
            for (Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                if (key.isEmpty()) {
                    emptyKey = key;
                    emptyValue = entry.getValue();
                    break;
                }
            }
            // A null text value leaves the empty key in place. An existing entry under textKey is
            // overwritten.
            if (emptyValue != null) {
                // move the element text from the empty key to the text key
                map.remove(emptyKey);
                map.put(textKey, emptyValue);
            }

            // Recursion runs after the move, so moved text that is itself a map or list is fixed
            // too. Each level of nesting adds one stack frame.
            for (Object value : map.values()) {
                fixRecursive(value, textKey);
            }
        }

        private static void fixList(List<Object> list, String textKey) {
            for (Object item : list) {
                fixRecursive(item, textKey);
            }
        }
    }
}
