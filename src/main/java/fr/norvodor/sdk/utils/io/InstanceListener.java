package fr.norvodor.sdk.utils.io;

/**
 * Told when an SDK instance is ready to use and when it is gone.
 */
public interface InstanceListener<T> {

    void onCreated(T instance);

    void onDisposed(T instance);
}
