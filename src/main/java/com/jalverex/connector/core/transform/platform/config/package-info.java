/**
 * Treats this package's parameters, return values and fields as non-null by default.
 */
@NonNullApi
@NonNullFields
package com.jalverex.connector.core.transform.platform.config;

import org.springframework.lang.NonNullApi;
import org.springframework.lang.NonNullFields;
