package com.jalverex.connector.core.transform.platform.expression.spel.support;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.SpelNode;
import org.springframework.expression.spel.ast.Assign;
import org.springframework.expression.spel.ast.CompoundExpression;
import org.springframework.expression.spel.ast.Indexer;
import org.springframework.expression.spel.ast.MethodReference;
import org.springframework.expression.spel.ast.PropertyOrFieldReference;
import org.springframework.expression.spel.ast.StringLiteral;
import org.springframework.expression.spel.ast.TypeReference;
import org.springframework.expression.spel.ast.VariableReference;
import org.springframework.expression.spel.standard.SpelExpression;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Completely manual parsing/walking of SpEL AST to provide checks for various
 * criteria.
 * <p>
 * In this class, we say that a SpEL script/expression has:
 * <ul>
 * 	<li>a <em>void use (or is read from)</em> of {@code foo} if it contains
 * 		any place where its value is <em>used (or read from)</em> without
 * 		<em>be reassigned to something</em> <strong>within the same expression</strong>.
 * 	<li>a <em>definitive use (or is written to)</em> of {@code foo} if it
 *		<em>is reassigned to something</em> <strong>within the same
 *		expression</strong>. Note that this does <strong>not</strong> count
 *		extra read operations after the reassignment.
 * </ul>
 * ({@code #this} and {@code #root} are special cases in which it can only
 * be read.)
 * <p>
 * Note: access to a map property can also be performed using index notation,
 * <em>not</em> just property navigation (as is the case for most other
 * objects). That is, {@code #root.messageBody} and
 * {@code #root['messageBody']} both result in the {@code messageBody} key
 * within the map being read from and/or written to. We support both, but will
 * normalize the property name used here to the property navigation version
 * (i.e. the former).
 * <p>
 * <strong>Parsing notes:</strong>
 * <p>
 * SpEL does not actually have property nodes in its AST. Instead, properties
 * are implicitly determined by looking at how property or standalone variable
 * nodes are used; i.e. there may be a {@code .foo} node here, and a
 * {@code .bar} node there, but no guarantees that they are adjacent, so we
 * don't have an explicit property sequence. They may also be used
 * ambiguously, e.g. as both getters and setters (sometimes at the same time).
 * Assignments are not even guaranteed to have a single linear sequence, such
 * as with {@code #var1 = #var2 = #var3.foo.bar} (compound assignments).
 * Compound expressions are our only solid source of property sequence info.
 */
public final class ExpressionWalker {
	private static final Logger LOGGER = LoggerFactory.getLogger(ExpressionWalker.class);

	/**
	 * A predicate used to test whether an AST node matches a desired criteria
	 * (with additional context nodes on which to base parsing state).
	 */
	@FunctionalInterface
	private static interface NodePredicate {
		/**
		 * Tests whether the current AST node matches the desired criteria.
		 *
		 * @param node The current node to check.
		 * @param parentNode The parent of the current node to check, if any.
		 * @param childIndex The current child index of the node under its parent.
		 * @return Whether the desired criteria is met.
		 */
		boolean test(SpelNode node, @Nullable SpelNode parentNode, int childIndex);
	}

	/**
	 * Compared against toStringAST() of VariableReference nodes, so the leading '#' is part of the
	 * match.
	 */
	private static final String VAR_ROOT = "#root";

	private static final String VAR_THIS = "#this";

	private ExpressionWalker() {
		// intentionally blank
	}

	/**
	 * Determines if a SpEL expression currently contains, in sequential order,
	 * a set of properties (or nested properties).
	 * <p>
	 * Both property navigation and index notation are also supported&mdash;both
	 * are treated as equivalent.
	 * <p>
	 * Note: this does not parse the literal index value used in a
	 * {@link FunctionReference function reference} invocation, if any.
	 * <p>
	 * <strong>Note: if
	 * {@link ExpressionWalker#isPropertySequenceWrittenTo(Expression, String[]) this}
	 * is {@code true}, this call will always be also be {@code true}.</strong>
	 *
	 * @param expression The expression to inspect. Must be instance of
	 * 		{@link SpelExpression}.
	 * @param properties The sequential properties names.
	 * @return {@code true} if the expression has the requested property
	 * 		sequence.
	 * @throws IllegalArgumentException If the expression is not a SpEL
	 * 		expression.
	 */
	public static boolean hasPropertySequence(Expression expression, String... properties) {
		Assert.isInstanceOf(SpelExpression.class, expression, "Expression must be a SpEL expression");
		// Matching always reads properties[0], so a null or zero-length array is rejected here
		// with IllegalArgumentException before any walking.
		Assert.notEmpty(properties, "At least one property name must be provided");

		// The arguments are suppliers, so the joined names and expression string are only built
		// when trace logging is enabled.
		LOGGER.atTrace()
				.setMessage("Checking for property sequence ['{}'] in expression: {}")
				.addArgument(() -> String.join("', '", properties))
				.addArgument(expression::getExpressionString)
				.log();

		SpelNode rootNode = ((SpelExpression) expression).getAST();

		// The child index is ignored, so a match may start at any node of the tree. The walk stops
		// at the first match.
		boolean found = walkAST(rootNode, null, 0, (n, p, i) -> hasPropertySequenceInAST(n, p, properties));

		LOGGER.atTrace()
				.setMessage("Property sequence ['{}'] {} found in expression: {}")
				.addArgument(() -> String.join("', '", properties))
				.addArgument(() -> found ? "was" : "was not")
				.addArgument(expression::getExpressionString)
				.log();

		return found;
	}

	/**
	 * Determines if a SpEL expression assigns a value directly to a sequence
	 * of properties (or nested properties).
	 * <p>
	 * Both property navigation and index notation are also supported&mdash;both
	 * are treated as equivalent.
	 * <p>
	 * Note: this does not parse the literal index value used in a
	 * {@link FunctionReference function reference} invocation, if any.
	 * <p>
	 * Note: Certain types of properties can currently <em>never</em> be
	 * written to, and thus are not parsed or considered here:
	 * <ul>
	 * 	<li>{@code #root}
	 * </ul>
	 *
	 * @param expression The expression to inspect. Must be instance of
	 * 		{@link SpelExpression}.
	 * @param properties The sequential properties names.
	 * @return {@code true} if the expression has an assignment of the
	 * 		requested property sequence.
	 * @throws IllegalArgumentException If the expression is not a SpEL
	 * 		expression.
	 */
	public static boolean isPropertySequenceWrittenTo(Expression expression, String... properties) {
		Assert.isInstanceOf(SpelExpression.class, expression, "Expression must be a SpEL expression");
		Assert.notEmpty(properties, "At least one property name must be provided");

		LOGGER.atTrace()
				.setMessage("Checking for write to property sequence ['{}'] in expression: {}")
				.addArgument(() -> String.join("', '", properties))
				.addArgument(expression::getExpressionString)
				.log();

		SpelNode rootNode = ((SpelExpression) expression).getAST();

		// Only the assignment target (child 0) is tested, and it is tested with the Assign as its
		// parent, so a lone target such as "payload = 1" passes the non-compound rule. Chained
		// assignments are still found because the walk goes on into child 1, where the inner
		// Assign sits.
		boolean found = walkAST(rootNode, null, 0, (n, p, i) -> (n instanceof Assign assignNode) ? hasPropertySequenceInAST(assignNode.getChild(0), assignNode, properties) : false);

		LOGGER.atTrace()
				.setMessage("Property sequence ['{}'] {} written to in expression: {}")
				.addArgument(() -> String.join("', '", properties))
				.addArgument(() -> found ? "was" : "was not")
				.addArgument(expression::getExpressionString)
				.log();

		return found;
	}

	/**
	 * Determines if a SpEL expression uses the value of a sequence of
	 * properties (or nested properties), but <em>not</em> if this value may be
	 * directly reassigned within the same expression.
	 * <p>
	 * Both property navigation and index notation are also supported&mdash;both
	 * are treated as equivalent.
	 * <p>
	 * Note: this does not parse the literal index value used in a
	 * {@link FunctionReference function reference} invocation, if any.
	 * <p>
	 * Note: Certain types of properties can currently <em>never</em> be
	 * written to, and thus are not parsed or considered here:
	 * <ul>
	 * 	<li>{@code #root}
	 * </ul>
	 * <p>
	 * <strong>Note: if
	 * {@link ExpressionWalker#hasPropertySequence(Expression, String[]) this}
	 * is {@code false}, this call will always be {@code false}.</strong>
	 *
	 * @param expression The expression to inspect. Must be instance of
	 * 		{@link SpelExpression}.
	 * @param properties The sequential properties names.
	 * @return {@code true} if the expression has a direct read usage of the
	 * 		requested property sequence not followed by any reassignment.
	 * @throws IllegalArgumentException If the expression is not a SpEL
	 * 		expression.
	 */
	public static boolean isPropertySequenceReadFrom(Expression expression, String... properties) {
		Assert.isInstanceOf(SpelExpression.class, expression, "Expression must be a SpEL expression");
		Assert.notEmpty(properties, "At least one property name must be provided");

		LOGGER.atTrace()
				.setMessage("Checking for read from property sequence ['{}'] in expression: {}")
				.addArgument(() -> String.join("', '", properties))
				.addArgument(expression::getExpressionString)
				.log();

		SpelNode rootNode = ((SpelExpression) expression).getAST();

		boolean found = walkAST(rootNode, null, 0, (n, p, i) -> {
			// Only the node in the target slot of an Assign is excluded. Its own children are
			// still walked, so a read nested inside the target (e.g. an index expression) still
			// counts. A read of the same sequence on the right-hand side of that assignment also
			// counts.
			if (p instanceof Assign && i == 0) {
				return false;
			} else {
				return hasPropertySequenceInAST(n, p, properties);
			}
		});

		LOGGER.atTrace()
				.setMessage("Property sequence ['{}'] {} read from in expression: {}")
				.addArgument(() -> String.join("', '", properties))
				.addArgument(() -> found ? "was" : "was not")
				.addArgument(expression::getExpressionString)
				.log();

		return found;
	}

	/**
	 * Determines if a SpEL expression reassigns any context variables at all.
	 * <p>
	 * Note: If this returns {@code true}, this means that there is a definite
	 * reassignment <em>somewhere</em> in which <strong>any</strong> variable is
	 * reassigned. It does not mean that a <em>specific</em> variable is
	 * reassigned! The variable in question may be the variable itself, or may
	 * be a subvariable within another one. In other words, the variable
	 * {@code #foo} be reassigned directly via {@code #var = {}}, or rather as
	 * a subproperty of another variable via {@code #xyz["foo"] = 4}. (There may
	 * also be cases where context variables are found here but unsupported
	 * in other phases of the transform engine. For instance, SpEL property
	 * accessors.)
	 *
	 * @param expression The expression to inspect. Must be instance of
	 * 		{@link SpelExpression}.
	 * @return {@code true} if the expression has any reassignment of context
	 * 		variables.
	 * @throws IllegalArgumentException If the expression is not a SpEL
	 * 		expression.
	 */
	public static boolean hasContextVariableAssignment(Expression expression) {
		Assert.isInstanceOf(SpelExpression.class, expression, "Expression must be a SpEL expression");

		LOGGER.atTrace()
				.setMessage("Checking for write to any variables in expression: {}")
				.addArgument(expression::getExpressionString)
				.log();

		SpelNode rootNode = ((SpelExpression) expression).getAST();

		boolean found = walkAST(rootNode, null, 0, (n, p, i) -> {
			// Only direct assignment targets are examined. Descendants of a target see the target,
			// not the Assign, as their parent and so return false here.
			if (p instanceof Assign && i == 0) {
				LOGGER.atTrace()
						.setMessage("Checking for variables write within assignment to: {}")
						.addArgument(n::toStringAST)
						.log();

				List<SpelNode> nodesToCheck;
				// For a compound target such as "#xyz['foo']", only its direct children are
				// checked. A variable buried deeper, e.g. inside an index argument, is not
				// reported from this node.
				if (n instanceof CompoundExpression compoundExpression) {
					LOGGER.atTrace()
						.setMessage("Checking assigned compound expression for variables: {}")
						.addArgument(compoundExpression::toStringAST)
						.log();
					nodesToCheck = IntStream.range(0, compoundExpression.getChildCount())
						.mapToObj(compoundExpression::getChild)
						.toList();
				} else {
					nodesToCheck = List.of(n);
				}

				// Duplicates collapse in the set. Only emptiness decides the result, so "#root.foo
				// = 1" alone yields false.
				Set<String> variableASTs = nodesToCheck.stream()
						.filter(VariableReference.class::isInstance)
						.map(SpelNode::toStringAST)
						.filter(s -> {
							if (!VAR_ROOT.equals(s) && !VAR_THIS.equals(s)) {
								return true;
							} else {
								LOGGER.trace("Ignoring special variable: {}", s);
								return false;
							}
						})
						.collect(Collectors.toUnmodifiableSet());

				if (variableASTs.isEmpty()) {
					return false;
				} else {
					LOGGER.trace("Found variable(s): {}", variableASTs);
					return true;
				}
			} else {
				return false;
			}
		});

		LOGGER.atTrace()
				.setMessage("Variable(s) {} written to in expression: {}")
				.addArgument(() -> found ? "was" : "was not")
				.addArgument(expression::getExpressionString)
				.log();

		return found;
	}

	/**
	 * True if a MethodReference appears anywhere in the tree, including zero-argument getters that
	 * the property matching below treats as properties. Throws IllegalArgumentException for a
	 * non-SpEL expression.
	 */
	public static boolean hasMethodReference(Expression expression) {
		Assert.isInstanceOf(SpelExpression.class, expression, "Expression must be a SpEL expression");

		LOGGER.atTrace()
				.setMessage("Checking for method references in expression: {}")
				.addArgument(expression::getExpressionString)
				.log();

		SpelNode rootNode = ((SpelExpression) expression).getAST();

		boolean found = walkAST(rootNode, null, 0, (n, p, i) -> {
			if (n instanceof MethodReference) {
				LOGGER.atTrace()
						.setMessage("Found method reference: {}")
						.addArgument(n::toStringAST)
						.log();

				return true;
			} else {
				return false;
			}
		});

		LOGGER.atTrace()
				.setMessage("Method reference {} found in expression: {}")
				.addArgument(() -> found ? "was" : "was not")
				.addArgument(expression::getExpressionString)
				.log();

		return found;
	}

	/**
	 * True if a TypeReference (the T(...) form) appears anywhere in the tree. Throws
	 * IllegalArgumentException for a non-SpEL expression.
	 */
	public static boolean hasTypeReference(Expression expression) {
		Assert.isInstanceOf(SpelExpression.class, expression, "Expression must be a SpEL expression");

		LOGGER.atTrace()
				.setMessage("Checking for type references in expression: {}")
				.addArgument(expression::getExpressionString)
				.log();

		SpelNode rootNode = ((SpelExpression) expression).getAST();

		boolean found = walkAST(rootNode, null, 0, (n, p, i) -> {
			if (n instanceof TypeReference) {
				LOGGER.atTrace()
						.setMessage("Found type reference: {}")
						.addArgument(n::toStringAST)
						.log();

				return true;
			} else {
				return false;
			}
		});

		LOGGER.atTrace()
				.setMessage("Type reference {} found in expression: {}")
				.addArgument(() -> found ? "was" : "was not")
				.addArgument(expression::getExpressionString)
				.log();

		return found;
	}

	/**
	 * Traverses an {@link SpelNode AST} looking for a particular node or
	 * nodes that match a {@link NodePredicate predicate}.
	 */
	private static boolean walkAST(SpelNode node, @Nullable SpelNode parentNode, int childIndex, NodePredicate nodePredicate) {
		LOGGER.atTrace()
				.setMessage("Walking AST node ({}): {}")
				.addArgument(() -> node.getClass().getSimpleName())
				.addArgument(node::toStringAST)
				.log();

		// Because a node is tested before its children, a compound node that matches returns
		// before its children are ever visited.
		if (nodePredicate.test(node, parentNode, childIndex)) {
			// stop early
			return true;
		}

		for (int i = 0; i < node.getChildCount(); i++) {
			if (walkAST(node.getChild(i), node, i, nodePredicate)) {
				// stop early
				return true;
			}
		}

		return false;
	}

	/**
	 * Determines if an AST node contains a sequence of properties meeting the
	 * given criteria, in sequence and in order.
	 */
	private static boolean hasPropertySequenceInAST(SpelNode node, @Nullable SpelNode parentNode, String[] properties) {
		// A compound is matched only as a prefix of its own children, so the sequence in
		// "a.target.payload" does not match ["target", "payload"], while "target.payload.foo"
		// does.
		if (node instanceof CompoundExpression compoundExpression) {
			boolean found = isMatchingPropertySequenceNode(compoundExpression, properties);

			LOGGER.atTrace()
					.setMessage("Property sequence ['{}'] {} found in compound expression: {}")
					.addArgument(() -> String.join("', '", properties))
					.addArgument(() -> found ? "was" : "was not")
					.addArgument(node::toStringAST)
					.log();

			return found;
		} else if (properties.length == 1 && !(parentNode instanceof CompoundExpression) && isMatchingPropertyReferenceNode(node, properties[0])) {
			LOGGER.atTrace()
					.setMessage("Singleton property sequence ['{}'] found in singleton (non-compound) node: {}")
					.addArgument(() -> properties[0])
					.addArgument(node::toStringAST)
					.log();

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Determines if an AST node is a {@link CompoundExpression} that has the
	 * given properties in sequence and in order.
	 */
	private static boolean isMatchingPropertySequenceNode(CompoundExpression compoundExpr, String[] properties) {
		LOGGER.atTrace()
				.setMessage("Checking for property sequence ['{}'] in compound expression: {}")
				.addArgument(() -> String.join("', '", properties))
				.addArgument(compoundExpr::toStringAST)
				.log();

		int matchedPropertyIndex = 0;
		// The loop returns as soon as every property has matched, so the index never passes
		// properties.length - 1. A compound with fewer usable children than properties falls
		// through to false.
		for (int childIdx = getCompoundExpressionInitIndex(compoundExpr); childIdx < compoundExpr.getChildCount(); childIdx++) {
			SpelNode child = compoundExpr.getChild(childIdx);

			// A child that yields no property name (a variable reference, a method call with
			// arguments, a computed index) counts as a mismatch and ends the scan.
			if (isMatchingPropertyReferenceNode(child, properties[matchedPropertyIndex])) {
				matchedPropertyIndex++;
			} else {
				// property does not match (break on first non-match)
				break;
			}

			// all properties matched
			if (matchedPropertyIndex == properties.length) {
				return true;
			}
		}

		// did not survive complete match, so no other early match check
		return false;
	}

	/**
	 * Gets the index of a {@link CompoundExpression compound expression} node
	 * that is the starting index at which to check for a matching property
	 * sequence (child nodes to ignore at start of compound expression).
	 */
	private static int getCompoundExpressionInitIndex(CompoundExpression compoundExpr) {
		// Only a leading #root is skipped. "#root.target.payload" starts at index 1 and matches
		// ["target", "payload"]. "#this.target" does not match, because a VariableReference yields
		// no property name.
		if (compoundExpr.getChild(0) instanceof VariableReference variableReference && VAR_ROOT.equals(variableReference.toStringAST())) {
			LOGGER.trace("Skipping {} variable", VAR_ROOT);

			return 1; // skip over this variable (COULD be something like "#root.foo.bar", need to treat "foo.bar" sequence as a valid match)
		} else {
			return 0;
		}
	}

	/**
	 * Determines whether the given AST node matches the given property name,
	 * normalized for property navigation notation.
	 * <p>
	 * As far as SpEL is concerned, index notation is equivalent to property
	 * notation; e.g. {@code #root['messageBody']} is the same as
	 * {@code #root.messageBody}, and thus result in the property name of
	 * {@code messageBody}.
	 */
	private static boolean isMatchingPropertyReferenceNode(SpelNode node, String expectedPropertyName) {
		// A null name (an ignored node) is a mismatch. Names are compared case-sensitively.
		String propertyName = getPropertyNameFromNode(node, expectedPropertyName);
		if (propertyName == null) {
			// ignored node
			return false;
		} else if (expectedPropertyName.equals(propertyName)) {
			// property name match
			LOGGER.trace("Matched property: '{}'", propertyName);

			return true;
		} else {
			// property name mismatch
			LOGGER.trace("Property mismatch: '{}' (expected '{}')", propertyName, expectedPropertyName);

			return false;
		}
	}

	/**
	 * Gets the property name under use by the given AST node, if it is a
	 * property reference. A few notes:
	 * <ul>
	 * 	<li>If computed/dynamic expressions are used as the property selector
	 * 		instead of a direct hardcoded property name, <code>null</code> is
	 * 		returned. (There is currently no way to resolve expressions here
	 * 		fully. Another reason is that there is no point in us trying to
	 * 		resolve properties to determine their <em>potential</em> usage.)
	 * 	<li>If an invocation of a function is in play, <code>null</code> is
	 * 		returned.
	 * 	<li>Otherwise, returns the property being navigated.
	 * </ul>
	 * If the node is not any property selection node, <code>null</code> is
	 * returned.
	 * <p>
	 * For cases where a POJO property is in use, we must attempt to reverse
	 * engineer the property name from its getters. As much as we wish to be
	 * smart and reconstruct the property, there are no guarantee that getters
	 * are even named appropriately or implemented properly--for simplicity's
	 * sake, we just early return the property name isolated from Java
	 * bean-like accessors name ({@code get} or {@code is}).
	 */
	private static @Nullable String getPropertyNameFromNode(SpelNode node, String referencePropertyName) {
		// Property navigation: the name is returned exactly as written.
		if (node instanceof PropertyOrFieldReference prop) {
			// a.k.a. property navigation notation (note that, despite the name, this is definitely a property and NOT just a POJO field)
			//  propertyName: was found
			return prop.getName();
		} else if (node instanceof Indexer indexer && indexer.getChild(0) instanceof StringLiteral stringLiteralIndexNode) {
			// a.k.a. index notation
			//   (note that this does not support arbitrary index values, such as an array integer index)
			//  property name: was found
			return (String) stringLiteralIndexNode.getLiteralValue().getValue();
		} else if (node instanceof MethodReference methodReference && methodReference.getChildCount() == 0) {
			// a method invocation with zero arguments, e.g. a POJO property accessed directly by its getter
			//  getter property name: was found
			String methodNameSuffix = methodReference.getName().replaceAll("^(get|is)(?![a-z])", "");
			// An unchanged name is returned as-is, so a zero-argument call payload() matches the
			// property "payload".
			if (methodNameSuffix.equals(methodReference.getName())) {
				// no change, so no getter detected
				return methodNameSuffix;
			} else {
				// changed the method name suffix, so assume it was a capitalized property name and thus uncapitalize it to find the potential reference
				return Character.isLowerCase(referencePropertyName.charAt(0)) ? StringUtils.uncapitalize(methodNameSuffix) : methodNameSuffix;
			}
		} else {
			// Literals, variable references, operators and any other nodes are not property
			// selections.
			return null;
		}
	}
}
