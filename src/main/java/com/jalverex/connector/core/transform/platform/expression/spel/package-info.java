@NullMarked
package com.jalverex.connector.core.transform.platform.expression.spel;

import org.jspecify.annotations.NullMarked;
