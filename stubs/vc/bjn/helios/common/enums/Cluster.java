// Stand-in for the maker's common enums library, which cannot be had here.
package vc.bjn.helios.common.enums;

/**
 * The cluster a meeting lives on.
 */
public enum Cluster {
    PROD
}
