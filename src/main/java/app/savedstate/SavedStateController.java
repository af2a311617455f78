package app.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

/**
 * Controller for a {@link SavedStateOwner}.
 */
public final class SavedStateController {
    private final SavedStateOwner owner;
    private final SavedStateRegistry registry;
    private boolean attached = false;

    private SavedStateController(SavedStateOwner owner) {
        this.owner = owner;
        registry = new SavedStateRegistry();
    }

    public final static Companion factory = new Companion();

    public static final SavedStateController create(SavedStateOwner owner) {
        return factory.create(owner);
    }

    public final SavedStateRegistry getRegistry() {
        return this.registry;
    }

    /**
     * Attaches the {@link SavedStateController} to the lifecycle of an owner.
     * Must be called while the owner's lifecycle is still INITIALIZED.
     */
    public final void attach() {
        Lifecycle lifecycle = owner.getLifecycle();
        if (!(lifecycle.getCurrentState() == Lifecycle.State.INITIALIZED)) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        lifecycle.addObserver(new Restarter(owner));
        registry.registerLifecycle(lifecycle);
        attached = true;
    }

    /**
     * Restores the registry's state from the given bundle, attaching first if needed.
     * Throws if the owner's lifecycle has already reached STARTED.
     *
     * @param bundle - The previously saved state
     *
     * @see #saveState
     */
    public final void performRestore(Bundle bundle) {
        if (!attached) {
            attach();
        }
        Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            throw new IllegalStateException(("performRestore cannot be called when owner is " + lifecycle.getCurrentState()).toString());
        }
        registry.restoreState(bundle);
    }

    /**
     * Saves the registry's state into the given bundle.
     *
     * @param outBundle - The bundle to write the state into
     *
     * @see #performRestore
     */
    public final void saveState(Bundle outBundle) {
        registry.saveState(outBundle);
    }

    public static final class Companion  {
        private Companion() {
        }

        public final SavedStateController create(SavedStateOwner owner) {
            return new SavedStateController(owner);
        }
    }

}
