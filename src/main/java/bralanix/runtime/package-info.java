@NullMarked
package bralanix.runtime;

import org.jspecify.annotations.NullMarked;
