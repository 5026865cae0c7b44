// Stand-in for the DCloud 5+ runtime's plug-in base class (the host program; no registry serves it).
package io.dcloud.common.DHInterface;

/**
 * Empty here, unlike the 5+ runtime's class, which has methods such as init and dispose.
 */
public class StandardFeature {
}
