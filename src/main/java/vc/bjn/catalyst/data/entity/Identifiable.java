/*
 * Gives entities a common way to get and set their string key.
 */
package vc.bjn.catalyst.data.entity;

/**
 * An entity with a string primary key.
 */
public interface Identifiable {

    String getId();

    void setId(String id);
}
