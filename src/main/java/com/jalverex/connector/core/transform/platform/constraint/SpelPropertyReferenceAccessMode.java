/*
 * Field-level constraint on an Expression that limits how a given property path may be used:
 * read-only forbids writes to it, and write-only forbids reads from it. It is repeatable through
 * the nested List, so one field can carry rules for several paths. initialize copies the mode and
 * path, and isValid first checks whether the expression mentions the path at all before applying
 * the mode's specific ExpressionWalker check.
 */
package com.jalverex.connector.core.transform.platform.constraint;

import com.jalverex.connector.core.transform.platform.expression.spel.support.ExpressionWalker;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jspecify.annotations.Nullable;
import org.springframework.expression.Expression;
import org.springframework.util.Assert;

@Constraint(validatedBy = {SpelPropertyReferenceAccessMode.SpelPropertyReferenceAccessModeValidator.class})
@Target({ElementType.FIELD})
@Repeatable(SpelPropertyReferenceAccessMode.List.class)
@Retention(RetentionPolicy.RUNTIME)
public @interface SpelPropertyReferenceAccessMode {

    String message() default "Property path {value} has {mode} access in expressions";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Property path given as its segments, matched as a sequence by ExpressionWalker.
    String[] value();

    AccessMode mode();

    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    @interface List {
        SpelPropertyReferenceAccessMode[] value();
    }

    final class SpelPropertyReferenceAccessModeValidator implements ConstraintValidator<SpelPropertyReferenceAccessMode, Expression> {

        /**
         * Both fields are set by initialize and asserted in isValid, so a validator used before
         * initialization fails fast with IllegalArgumentException.
         */
        private @Nullable AccessMode accessMode;

        private String @Nullable [] propertySequence;

        @Override
        public void initialize(SpelPropertyReferenceAccessMode constraintAnnotation) {
            this.accessMode = constraintAnnotation.mode();
            this.propertySequence = constraintAnnotation.value();
        }

        @Override
        public boolean isValid(@Nullable Expression value, ConstraintValidatorContext context) {
            Assert.notNull(accessMode, "Validation accessMode must not be null");
            Assert.notNull(propertySequence, "Validation propertySequence must not be null");
            Assert.notEmpty(propertySequence, "Validation propertySequence must not be empty");

            // An absent expression, or one that never touches the path, places no restriction on
            // access.
            if (null == value || !ExpressionWalker.hasPropertySequence(value, propertySequence)) {
                return true;
            }

            // A switch expression over the enum without a default must cover every constant, so
            // adding a new AccessMode will not compile until a branch is added here.
            return switch (accessMode) {
                // Example: path {"source", "body"} with READ_ONLY: an expression that assigns to
                // source.body is invalid, while one that only reads it passes.
                case READ_ONLY -> !ExpressionWalker.isPropertySequenceWrittenTo(value, propertySequence);
                case WRITE_ONLY -> !ExpressionWalker.isPropertySequenceReadFrom(value, propertySequence);
            };
        }
    }

    // Selects which direction of access is forbidden once the path appears in an expression.
    enum AccessMode {
        READ_ONLY,
        WRITE_ONLY
    }
}
