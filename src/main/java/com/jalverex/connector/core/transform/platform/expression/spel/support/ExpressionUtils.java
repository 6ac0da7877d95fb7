package com.jalverex.connector.core.transform.platform.expression.spel.support;

import com.jalverex.connector.core.transform.platform.properties.TransformProperties;

import java.util.Objects;

/**
 * Shared utilities for expressions within the connector.
 */
public final class ExpressionUtils {
	private ExpressionUtils() {
		// intentionally blank
	}

	/**
	 * Determines whether the given transform properties contain any expressions
	 * that target the payload property of a message.
	 * <p>
	 * This is used to determine whether the transform engine needs to inspect
	 * and (if necessary) convert or wrap the payload property values into
	 * collections for more advanced operational features on these message
	 * properties, such as subscript operations.
	 *
	 * @param transformProperties The transform properties to search within.
	 * @return Whether the payload is a target of any given transform.
	 */
	public static boolean hasTargetPayloadExpression(TransformProperties transformProperties) {
		// Entries with a null transform are skipped rather than handed to the walker. The walker
		// throws IllegalArgumentException for any transform that is not a SpEL expression. An
		// empty expression list yields false.
		return transformProperties.getExpressions().stream()
			.map(TransformProperties.ExpressionProperties::getTransform)
			.filter(Objects::nonNull)
			.anyMatch(expression -> ExpressionWalker.hasPropertySequence(expression, "target", "payload"));
	}
}
