/*
 * Bean Validation constraint for an Expression field that rejects any SpEL expression writing to a
 * '#'-prefixed context variable. The nested validator hands the parsed expression to
 * ExpressionWalker, which decides whether such an assignment occurs.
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

@Constraint(validatedBy = {BannedSpelContextVariableAssignment.BannedSpelContextVariableAssignmentValidator.class})
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface BannedSpelContextVariableAssignment {

    // The {alternativeMessage} placeholder is filled from the attribute of the same name, so each
    // annotated field can append its own hint to the shared text.
    String message() default "SpEL context variables ('#'-prefixed keys) are read-only and cannot be written to. {alternativeMessage}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    String alternativeMessage() default "";

    final class BannedSpelContextVariableAssignmentValidator implements ConstraintValidator<BannedSpelContextVariableAssignment, Expression> {

        @Override
        public boolean isValid(@Nullable final Expression value, final ConstraintValidatorContext context) {
            // A null field counts as valid, so requiring a value is left to a separate constraint.
            return value == null || !ExpressionWalker.hasContextVariableAssignment(value);
        }
    }
}
