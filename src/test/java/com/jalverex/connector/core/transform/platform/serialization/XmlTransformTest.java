/*
 * Spring Boot tests of how the transform handler reads and writes XML payloads through the shared
 * transform helper. Each call builds a handler from the injected factory with a source format, a
 * target format and assignment scripts. XML input becomes nested maps, with attributes under
 * '@'-prefixed keys and element text under '#text'. JSON maps are written back as XML by the
 * reverse mapping, and unsupported payload types fail.
 */
package com.jalverex.connector.core.transform.platform.serialization;

import static com.jalverex.connector.core.transform.platform.TransformTestSupport.JSON;
import static com.jalverex.connector.core.transform.platform.TransformTestSupport.XML;
import static com.jalverex.connector.core.transform.platform.TransformTestSupport.transform;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalverex.connector.core.transform.platform.TransformTestSupport;
import com.jalverex.connector.core.transform.platform.handler.TransformMessageHandler;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import tools.jackson.core.JacksonException;

@SpringBootTest(classes = TransformTestSupport.Application.class)
class XmlTransformTest {

    /**
     * Supplied by the test application context and passed to every transform call.
     */
    @Autowired
    TransformMessageHandler.Factory factory;

    @Test
    void xmlSourceAttributesAndTextAreReadAsKeys() {
        var result = transform(factory, "<order id=\"7\"><item>pen</item><note lang=\"en\">hi</note></order>", XML, JSON,
                "target.payload['id'] = source.payload['order']['@id']",
                "target.payload['item'] = source.payload['order']['item']",
                "target.payload['note'] = source.payload['order']['note']");

        // Plain elements such as item become strings. Note has both an attribute and text, so it
        // becomes a map of "@lang" and "#text".
        assertThat(result.getPayload()).isEqualTo("{\"id\":\"7\",\"item\":\"pen\",\"note\":{\"@lang\":\"en\",\"#text\":\"hi\"}}");
        // A DOCTYPE that declares an internal entity makes the XML reader throw a JacksonException
        // instead of expanding &e;.
        assertThatThrownBy(() -> transform(factory, "<!DOCTYPE a [<!ENTITY e \"x\">]><a>&e;</a>", XML, JSON,
                "target.payload['a'] = source.payload['a']")).isInstanceOf(JacksonException.class);
    }

    @Test
    void xmlTargetIsWrittenForwardedOrRefused() {
        var fromJson = transform(factory, "{\"order\":{\"item\":[\"a\",\"b\"],\"@id\":\"7\",\"note\":{\"#text\":\"hi\",\"@lang\":\"en\"}}}",
                JSON, XML, "target.payload['order'] = source.payload['order']");
        // The text "x" of element b is placed under a new root c.
        var fromXml = transform(factory, "<a><b>x</b></a>", XML, XML, "target.payload['c'] = source.payload['a']['b']");
        String xml = "<a><b>x</b></a>";

        // The item list becomes repeated item elements, and the '@' and '#text' keys turn back
        // into an attribute and text after the XML declaration.
        assertThat(fromJson.getPayload()).isEqualTo("<?xml version='1.0' encoding='UTF-8'?>"
                + "<order id=\"7\"><item>a</item><item>b</item><note lang=\"en\">hi</note></order>");
        assertThat(fromXml.getPayload()).isEqualTo("<?xml version='1.0' encoding='UTF-8'?><c>x</c>");
        // With equal formats and no scripts, the same String instance comes back, so the payload
        // is forwarded unparsed.
        assertThat(transform(factory, xml, XML, XML).getPayload()).isSameAs(xml);
        // A Map payload read as JSON cannot be emitted as an XML target.
        assertThatIllegalArgumentException()
                .isThrownBy(() -> transform(factory, Map.of("a", 1), JSON, XML, "target.payload['a'] = 1"))
                .withMessageStartingWith("Target XML payloads cannot be provided as");
        // A Map payload declared as XML is rejected as an unsupported source type.
        assertThatIllegalArgumentException()
                .isThrownBy(() -> transform(factory, Map.of("a", 1), XML, XML, "target.payload['a'] = 1"))
                .withMessageStartingWith("Unsupported payload source type");
    }
}
