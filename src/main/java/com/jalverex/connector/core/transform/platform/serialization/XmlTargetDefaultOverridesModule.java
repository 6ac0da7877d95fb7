/*
 * Writes a Jackson JsonNode tree as XML through ToXmlGenerator. Before writing, JsonPropertySorter
 * reorders the tree in place so that, in every object, keys starting with '@' come before all
 * other keys. serializeJsonNode then walks the tree recursively. It writes '@' keys as XML
 * attributes and a "#text" key as bare text after the child elements. It drops empty objects,
 * repeats the element name for each array element and writes null as empty text.
 */
package com.jalverex.connector.core.transform.platform.serialization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.lang.Contract;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.module.SimpleModule;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.JsonNodeType;
import tools.jackson.databind.node.NullNode;
import tools.jackson.databind.node.ObjectNode;
import tools.jackson.databind.ser.std.StdSerializer;
import tools.jackson.dataformat.xml.ser.ToXmlGenerator;

/**
 * Custom JSON serializers customizing Jackson's default
 * behavior when serializing a JsonNode into XML.
 */
final class XmlTargetDefaultOverridesModule extends SimpleModule {

    XmlTargetDefaultOverridesModule() {
        addSerializer(JsonNode.class, new XmlJsonNodeSerializer());
    }

    /**
     * Improves upon Jackson's default XML serialization of a JsonNode.
     * The improvements are:
     * <ul>
     *   <li>write attributes (identified by JSON keys with a '@' prefix) as XML attributes</li>
     *   <li>handle text values having elements of their own</li>
     *   <li>sorting fields in the JSON before serializing so 'attributes' are written first</li>
     * </ul>
     */
    static final class XmlJsonNodeSerializer extends StdSerializer<JsonNode> {

        private static final JsonPropertySorter PROPERTY_SORTER = new JsonPropertySorter();

        XmlJsonNodeSerializer() {
            // No handled type is passed here; the serializer is bound to JsonNode by the
            // addSerializer call in the module constructor.
            super((Class<JsonNode>) null);
        }

        @Override
        public void serialize(JsonNode value, JsonGenerator gen, SerializationContext ctxt) {
            // This cast means the serializer only works with an XML generator; any other
            // JsonGenerator throws ClassCastException.
            ToXmlGenerator xmlGen = (ToXmlGenerator) gen;
            // Sorting changes the caller's tree, not a copy, so the caller sees the reordered
            // fields afterwards.
            value = PROPERTY_SORTER.sortJsonNode(value);
            serializeJsonNode(value, xmlGen);
        }

        private void serializeJsonNode(JsonNode node, ToXmlGenerator xmlGen) {
            if (node.isObject()) {
                xmlGen.writeStartObject();
                // Holds the "#text" value until all child elements are written, so the text ends
                // up after them inside the element.
                String textContent = null;
                Iterator<Map.Entry<String, JsonNode>> fields = node.properties().iterator();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> entry = fields.next();
                    String key = entry.getKey();
                    JsonNode value = entry.getValue();
                    // The '@' is stripped, so {"@id": 5} becomes the attribute id="5". Attributes
                    // must precede child content, which is why the tree is sorted first.
                    if (key.startsWith("@")) {
                        xmlGen.setNextIsAttribute(true);
                        xmlGen.writeStringProperty(key.substring(1), value.asString());
                        xmlGen.setNextIsAttribute(false);
                    } else if ("#text".equals(key)) {
                        textContent = value.asString();
                    } else if (JsonNodeType.OBJECT != value.getNodeType() || !value.isEmpty()) { // ignore empty JSON objects
                        xmlGen.writeName(key);
                        serializeJsonNode(value, xmlGen);
                    }

                }
                if (textContent != null) {
                    // Unwrapped with an empty name, the text is written directly inside the
                    // current element rather than as a named child.
                    xmlGen.setNextIsUnwrapped(true);
                    xmlGen.writeStringProperty("", textContent);
                    xmlGen.setNextIsUnwrapped(false);
                }
                xmlGen.writeEndObject();

            } else if (node.isArray()) {
                for (int i = 0; i < node.size(); i++) {
                    JsonNode element = node.get(i);
                    if (i > 0) {
                        // The caller has already written the name for the first element; later
                        // elements repeat it. Under key "v", ["x","y"] becomes <v>x</v><v>y</v>.
                        xmlGen.writeRepeatedPropertyName();
                    }
                    serializeJsonNode(element, xmlGen);
                }
            } else if (node instanceof NullNode) {
                // A null value is written as empty text.
                xmlGen.writeString("");
            } else {
                // Other scalars are written through asString, so the number 3 becomes the text
                // "3".
                xmlGen.writeString(node.asString());
            }
        }
    }

    /**
     * Sorts object fields inside a JsonNode so that attributes (fields beginning with '@')
     * are sorted first.
     */
    static final class JsonPropertySorter {

        /**
         * The result is the same instance that was passed in, now possibly reordered, or null for
         * null input.
         */
        @Contract("null -> null; !null -> param1")
        public @Nullable JsonNode sortJsonNode(@Nullable JsonNode node) {
            if (node == null) {
                return null;
            }
            if (node.isObject()) {
                sortObjectNode((ObjectNode) node);
            } else if (node.isArray()) {
                // Recursively process each element in the array
                sortArrayNode((ArrayNode) node);
            }
            return node;
        }

        private void sortObjectNode(ObjectNode objectNode) {
            final int size = objectNode.size();
            // An object with zero or one field has nothing to reorder, but a single field's value
            // is still sorted recursively.
            if (size <= 1) {
                if (size == 1) {
                    sortJsonNode(objectNode.iterator().next());
                }
                return;
            }

            Iterator<Map.Entry<String, JsonNode>> fieldsIterator = objectNode.properties().iterator();
            List<Map.Entry<String, JsonNode>> attrEntries = new ArrayList<>();
            List<Map.Entry<String, JsonNode>> otherEntries = new ArrayList<>();
            while (fieldsIterator.hasNext()) {
                Map.Entry<String, JsonNode> entry = fieldsIterator.next();
                if (entry.getKey().charAt(0) == '@') {
                    attrEntries.add(entry);
                } else {
                    otherEntries.add(entry);
                }
            }

            // Without attributes the existing order already satisfies the rule, so only the nested
            // values are sorted.
            if (attrEntries.isEmpty()) {
                // Recursively process each entry in the object
                for (Map.Entry<String, JsonNode> entry : otherEntries) {
                    sortJsonNode(entry.getValue());
                }
            } else {
                // Clear & repopulate the object
                objectNode.removeAll();
                for (Map.Entry<String, JsonNode> entry : attrEntries) {
                    sortJsonNode(entry.getValue());
                    objectNode.set(entry.getKey(), entry.getValue());
                }
                for (Map.Entry<String, JsonNode> entry : otherEntries) {
                    sortJsonNode(entry.getValue());
                    objectNode.set(entry.getKey(), entry.getValue());
                }
            }
        }

        private void sortArrayNode(ArrayNode arrayNode) {
            // Elements are sorted in place, so the array keeps its order and size.
            for (JsonNode element : arrayNode) {
                sortJsonNode(element);
            }
        }
    }

}
