package fr.norvodor.sdk.powermgmt;

import android.content.Context;

import fr.norvodor.sdk.powermgmt.api.AttributeHolder;
import fr.norvodor.sdk.powermgmt.api.Factory;
import fr.norvodor.sdk.powermgmt.api.FactoryDummy;
import fr.norvodor.sdk.powermgmt.cone.FactoryImpl;
import fr.norvodor.sdk.utils.helpers.OsHelper;
import fr.norvodor.sdk.utils.io.InstanceListener;

import io.reactivex.Single;
import io.reactivex.observers.DisposableSingleObserver;

/**
 * A factory to create {@link PowerMgmt} instance
 *
 * @see PowerUtilsNotifier
 */
public final class PowerMgmtFactory {
    /**
     * Collects every builder setting and is handed to the platform factory at build time.
     */
    private AttributeHolder holder = new AttributeHolder();

    private PowerMgmtFactory() {
        /* Do nothing */
    }

    public static PowerMgmtFactory get() {
        // Each call returns a fresh factory with its own holder, so settings are not shared
        // between callers.
        return new PowerMgmtFactory();
    }

    public PowerMgmtFactory setContext(Context context) {
        this.holder.context = context;
        return this;
    }

    public PowerMgmtFactory setNotifier(PowerUtilsNotifier notifier) {
        this.holder.notifier = notifier;
        return this;
    }

    public PowerMgmtFactory setInterfaces(PowerMgmt.Interfaces interfaces) {
        this.holder.interfaces = interfaces;
        return this;
    }

    public PowerMgmtFactory setManufacturers(PowerMgmt.Manufacturers manufacturers) {
        this.holder.manufacturers = manufacturers;
        return this;
    }

    public PowerMgmtFactory setModels(PowerMgmt.Models models) {
        this.holder.models = models;
        return this;
    }

    public PowerMgmtFactory setPeripheralTypes(PowerMgmt.PeripheralTypes peripheralTypes) {
        this.holder.peripheralTypes = peripheralTypes;
        return this;
    }

    public PowerMgmtFactory setTimeToSleepAfterPowerOff(long timeToSleepAfterPowerOff) {
        this.holder.timeToSleepAfterPowerOff = timeToSleepAfterPowerOff;
        return this;
    }

    public PowerMgmtFactory setTimeToSleepAfterPowerOn(long timeToSleepAfterPowerOn) {
        this.holder.timeToSleepAfterPowerOn = timeToSleepAfterPowerOn;
        return this;
    }

    /**
     * Builds a {@link PowerMgmt} instance for current device
     *
     * @return Built instance
     */
    public PowerMgmt build() {
        // Cone is checked before ID platform. Any other device gets the dummy factory.
        if (OsHelper.isCone()) {
            return build(Device.CONE);
        } else if (OsHelper.isIdPlatform()) {
            return build(Device.ID_PLATFORM);
        } else {
            return build(Device.UNKNOWN);
        }
    }

    /**
     * Builds a {@link PowerMgmt} instance for given device
     *
     * @param type Device type
     *
     * @return Built instance
     */
    public PowerMgmt build(Device type) {
        // The type is stored in the holder before it is handed over, so the platform factory sees
        // which device it builds for. Repeated builds from one factory reuse the same holder.
        holder.type = type;
        return getFactory(type).withHolder(holder).build();
    }

    /**
     * Builds a {@link PowerMgmt} instance for current device
     * <p>
     * Asynchronous version, the result is notified using {@link InstanceListener#onCreated(Object)},
     * an error using {@link InstanceListener#onDisposed(Object)} with null
     *
     * @param instanceListener Callback for {@link PowerMgmt} instance creation
     */
    public void build(final InstanceListener<PowerMgmt> instanceListener) {
        if (OsHelper.isCone()) {
            build(Device.CONE, instanceListener);
        } else if (OsHelper.isIdPlatform()) {
            build(Device.ID_PLATFORM, instanceListener);
        } else {
            build(Device.UNKNOWN, instanceListener);
        }
    }

    /**
     * Builds a {@link PowerMgmt} instance for given device
     * <p>
     * Asynchronous version, the result is notified using {@link InstanceListener#onCreated(Object)},
     * an error using {@link InstanceListener#onDisposed(Object)} with null
     *
     * @param type             Device type
     * @param instanceListener Callback for {@link PowerMgmt} instance creation
     */
    @SuppressWarnings("WeakerAccess")
    public void build(Device type, final InstanceListener<PowerMgmt> instanceListener) {
        holder.type = type;
        // The subscription is not kept, so the build cannot be cancelled. The listener is called
        // on whatever thread the Single emits on.
        getFactory(type)
                .withHolder(holder)
                .getPowerMgmtSingle()
                .subscribe(new DisposableSingleObserver<PowerMgmt>() {
                    @Override
                    public void onSuccess(PowerMgmt powerMgmt) {
                        instanceListener.onCreated(powerMgmt);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors do not reach the caller. They are printed and reported as
                        // onDisposed with null, so listeners must treat null as a failed build.
                        e.printStackTrace();
                        instanceListener.onDisposed(null);
                    }
                });
    }

    /**
     * Builds a {@link PowerMgmt} instance for current device
     *
     * @return Single containing instance
     */
    @SuppressWarnings("WeakerAccess")
    public Single<PowerMgmt> getPowerMgmtSingle() {
        if (OsHelper.isCone()) {
            return getPowerMgmtSingle(Device.CONE);
        } else if (OsHelper.isIdPlatform()) {
            return getPowerMgmtSingle(Device.ID_PLATFORM);
        } else {
            return getPowerMgmtSingle(Device.UNKNOWN);
        }
    }

    /**
     * Builds a {@link PowerMgmt} instance for given device
     *
     * @param type The device type
     *
     * @return Single containing instance
     */
    @SuppressWarnings("WeakerAccess")
    public Single<PowerMgmt> getPowerMgmtSingle(Device type) {
        holder.type = type;
        return getFactory(type).withHolder(holder).getPowerMgmtSingle();
    }

    /**
     * Creates a new platform factory on every call. UNKNOWN falls to the dummy factory.
     */
    private Factory getFactory(Device type) {
        switch (type) {
            case CONE:
                return new FactoryImpl();
            case ID_PLATFORM:
                return new fr.norvodor.sdk.powermgmt.idplatform.FactoryImpl();
            default:
                return new FactoryDummy();
        }
    }

    /**
     * Replaces the holder entirely, discarding earlier setter values. Later setters write into the
     * given holder object.
     */
    public PowerMgmtFactory setHolder(AttributeHolder holder) {
        this.holder = holder;
        return this;
    }

    public enum Device {
        UNKNOWN,
        CONE,
        ID_PLATFORM;
    }
}
