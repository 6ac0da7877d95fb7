/*
 * Runs Bean Validation directly on configurations built by the test support and checks the message
 * each constraint reports. Each CSV row gives the source and target content types, one expression
 * and the start of the expected message. A valid configuration must produce no violations.
 */
package com.jalverex.connector.core.transform.platform.properties;

import static com.jalverex.connector.core.transform.platform.TransformTestSupport.JSON;
import static com.jalverex.connector.core.transform.platform.TransformTestSupport.UNSPECIFIED;
import static com.jalverex.connector.core.transform.platform.TransformTestSupport.XML;
import static com.jalverex.connector.core.transform.platform.TransformTestSupport.properties;
import static org.assertj.core.api.Assertions.assertThat;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class TransformPropertiesValidationTest {

    /**
     * Validation is run explicitly here, because building properties through the test support does
     * not validate them.
     */
    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * Rows are split on '|' because expected messages such as "[source, payload]" contain commas.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            JSON + " | " + JSON + " | target.payload['a'] = source.payload['a'].toString() | SpEL method references are not allowed.",
            JSON + " | " + JSON + " | target.payload['a'] = T(java.lang.Math).PI | SpEL type references are not allowed.",
            JSON + " | " + JSON + " | #a = 1 | SpEL context variables ('#'-prefixed keys) are read-only",
            JSON + " | " + JSON + " | source.payload['a'] = 1 | Property path [source] has READ_ONLY access in expressions",
            JSON + " | " + JSON + " | target.payload['a'] = target.payload['b'] | Property path [target] has WRITE_ONLY access in expressions",
            "text/plain | " + JSON + " | target.payload['a'] = 1 | Unsupported MIME type.",
            UNSPECIFIED + " | " + JSON + " | target.payload['a'] = 1 | If either the target or source payload content-type is set to",
            JSON + " | " + XML + " | target.headers['a'] = 1 | Target payload content-type must match source payload content-type",
            UNSPECIFIED + " | " + UNSPECIFIED + " | target.headers['a'] = source.payload['a'] | Cannot reference property path [source, payload]",
            UNSPECIFIED + " | " + UNSPECIFIED + " | target.payload['a'] = 1 | Cannot reference property path [target, payload]",
    })
    void eachConstraintReportsItsCase(String source, String target, String expression, String message) {
        // A configuration may break several constraints at once, so only one reported message
        // needs to start with the expected text.
        assertThat(validator.validate(properties(source, target, expression)))
                .extracting(ConstraintViolation::getMessage)
                .anySatisfy(m -> assertThat(m).startsWith(message));
    }

    @Test
    void validConfigurationPasses() {
        // JSON to XML passes here because target.payload is written. The row that has only a
        // header expression fails on the content-type mismatch.
        assertThat(validator.validate(properties(JSON, XML, "var['n'] = source.payload['a']['b']",
                "target.payload['x'] = var['n']", "target.headers['h'] = source.headers['id']"))).isEmpty();
    }
}
