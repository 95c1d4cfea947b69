/* Stand-in for OkHttp's obfuscated Connection name: holds the real okhttp3.Connection. */
package up;

public class j_2 {
    public final okhttp3.Connection connection;

    public j_2(okhttp3.Connection connection) {
        this.connection = connection;
    }
}
