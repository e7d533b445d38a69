/*
 * Lets a host be told which back-handling fragment is currently selected.
 */
package com.callevo.electriccloset;

public interface BackHandledInterface {
    public abstract void setSelectedFragment(BackHandledFragment selectedFragment);
}
