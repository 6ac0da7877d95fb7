package com.jalverex.connector.core.transform.functions.api;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Type;

import org.springframework.expression.EvaluationContext;

/**
 * Non-null Models a function to be registered in the {@link EvaluationContext} of transform expressions
 * <p> The function is invoked in an expression by its method name, e.g. {@code #name(...)}. Elements of its
 * {@link java.util.List} parameters are converted to their declared element type.
 * 
 */
public interface ConnectorTransformFunction {

    /**
     * @return a non-null name under which the function is registered; it must be unique
     */
    String getMethodName();


    /**
     * @return a non-null {@link MethodHandle} invoked when the function is called
     */
    MethodHandle getMethodHandle();


    /**
     * @return the generic parameter types of the method handle, one per parameter
     */
    Type[] getGenericParameterTypes();


    /**
     * Contextualizes the evaluation context of transform expressions once it is built, e.g. with variables the
     * function needs
     * 
     * @param evaluationContext the built evaluation context
     */
    void applyContextualization(EvaluationContext evaluationContext);
}
