/*
 * A Jackson module that swaps the serializer of any type outside an allow-list for one that fails
 * at write time. Values pass if they are JSON nodes other than POJONode and BigIntegerNode,
 * strings, primitives or their wrappers, three atomic types, containers, enums, or reference
 * types. Values also pass if they are subtypes of the configured allowed types. The constructor
 * validates the configured types and resolves them to JavaTypes once. Map keys are checked the
 * same way, but without the configured types.
 */
package com.jalverex.connector.core.transform.platform.serialization;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.core.ResolvableType;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.BeanDescription;
import tools.jackson.databind.DatabindException;
import tools.jackson.databind.JavaType;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.SerializationConfig;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;
import tools.jackson.databind.module.SimpleModule;
import tools.jackson.databind.node.BigIntegerNode;
import tools.jackson.databind.node.POJONode;
import tools.jackson.databind.ser.ValueSerializerModifier;
import tools.jackson.databind.ser.jdk.JDKKeySerializers;
import tools.jackson.databind.type.TypeFactory;

final class StrictSerializationModule extends SimpleModule {

    StrictSerializationModule(Set<TypeDescriptor> allowedClasses) {
        setSerializerModifier(new StrictBeanSerializerModifier(allowedClasses));
    }

    private static final class StrictBeanSerializerModifier extends ValueSerializerModifier {

        /**
         * Built once in the constructor with a default TypeFactory rather than the mapper's own
         * factory.
         */
        private final Set<JavaType> allowedTypes;

        /**
         * Memoizes isInstanceOfAllowedType for each JavaType. It is safe for concurrent serializer
         * lookups and grows with every distinct type checked, with no eviction.
         */
        private final ConcurrentHashMap<JavaType, Boolean> allowedTypesCache = new ConcurrentHashMap<>();

        /**
         * One stateless instance is shared by every rejected value and key type.
         */
        private static final ExceptionThrowingSerializer EXCEPTION_THROWING_SERIALIZER = new ExceptionThrowingSerializer();

        private static final Logger LOGGER = LoggerFactory.getLogger(StrictBeanSerializerModifier.class);

        /**
         * Raw classes taken from the date/time and locale providers' lists. requireNonNull makes
         * class initialization fail if any of those descriptors has no raw class.
         */
        private static final Set<Class<?>> ALLOWED_JDK_TYPE_EXCLUSIONS = Stream.concat(
                DateTimeTargetMessageJacksonModuleProvider.SERIALIZABLE_CLASSES.stream(),
                LocaleTargetMessageJacksonModuleProvider.SERIALIZABLE_CLASSES.stream())
                .map(TypeDescriptor::getResolvableType)
                .map(ResolvableType::getRawClass)
                .map(Objects::requireNonNull)
                .collect(Collectors.toUnmodifiableSet());

        private static final Set<Class<?>> ALLOWED_ATOMIC_SCALAR_TYPES = Set.of(
                AtomicInteger.class,
                AtomicLong.class,
                AtomicBoolean.class);

        /**
         * Invalid input fails construction with IllegalArgumentException from Assert before any
         * type is resolved.
         */
        public StrictBeanSerializerModifier(Set<TypeDescriptor> allowedTypes) {

            LOGGER.debug("Additional allowed serializable classes: {}", allowedTypes);

            for(var typeDescriptor : allowedTypes) {
                // The package test is a plain prefix match, so javax packages are rejected too.
                // For example, java.util.UUID is refused unless it appears in
                // ALLOWED_JDK_TYPE_EXCLUSIONS.
                var rawClass = typeDescriptor.getResolvableType().getRawClass();
                Assert.notNull(rawClass, () -> "Type descriptor must manage a class: " + typeDescriptor);
                //Exclude native Java types unless explicitly allowed
                Assert.isTrue(!rawClass.getPackageName().startsWith("java")
                            || ALLOWED_JDK_TYPE_EXCLUSIONS.contains(rawClass),
                        () -> "Native Java classes are not supported: " + typeDescriptor);
                //Exclude generic types
                Assert.isTrue(!typeDescriptor.getResolvableType().hasGenerics(),
                        () -> "Generic types are not supported: " + typeDescriptor);
            }

            // The full Type is resolved, not just the raw class, although generic types are
            // already rejected above.
            var typeFactory = TypeFactory.createDefaultInstance();
            this.allowedTypes = allowedTypes.stream()
                    .map(t -> t.getResolvableType().getType())
                    .map(typeFactory::constructType)
                    .collect(Collectors.toUnmodifiableSet());
        }

