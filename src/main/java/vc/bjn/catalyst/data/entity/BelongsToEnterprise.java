/*
 * Lets code read and set the owning enterprise's id on any entity that implements it.
 */
package vc.bjn.catalyst.data.entity;

/**
 * An entity owned by one enterprise.
 */
public interface BelongsToEnterprise {

    String getEnterpriseId();

    void setEnterpriseId(String enterpriseId);
}
