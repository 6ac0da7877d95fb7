@NullMarked
package com.jalverex.connector.core.transform.platform.constraint;

import org.jspecify.annotations.NullMarked;
