/*
 * Groups field-less marker event classes. The private constructor keeps the outer class from being
 * instantiated.
 */
package com.lantaro.core.receivers;

/**
 * Event bus.
 */
public class NekoBus {
	private NekoBus() {
	}


	public static class AccessNotificationsListenerEvent {
		public AccessNotificationsListenerEvent() {
		}
	}

	public static class KeyguardUnlockedEvent {
		public KeyguardUnlockedEvent() {
		}
	}
}
