package com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy;

/**
 * Representation of a container node whose direct descendents may be removed rather than set to null, as used by the
 * {@link LazyInitializingContainerNodeIndexAccessor indexed access} when null is written to one of them.
 */
interface ContainerNodeWithIgnorableNullDirectDescendents {

    boolean shouldIgnoreNullDirectDescendents();

}
