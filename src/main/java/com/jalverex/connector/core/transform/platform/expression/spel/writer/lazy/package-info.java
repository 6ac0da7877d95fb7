/**
 * Marks parameters, return values and fields in this package non-null unless annotated otherwise.
 */
@NonNullApi
@NonNullFields
package com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy;

import org.springframework.lang.NonNullApi;
import org.springframework.lang.NonNullFields;
