/* Stand-in for OkHttp's obfuscated Response name: holds the real okhttp3.Response. */
package up;

public class h0_2 {
    public final okhttp3.Response response;

    public h0_2(okhttp3.Response response) {
        this.response = response;
    }
}
