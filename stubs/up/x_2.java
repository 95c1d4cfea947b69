/* Stand-in for OkHttp's obfuscated HttpUrl name: holds the real okhttp3.HttpUrl. */
package up;

import okhttp3.HttpUrl;

public class x_2 {
    public final HttpUrl url;

    public x_2(HttpUrl url) {
        this.url = url;
    }

    /** The host. */
    public String F() {
        return url.host();
    }

    /** The port. */
    public int N() {
        return url.port();
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
