package com.jalverex.connector.core.transform.platform.customizer;

import org.springframework.expression.PropertyAccessor;

/**
 * Non-null Models {@link PropertyAccessor} provider to be used in {@link EvaluationContext}
 * <p> Each {@link PropertyAccessor} constitutes a strategy for one (or more) details of a field or method. A
 * {@link PropertyAccessor} is an extension point interface, with ships its own implementation, that allows for pluggable
 * strategies controlling the access to properties in an expression, see {@link #getPropertyAccessor()}.
 * 
 */
public interface ConnectorTransformPropertyAccessorProvider {

    /**
     * @return a non-null {@link PropertyAccessor} to be used in evaluation context of transform expressions
     */
    PropertyAccessor getPropertyAccessor();
}
