@NullMarked
package com.jalverex.connector.core.transform.platform.serialization;

import org.jspecify.annotations.NullMarked;
