/**
 * Makes every type in this package non-null by default under JSpecify.
 */
@NullMarked
package com.jalverex.connector.core.transform.platform.properties;

import org.jspecify.annotations.NullMarked;
