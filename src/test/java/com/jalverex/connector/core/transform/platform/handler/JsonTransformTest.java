/*
 * Tests the handler on JSON and unspecified payloads through the auto-configured factory. It
 * covers ordered expressions writing a JSON target, pass-through when the payload is not read or
 * not rewritten, and how the factory's mapping arguments shape the materialized target payload. It
 * also covers the errors raised for invalid configurations and payloads.
 */
package com.jalverex.connector.core.transform.platform.handler;

import static com.jalverex.connector.core.transform.platform.TransformTestSupport.JSON;
import static com.jalverex.connector.core.transform.platform.TransformTestSupport.UNSPECIFIED;
import static com.jalverex.connector.core.transform.platform.TransformTestSupport.handler;
import static com.jalverex.connector.core.transform.platform.TransformTestSupport.properties;
import static com.jalverex.connector.core.transform.platform.TransformTestSupport.transform;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalverex.connector.core.transform.platform.TransformTestSupport;
import com.jalverex.connector.core.transform.platform.customizer.PayloadDataType;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.messaging.MessageHeaders;

import tools.jackson.core.JacksonException;

@SpringBootTest(classes = TransformTestSupport.Application.class)
class JsonTransformTest {

    @Autowired
    TransformMessageHandler.Factory factory;

    @Test
    void jsonToJson() {
        // Expressions run in order: var['k'] stores 30 and a later expression reads it back.
        // Writing ['a']['b'] and then ['a']['c'] builds a single nested object a holding both
        // keys.
        var result = transform(factory, "{\"user\":{\"name\":\"Ann\",\"age\":30}}", JSON, JSON,
                "target.payload['name'] = source.payload['user']['name']",
                "target.headers['h'] = source.headers['in']",
                "var['k'] = source.payload['user']['age']",
                "target.payload['age'] = var['k']",
                "target.payload['a']['b'] = 1",
                "target.payload['a']['c'] = 2",
                "target.headers['gone'] = 'x'",
                "target.headers['gone'] = null");

        // age stays the number 30. The header written and then set to null is removed rather than
        // kept with a null value.
        assertThat(result.getPayload()).isEqualTo("{\"name\":\"Ann\",\"age\":30,\"a\":{\"b\":1,\"c\":2}}");
        assertThat(result.getHeaders()).containsEntry("h", "v").doesNotContainKey("gone");
    }

    @Test
    void unspecifiedContentTypeForwardsThePayloadAndRefusesToReadIt() {
        byte[] payload = {1, 2, 3};
        // Only headers are touched, so the unread byte[] payload is forwarded as the same
        // instance.
        var result = transform(factory, payload, UNSPECIFIED, UNSPECIFIED, "target.headers['h'] = source.headers['in']");

        assertThat(result.getPayload()).isSameAs(payload);
        assertThat(result.getHeaders()).containsEntry("h", "v");
        // Reading source.payload under the unspecified content type fails during evaluation, and
        // the message names the failing expression.
        assertThatIllegalArgumentException()
                .isThrownBy(() -> transform(factory, payload, UNSPECIFIED, UNSPECIFIED,
                        "target.headers['h'] = source.payload['a']"))
                .withMessage("Failed to evaluate expression: target.headers['h'] = source.payload['a']");
    }

    @Test
    void sameContentTypeWithoutTargetPayloadExpressionForwardsTheSourcePayload() {
        String payload = "{\"a\":1}";
        // The fourth argument maps STRING to byte[], so a String payload forwarded unchanged comes
        // out as its UTF-8 bytes.
        var toBytes = factory.create(properties(JSON, JSON), Map.of(), Map.of(),
                Map.of(PayloadDataType.STRING, TypeDescriptor.valueOf(byte[].class)));

        // With no expressions and equal content types, the source payload object is returned as
        // is.
        assertThat(transform(factory, payload, JSON, JSON).getPayload()).isSameAs(payload);
        assertThat(toBytes.transform(new MessageHeaders(Map.of()), payload).getPayload())
                .isEqualTo(payload.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void targetPayloadIsMaterializedByPayloadTypeNarrowingAndTargetTypes() {
        var properties = properties(JSON, JSON, "target.payload['name'] = source.payload['user']");
        var payload = Map.of("user", "Ann");
        // The second argument narrows OBJECT to STRING and the fourth maps STRING to byte[]. A Map
        // payload therefore ends up as the UTF-8 bytes of {"name":"Ann"}.
        var narrowed = factory.create(properties, Map.of(PayloadDataType.OBJECT, PayloadDataType.STRING), Map.of(),
                Map.of(PayloadDataType.STRING, TypeDescriptor.valueOf(byte[].class)));

        // Without mappings the target keeps the source's form: a Map payload gives a Map, and a
        // JSON string gives a JSON string.
        assertThat(handler(factory, properties).transform(new MessageHeaders(Map.of()), payload).getPayload())
                .isEqualTo(Map.of("name", "Ann"));
        assertThat(handler(factory, properties).transform(new MessageHeaders(Map.of()), "{\"user\":\"Ann\"}")
                .getPayload()).isEqualTo("{\"name\":\"Ann\"}");
        assertThat(narrowed.transform(new MessageHeaders(Map.of()), payload).getPayload())
                .isEqualTo("{\"name\":\"Ann\"}".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    @SuppressWarnings("removal")
    void handlerRefusesInvalidConfigurationsAndPayloads() {
        var disabled = properties(JSON, JSON);
        disabled.setEnabled(false);
        var nullExpression = properties(JSON, JSON, "target.payload['a'] = 1");
        nullExpression.getExpressions().get(0).setTransform(null);

        assertThatIllegalArgumentException().isThrownBy(() -> handler(factory, disabled))
                .withMessage("Transform properties is disabled");
        // JSON to unspecified with no expressions fails when the handler is created, before any
        // message is seen.
        assertThatIllegalArgumentException().isThrownBy(() -> handler(factory, properties(JSON, UNSPECIFIED)))
                .withMessage("Target payload content-type must match source payload content-type "
                        + "when no target payload transformations are defined");
        assertThatIllegalArgumentException().isThrownBy(() -> handler(factory, nullExpression))
                .withMessage("Expression at index 0 must not be null");
        // Malformed JSON fails only when transform reads the payload, and the exception thrown is
        // the parser's JacksonException itself.
        assertThatThrownBy(() -> transform(factory, "{not json", JSON, JSON, "target.payload['a'] = 1"))
                .isInstanceOf(JacksonException.class);
    }
}
