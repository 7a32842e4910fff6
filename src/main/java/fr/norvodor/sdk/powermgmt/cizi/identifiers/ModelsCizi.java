/*
 * Cizi models; Opticon handles only Mdi3100, others reach invalidParams.
 */
package fr.norvodor.sdk.powermgmt.cizi.identifiers;

import fr.norvodor.sdk.powermgmt.PowerMgmt;

/**
 * Generic models
 */
public enum ModelsCizi implements PowerMgmt.Models {
    None,
    Mdi3100
}
