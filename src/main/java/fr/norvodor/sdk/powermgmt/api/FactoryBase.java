package fr.norvodor.sdk.powermgmt.api;

import fr.norvodor.sdk.powermgmt.PowerMgmt;

import io.reactivex.Single;

/************************************************************************************
 * <p/>
 * At least two factories are needed :
 * 1- A factory to get a PowerMgmt object which is based on System File for example
 * 2- A factory to get a PowerMgmt object which is based on Norvodor components to power on/off a
 * Tiratid for example.
 * <p/>
 * Generic PowerMgmtFactory is in charge to build a concrete PowerMgmtFactory from API of this
 * library.
 * <p/>
 * This abstract factory is the base class for the concrete factories.
 * <p/>
 * The factory does not propose set methods. It is the wrapper job to set parameters to the
 * factory
 ************************************************************************************/

public abstract class FactoryBase implements Factory {
    /**
     * Default holder used when withHolder is never called.
     */
    private AttributeHolder holder = new AttributeHolder();

    /**
     * Pass object to return when building power management object. This object comes from
     * wrapper and is used to specialize factory to one power object.
     *
     * @param holder {@link AttributeHolder}
     *
     * @return {@link Factory}
     */
    @Override
    public final Factory withHolder(AttributeHolder holder) {
        // Only the reference is stored, so later changes to the caller's holder show up in objects
        // built afterwards.
        this.holder = holder;
        return this;
    }

    /**
     * Put here your logic to create a new PowerMgmtBase
     *
     * @return {@link PowerMgmtBase}
     */
    protected abstract PowerMgmtBase getPowerMgmtBase();

    /**
     * Build a {@link PowerMgmt} object. Falls back to a dummy object that does not throw on
     * invalid parameters when no concrete object is provided.
     *
     * @return {@link PowerMgmt}
     */
    @Override
    public final PowerMgmt build() {
        PowerMgmtBase powerMgmt = getPowerMgmtBase();
        if (powerMgmt == null) {
            // A null from the subclass falls back to a dummy object set not to throw, so bad
            // parameters are only logged.
            powerMgmt = new PowerMgmtDummy();
            powerMgmt.setDoThrowExceptionIfInvalidParameters(false);
        }
        // The factory's holder replaces any holder the concrete object set itself; both then share
        // one instance.
        powerMgmt.setHolder(holder);

        return powerMgmt;
    }

    @Override
    public Single<PowerMgmt> getPowerMgmtSingle() {
        // Single.just runs build() when this method is called, not when the Single is subscribed.
        return Single.just(build());
    }

    protected AttributeHolder getHolder() {
        return holder;
    }
}
