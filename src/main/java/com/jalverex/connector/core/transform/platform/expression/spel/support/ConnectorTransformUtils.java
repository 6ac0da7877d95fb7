package com.jalverex.connector.core.transform.platform.expression.spel.support;

import org.springframework.util.MimeType;

/**
 * Shared constants and utilities for the transform platform's layer 2-specific
 * SpEL, SCEL, and other expression-related functionality.
 */
public final class ConnectorTransformUtils {
	/**
	 * The default layer 2 name to use to identify the Connector evaluation
	 * context object bean when using SpEL <a
	 * href="https://docs.spring.io/spring-framework/reference/core/expressions/integration.html#expressions-bean-references">
	 * bean references</a>.
	 */
	public static final String CONNECTOR_EVALUATION_CONTEXT_BEAN_NAME = "connectorEvaluationContext";

	/**
	 * A MIME type used to denote that no type information is explicitly
	 * specified (e.g. {@code application/vnd.solace.micro-integration.unspecified}).
	 * <p>
	 * MIME types are used in layer 2 to define what type properties of
	 * {@link SolaceBinMessage}s are when converted to/from {@link Map}s. For
	 * example, {@code application/json} could be used to indicate that a
	 * property is a {@link Map} representation of a JSON object. Where no type
	 * is specified, this special MIME type is used.
	 */
	public static final String MIME_TYPE_SOLACE_MI_UNSPECIFIED_VALUE = "application/vnd.solace.micro-integration.unspecified";
	/**
	 * Parsed once when the class loads, so this always names the same type as the string constant
	 * above; a malformed string would fail class initialization.
	 */
	public static final MimeType MIME_TYPE_SOLACE_MI_UNSPECIFIED = MimeType
			.valueOf(MIME_TYPE_SOLACE_MI_UNSPECIFIED_VALUE);

	/**
	 * Holder for constants only; the private constructor keeps it from being instantiated.
	 */
	private ConnectorTransformUtils() {
		// intentionally blank
	}
}
