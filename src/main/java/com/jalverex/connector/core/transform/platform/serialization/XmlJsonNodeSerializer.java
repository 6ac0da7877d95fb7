package com.jalverex.connector.core.transform.platform.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.lang.Nullable;

/**
 * A Jackson {@link StdSerializer} for a {@code JsonNode} to serialize it as
 * XML.
 */
final class XmlJsonNodeSerializer extends StdSerializer<JsonNode> {

  private static final JsonPropertySorter PROPERTY_SORTER = new JsonPropertySorter();

  public XmlJsonNodeSerializer() {
    this(null);
  }

  public XmlJsonNodeSerializer(@Nullable Class<JsonNode> type) {
    super(type);
  }

  @Override
  public void serialize(JsonNode value, final JsonGenerator gen, SerializerProvider provider) throws IOException {
    // Fails with ClassCastException unless the generator comes from an XML mapper.
    final ToXmlGenerator xmlGen = (ToXmlGenerator) gen;
    // Sorting mutates the caller's tree in place: attributes must be written before any child
    // element, and this moves every '@' key ahead of the others.
    PROPERTY_SORTER.sortJsonNode(value);
    serializeJsonNode(value, xmlGen);
  }

  private void serializeJsonNode(JsonNode node, ToXmlGenerator xmlGen) throws IOException {
    if (node.isObject()) {
      xmlGen.writeStartObject();
      String textContent = null;
      Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
      while (fields.hasNext()) {
        Map.Entry<String, JsonNode> entry = fields.next();
        String key = entry.getKey();
        JsonNode value = entry.getValue();
        // The '@' is stripped from the attribute name, and the value is written as text.
        if (key.startsWith("@")) {
          xmlGen.setNextIsAttribute(true);
          xmlGen.writeStringField(key.substring(1), value.asText());
          xmlGen.setNextIsAttribute(false);
        } else if ("#text".equals(key)) {
          textContent = value.asText();
        } else {
          // An empty object emits no element at all. It is skipped before its name is written.
          if (JsonNodeType.OBJECT == value.getNodeType() && value.isEmpty()) {
            continue;
          }
          xmlGen.writeFieldName(key);
          serializeJsonNode(value, xmlGen);
        }
      }
      // Text is written after all children as unwrapped content. With several "#text" keys, only
      // the last value is kept.
      if (textContent != null) {
        xmlGen.setNextIsUnwrapped(true);
        xmlGen.writeStringField("", textContent);
        xmlGen.setNextIsUnwrapped(false);
      }
      xmlGen.writeEndObject();
    } else if (node.isArray()) {
      for (int i = 0; i < node.size(); i++) {
        JsonNode element = node.get(i);
        // The caller already wrote the field name for the first element, so later ones repeat it.
        // For example {"a":[1,2]} becomes <a>1</a><a>2</a>.
        if (i > 0) {
          xmlGen.writeRepeatedFieldName();
        }
        serializeJsonNode(element, xmlGen);
      }
    } else if (node instanceof NullNode) {
      // A JSON null becomes an empty element.
      xmlGen.writeString("");
    } else {
      xmlGen.writeString(node.asText());
    }
  }

  /**
   * Recursively reorders the properties of every JSON object so that the
   * properties whose names start with '@' (XML attributes) come before all
   * other properties. The relative order within each group is kept. This way
   * the attributes are written right after the start element of the enclosing
   * XML element.
   */
  static final class JsonPropertySorter {

    public JsonNode sortJsonNode(JsonNode node) {
      if (node == null) {
        return null;
      }
      if (node.isObject()) {
        sortObjectNode((ObjectNode) node);
      } else if (node.isArray()) {
        sortArrayNode((ArrayNode) node);
      }
      // else: value node: nothing to sort
      return node;
    }

    private void sortObjectNode(ObjectNode objectNode) {
      int size = objectNode.size();
      // Zero or one property cannot be out of order.
      if (size <= 1) {
        // There is either no child or a single child, so no need for sorting.
        // Just sort that one child if present.
        if (size == 1) {
          sortJsonNode(objectNode.elements().next());
        }
        return;
      }
      // Bucket the attribute and non-attribute elements into different lists.
      Iterator<Map.Entry<String, JsonNode>> fieldsIterator = objectNode.fields();
      List<Entry<String, JsonNode>> attrEntries = new ArrayList<>();
      List<Entry<String, JsonNode>> otherEntries = new ArrayList<>();
      while (fieldsIterator.hasNext()) {
        Entry<String, JsonNode> entry = fieldsIterator.next();
        if (entry.getKey().startsWith("@")) {
          attrEntries.add(entry);
        } else {
          // non-attribute field element
          otherEntries.add(entry);
        }
      }
      // Without attributes the order is already correct, so only the children are sorted.
      if (attrEntries.isEmpty()) {
        // No re-sorting needed if there are no attributes to move.
        for (Entry<String, JsonNode> entry : otherEntries) {
          sortJsonNode(entry.getValue());
        }
      } else {
        // Remove all of the elements, then add back the attributes first
        objectNode.removeAll();
        for (Entry<String, JsonNode> entry : attrEntries) {
          sortJsonNode(entry.getValue());
          objectNode.set(entry.getKey(), entry.getValue());
        }
        // Then the non-attribute elements
        for (Entry<String, JsonNode> entry : otherEntries) {
          sortJsonNode(entry.getValue());
          objectNode.set(entry.getKey(), entry.getValue());
        }
      }
    }

    private void sortArrayNode(ArrayNode arrayNode) {
      for (JsonNode element : arrayNode) {
        sortJsonNode(element);
      }
    }
  }
}
