/**
 * Types in this package are non-null unless explicitly annotated nullable.
 */
@NullMarked
package com.jalverex.connector.core.transform.platform.handler;

import org.jspecify.annotations.NullMarked;
