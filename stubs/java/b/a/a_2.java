// Stand-in for an outside (obfuscated) permission library; only the members the app calls.
package b.a;

/** A permission request waiting on its result: retry, drop, or run the granted action. */
public interface a_2 {
    void a();

    void b();

    void c();
}
