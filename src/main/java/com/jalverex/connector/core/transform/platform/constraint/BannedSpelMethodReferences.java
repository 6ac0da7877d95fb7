/*
 * Bean Validation constraint for an Expression field that rejects any SpEL expression containing a
 * method reference. ExpressionWalker.hasMethodReference makes the decision on the parsed
 * expression.
 */
package com.jalverex.connector.core.transform.platform.constraint;

import com.jalverex.connector.core.transform.platform.expression.spel.support.ExpressionWalker;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jspecify.annotations.Nullable;
import org.springframework.expression.Expression;

@Constraint(validatedBy = {BannedSpelMethodReferences.BannedSpelMethodReferencesValidator.class})
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface BannedSpelMethodReferences {

    String message() default "SpEL method references are not allowed.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    final class BannedSpelMethodReferencesValidator implements ConstraintValidator<BannedSpelMethodReferences, Expression> {

        @Override
        public boolean isValid(@Nullable final Expression value, final ConstraintValidatorContext context) {
            // Null is accepted, so this check applies only when an expression is present; any
            // method reference found by the walker makes the field invalid.
            return value == null || !ExpressionWalker.hasMethodReference(value);
        }
    }
}
