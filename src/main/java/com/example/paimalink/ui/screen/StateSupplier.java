/*
 * Reads a captured State on each call and returns a value derived from it, with caseIndex choosing
 * how.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.State;

import app.camera.CameraInfo;
import transfer.StateReaders;

public final class StateSupplier implements kotlin.jvm.functions.Function0<Object> {
	public final int caseIndex;
	public final State source;

	public StateSupplier(State source, int caseIndex) {
		this.caseIndex = caseIndex;
		this.source = source;
	}

	@Override
	public final Object invoke() {
		switch (caseIndex) {
			case 0:
				// Returns true while the State's number is below 1: 0.4 gives true and 1.0 gives
				// false.
				return ((Number) source.getValue()).floatValue() < 1.0F;
			case 1:
				{
					float defaultValue = StateReaders.defaultValue;
					// Returns the State's value cast to CameraInfo; null passes.
					return (CameraInfo) source.getValue();
				}
			default:
				// Any other index delegates to StateReaders.readValue.
				return StateReaders.readValue(source);
		}
	}
}
