/*
 * Converts values by handing them to a Jackson ObjectMapper, for exactly the type pairs it is
 * given. The conversion service matches on the raw classes this converter advertises, and convert
 * then uses the full generic target type.
 */
package com.jalverex.connector.core.transform.platform.expression.spel;

import com.jalverex.connector.core.transform.platform.customizer.ConvertibleTypePair;

import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.util.Assert;

import tools.jackson.databind.JavaType;
import tools.jackson.databind.ObjectMapper;

final class JacksonDelegatingTypeConverter implements GenericConverter {

    private final Set<ConvertiblePair> convertiblePairs;
    private final ObjectMapper objectMapper;


    JacksonDelegatingTypeConverter(Set<ConvertibleTypePair> convertibleTypePairs,
            ObjectMapper objectMapper) {

        // Only raw classes are kept for matching, so pairs that differ only in generics collapse
        // into one set entry.
        this.convertiblePairs = convertibleTypePairs.stream().map(
                pair -> new ConvertiblePair(pair.sourceType().getType(), pair.targetType().getType()))
                .collect(Collectors.toUnmodifiableSet());

        this.objectMapper = objectMapper;
    }


    @Override
    public Set<ConvertiblePair> getConvertibleTypes() {

        return convertiblePairs;
    }


    @Override
    public @Nullable Object convert(@Nullable Object source, TypeDescriptor sourceType,
            TypeDescriptor targetType) {

        // Building the JavaType from the resolvable type keeps generic arguments, so a target such
        // as List of some element class converts its elements as well.
        final JavaType javaType = objectMapper.getTypeFactory()
                .constructType(targetType.getResolvableType().getType());

        Assert.notNull(javaType, () -> "Unsupported target type: " + targetType);

        return objectMapper.convertValue(source, javaType);
    }
}
