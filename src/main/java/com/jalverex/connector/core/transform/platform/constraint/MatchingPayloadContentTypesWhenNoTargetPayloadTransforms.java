/*
 * Class-level constraint on TransformProperties that allows differing source and target content
 * types only when some expression transforms the target payload. Without such an expression the
 * payload passes through unchanged, so both content types must be equal.
 */
package com.jalverex.connector.core.transform.platform.constraint;

import com.jalverex.connector.core.transform.platform.expression.spel.support.ExpressionUtils;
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

@Constraint(validatedBy = {
        MatchingPayloadContentTypesWhenNoTargetPayloadTransforms.MatchingPayloadContentTypesForPassThroughValidator.class
})
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface MatchingPayloadContentTypesWhenNoTargetPayloadTransforms {
    // Kept as a constant so the same text serves as the default message and can be referenced from
    // other code.
    String VALIDATION_MESSAGE = "Target payload content-type must match source payload content-type when no target payload transformations are defined";

    String message() default VALIDATION_MESSAGE;

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    final class MatchingPayloadContentTypesForPassThroughValidator implements ConstraintValidator<MatchingPayloadContentTypesWhenNoTargetPayloadTransforms, TransformProperties> {

        @Override
        public boolean isValid(TransformProperties value, @Nullable ConstraintValidatorContext context) {
            // Example: source "application/json", target "application/xml", with no target payload
            // expression: the first test is false and the equality is false, so the object is
            // invalid. Adding a target payload expression makes it valid regardless of content
            // types.
            return ExpressionUtils.hasTargetPayloadExpression(value)
                    || value.getTargetPayload().getContentType().equals(value.getSourcePayload().getContentType());
        }
    }
}