        /**
         * A type passes if any single check matches. The cheap class checks run first, and the
         * cached subtype check runs last. For example, a plain bean class Foo that is not allowed
         * fails all ten checks and gets the failing serializer, while a subclass of an allowed
         * type passes the last check.
         */
        @Override
        public ValueSerializer<?> modifySerializer(SerializationConfig config, BeanDescription.Supplier beanDesc,
                                                   ValueSerializer<?> serializer) {
            var beanType = beanDesc.getType();
            if(
                    !isSerializableJsonNode(beanType)
                            && !String.class.equals(beanType.getRawClass())
                            // Allow primitive types and their wrappers (includes void and Character)
                            && !ClassUtils.isPrimitiveOrWrapper(beanType.getRawClass())
                            && !ALLOWED_ATOMIC_SCALAR_TYPES.contains(beanType.getRawClass())
                            && !beanType.isContainerType()
                            && !beanType.isEnumType()
                            // Allow Optional and other 'reference' types
                            && !beanType.isReferenceType()
                            && !isInstanceOfAllowedType(beanType)
                    ) {
                // The failure happens only when a value is actually written, so building or
                // looking up serializers for disallowed types still succeeds.
                return EXCEPTION_THROWING_SERIALIZER;
            }
            return serializer;
        }

        /**
         * Keys get the same scalar, container, enum and node checks, but not the configured
         * allowed types, so an allowed bean type is still refused as a map key.
         */
        @Override
        public ValueSerializer<?> modifyKeySerializer(SerializationConfig config, JavaType valueType, BeanDescription.Supplier beanDesc, ValueSerializer<?> serializer) {
            if(
                    !isSerializableJsonNode(valueType)
                    && !String.class.equals(valueType.getRawClass())
                    && !ClassUtils.isPrimitiveOrWrapper(valueType.getRawClass())
                    && !ALLOWED_ATOMIC_SCALAR_TYPES.contains(valueType.getRawClass())
                    && !valueType.isContainerType()
                    && !valueType.isEnumType()
                    && !valueType.isReferenceType()
                    && (!(serializer instanceof JDKKeySerializers.Dynamic) || !valueType.isJavaLangObject())) {
                // The only extra exemption is a key declared as Object that uses Jackson's dynamic
                // key serializer.
                return EXCEPTION_THROWING_SERIALIZER;
            }
            return serializer;
        }

        /**
         * JSON trees pass, except POJONode, which wraps an arbitrary Java object, and
         * BigIntegerNode.
         */
        private boolean isSerializableJsonNode(JavaType type) {
            return type.isTypeOrSubTypeOf(JsonNode.class)
                    && !type.isTypeOrSubTypeOf(POJONode.class)
                    && !type.isTypeOrSubTypeOf(BigIntegerNode.class);
        }

        private boolean isInstanceOfAllowedType(JavaType type) {
            // computeIfAbsent stores one answer per JavaType. For example, if MimeType is allowed,
            // a subclass of MimeType maps to true after its first lookup.
            return allowedTypesCache.computeIfAbsent(type, t -> {
                        LOGGER.atLevel(Level.TRACE)
                                .setMessage("Checking if {} is allowed to be serialized (approx. cache size: {})")
                                .addArgument(t)
                                .addArgument(() -> allowedTypesCache.size() + 1) //lazy init to avoid hitting the size()
                                .log();
                        return allowedTypes.stream()
                                .map(JavaType::getRawClass)
                                .anyMatch(t::isTypeOrSubTypeOf);
                    });
        }

        private static final class ExceptionThrowingSerializer extends ValueSerializer<Object> {

            @Override
            public void serialize(Object value, JsonGenerator gen, SerializationContext serializers) {
                // Thrown as a DatabindException from the writer, naming the runtime class of the
                // rejected value.
                throw DatabindException.from(serializers, "Serialization of " + value.getClass().getName() + " is not allowed");
            }
        }
    }
}
