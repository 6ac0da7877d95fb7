package com.jalverex.connector.core.transform.platform.expression.spel;

import com.jalverex.connector.core.transform.platform.customizer.ConstrainedReflectivePropertyAccessor;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.convert.support.GenericConversionService;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.IndexAccessor;
import org.springframework.expression.PropertyAccessor;
import org.springframework.expression.spel.support.ReflectiveIndexAccessor;
import org.springframework.expression.spel.support.ReflectivePropertyAccessor;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.expression.spel.support.StandardTypeConverter;
import org.springframework.util.Assert;

/**
 * A custom builder for building the default evaluation context
 * <p> This builder provides extra management of type conversion using the shared type conversion service, including
 * element type conversion for list parameters of registered functions
 * 
 */
final class ConnectorEvaluationContextBuilder {


    /**
     * Kept in insertion order; the built context consults accessors in this order.
     */
    private final List<IndexAccessor> indexAccessors = new ArrayList<>();
    private final List<PropertyAccessor> propertyAccessors = new ArrayList<>();
    /**
     * One service backs both the context's type converter and the list filters of registered
     * functions, so converters added later also apply to function arguments.
     */
    private final GenericConversionService conversionService = createConversionService();
    private final Map<String, Object> initVariables = new HashMap<>();
    private final List<Consumer<EvaluationContext>> contextualizers = new ArrayList<>();


    /**
     * Add an index accessor to the evaluation context
     * <p> This builder deliberately disallows extending {@link ReflectiveIndexAccessor}
     * 
     * @param indexAccessor a non-null {@link IndexAccessor}
     * @return the builder
     */
    public ConnectorEvaluationContextBuilder addIndexAccessor(IndexAccessor indexAccessor) {

        // Only exact ReflectiveIndexAccessor instances are allowed; any subclass is rejected,
        // while non-reflective accessors pass.
        Assert.isTrue(
                !(indexAccessor instanceof ReflectiveIndexAccessor)
                        || ReflectiveIndexAccessor.class.equals(indexAccessor.getClass()),
                () -> "%s cannot be subclassed".formatted(ReflectiveIndexAccessor.class.getSimpleName()));

        this.indexAccessors.add(indexAccessor);
        return this;
    }


    /**
     * Add an property accessor to the evaluation context
     * <p> This builder deliberately disallows {@link ReflectivePropertyAccessor} and its subclasses,
     * except for {@link ConstrainedReflectivePropertyAccessor}
     * 
     * @param propertyAccessor a non-null {@link PropertyAccessor}
     * @return the builder
     */
    public ConnectorEvaluationContextBuilder addPropertyAccessor(PropertyAccessor propertyAccessor) {

        // The class is final, so comparing getClass admits every
        // ConstrainedReflectivePropertyAccessor and no other ReflectivePropertyAccessor.
        Assert.isTrue(
                !(propertyAccessor instanceof ReflectivePropertyAccessor)
                        || ConstrainedReflectivePropertyAccessor.class.equals(propertyAccessor.getClass()),
                () -> "%s (except for %s) is not allowed: %s".formatted(
                        ReflectivePropertyAccessor.class.getSimpleName(),
                        ConstrainedReflectivePropertyAccessor.class.getSimpleName(),
                        propertyAccessor.getClass().getName()));

        this.propertyAccessors.add(propertyAccessor);
        return this;
    }


    /**
     * Add a native type converter {@link GenericConverter} to the shared {@link GenericConversionService}
     * 
     * @param typeConverter a non-null converter
     * @return the builder
     */
    public ConnectorEvaluationContextBuilder addTypeConverter(GenericConverter typeConverter) {

        conversionService.addConverter(typeConverter);
        return this;
    }


    private static GenericConversionService createConversionService() {

        final GenericConversionService newConversionService = new DefaultConversionService();

        // Disable Locale string conversion and Object string conversion
        newConversionService.removeConvertible(Locale.class, String.class);
        // Only these two exact pairs are removed; other String conversions registered by
        // DefaultConversionService remain.
        newConversionService.removeConvertible(Object.class, String.class);

        return newConversionService;
    }


    /**
     * Registers a custom function into the builder
     * 
     * @return the builder
     */
    public ConnectorEvaluationContextBuilder registerFunction(String name,
            MethodHandle methodHandle, Type[] genericParameterTypes,
            @Nullable Consumer<EvaluationContext> contextualizer) {


        // Wrapping runs before the duplicate check; on a duplicate nothing is stored and the
        // contextualizer is not added.
        final MethodHandle wrapped = wrapWithGenericConversion(methodHandle, genericParameterTypes);

        // Make sure name is unique
        if (initVariables.putIfAbsent(name, wrapped) != null) {

            throw new IllegalArgumentException("Variable with name \"%s\" already exists".formatted(name));
        }

        if (contextualizer != null) {

            // Contextualizers run in registration order when build() is called.
            contextualizers.add(contextualizer);
        }

        return this;
    }


