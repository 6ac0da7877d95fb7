package com.jalverex.connector.core.transform.platform.customizer;

import org.springframework.expression.IndexAccessor;

/**
 * Non-null Models {@link IndexAccessor} provider to be used in {@link EvaluationContext}
 * <p> The index accessors provide read access or read + write to (json) document struct indexing.
 * 
 */
public interface ConnectorTransformIndexAccessorProvider {

    /**
     * @return a non-null {@link IndexAccessor} to be used in evaluation context of transform
     *         expressions.
     */
    IndexAccessor getIndexAccessor();
}
