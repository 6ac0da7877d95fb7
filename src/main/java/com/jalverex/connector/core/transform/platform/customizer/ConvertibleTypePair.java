/*
 * Pairs two type descriptors for a custom conversion; construction refuses null types and any pair
 * where either side is already assignable to the other.
 */
package com.jalverex.connector.core.transform.platform.customizer;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.util.Assert;

/**
 * Models a convertible type pair
 * 
 */
public record ConvertibleTypePair(TypeDescriptor sourceType, TypeDescriptor targetType) {

    public ConvertibleTypePair {

        Assert.notNull(sourceType, "sourceType must not be null");
        Assert.notNull(targetType, "targetType must not be null");

        // For example, String and Object are refused in either order, because String is assignable
        // to Object.
        Assert.isTrue(!sourceType.isAssignableTo(targetType),
                "sourceType must not be assignable to targetType");
        Assert.isTrue(!targetType.isAssignableTo(sourceType),
                "targetType must not be assignable to sourceType");
    }
}
