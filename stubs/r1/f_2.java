// Stand-in for the push SDK's default receive handler (minified as r1.f_2): an r1.d_2 made with
// its callback, as PortalApplication and PushSettingActivity create it.
package r1;

public class f_2 extends d_2 {
    public f_2(d_2.a_2 callback) {
        k(callback);
    }
}
