/*
 * Narrows Spring's reflective property accessor to one target class and one property. Only the
 * named public, non-static read method (no arguments, returning exactly the value type) and the
 * optional named write method (void, one argument of exactly the value type) count as candidates,
 * and fields never do. The constructor checks each method name against the methods declared on the
 * target type, so a misconfigured accessor fails when it is created rather than when an expression
 * is evaluated. Later lookups by the superclass go through the isCandidateForProperty override,
 * which applies the same read and write tests.
 */
package com.jalverex.connector.core.transform.platform.customizer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.PropertyAccessor;
import org.springframework.expression.spel.support.ReflectivePropertyAccessor;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public final class ConstrainedReflectivePropertyAccessor extends ReflectivePropertyAccessor {


    private final Class<?> targetType;
    private final Class<?> valueType;
    private final String readMethodName;
    private final @Nullable String writeMethodName;
    /**
     * Names of all public methods of Object, such as getClass or hashCode, which may not be
     * configured as read or write methods.
     */
    private static final Set<String> OBJECT_METHOD_NAMES = Stream.of(Object.class.getMethods())
            .map(Method::getName).collect(Collectors.toUnmodifiableSet());


    /**
     * Read-only form: with no write method name, isCandidateForPropertyWrite is always false, so
     * no setter is ever found.
     */
    public ConstrainedReflectivePropertyAccessor(Class<?> targetType, Class<?> valueType,
            String readMethodName) {

        this(targetType, valueType, readMethodName, null);
    }


    public ConstrainedReflectivePropertyAccessor(Class<?> targetType, Class<?> valueType,
            String readMethodName, @Nullable String writeMethodName) {

        Assert.notNull(targetType, "targetType must not be null");
        Assert.notNull(valueType, "valueType must not be null");
        // A void value type is refused because a read method must return exactly the value type.
        Assert.isTrue(!void.class.equals(valueType), "valueType must not be void type");
        Assert.hasLength(readMethodName, "read method name must not be empty");

        this.targetType = targetType;
        this.valueType = valueType;
        this.readMethodName = readMethodName;
        this.writeMethodName = writeMethodName;


        // Validate the methods
        assertCandidateForProperty(readMethodName, true);
        // The write name is checked only when one is given, and an empty name is refused rather
        // than treated as absent.
        if (writeMethodName != null) {

            Assert.hasLength(writeMethodName, "write method name must not be empty");
            assertCandidateForProperty(writeMethodName, false);
        }
    }


    /**
     * Fails construction unless the named method is declared on targetType and passes the same
     * read or write test that is used during evaluation.
     */
    private void assertCandidateForProperty(String methodName, boolean isReadElseWrite) {

        final String methodType = isReadElseWrite ? "read" : "write";

        Assert.isTrue(!OBJECT_METHOD_NAMES.contains(methodName),
                () -> "Cannot use Object methods as %s methods: %s".formatted(methodType, methodName));

        final Method candidateMethod;
        try {

            // getDeclaredMethod sees only methods declared on targetType itself, including
            // non-public ones, so an inherited method is not found and a private one is rejected
            // by the public check below.
            candidateMethod = isReadElseWrite ? targetType.getDeclaredMethod(methodName)
                    : targetType.getDeclaredMethod(methodName, valueType);

        } catch (NoSuchMethodException e) {

            throw new IllegalArgumentException("Cannot find candidate %s method for %s.%s"
                    .formatted(methodType, targetType, methodName), e);
        }

        Assert.isTrue(isReadElseWrite ? isCandidateForPropertyRead(candidateMethod, targetType)
                : isCandidateForPropertyWrite(candidateMethod, targetType),
                () -> "Method %s is not valid a %s candidate for %s".formatted(methodName, methodType,
                        targetType));
    }


    @Override
    protected boolean isCandidateForProperty(Method method, Class<?> targetClass) {

        return isCandidateForPropertyRead(method, targetClass)
                || isCandidateForPropertyWrite(method, targetClass);
    }


    /**
     * Fields are never candidates, so a public field cannot be read or written in place of the
     * configured methods.
     */
    @Override
    protected @Nullable Field findField(String name, Class<?> clazz, boolean mustBeStatic) {

        return null;
    }


    /**
     * @see ReflectivePropertyAccessor#createOptimalAccessor(EvaluationContext, Object, String)
     */
    @Override
    public PropertyAccessor createOptimalAccessor(EvaluationContext context,
            @Nullable Object target, String name) {

        return super.createOptimalAccessor(context, target, name);
    }


    private boolean isCandidateForPropertyCommon(Method method, Class<?> targetClass) {

        // isAssignable(targetType, targetClass) holds when the evaluated object's class is
        // targetType or a subtype, so an accessor built for Message applies to any Message
        // implementation.
        return ClassUtils.isAssignable(targetType, targetClass)
                && !Modifier.isStatic(method.getModifiers())
                && Modifier.isPublic(method.getModifiers());
    }


    private boolean isCandidateForPropertyRead(Method method, Class<?> targetClass) {

        // The return type must equal valueType exactly, not a subtype; Message.getPayload erases
        // to Object, so it matches a value type of Object.
        return readMethodName.equals(method.getName())
                && isCandidateForPropertyCommon(method, targetClass)
                && valueType.equals(method.getReturnType()) && method.getParameterCount() == 0;
    }


    private boolean isCandidateForPropertyWrite(Method method, Class<?> targetClass) {

        return writeMethodName != null && writeMethodName.equals(method.getName())
                && isCandidateForPropertyCommon(method, targetClass)
                && void.class.equals(method.getReturnType()) && method.getParameterCount() == 1
                && valueType.equals(method.getParameterTypes()[0]);
    }
}
