/* Stand-in for OkHttp's obfuscated not-null (NonNull) annotation. */
package oq;

import java.lang.annotation.Documented;

@Documented
public @interface l_2 {
}
