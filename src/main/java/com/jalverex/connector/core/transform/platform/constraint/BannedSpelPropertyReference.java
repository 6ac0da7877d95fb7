/*
 * Class-level constraint on TransformProperties that forbids transform expressions from
 * referencing a given property path, but only while the payload named by the path's first element
 * uses the configured content type. It is repeatable through the nested List, so one class can ban
 * several paths under different content types. initialize parses the annotation once per validator
 * instance, and isValid first checks the payload's content type, then scans every non-null
 * transform expression through ExpressionWalker.
 */
package com.jalverex.connector.core.transform.platform.constraint;

import com.jalverex.connector.core.transform.platform.expression.spel.support.ExpressionWalker;
import com.jalverex.connector.core.transform.platform.properties.TransformProperties;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.springframework.util.Assert;
import org.springframework.util.MimeType;

@Constraint(validatedBy = {BannedSpelPropertyReference.BannedSpelPropertyReferenceValidator.class})
@Target({ElementType.TYPE})
@Repeatable(BannedSpelPropertyReference.List.class)
@Retention(RetentionPolicy.RUNTIME)
public @interface BannedSpelPropertyReference {

    String message() default "Cannot reference property path {value} in expressions while using content-type {contentType}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // The property path as separate segments; the first segment must be "source" or "target",
    // because it selects which payload's content type gates the ban.
    String[] value();

    String contentType();

    @Target({ElementType.TYPE})
    @Retention(RetentionPolicy.RUNTIME)
    @interface List {
        BannedSpelPropertyReference[] value();
    }

    final class BannedSpelPropertyReferenceValidator implements ConstraintValidator<BannedSpelPropertyReference, TransformProperties> {

        /**
         * Filled by initialize; isValid asserts it is set and non-empty before reading index 0.
         */
        private String @Nullable [] bannedPropertySequence;

        private @Nullable MimeType contentType;

        @Override
        public void initialize(BannedSpelPropertyReference constraintAnnotation) {
            bannedPropertySequence = constraintAnnotation.value();
            // MimeType.valueOf throws for an unparseable string, so a malformed contentType fails
            // when the validator is initialized, not on each validation.
            contentType = MimeType.valueOf(constraintAnnotation.contentType());
        }

        @Override
        public boolean isValid(TransformProperties value, ConstraintValidatorContext context) {
            Assert.notNull(contentType, "Validation contentType must not be null");
            Assert.notNull(bannedPropertySequence, "Validation bannedPropertySequence must not be null");
            Assert.notEmpty(bannedPropertySequence, "Validation bannedPropertySequence must not be empty");

            // The ban only applies when the referenced payload uses the configured content-type.
            switch (bannedPropertySequence[0]) {
                // Example: value {"source", "body"} with contentType "application/json": if the
                // source payload is "text/plain", validation passes here without looking at any
                // expression.
                case "source":
                    if (!contentType.equals(value.getSourcePayload().getContentType())) {
                        return true;
                    }
                    break;
                case "target":
                    if (!contentType.equals(value.getTargetPayload().getContentType())) {
                        return true;
                    }
                    break;
                // Any other first segment is a misconfigured annotation, so it throws instead of
                // reporting the object as invalid.
                default:
                    throw new IllegalArgumentException(
                            "Unsupported property sequence: Only one of (source|target) can be referenced, but got: "
                                    + bannedPropertySequence[0]);
            }

            // With no expressions there is nothing that could reference the path.
            if (value.getExpressions().isEmpty()) {
                return true;
            }

            // Transforms that are null are skipped, and the object is valid only if none of the
            // remaining expressions contains the banned sequence.
            return value.getExpressions()
                    .stream()
                    .map(TransformProperties.ExpressionProperties::getTransform)
                    .filter(Objects::nonNull)
                    .noneMatch(e -> ExpressionWalker.hasPropertySequence(e, bannedPropertySequence));
        }
    }
}
