/*
 * Adapts Jackson value conversion to Spring's GenericConverter contract: a fixed set of source and
 * target class pairs is advertised to the conversion service, and each matching conversion is
 * handed to ObjectMapper.convertValue with the full target type.
 */
package com.jalverex.connector.core.transform.platform.serialization;

import com.jalverex.connector.core.transform.platform.customizer.ConvertibleTypePair;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.lang.Nullable;
import org.springframework.util.Assert;

import tools.jackson.databind.JavaType;
import tools.jackson.databind.ObjectMapper;

public final class JacksonDelegatingTypeConverter implements GenericConverter {

    private final Set<ConvertiblePair> convertiblePairs;
    private final ObjectMapper objectMapper;

    public JacksonDelegatingTypeConverter(Set<ConvertibleTypePair> convertibleTypePairs, ObjectMapper objectMapper) {
        // The pairs are copied once into an unmodifiable set, so later changes to the caller's set
        // do not change what this converter claims to handle.
        this.convertiblePairs = convertibleTypePairs.stream()
                .map(pair -> new ConvertiblePair(pair.sourceType().getType(), pair.targetType().getType()))
                .collect(Collectors.toUnmodifiableSet());
        this.objectMapper = objectMapper;
    }

    @Nullable
    @Override
    public Set<ConvertiblePair> getConvertibleTypes() {
        return convertiblePairs;
    }

    @Nullable
    @Override
    public Object convert(@Nullable Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
        // Building the type from the ResolvableType rather than the raw class keeps generic
        // arguments, so a target such as a List of a specific element type converts its elements
        // too.
        JavaType javaType  = this.objectMapper.getTypeFactory().constructType(targetType.getResolvableType().getType());
        Assert.notNull(javaType, () -> "Unsupported target type: " + targetType);
        return this.objectMapper.convertValue(source, javaType);
    }
}
