// Stand-in for an outside permission library; only the members the app calls.
package base.permission;

/** A permission request held while its rationale shows: go on with it or drop it. */
public interface PermissionRequest {
    void proceed();

    void cancel();
}
