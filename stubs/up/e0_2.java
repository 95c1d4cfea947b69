/* Stand-in for OkHttp's obfuscated Protocol name: holds the real okhttp3.Protocol. */
package up;

public class e0_2 {
    public final okhttp3.Protocol protocol;

    public e0_2(okhttp3.Protocol protocol) {
        this.protocol = protocol;
    }
}
