/*
 * Two queries reporting whether power-save mode is on or off.
 */
package com.lantaro.core.interfaces;

public interface IPowerSave {
    boolean isPowerSaveMode();
    boolean isNotPowerSaveMode();
}
