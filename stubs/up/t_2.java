/* Stand-in for OkHttp's obfuscated Handshake name: holds the real okhttp3.Handshake. */
package up;

public class t_2 {
    public final okhttp3.Handshake handshake;

    public t_2(okhttp3.Handshake handshake) {
        this.handshake = handshake;
    }
}
