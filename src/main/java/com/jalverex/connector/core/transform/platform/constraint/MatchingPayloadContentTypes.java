/*
 * Class-level constraint on TransformProperties that forces the source and target payloads to
 * agree on one given content type: either both use it or neither does. initialize parses the
 * configured string into a MimeType once, and isValid compares it against each payload's content
 * type.
 */
package com.jalverex.connector.core.transform.platform.constraint;

import com.jalverex.connector.core.transform.platform.properties.TransformProperties;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jspecify.annotations.Nullable;
import org.springframework.util.Assert;
import org.springframework.util.MimeType;

@Constraint(validatedBy = {MatchingPayloadContentTypes.MatchingPayloadContentTypesValidator.class})
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface MatchingPayloadContentTypes {

    String message() default "If either the target or source payload content-type is set to {value}, then both must be set to {value}.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Parsed by MimeType.valueOf in initialize, so an unparseable value throws there.
    String value();

    final class MatchingPayloadContentTypesValidator implements ConstraintValidator<MatchingPayloadContentTypes, TransformProperties> {

        private @Nullable MimeType contentType;

        @Override
        public void initialize(MatchingPayloadContentTypes constraintAnnotation) {
            this.contentType = MimeType.valueOf(constraintAnnotation.value());
        }

        @Override
        public boolean isValid(TransformProperties value, ConstraintValidatorContext context) {
            // Guards against isValid running before initialize has set the field.
            Assert.notNull(contentType, "Validation contentType must not be null");

            // equals returns false for a null argument, so a payload without a content type counts
            // as not matching. Example with value "application/json": source JSON and target XML
            // give true and false, which is invalid; both XML give false and false, which is
            // valid.
            final boolean isSourceContentTypeMatch = this.contentType.equals(value.getSourcePayload().getContentType());
            final boolean isTargetContentTypeMatch = this.contentType.equals(value.getTargetPayload().getContentType());

            // Should either both be matching or both be not matching.
            return isSourceContentTypeMatch == isTargetContentTypeMatch;
        }
    }
}
