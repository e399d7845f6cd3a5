// Stand-in for AndroidX FragmentManager: wraps the framework's android.app.FragmentManager.
package androidx.fragment.app;

/**
 * Only beginTransaction is offered here; the AndroidX FragmentManager has many more members.
 */
public class FragmentManager {
    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }
}
