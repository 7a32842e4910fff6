/*
 * Implements Mapper as a client of a remote key-remapping service reached over the IRemapAPI
 * binder interface. Manager, a lazily created singleton built on BaseServiceManager, supplies the
 * service package and bind action and wraps the bound IBinder in a MapperImpl; close and isClosed
 * go back through it. Every call turns a ProgKey into the service's numeric key id through
 * PROG_KEYS. Intents cross the boundary as URI strings: toUri(0) when mapping and parseUri(…, 0)
 * when reading back. Reading calls fall back to 0, null, "" or KEY when the remote call fails.
 */
package fr.norvodor.sdk.mapping.cone2;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fr.norvodor.sdk.annotations.Incubating;
import fr.norvodor.sdk.mapping.Mapper;
import fr.norvodor.sdk.mapping.utils.MapperUtils;
import fr.norvodor.sdk.utils.service.BaseServiceManager;

import java.net.URISyntaxException;

import utilities.IRemapAPI;

@Incubating
public final class MapperImpl implements Mapper {
    private static final String ID = "com.evderel.remapping.cone2";
    private static final String BIND = ID + ".RemapService";

    private static final String TAG = "MapperImpl";

    private static final String STATUS_SHORTCUT = "Shortcut";
    private static final String STATUS_KEY = "Key";

    // Key identifiers used by the remapping service
    private static final int KEY_CODE_P1 = 1;
    private static final int KEY_CODE_P2 = 2;
    private static final int KEY_CODE_P3 = 3;

    /**
     * Indexed by ProgKey ordinal and sized to the enum, so lookup is one array access; any slot
     * not assigned in the static block stays 0.
     */
    private static final int[] PROG_KEYS = new int[ProgKey.values().length];

    static {
        PROG_KEYS[ProgKey.P1.ordinal()] = KEY_CODE_P1;
        PROG_KEYS[ProgKey.P2.ordinal()] = KEY_CODE_P2;
        PROG_KEYS[ProgKey.P3.ordinal()] = KEY_CODE_P3;
    }

    /**
     * Binder proxy given once by Manager.createConnector; every method forwards to it.
     */
    private final IRemapAPI keyMapper;

    private MapperImpl(IRemapAPI keyMapper) {
        this.keyMapper = keyMapper;
    }

    @Override
    public void mapKey(@NonNull ProgKey key, int keyCode) {
        try {
            // RemoteException is rethrown unchecked here and in mapIntent; the other calls below
            // only print it and the caller gets no failure signal.
            keyMapper.mapKey(PROG_KEYS[key.ordinal()], keyCode);
        } catch (RemoteException e) {
            throw new IllegalStateException("Remote mapKey call failed", e);
        }
    }

    @Override
    public void mapIntent(@NonNull ProgKey key, @NonNull Intent intent) {
        Log.v(TAG, "Map " + key + " with " + intent.toUri(0));
        try {
            keyMapper.mapShortcut(PROG_KEYS[key.ordinal()], intent.toUri(0));
        } catch (RemoteException e) {
            throw new IllegalStateException("Remote mapShortcut call failed", e);
        }
    }

    @Override
    public void mapShortcut(@NonNull ProgKey key, @NonNull Context context, @NonNull String appId) {
        // When the app id yields no intent, nothing is mapped and no error is reported.
        Intent intent = MapperUtils.fromAppIdToIntent(context, appId);
        if (intent != null) {
            mapIntent(key, intent);
        }
    }

    @Override
    public void remove(@NonNull ProgKey key) {
        try {
            keyMapper.remove(PROG_KEYS[key.ordinal()]);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void removeAll() {
        try {
            keyMapper.removeAll();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getKeyMapping(@NonNull ProgKey key) {
        // Stays 0 when the remote call fails.
        int keyCode = 0;
        try {
            keyCode = keyMapper.getKeyMapping(PROG_KEYS[key.ordinal()]);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return keyCode;
    }

    @NonNull
    @Override
    public String getShortcutMapping(@NonNull ProgKey key) {
        Intent intent = getIntentMapping(key);
        // Returns the component's package, or "" when no shortcut is stored, its URI fails to
        // parse, or the intent names no component.
        if (intent != null && intent.getComponent() != null) {
            return intent.getComponent().getPackageName();
        }
        return "";
    }

    @Nullable
    @Override
    public Intent getIntentMapping(@NonNull ProgKey key) {
        Intent intent = null;
        try {
            String stringUri = keyMapper.getShortcutMapping(PROG_KEYS[key.ordinal()]);
            // An empty string from the service means no shortcut, so null is returned without
            // parsing.
            if (!stringUri.isEmpty()) {
                intent = Intent.parseUri(stringUri, 0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return intent;
    }

    @NonNull
    @Override
    public MappingType getMappingType(@NonNull ProgKey key) {
        String status = "";
        try {
            status = keyMapper.getStatus(PROG_KEYS[key.ordinal()]);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // A failed call leaves status empty, which, like any text other than Shortcut, reaches the
        // default label and yields KEY; only Shortcut gives SHORTCUT.
        switch (status) {
            default:
            case STATUS_KEY:
                return MappingType.KEY;
            case STATUS_SHORTCUT:
                return MappingType.SHORTCUT;
        }
    }

    @Override
    public void close() {
        Manager.get().close(this);
    }

    @Override
    public boolean isClosed() {
        return Manager.get().isClosed(this);
    }

    public static final class Manager extends BaseServiceManager<Mapper> {
        public static Manager get() {
            // Holder defers creating the instance until the first get call, and class
            // initialization makes that creation happen once.
            return Holder.INSTANCE;
        }

        @Override
        protected String getServicePackage(Context context) {
            return ID;
        }

        @Override
        protected MapperImpl createConnector(IBinder service) {
            // Stub.asInterface turns the bound IBinder into an IRemapAPI that the new instance
            // keeps.
            return new MapperImpl(IRemapAPI.Stub.asInterface(service));
        }

        @Override
        protected String getAction() {
            return BIND;
        }

        private static final class Holder {
            private static final Manager INSTANCE = new Manager();
        }
    }
}
