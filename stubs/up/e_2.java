/* Stand-in for OkHttp's obfuscated Call name: wraps the real okhttp3.Call, equal by that call. */
package up;

import okhttp3.Call;

public class e_2 {
    public final Call call;

    public e_2(Call call) {
        this.call = call;
    }

    /** The call's request. */
    public f0_2 E() {
        return new f0_2(call.request());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof e_2 && ((e_2) o).call == call;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(call);
    }
}
