/*
 * Stand-in for the Pritanex SDK's entry class (com.pritanex.Pritanex), which binds to the vendor's
 * separately installed Pritanex driver app. open() fails with PritanexDriverNotInstalledException
 * when a run has set PritanexRemote.driverInstalled to false; otherwise it takes a session token
 * from the stand-in driver (PritanexRemote) and connects on the main looper, as a bound service
 * would. Preferences are kept in SharedPreferences under the name given to open().
 */
package com.pritanex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class Pritanex {

    private static Pritanex instance;

    private final int token;
    private final SharedPreferences.Editor preferences;
    final EventListenerList<PritanexConnectionListener> connectionListeners = new EventListenerList<PritanexConnectionListener>();
    final EventListenerList<PritanexButtonListener> buttonListeners = new EventListenerList<PritanexButtonListener>();

    private Pritanex(Context context, String name, int token) {
        this.token = token;
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
    }

    public static void open(Context context, String name) throws PritanexDriverNotInstalledException {
        if (!PritanexRemote.driverInstalled) {
            instance = null;
            throw new PritanexDriverNotInstalledException();
        }
        final Pritanex pritanex = new Pritanex(context, name, PritanexRemote.openSession());
        instance = pritanex;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PritanexRemote.connect();
                pritanex.connectionListeners.dispatchEvent(new EventListenerList.EventRunner<PritanexConnectionListener>() {
                    @Override
                    public void run(PritanexConnectionListener eventListener) {
                        eventListener.pritanexConnectedEvent();
                    }
                });
            }
        });
    }

    public static Pritanex getInstance() {
        if (instance == null) {
            throw new PritanexNotOpenException();
        }
        return instance;
    }

    static int getToken() {
        return getInstance().token;
    }

    public void addConnectionListener(PritanexConnectionListener listener) {
        connectionListeners.addListener(listener);
    }

    public void removeConnectionListener(PritanexConnectionListener listener) {
        connectionListeners.removeListener(listener);
    }

    public void addButtonListener(PritanexButtonListener listener) {
        buttonListeners.addListener(listener);
    }

    public void removeButtonListener(PritanexButtonListener listener) {
        buttonListeners.removeListener(listener);
    }

    public void acquirePritanex() {
        PritanexRemote.acquire(token);
    }

    public void releasePritanex() {
        PritanexRemote.release(token);
    }

    public void setBoolPreference(String key, boolean value) {
        preferences.putBoolean(key, value);
    }

    public void setIntPreference(String key, int value) {
        preferences.putInt(key, value);
    }

    public void savePreferences() {
        preferences.apply();
    }
}
