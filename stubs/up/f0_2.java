/* Stand-in for OkHttp's obfuscated Request name: holds the real okhttp3.Request. */
package up;

import okhttp3.Request;

public class f0_2 {
    public final Request request;

    public f0_2(Request request) {
        this.request = request;
    }

    /** The request's url. */
    public x_2 q() {
        return new x_2(request.url());
    }
}
