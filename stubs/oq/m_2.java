/* Stand-in for OkHttp's obfuscated nullable (Nullable) annotation. */
package oq;

import java.lang.annotation.Documented;

@Documented
public @interface m_2 {
}
