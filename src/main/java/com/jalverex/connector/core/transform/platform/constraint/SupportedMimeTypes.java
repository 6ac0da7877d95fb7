/*
 * Field-level constraint that accepts a MimeType only if it equals one of the types listed on the
 * annotation. initialize parses the listed strings once into an unmodifiable set, and isValid
 * checks membership in that set.
 */
package com.jalverex.connector.core.transform.platform.constraint;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.util.Assert;
import org.springframework.util.MimeType;

@Constraint(validatedBy = {SupportedMimeTypes.SupportedMimeTypesValidator.class})
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SupportedMimeTypes {

    String message() default "Unsupported MIME type. Supported MIME types are {value}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    String[] value();

    final class SupportedMimeTypesValidator implements ConstraintValidator<SupportedMimeTypes, MimeType> {

        /**
         * Built once per validator instance, so each check is a set lookup that relies on
         * MimeType's equals and hashCode.
         */
        private @Nullable Set<MimeType> supportedMimeTypes;

        @Override
        public void initialize(SupportedMimeTypes constraintAnnotation) {
            // An unparseable entry in value makes MimeType.valueOf throw during initialization,
            // and duplicate entries collapse into one set element.
            supportedMimeTypes = Arrays.stream(constraintAnnotation.value())
                    .map(MimeType::valueOf)
                    .collect(Collectors.toUnmodifiableSet());
        }

        @Override
        public boolean isValid(@Nullable MimeType value, ConstraintValidatorContext context) {
            Assert.notNull(supportedMimeTypes, "Validation supported MimeTypes must not be null");
            // An annotation with an empty value array is treated as a configuration error, not as
            // a rule that rejects everything.
            Assert.notEmpty(supportedMimeTypes, "Validation supported MimeTypes must not be empty");

            // Unlike the expression constraints, a null MimeType is invalid here, so the field is
            // effectively required as well.
            return value != null && supportedMimeTypes.contains(value);
        }
    }
}
