package com.jalverex.connector.core.transform.platform.expression.spel.support;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.expression.spel.support.ReflectivePropertyAccessor;
import org.springframework.lang.Nullable;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

/**
 * A {@link ReflectivePropertyAccessor} restricted to one specific read method
 * and an optional write method on a given target type.
 *
 * <p>Use-case examples:
 * <ul>
 * <li>When field and getter/setter names are not consistent, use
 *   special names that don't follow the method naming conventions (e.g. "get_foo")</li>
 * <li>Enforce specific methods be the only ones used to access the property</li>
 * <li>When reading a property, prevent using Object methods such as getClass()</li>
 * </ul>
 *
 * <p>To use this accessor:
 * <ul>
 * <li>Specify the target type that owns the property methods</li>
 * <li>Indicate the value type the property evaluates to
 *   (needed at construction to validate accessor methods)</li>
 * <li>Indicate the read (aka getter) method name</li>
 * <li>Optionally indicate the write (aka setter) method name</li>
 * </ul>
 *
 * <p>NOTE:
 * <ul>
 * <li>This class asserts at construction that the read and write methods specified
 *   are declared by the target type, are public and non-static, and match the
 *   value type. This catches typos in method names early.</li>
 * <li>The read and write methods share the same value type.</li>
 * <li>If only a read method is specified, the property can only be used for a read
 *   operation.</li>
 * </ul>
 */
public final class ConstrainedReflectivePropertyAccessor extends ReflectivePropertyAccessor {
   private final Class<?> targetType;
   private final Class<?> valueType;
   private final String readMethodName;
   private final @Nullable String writeMethodName;

   /**
    * Names only, so every overload of an Object method name is excluded too.
    */
   private static final Set<String> OBJECT_METHOD_NAMES = Stream.of(Object.class.getMethods())
                         .map(Method::getName).collect(Collectors.toUnmodifiableSet());

   /**
    * This constructor is for property getters/readers.
    * @param targetType class that owns the getter method used for access
    * @see #ConstrainedReflectivePropertyAccessor(Class, Class, String, String)
    */
   public ConstrainedReflectivePropertyAccessor(Class<?> targetType, Class<?> valueType, String readMethodName) {
      this(targetType, valueType, readMethodName, null);
   }

   /**
    * Specifically targeted at property read/write access using specified methods.
    * @param targetType type of object that owns the methods listed
    * @param valueType type that the property evaluates to
    * @param readMethodName name of method used when accessing property
    * @param writeMethodName name of method used when setting property;
    *     can be {@code null}, but if so, property can only be used in
    *     read-only call context
    */
   public ConstrainedReflectivePropertyAccessor(Class<?> targetType, Class<?> valueType,
                                        String readMethodName, @Nullable String writeMethodName) {
      Assert.notNull(targetType, "targetType must not be null");
      Assert.notNull(valueType, "valueType must not be null");
      Assert.isTrue(!void.class.equals(valueType), "valueType must not be void type");
      Assert.hasLength(readMethodName, "read method name must not be empty");
      this.targetType = targetType;
      this.valueType = valueType;
      this.readMethodName = readMethodName;
      this.writeMethodName = writeMethodName;

      // Fields must be assigned before these checks, because the candidate tests read
      // readMethodName, writeMethodName, valueType and targetType from the instance.
      assertCandidateForProperty(readMethodName, true);
      if(writeMethodName != null) {
         // A null write name skips this block, but an empty one is an error.
         Assert.hasLength(writeMethodName, "write method name must not be empty");
         assertCandidateForProperty(writeMethodName, false);
      }
   }

   private void assertCandidateForProperty(String methodName, boolean isReadElseWrite) {
      String methodType = isReadElseWrite ? "read" : "write";
      // Checked by name before lookup, so a name like toString is refused even when targetType
      // redeclares it.
      Assert.isTrue(!OBJECT_METHOD_NAMES.contains(methodName),
         () -> "Cannot use Object methods as %s methods: %s".formatted(methodType, methodName));

      Method candidateMethod;
      try {
         // getDeclaredMethod sees only methods declared directly on targetType, so an inherited
         // getter or setter fails here. The write lookup needs a parameter of exactly valueType,
         // not a supertype.
         candidateMethod = isReadElseWrite ?
            targetType.getDeclaredMethod(methodName) :
            targetType.getDeclaredMethod(methodName, valueType);
      } catch(NoSuchMethodException e) {
         throw new IllegalArgumentException("Cannot find candidate %s method for %s.%s"
            .formatted(methodType, targetType, methodName), e);
      }

      // The method was found by name and signature, but it may still be static, non-public, or
      // have the wrong return type.
      Assert.isTrue(isReadElseWrite ?
         isCandidateForPropertyRead(candidateMethod, targetType) :
         isCandidateForPropertyWrite(candidateMethod, targetType),
      () -> "Method %s is not valid a %s candidate for %s".formatted(methodName, methodType, targetType));
   }

   /**
    * Overrides "default" ReflectivePropertyAccessor,
    * {@inheritDoc}
    */
   @Override
   protected boolean isCandidateForProperty(Method method, Class<?> targetClass) {
      // The parent accessor uses this filter when it resolves methods, so only the configured read
      // or write method can ever match. Default getter/setter naming and Object methods never
      // apply.
      return isCandidateForPropertyRead(method, targetClass) ||
         isCandidateForPropertyWrite(method, targetClass);
   }

   private boolean isCandidateForPropertyCommon(Method method, Class<?> targetClass) {
      // The target at hand must be targetType or a subtype of it. The method must be public and
      // non-static.
      return ClassUtils.isAssignable(targetType, targetClass) &&
            !Modifier.isStatic(method.getModifiers()) &&
            Modifier.isPublic(method.getModifiers());
   }

   private boolean isCandidateForPropertyRead(Method method, Class<?> targetClass) {
      return readMethodName.equals(method.getName()) &&
            isCandidateForPropertyCommon(method, targetClass) &&  // check common modifiers
            valueType.equals(method.getReturnType()) &&
            method.getParameterCount() == 0;
   }

   private boolean isCandidateForPropertyWrite(Method method, Class<?> targetClass) {
      // With no write method name, nothing is a write candidate, so the property stays read-only.
      return writeMethodName != null &&
            writeMethodName.equals(method.getName()) &&
            isCandidateForPropertyCommon(method, targetClass) &&  // check common modifiers
            void.class.equals(method.getReturnType()) &&
            method.getParameterCount() == 1 &&
            valueType.equals(method.getParameterTypes()[0]);
   }

}