    private MethodHandle createListElementConversionFilter(Class<?> targetElementType) {

        try {

            // Resolved by name and exact signature, so convertListElements must stay static with
            // (GenericConversionService, Class, List) returning List; otherwise this throws
            // IllegalStateException.
            final MethodHandle converter = MethodHandles.lookup().findStatic(
                    ConnectorEvaluationContextBuilder.class, "convertListElements",
                    MethodType.methodType(List.class, GenericConversionService.class, Class.class,
                            List.class));

            // Bind the conversionService and targetElementType parameters now, creating a filter that only accepts the
            // list param
            return MethodHandles.insertArguments(converter, 0, conversionService, targetElementType);

        } catch (NoSuchMethodException | IllegalAccessException e) {

            throw new IllegalStateException("Failed to create list element conversion filter", e);
        }
    }


    /**
     * Converts only non-null elements that are not already targetElementType; nulls and matching
     * elements are kept as they are. Example: target Integer, input ["1", 2, null] gives [1, 2,
     * null]. Conversion failures propagate.
     */
    static @Nullable List<@Nullable Object> convertListElements(
            GenericConversionService conversionService, Class<?> targetElementType,
            @Nullable List<@Nullable Object> input) {

        // A null list passes through as null.
        if (input == null) {
            return null;
        }

        // This first scan lets lists that need no conversion be returned as the same instance,
        // without a copy.
        boolean conversionNeeded = false;

        // Does the list contain any instances of objects that should be converted?
        for (Object element : input) {

            if (element != null && !targetElementType.isInstance(element)) {

                conversionNeeded = true;
                break;
            }
        }

        // No need to convert, return original
        if (!conversionNeeded) {
            return input;
        }

        final List<@Nullable Object> result = new ArrayList<>(input.size());
        for (Object element : input) {

            if (element != null && !targetElementType.isInstance(element)) {

                result.add(conversionService.convert(element, targetElementType));

            } else {

                result.add(element);
            }
        }

        return result;
    }


    private MethodHandle wrapWithGenericConversion(MethodHandle original,
            Type[] genericParameterTypes) {

        // Exactly one generic type is needed per handle parameter.
        Assert.isTrue(genericParameterTypes.length == original.type().parameterCount(),
                () -> "original method and provided generic ParameterTypes have mismatched lengths");

        MethodHandle result = original;

        // Each filter keeps its parameter's type, so parameter positions stay valid in whatever
        // order filters are applied.
        for (int i = genericParameterTypes.length - 1; i >= 0; i--) {

            final Class<?> elementClass = extractListElementType(genericParameterTypes[i]);

            if (elementClass != null) {

                // This parameter is a List<elementClass>, apply a conversion filter typed as the
                // parameter where the converted ArrayList fits it
                final Class<?> parameterType = original.type().parameterType(i);
                MethodHandle filter = createListElementConversionFilter(elementClass);
                if (parameterType.isAssignableFrom(ArrayList.class)) {
                    filter = filter.asType(MethodType.methodType(parameterType, parameterType));
                }
                result = MethodHandles.filterArguments(result, i, filter);
            }
        }

        return result;
    }


    /**
     * Returns the element class for a List (or List subtype) parameter. Returns null for
     * non-parameterized types, raw List, non-List types and List<Object>.
     */
    private static @Nullable Class<?> extractListElementType(Type type) {

        if (!(type instanceof ParameterizedType paramType)) {
            return null;
        }

        final var rawType = paramType.getRawType();

        if (!(rawType instanceof Class<?> rawClass)) {
            throw new IllegalArgumentException(rawType + " is not a Class");
        }

        if (!List.class.isAssignableFrom(rawClass)) {
            return null;
        }

        final Type[] typeArgs = paramType.getActualTypeArguments();

        // Element types that are not concrete classes throw, e.g. List<T>, List<? extends Number>
        // or List<List<String>>.
        if (!(typeArgs[0] instanceof Class<?> elementClass)) {

            throw new IllegalArgumentException(
                    "Type argument must be a concrete class, but found: " + typeArgs[0].getTypeName());
        }

        // Skip conversion for List<Object> since no actual conversion is needed
        if (elementClass == Object.class) {
            return null;
        }

        return elementClass;
    }


    /**
     * Builds the evaluation context the SpEL expressions will be evaluated against.
     * 
     * @return the evaluation context
     */
    public EvaluationContext build() {

        // Expressions see only the collected accessors and the shared conversion service.
        final SimpleEvaluationContext evaluationContext = SimpleEvaluationContext
                .forPropertyAccessors(this.propertyAccessors.toArray(PropertyAccessor[]::new))
                .withIndexAccessors(this.indexAccessors.toArray(IndexAccessor[]::new))
                .withTypeConverter(new StandardTypeConverter(this.conversionService)).build();

        this.contextualizers.forEach(e -> e.accept(evaluationContext));
        // Variables are set after contextualizers run, so a function overwrites any contextualizer
        // variable of the same name. SpEL invokes MethodHandle variables as functions via
        // #name(...).
        this.initVariables.forEach(evaluationContext::setVariable);

        return evaluationContext;
    }
}
